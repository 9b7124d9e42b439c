/*
 * Turns touches on a ListView into either drag-to-check gestures or normal scrolling, depending on
 * whether the finger is right of the checkbox column boundary (display width minus checkbox
 * width). On ACTION_DOWN in that column it records the start row and a target state, which is the
 * opposite of that row's current state. ACTION_MOVE applies the state to each row the finger
 * leaves, fills in rows skipped between events, and makes the row under the finger the new anchor;
 * ACTION_UP applies it to the last anchor. A pixel band around the anchor row filters small moves,
 * and the scroll listener's fling state stops a drag from starting mid-fling. Works with whichever
 * adapter the constructor received, either a MultiCheckAdapter or a FavoritesAdapter.
 */
package com.almero.filemanager_extend;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.almero.filemanager_extend.view.adapter.MultiCheckAdapter;

public class MultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener {

	private static final String TAG = "drag";

	private Context mContext;
	
	private ListView mListView = null;
	
	private MultiCheckAdapter mAdapter = null;
	
	private FavoritesView.FavoritesAdapter mAdapterFavorites = null;

	private Resources mResources;

	/**
	 * X coordinate of the checkbox column's left edge, recomputed on every touch; only x strictly
	 * greater than it counts as a drag touch.
	 */
	private int mListViewScrollRange;
	
	private int mFirstVisiblePosition;
	
	/**
	 * Row under the last ACTION_DOWN; INVALID_POSITION when that down landed in the scroll area or
	 * below the last row.
	 */
	private int mStartItemPosition;
	
	/**
	 * State written to every row the drag passes, fixed at ACTION_DOWN as the inverse of the start
	 * row's state.
	 */
	private boolean mCheckState;
	
	private int mLayoutDividerSize;
	/**
	 * Band of the anchor row's top and bottom, widened by one divider on each side; moves strictly
	 * inside it do not advance the anchor.
	 */
	private int mBorderTop;
	private int mBorderBottom;

	
	/**
	 * Anchor row: the last row reached but not yet committed; it is checked when the finger leaves
	 * its band or on ACTION_UP.
	 */
	private int mItemPositionToCheck;
	
	/**
	 * False while a touch is in the checkbox column, so a later move into the scroll area knows to
	 * cancel it.
	 */
	private boolean mScrollable;
	
	/**
	 * Set by onScrollStateChanged, true only while the list flings or reports an unknown state.
	 */
	private boolean mIsScrolling;
	
	private boolean mDragable;
	
	private OUT_OF_BORDER_DIRECTION mDirection;
	
	private enum OUT_OF_BORDER_DIRECTION {
		UP,
		DOWN;
	}

	public MultiCheckListener(Context ctx, ListView listview, MultiCheckAdapter adapter) {
		mContext = ctx;
		mListView = listview;
		mAdapter = adapter;
		
		mScrollable = true;
		mIsScrolling = false;
		mDragable = false;
		
		mResources = mContext.getResources();
		
		mLayoutDividerSize = (int) mResources.getDimension(R.dimen.listview_divider_size);
	}
	
	public MultiCheckListener(Context ctx, ListView listview, FavoritesView.FavoritesAdapter adapterFavorites) {
		mContext = ctx;
		mListView = listview;
		mAdapterFavorites = adapterFavorites;
		
		mScrollable = true;
		mIsScrolling = false;
		mDragable = false;
		
		mResources = mContext.getResources();
		
		mLayoutDividerSize = (int) mResources.getDimension(R.dimen.listview_divider_size);
	}

