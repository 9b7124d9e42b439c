/*
 * Binds FileItem entries into grid cells for either the main screen or a file chooser, depending
 * on which constructor built the adapter. Each constructor sets one of mainView and mFileChooser
 * to its owner and sets the other to null. Folder icons come from four bitmaps decoded once per
 * adapter and picked per item in setFolderIcon, while file icons are handed to the owning screen's
 * setFileIcon. On the main screen, getView also colors names for new, pasted or zipped items and
 * shows the overlay for items on the cut list. Every bound cell is held by weak reference so
 * recycle() can release bitmaps and views.
 */
package com.almero.filemanager_extend.view.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.filemanager_extend.FileChooser;
import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.RecycleUtils;
import com.almero.filemanager_extend.search.engine.FileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends FileAdapter<FileItem> {

	/**
	 * Set only by the chooser constructor and null when the main screen owns the adapter; getView
	 * checks which of this and mainView is non-null to decide icon and overlay behavior.
	 */
	private FileChooser mFileChooser;
	private MainView mainView;
	
	/**
	 * Both constructors create it and start it on the inherited item list; the stop and start
	 * methods below only forward to it.
	 */
	private AttrRefreshHandler attrRefreshHandler = null;
	/**
	 * Folder bitmaps decoded once per adapter and shared by every cell. recycle() frees and nulls
	 * them, so no cell should be bound after that call.
	 */
	private Bitmap mDefaultFolderIcon;
	private Bitmap mFavoriteFolderIcon;
	private Bitmap mEmptyFolderIcon;
	private Bitmap mEmptyFavoriteFolderIcon;

	/**
	 * Weak references to each cell bound with an item, so recycle() can reach views without
	 * keeping them alive. A reused cell is added again each time it is bound.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public GridAdapter(FileChooser fChooser, int layout, List<FileItem> objects) {
		super(fChooser, layout, objects);
		this.mainView = null;
		this.mFileChooser = fChooser;
		// Global is taken from the application context here, while the main-screen constructor
		// gets it from the activity instead.
		attrRefreshHandler = new AttrRefreshHandler((Global) context
				.getApplicationContext(), this, context.getString(R.string.files)
				, context.getString(R.string.folders));
		attrRefreshHandler.startHandler(list);
		
		if (mDefaultFolderIcon == null) {
            mDefaultFolderIcon = BitmapFactory.decodeResource(
            		mFileChooser.getResources(), R.drawable.icon_folder);
		}
		if (mFavoriteFolderIcon == null) {
            mFavoriteFolderIcon = BitmapFactory.decodeResource(
            		mFileChooser.getResources(), R.drawable.icon_fav_folder_grid);
		}
		if (mEmptyFolderIcon == null) {
            mEmptyFolderIcon = BitmapFactory.decodeResource(
            		mFileChooser.getResources(), R.drawable.icon_folder_empty);
		}
		if (mEmptyFavoriteFolderIcon == null) {
            mEmptyFavoriteFolderIcon = BitmapFactory.decodeResource(
            		mFileChooser.getResources(), R.drawable.icon_fav_folder_empty);
		}
	}

	/**
	 * Main-screen variant: it turns on name coloring and the cut overlay in getView and decodes
	 * the folder bitmaps from the activity's resources.
	 */
	public GridAdapter(MainView activity, int layout, List<FileItem> objects) {
		super(activity, layout, objects);
		this.mainView = activity;
		this.mFileChooser = null;
		attrRefreshHandler = new AttrRefreshHandler(activity
				.getGlobal(), this, context.getString(R.string.files)
				, context.getString(R.string.folders));
		attrRefreshHandler.startHandler(list);
		
		if (mDefaultFolderIcon == null){
        	mDefaultFolderIcon = BitmapFactory.decodeResource(
            		mainView.getResources(), R.drawable.icon_folder );
		}
		if (mFavoriteFolderIcon == null) {
            mFavoriteFolderIcon = BitmapFactory.decodeResource(
            		mainView.getResources(), R.drawable.icon_fav_folder_grid);
		}
		if (mEmptyFolderIcon == null) {
            mEmptyFolderIcon = BitmapFactory.decodeResource(
            		mainView.getResources(), R.drawable.icon_folder_empty);
		}
		if (mEmptyFavoriteFolderIcon == null) {
            mEmptyFavoriteFolderIcon = BitmapFactory.decodeResource(
            		mainView.getResources(), R.drawable.icon_fav_folder_empty);
		}
	}

	public void stopAttrRefreshHandler() {
		attrRefreshHandler.stopHandler();
	}

	public void startAttrRefreshHandler() {
		attrRefreshHandler.startHandler(list);
	}

	/**
	 * Returns null instead of throwing when position is past the end, e.g. position 5 of a 5-item
	 * list; getView then returns the cell without binding it.
	 */
	public FileItem getItem(int position){
		if(list.size() > 0 && list.size() > position)
			return list.get(position);
		else
			return null;
	}

	/**
	 * Frees the shared folder bitmaps first and then each remembered cell. References the
	 * collector has already cleared pass null to RecycleUtils.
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
		GridViewHolder holder = null;
		FileItem item;
		
		// A new cell looks up its four subviews once and stores the holder as its tag, and a
		// reused cell gets the holder back from that tag, so the layout must contain all four ids.
		if (view == null) {
			view = inflater.inflate(layout, parent, false);
			holder = new GridViewHolder();
			holder.identyView = (ImageView) view
					.findViewById(R.id.type_griditem);
			holder.nameView = (TextView) view.findViewById(R.id.name_griditem);
			holder.wrapperView = view.findViewById(R.id.list_item_wrapper);
			holder.thumbnailView = (ImageView) view
					.findViewById(R.id.type_thumbnail);
			view.setTag(holder);
		} else {
			holder = (GridViewHolder) view.getTag();
		}
		item = getItem(position);
		if(item != null){
			if(item.isDirectory()) {
				// Folders show only the type icon, and the thumbnail is hidden so a reused cell
				// does not keep a file's thumbnail.
				holder.thumbnailView.setVisibility(View.INVISIBLE);
				holder.identyView.setVisibility(View.VISIBLE);
				setFolderIcon(holder, item);
			}
			else {
				// For files, both the icon and the thumbnail come from the owning screen, which is
				// also given the position.
				if(mainView != null) {	// search from main
					mainView.setFileIcon(holder.identyView, holder.thumbnailView, item, position);
				}
				else if(mFileChooser != null) {	// search from file chooser 
					mFileChooser.setFileIcon(holder.identyView, holder.thumbnailView, item, position);
				}
			}
			holder.nameView.setText(checkFileExt(item));
			
			// New, pasted and zipped items all get the highlight selector, and any other item gets
			// the normal first-line selector, which also resets a reused cell.
			if(mainView != null) {
				if(item.isNewlyCreated()) {
					holder.nameView.setTextColor(mainView.getResources().getColorStateList(R.drawable.text_new_selector));
				} else {
					if(mainView.getPastedList().contains(item)) {
						holder.nameView.setTextColor(mainView.getResources().getColorStateList(R.drawable.text_new_selector));
					} else if(mainView.getZipList().contains(item)) {
						holder.nameView.setTextColor(mainView.getResources().getColorStateList(R.drawable.text_new_selector));
					} else {
						holder.nameView.setTextColor(mainView.getResources().getColorStateList(R.drawable.list_text_1stline_selector));
					}
				}
				
				setWrapperView(holder, item);
			}
			else if(mFileChooser != null) {
				// Chooser cells never show the cut overlay.
				holder.wrapperView.setVisibility(View.INVISIBLE);
			}
			
			mRecycleList.add(new WeakReference<View>(view));
		}
		return view;
	}

	/**
	 * Shows the overlay only for items on the main screen's cut list. In MTP mode an entry must
	 * equal getPathStack() + "/" + file name, e.g. a stack printing as X and name a.jpg give
	 * X/a.jpg; otherwise it must equal the file's absolute path. Each miss sets INVISIBLE and a
	 * match sets VISIBLE and breaks, so the overlay ends VISIBLE exactly when some entry matches.
	 */
	private void setWrapperView(GridViewHolder holder, FileItem item) {
	      if ( mainView.getCutList().size() > 0){
	            if ( item.getMtpObjInfo() != null && mGlobal.getMtpManager().getMtpModeSelected()){
	               for ( String cutItemStr : mainView.getCutList()){
	                  if( cutItemStr.equals( mGlobal.getMtpManager().getPathStack()+"/"+item.getFileName())){
	                     holder.wrapperView.setVisibility( View.VISIBLE);
	                     break;
	                  }else{
	                     holder.wrapperView.setVisibility( View.INVISIBLE );
	                  }
	               }
	            }else if(item.getFile() != null && !mGlobal.getMtpManager().getMtpModeSelected()){
	               for ( String cutItemStr : mainView.getCutList()){
	                  if( cutItemStr.equals( item.getFile().getAbsolutePath())){
	                     holder.wrapperView.setVisibility( View.VISIBLE);
	                     break;
	                  }else{
	                     holder.wrapperView.setVisibility( View.INVISIBLE );
	                  }
	               }
	            }else {
	               holder.wrapperView.setVisibility( View.INVISIBLE );
	            }
	      }else {
	         holder.wrapperView.setVisibility( View.INVISIBLE );
	      }
	   }

	/**
	 * Chooser mode picks only the empty or default icon, while main mode also tells favorites
	 * apart, e.g. an empty favorite folder gets mEmptyFavoriteFolderIcon. MTP folders never get
	 * favorite icons, and a directory with neither a file nor MTP info keeps the reused cell's
	 * previous image.
	 */
	private void setFolderIcon(GridViewHolder holder, FileItem item) {
		if(item.isDirectory()){
			if (item.getFile() != null) {
				if (mFileChooser != null) {
					if (item.isEmptyDir())
						holder.identyView.setImageBitmap(mEmptyFolderIcon);
					else
						holder.identyView.setImageBitmap(mDefaultFolderIcon);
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
