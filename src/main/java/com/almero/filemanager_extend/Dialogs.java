/*
 * Asks the user to confirm a settings reset in an AlertDialog. On the positive button it resets
 * SettingDB, shows a CustomToast and then recreates the Activity. Every way the dialog closes,
 * whether by a button, by back or by a touch outside, passes through the builder's dismiss
 * listener to the optional OnDlgDismissListener. The Context builds the dialog and the toast; the
 * Activity is used only for recreate.
 */
package com.almero.filemanager_extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.almero.filemanager_extend.view.CustomToast;

/**
 * The "reset settings" confirmation. On yes every setting goes back to its default and the
 * screen is rebuilt to show them.
 */
public class Dialogs {

    /**
     * Told once each time a dialog from showInitDialog closes, whether or not the reset was
     * chosen.
     */
    public interface OnDlgDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final SettingDB mSettingDB;
    private final Activity mActivity;
    /**
     * May stay null. It is read when the dialog closes, not when it is shown, so a listener set
     * after showInitDialog still hears that close.
     */
    private OnDlgDismissListener mOnDismissListener;

    public Dialogs(Context context, SettingDB settingDB, Activity activity) {
        mContext = context;
        mSettingDB = settingDB;
        mActivity = activity;
    }

    public void setOnDismissListener(OnDlgDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void showInitDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.reset_settings)
                .setMessage(R.string.reset_settings_q)
                .setPositiveButton(R.string.initialize, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset comes before recreate so that the rebuilt screen reads the
                        // default values.
                        mSettingDB.setInit();
                        new CustomToast(mContext, R.string.initialized, Toast.LENGTH_SHORT).show();
                        mActivity.recreate();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // The null check lets the dialog be used without any listener set.
                        if (mOnDismissListener != null)
                            mOnDismissListener.onDismiss();
                    }
                })
                .show();
    }
}