	/**
	 * Resets only the three flags; positions and the border band keep their last values.
	 */
	public void init() {
		mScrollable = true;
		mIsScrolling = false;
		mDragable = false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int checkBoxWidth = (int) mResources.getDimension(R.dimen.listview_checkbox_width);
		
		int displayWidth = mResources.getDisplayMetrics().widthPixels;

		// Example: display 1080 px and checkbox 120 px give 960, so x = 1000 takes the drag branch
		// and x = 900 the scroll branch.
		mListViewScrollRange = displayWidth - checkBoxWidth;
		
		boolean ret = false;

		if (event.getX() > (float) mListViewScrollRange) {
			
			mScrollable = false;

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				
				// No drag starts while the list is flinging.
				if (mIsScrolling == false) {
					
					mDragable = true;
					
					int startYPosition = (int) event.getY();

					// X is fixed at 0 so only the vertical coordinate picks the row.
					mStartItemPosition = mListView.pointToPosition(0, startYPosition);

					if (mStartItemPosition != ListView.INVALID_POSITION) {
						
						// Rows that refuse checking end the gesture here: favorites folders in the
						// folder chooser and directories in the file chooser; the event is still
						// consumed.
						if (mAdapter != null && mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
							
							// MultiFolderChooser 인 경우
							if (mAdapter.getActivity() instanceof MultiFolderChooser) {
								if (mAdapter.getItem(mStartItemPosition).isFavoritesDir() == true) {
									mDragable = false;
									break;
								}
								
							// MultiFileChooser 인 경우
							} else if (mAdapter.getActivity() instanceof MultiFileChooser) {
								if (mAdapter.getItem(mStartItemPosition).isDirectory() == true) {
									mDragable = false;
									break;
								}
							}
						}
						
						mFirstVisiblePosition = mListView.getFirstVisiblePosition();
						
						if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
							
							// getChildAt indexes on-screen children only, hence the offset by the
							// first visible position.
							View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);
							
							if (view != null) {
								
								// The band starts around the start row so that jitter inside it
								// neither commits nor moves the anchor.
								setBorder(view);
								
								view.setPressed(true);

								view.playSoundEffect(SoundEffectConstants.CLICK);

								// mCheckState is "true" or "false"
								// "true" -> "false"
								// "false" -> true
								if (mAdapter != null) {
									mCheckState = !mAdapter.getCheckedState(mStartItemPosition);
								}

								if (mAdapterFavorites != null) {
									mCheckState = !mAdapterFavorites.getCheckedState(mStartItemPosition);
								}
								
								mItemPositionToCheck = mStartItemPosition;
							}
						}
					}
				}
				
				break;
				
			case MotionEvent.ACTION_UP:
				
