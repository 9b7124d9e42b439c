/*
 * An InputFilter that works out how many characters the edited name can still take. It lets the
 * typed or pasted text through when it fits, and otherwise keeps only its leading part and shows
 * the no_more_input toast.
 */
package com.almero.filemanager_extend;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.almero.filemanager_extend.view.CustomToast;

/**
 * Keeps a typed file name shorter than MainView.NAME_MAX characters. Input past that is cut off,
 * with the no_more_input toast.
 */
public class FileNameFilter implements InputFilter {
    private final Context mContext;

    public FileNameFilter(Context context) {
        mContext = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text that stays is dest without the replaced range [dstart, dend). For example, with
        // a 10-character dest and 2 of its characters being replaced, 8 stay, so room = NAME_MAX -
        // 1 - 8.
        int room = MainView.NAME_MAX - 1 - (dest.length() - (dend - dstart));
        // Returning null tells the framework to accept source unchanged.
        if (room >= end - start)
            return null;

        new CustomToast(mContext, mContext.getString(R.string.no_more_input), Toast.LENGTH_SHORT).show();
        // room can be 0 or negative when dest already fills the limit; then the input is dropped
        // as "". Otherwise only the first room characters of the insertion are kept.
        return room <= 0 ? "" : source.subSequence(start, start + room);
    }
}
