/*
 * Extends ListAdapter with per-row checked states that ENTER and D-pad center keys can toggle
 * while MainView is in MULTI_MODE. getView lets the parent build the row, then puts a key listener
 * on the row's check box that flips the stored state through setChecked. Both setChecked overloads
 * write into the inherited mCheckedStates store and report the new value to the registered
 * MultiCheckListener when asked. Both do nothing when that store is null. setSelectedList forwards
 * a choice to whichever chooser activity hosts the adapter.
 */
package com.almero.filemanager_extend.view.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.almero.filemanager_extend.FileBrowserActivity;
import com.almero.filemanager_extend.MainView;
import com.almero.filemanager_extend.MultiCheckListener;
import com.almero.filemanager_extend.MultiFileChooser;
import com.almero.filemanager_extend.MultiFolderChooser;
import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomCheckBox;

import java.util.List;

public class MultiCheckAdapter extends ListAdapter {

    /**
     * Both setChecked overloads call onChangedCheckState on this listener when their needNotify is
     * true. While it is null, changes are stored without any notification.
     */
    private MultiCheckListener mCheckStateListener;

    public MultiCheckAdapter(FileBrowserActivity context, int layout, List<FileItem> list) {
        super(context, layout, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {        
        final View rowView = super.getView(position, convertView, parent);
        // Key handling is wired only for MainView in MULTI_MODE. In every other case the row
        // is returned exactly as the parent adapter built it.
        if(mActivity instanceof MainView && MainView.mCurrentMode == MainView.MULTI_MODE) {
            CustomCheckBox checkBox = (CustomCheckBox) rowView.findViewById(R.id.check_box);
            // Made non-clickable so a tap on the box does not flip it by itself. The checked state
            // changes only through setChecked.
            checkBox.setClickable(false);
            checkBox.setOnKeyListener(new View.OnKeyListener() {             
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean bHandled = false;
                    // ENTER shows the pressed look on the down event, toggles on the up event, and
                    // consumes both. DPAD_CENTER toggles on up but returns false, so the event
                    // still reaches the view's own handling. Example: with stored state false, an
                    // ENTER up calls setChecked(position, true, true), and the listener receives
                    // true.
                    if( (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            // position is the final parameter captured when the row was bound. A
                            // reused row gets a new listener on its next getView, and that
                            // listener replaces this one.
                            int focusPos = position;
                            setChecked(focusPos, !getCheckedState(focusPos), true);                         
                        } else if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            v.setPressed(true);
                        }
                        bHandled = true;                 
                    } else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            int focusPos = position;
                            setChecked(focusPos, !getCheckedState(focusPos), true);                      
                        }
                    }
                    return bHandled;
                }
            });
        }
        return rowView;
    }

    /**
     * Wires the same key handling as getView for the row at nPos, then sets the box to that
     * position's stored state so a reused row shows its own value.
     */
    private void setCheckBox(Context context, View convertView, final int nPos) {       
        final CheckBox checkBoxView = (CheckBox)convertView.findViewById(R.id.check_box);
        checkBoxView.setClickable(false);
        checkBoxView.setOnKeyListener(new View.OnKeyListener() { 

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bHandled = false;
                if( (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        int focusPos = nPos;
                        setChecked(focusPos, !getCheckedState(focusPos), true);                            
                    } else if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        v.setPressed(true);
                    }
                    bHandled = true;                 
                } else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        int focusPos = nPos;
                        setChecked(focusPos, !getCheckedState(focusPos), true);                     
                    }
                }

                return bHandled;
            }
        });

        if(mCheckedStates != null) {
            checkBoxView.setChecked(mCheckedStates.get(nPos));
        }
    }

    /**
     * Flips the stored state no matter what the boolean is, because that argument only controls
     * notification. Example: a stored true becomes false, and the listener receives false.
     */
    public void setChecked(int position, boolean needNotify) {
        if (null != mCheckedStates) {
            mCheckedStates.put(position, !mCheckedStates.get(position));
            if (needNotify && null != mCheckStateListener) {
                mCheckStateListener.onChangedCheckState(position, mCheckedStates.get(position));
            }
        }
    }

    /**
     * Stores checkState as given and notifies even when it equals the previous value.
     */
    public void setChecked(int position, boolean checkState, boolean needNotify) {
        if (null != mCheckedStates) {
            mCheckedStates.put(position, checkState);
            if (needNotify && null != mCheckStateListener) {
                mCheckStateListener.onChangedCheckState(position, mCheckedStates.get(position));
            }
        }
    }

    /**
     * Reports false when no state store exists.
     */
    public boolean getCheckedState(int position) {
        return null != mCheckedStates ? mCheckedStates.get(position) : false;
    }

    public void setOnChangedCheckStateListener(MultiCheckListener l) {
        mCheckStateListener = l;
    }

    /**
     * Forwards only to MultiFolderChooser or MultiFileChooser hosts. With any other activity the
     * call does nothing.
     */
    public void setSelectedList(int position, boolean bChecked){
        if(mActivity instanceof MultiFolderChooser) {
            ((MultiFolderChooser) mActivity).setSelectedList(position, bChecked);
        } else if(mActivity instanceof MultiFileChooser) {
            ((MultiFileChooser) mActivity).setSelectedList(position, bChecked);
        }
    }
}