				// A tap without movement lands here too. For example, down on unchecked row 5 sets
				// the target to true, and up sets row 5 checked.
				if (mDragable == true) {

					// ACTION_UP이 발생한 마지막 위치
					int curY = (int) event.getY();
					
					int curItemPosition = mListView.pointToPosition(0, curY);
					 
					// A release below the last row, or on no row, ends the drag without committing
					// the anchor.
					if (mStartItemPosition == ListView.INVALID_POSITION) {
						mDragable = false;
						mScrollable = true;
						break;
					}
					
					if (curItemPosition == ListView.INVALID_POSITION) {
						mDragable = false;
						mScrollable = true;
						break;
					}
					
					if (mAdapter != null && mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
						
						// MultiFileChooser 인 경우
						if ((mAdapter.getActivity() instanceof MultiFileChooser) && (mAdapter.getItem(curItemPosition).isDirectory() == true)) {
							mDragable = false;
							mScrollable = true;
							break;
						}
					}

					if (mAdapter != null) {
						// 드래그 여부와 관계없이 누를때 체크된 아이템만 실제 체크 처리
						// 그 마지막 위치에서 실제 처리를 결정함
						if(mItemPositionToCheck < mAdapter.getCount()) {
							mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
						}
					}
					
					if (mAdapterFavorites != null) {
						// 드래그 여부와 관계없이 누를때 체크된 아이템만 실제 체크 처리
						// 그 마지막 위치에서 실제 처리를 결정함
						if(mItemPositionToCheck < mAdapterFavorites.getCount()) {
							mAdapterFavorites.setChecked(mItemPositionToCheck, mCheckState, true);
						}
					}
	
					mDragable = false;
					mScrollable = true;
				}
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(mDragable == true
						&& mStartItemPosition != ListView.INVALID_POSITION) {

					// ACTION_MOVE가 발생한 현재 위치
					int curY = (int) event.getY();
					
					int curItemPosition = mListView.pointToPosition(0, curY);
					
					mFirstVisiblePosition = mListView.getFirstVisiblePosition();

					View selected = mListView.getChildAt(mItemPositionToCheck - mFirstVisiblePosition);
					
					boolean checked = false;
					
					if (mAdapter != null) {
						checked = mAdapter.getCheckedState(mItemPositionToCheck);
					}
					
					if (mAdapterFavorites != null) {
						checked = mAdapterFavorites.getCheckedState(mItemPositionToCheck);
					}
					
					// Inside the band the anchor stays; it is only re-pressed while its state
					// still differs from the target.
					if (isInBorder(curY) == true) {
						if (checked != mCheckState) {
							selected.setPressed(true);
						}
						break;
					}
					
					// Past the last row the anchor itself is used as the current row, so direction
					// is UP and neither fill loop runs.
					if (curItemPosition == ListView.INVALID_POSITION) {
						curItemPosition = mItemPositionToCheck;
					}
					
					changeBorder(curY);
					
					// The finger has left the anchor's band, so the anchor is committed now; the
					// file chooser skips directories.
					if (mAdapter != null) {
						// MultiFileChooser 인 경우
						if (mAdapter.getActivity() instanceof MultiFileChooser) {
							if (mAdapter.getItem(mItemPositionToCheck).isDirectory() == false) {
								mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
							}
						}
						else {
							mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
						}
					}
					
					if (mAdapterFavorites != null) {
						mAdapterFavorites.setChecked(mItemPositionToCheck, mCheckState, true);
					}
					
					mDirection = getDirection(curItemPosition);
					
					// 아래로 드래그
					if (mAdapter != null) {
						if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
	
							// Rows skipped between two move events are filled in. Dragging from
							// row 3 to row 7 sets rows 4, 5 and 6 here (in the file chooser, not
							// its directories); row 7 becomes the anchor and is set on the next
							// move or on ACTION_UP.
							if (mItemPositionToCheck != curItemPosition - 1) {
								// update checked item
								for (int i = mItemPositionToCheck + 1; i < curItemPosition; i++) {
									if (!(mAdapter.getActivity() instanceof MultiFileChooser) || !mAdapter.getItem(i).isDirectory())
										mAdapter.setChecked(i, mCheckState, true);
								}
							}
						} else {
	
							// Upward counterpart of the fill: anchor 7 and current row 3 set rows
							// 6, 5 and 4.
							if (mItemPositionToCheck != curItemPosition + 1) {
								
								for (int i = mItemPositionToCheck - 1; i > curItemPosition; i--) {
									if (!(mAdapter.getActivity() instanceof MultiFileChooser) || !mAdapter.getItem(i).isDirectory())
										mAdapter.setChecked(i, mCheckState, true);
								}
							}
						}
					}
					
