/*
 * Binds FileItem entries into list rows for any FileBrowserActivity, and the activity's runtime
 * type selects the row behavior. Folder icons come from four list-sized bitmaps decoded once in
 * init(), and file icons come from the activity. The attribute and date lines appear only on the
 * main screen. Checkboxes appear on the main screen in multi-selection mode, for files in
 * MultiFileChooser, and for folders in MultiFolderChooser. Their state is read by position from a
 * SparseBooleanArray handed in through setMultiCheckStates, and the activity listens for changes.
 * Bound rows are held weakly for recycle().
 */
package com.almero.filemanager_extend.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.filemanager_extend.FileBrowserActivity;
import com.almero.filemanager_extend.FileChooser;
import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.MultiFileChooser;
import com.almero.filemanager_extend.MultiFolderChooser;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecycleUtils;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends FileAdapter<FileItem> {

	/**
	 * Owning screen: its runtime subclass chooses which branch of getView runs, and it is
	 * registered as the checkbox listener.
	 */
	protected FileBrowserActivity mActivity;
	
	/**
	 * List-sized folder bitmaps decoded once in init() and freed and nulled by recycle().
	 */
	private Bitmap mDefaultFolderIcon;
    private Bitmap mFavoriteFolderIcon;
    private Bitmap mEmptyFolderIcon;
    private Bitmap mEmptyFavoriteFolderIcon;
    
    /**
     * Weak references to each row bound with an item, so recycle() can reach rows without keeping
     * them alive. A reused row is added again on each bind.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	/** List item's check states */
	SparseBooleanArray mCheckedStates;

	private AttrRefreshHandler attrRefreshHandler;

	public ListAdapter(FileBrowserActivity activity, int layout,
			List<FileItem> objects) {
		super(activity, layout, objects);
		mActivity = activity;
		init();
	}

	/**
	 * Runs once from the constructor: it starts the attribute refresh handler on the inherited
	 * list and then decodes the four folder bitmaps from the activity's resources.
	 */
	private void init() {
		attrRefreshHandler = new AttrRefreshHandler((Global) context
				.getApplicationContext(), this, context.getString(R.string.files),
				context.getString(R.string.folders));
		attrRefreshHandler.startHandler(list);
		
		if (mDefaultFolderIcon == null) {
			mDefaultFolderIcon = BitmapFactory.decodeResource(mActivity
					.getResources(), R.drawable.icon_folder_list);
		}
		if (mFavoriteFolderIcon == null) {
			mFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity
					.getResources(), R.drawable.icon_fav_folder_list);
		}
		if (mEmptyFolderIcon == null) {
			mEmptyFolderIcon = BitmapFactory.decodeResource(mActivity
					.getResources(), R.drawable.icon_folder_list_empty);
		}
		if (mEmptyFavoriteFolderIcon == null) {
			mEmptyFavoriteFolderIcon = BitmapFactory.decodeResource(mActivity
					.getResources(), R.drawable.icon_fav_folder_list_empty);
		}
	}

	public void stopAttrRefreshHandler() {
		attrRefreshHandler.stopHandler();
	}

	public void startAttrRefreshHandler() {
		attrRefreshHandler.startHandler(list);
	}
	
	/**
	 * Returns null instead of throwing when position is past the end, e.g. position 3 of a 3-item
	 * list, and getView then returns the row unbound.
	 */
	public FileItem getItem(int position) {
		if(list.size() > 0 && list.size() > position)
			return list.get(position);
		else
			return null;
	}

	public FileBrowserActivity getActivity() {
		return mActivity;
	}
	
	/**
	 * Frees the shared folder bitmaps and then each remembered row. References already cleared by
	 * the collector pass null to RecycleUtils.
	 */
	public void recycle() {
		if (mDefaultFolderIcon != null) {
			mDefaultFolderIcon.recycle();
			mDefaultFolderIcon = null;
		}
		if (mFavoriteFolderIcon != null) {
			mFavoriteFolderIcon.recycle();
			mFavoriteFolderIcon = null;
		}
		if (mEmptyFolderIcon != null) {
			mEmptyFolderIcon.recycle();
			mEmptyFolderIcon = null;
		}
		if (mEmptyFavoriteFolderIcon != null) {
			mEmptyFavoriteFolderIcon.recycle();
			mEmptyFavoriteFolderIcon = null;
		}
		for (WeakReference<View> ref : mRecycleList) {
			RecycleUtils.recursiveRecycle(ref.get());
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ListViewHolder holder = null;
		FileItem item;

		// A new row looks up its subviews once and keeps the holder as its tag; the checkbox and
		// check area are not cached and are looked up on each bind.
		if (view == null) {
			view = inflater.inflate(layout, parent, false);
			holder = new ListViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.attrView = (TextView) view.findViewById(R.id.attribute);
			holder.mDateView = (TextView) view
					.findViewById(R.id.last_modify_date);
			holder.identyView = (ImageView) view.findViewById(R.id.identy_img);
			holder.wrapperView = view.findViewById(R.id.list_item_wrapper);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		item = getItem(position);
		if (item != null) {
			// Folders use this adapter's bitmaps, and files get their icon from the activity by
			// position.
			if (item.isDirectory()) {
				setFolderIcon(holder, item);
			} else {
				mActivity.setFileIconList(holder.identyView, item, position);
			}
			holder.nameView.setText(checkFileExt(item));
			holder.attrView.setText(item.getAttrString());
			holder.mDateView.setText(item.getDateStr());
			// The attribute and date lines are shown only on the main screen with the detail
			// setting on. GONE rather than INVISIBLE lets the row collapse.
			if (mGlobal.getSettingDB().getProperty_Detail()
					&& (mActivity instanceof MainView)) {
				holder.attrView.setVisibility(View.VISIBLE);
				holder.mDateView.setVisibility(View.VISIBLE);
			} else {
				holder.attrView.setVisibility(View.GONE);
				holder.mDateView.setVisibility(View.GONE);
			}

			// Branches are tested in this order and the first match wins. A screen of none of
			// these types gets only the icon, name, attribute and date.
			if (mActivity instanceof MainView) {

				// New, pasted and zipped items share the highlight selector, and any other item
				// gets the main first-line selector, which also resets a reused row.
				if (item.isNewlyCreated()) {
					holder.nameView.setTextColor(mActivity.getResources()
							.getColorStateList(R.drawable.text_new_selector));
				} else {
					if (((MainView) mActivity).getPastedList().contains(item)) {
						holder.nameView.setTextColor(mActivity.getResources()
								.getColorStateList(R.drawable.text_new_selector));
					} else if (((MainView) mActivity).getZipList().contains(item)) {
						holder.nameView.setTextColor(mActivity.getResources()
								.getColorStateList(R.drawable.text_new_selector));
					} else {
						holder.nameView
								.setTextColor(mActivity.getResources()
										.getColorStateList(
												R.drawable.list_main_text_1stline_selector));
					}
				}
				setWrapperView(holder, item);
				final CustomCheckBox checkBox = (CustomCheckBox) view
						.findViewById(R.id.check_box);
				final RelativeLayout checkArea = (RelativeLayout) view
						.findViewById(R.id.check_area);
				// multi-selection mode
				if (MainView.mCurrentMode == MainView.MULTI_MODE) {
					// In multi-selection mode every row shows its checkbox. setIndex stores the
					// row position on the box, and get(position, false) counts positions missing
					// from the array as unchecked.
					checkBox.setVisibility(View.VISIBLE);
					checkArea.setVisibility(View.VISIBLE);
					if (mCheckedStates != null) {
						if (mActivity != null) {
							checkBox
									.setOnCheckedChangeListener(mActivity);
						}
						checkBox.setIndex(position);
						checkBox
								.setChecked(mCheckedStates.get(position, false));
					}
				} else {
					checkBox.setVisibility(View.GONE);
					checkArea.setVisibility(View.GONE);
				}
			} else if (mActivity instanceof FileChooser) {
				
				// Single-file chooser rows show no overlay and get no checkbox handling.
				holder.wrapperView.setVisibility(View.INVISIBLE);
                
                } else if (mActivity instanceof MultiFileChooser) {
                                
                                // Multi-file chooser: only files get a visible checkbox, while
                                // folder rows hide both the box and its area.
                                holder.wrapperView.setVisibility(View.INVISIBLE);
                                
                                final CustomCheckBox checkBox = (CustomCheckBox) view
                                                .findViewById(R.id.check_box);
                                final RelativeLayout checkArea = (RelativeLayout) view
                                                .findViewById(R.id.check_area);
                                if(item.isDirectory()){
                                	checkBox.setVisibility(View.GONE);
                                	checkArea.setVisibility(View.GONE);
                                } else{
                                	checkBox.setVisibility(View.VISIBLE);
                                	checkArea.setVisibility(View.VISIBLE);
                                }
                                if (mCheckedStates != null) {
                                        if (mActivity != null) {
                                                checkBox
                                                                .setOnCheckedChangeListener(mActivity);
                                        }
                                        checkBox.setIndex(position);
                                        checkBox
                                                        .setChecked(mCheckedStates.get(position, false));
                                }
                                
                } else if (mActivity instanceof MultiFolderChooser) {
				
				// Multi-folder chooser does the reverse: only folder rows show a checkbox.
				holder.wrapperView.setVisibility(View.INVISIBLE);
				
				final CustomCheckBox checkBox = (CustomCheckBox) view
						.findViewById(R.id.check_box);
				final RelativeLayout checkArea = (RelativeLayout) view
						.findViewById(R.id.check_area);
				if(item.isDirectory()){
					checkBox.setVisibility(View.VISIBLE);
					checkArea.setVisibility(View.VISIBLE);
				} else{
					checkBox.setVisibility(View.GONE);
					checkArea.setVisibility(View.GONE);
				}
				if (mCheckedStates != null) {
					if (mActivity != null) {
						checkBox
								.setOnCheckedChangeListener(mActivity);
					}
					checkBox.setIndex(position);
					// Favorite folders are forced checked and disabled whatever the state array
					// says. Other folders re-enable the box, since a reused row may have been
					// disabled.
					if(item.isFavoritesDir()) {
						checkBox.setChecked(true);
						checkBox.setEnabled(false);
					}
					else {
						checkBox.setChecked(mCheckedStates.get(position, false));
						checkBox.setEnabled(true);
					}
				}
			}

			// Held weakly so recycle() can reach this row later without keeping it alive.
			mRecycleList.add(new WeakReference<View>(view));
		}
		return view;
	}

	/**
	 * Sets CheckBox State status
	 * 
	 * @param checkedStates
	 */
	public void setMultiCheckStates(SparseBooleanArray checkedStates) {
		// The array is kept by reference, not copied, so later changes by the caller are seen the
		// next time a row is bound.
		mCheckedStates = checkedStates;
	}

	/**
	 * Does nothing outside the main screen. MTP entries must equal getPathStack() + "/" + file
	 * name, and others must equal the absolute path. Misses set INVISIBLE and a match sets VISIBLE
	 * and stops, so the overlay shows exactly when some entry matches.
	 */
	private void setWrapperView(ListViewHolder holder, FileItem item) {
		// if item existed in mCutlist, make it wrapperView visible.
		if (mActivity instanceof MainView) {
			if (((MainView) mActivity).getCutList().size() > 0) {
				if (item.getMtpObjInfo() != null
						&& mGlobal.getMtpManager().getMtpModeSelected()) {
					for (String cutItemStr : ((MainView) mActivity)
							.getCutList()) {
						if (cutItemStr.equals(mGlobal.getMtpManager()
								.getPathStack()
								+ "/" + item.getFileName())) {
							holder.wrapperView.setVisibility(View.VISIBLE);
							break;
						} else {
							holder.wrapperView.setVisibility(View.INVISIBLE);
						}
					}
				} else if (item.getFile() != null
						&& !mGlobal.getMtpManager().getMtpModeSelected()) {
					for (String cutItemStr : ((MainView) mActivity)
							.getCutList()) {
						if (cutItemStr.equals(item.getFile().getAbsolutePath())) {
							holder.wrapperView.setVisibility(View.VISIBLE);
							break;
						} else {
							holder.wrapperView.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					holder.wrapperView.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.wrapperView.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Multi-file chooser rows ignore favorites. Every other screen shows favorite variants, e.g. a
	 * non-empty favorite folder gets mFavoriteFolderIcon. MTP folders get only the empty or
	 * default icon, and a directory with neither a file nor MTP info keeps the row's previous
	 * image.
	 */
	private void setFolderIcon(ListViewHolder holder, FileItem item) {

		if (item.isDirectory()) {
			if (item.getFile() != null) {

				if (mActivity instanceof MultiFileChooser) {
					if (item.isEmptyDir()) {
						holder.identyView.setImageBitmap(mEmptyFolderIcon);
					} else {
						holder.identyView.setImageBitmap(mDefaultFolderIcon);
					}
				} else {
					if (item.isEmptyDir()) {
						if (item.isFavoritesDir())
							holder.identyView.setImageBitmap(mEmptyFavoriteFolderIcon);
						else
							holder.identyView.setImageBitmap(mEmptyFolderIcon);
					} else if (item.isFavoritesDir()) {
						holder.identyView.setImageBitmap(mFavoriteFolderIcon);
					} else {
						holder.identyView.setImageBitmap(mDefaultFolderIcon);
					}
				}
			} else if (item.getMtpObjInfo() != null) {
				if (item.isEmptyDir()) {
					holder.identyView.setImageBitmap(mEmptyFolderIcon);
				} else {
					holder.identyView.setImageBitmap(mDefaultFolderIcon);
				}

			}
		}
	}

}