					if (mAdapterFavorites != null) {
						if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
							
							if (mItemPositionToCheck != curItemPosition - 1) {
								// update checked item
								for (int i = mItemPositionToCheck + 1; i < curItemPosition; i++) {
									mAdapterFavorites.setChecked(i, mCheckState, true);
								}
							}
						} else {
							
							if (mItemPositionToCheck != curItemPosition + 1) {
								
								for (int i = mItemPositionToCheck - 1; i > curItemPosition; i--) {
									mAdapterFavorites.setChecked(i, mCheckState, true);
								}
							}
						}
					}
					
					mItemPositionToCheck = curItemPosition;
				}

				break;

			default:
				break;
			}

			// Every checkbox-column event is consumed, so the list never scrolls from it.
			ret = true;
		} else {

			/* ### Scroll ### */
			switch (event.getAction()) {

			case MotionEvent.ACTION_UP:
				mDragable = false;
				mScrollable = true;
				break;

			// Moving into the scroll area ends any drag; if the touch had been in the checkbox
			// column, the event becomes a cancel and the anchor row is unpressed.
			case MotionEvent.ACTION_MOVE:
				mDragable = false;
				
				if (mScrollable == false) {
					
					event.setAction(MotionEvent.ACTION_CANCEL);
					
					View pressed = mListView.getChildAt(mItemPositionToCheck
							- mFirstVisiblePosition);
					
					// The anchor row may be off screen or stale when the touch began below the
					// rows, on a row that refuses checking, or during a fling.
					if (pressed != null)
						pressed.setPressed(false);
				}

				if (mStartItemPosition != ListView.INVALID_POSITION
						&& mScrollable == false) {
					event.setAction(MotionEvent.ACTION_CANCEL);
				}

				break;

			// A down in the scroll area clears the start row and is consumed unless the list is
			// flinging, in which case it goes on to the list.
			case MotionEvent.ACTION_DOWN:
				mStartItemPosition = ListView.INVALID_POSITION;
				mScrollable = true;
				if(mIsScrolling == false) {
					return true;
				}
				break;
			default:
				break;
			}
		}

		// False in the scroll branch lets the ListView handle the (possibly cancelled) event
		// itself.
		return ret;
	}

	/**
	 * get drag direction
	 * 
	 * @param curItemPosition
	 * @return 드래그 방향 UP or DOWN
	 */
	public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition) {

		// Example: anchor 5 and current row 8 give DOWN; current row 5 or lower gives UP.
		if (curItemPosition - mItemPositionToCheck > 0) {
			return OUT_OF_BORDER_DIRECTION.DOWN;
		}

		return OUT_OF_BORDER_DIRECTION.UP;
	}

	public void onChangedCheckState(int nPos, boolean bCheckStatus) {
		setItemChecked(nPos, bCheckStatus);
	}
	
	/**
	 * Sets the list's own choice state and, in the two chooser activities, mirrors it into the
	 * adapter's selected list.
	 */
	protected void setItemChecked(int nPos, boolean bCheckStatus) {
		if(mListView != null) {
			mListView.setItemChecked(nPos, bCheckStatus);
			// MultiFolderChooser 또는 MultiFileChooser 인 경우
			if(mAdapter != null) {
				if(mAdapter.getActivity() instanceof MultiFolderChooser || mAdapter.getActivity() instanceof MultiFileChooser) {
					mAdapter.setSelectedList(nPos, bCheckStatus);
				}
			}
		}
		
	}

	public boolean isInBorder(int y) {

		// Strict bounds: a y exactly on an edge counts as outside.
		if (mBorderTop < y && y < mBorderBottom) {
			return true;
		} else {
			return false;
		}
	}
	
	public void changeBorder(int y) {

		int itemPosition = mListView.pointToPosition(0, y);
		
		// Uses the first visible position cached by the last ACTION_DOWN or MOVE; if no row is
		// under y, the band stays as it was.
		View v = mListView.getChildAt(itemPosition - mFirstVisiblePosition);
		
		if(v != null) 
			setBorder(v);
	}
	
	public void setBorder(View v) {
		
		if (v != null) {

			int top = v.getTop();
			int bottom = v.getBottom();
			
			// Example: top 200, bottom 300 and divider 2 give a band of 198 to 302, so y from 199
			// to 301 is inside.
			mBorderTop = top - mLayoutDividerSize;
			mBorderBottom = bottom + mLayoutDividerSize;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		return;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Touch scrolling and idle both allow drags; only fling and any other state block them.
		switch (scrollState) {

		case SCROLL_STATE_TOUCH_SCROLL:
			mIsScrolling = false;
			break;

		case SCROLL_STATE_IDLE:
			mIsScrolling = false;
			break;

		case SCROLL_STATE_FLING:
			mIsScrolling = true;
			break;
			
		default:
			mIsScrolling = true;
			break;
		}
	}

	public boolean isDragable() {
		return mDragable;
	}
}
