/*
 * Supplies the ranges and labels for a sort picker with two wheels: a main wheel that picks name,
 * date, size or type, and a sub wheel that picks one of two directions. Call setSortDlgType before
 * asking for the main range or the main labels, because both depend on the dialog kind. The
 * favorite kind cuts the main wheel down to name and date. Every label is read from string
 * resources through the Context given to the constructor.
 */
package com.almero.filemanager_extend.dialog;

import android.content.Context;

import com.almero.filemanager_extend.R;

public class SkyWheelSortingPickerHelper {
    public static final int SORT_DLG_TYPE_NORMAL  = 0;
    public static final int SORT_DLG_TYPE_FAVORITE = 1;
    /**
     * Stays 0, which is SORT_DLG_TYPE_NORMAL, until setSortDlgType is called.
     */
    private int mSortDlgType;
    private Context mContext;

    public SkyWheelSortingPickerHelper(Context context) {
        mContext = context;
    }

    public void setSortDlgType(int sortDialogType) {
        mSortDlgType = sortDialogType;
    }

    public static final int TYPE_MAIN_NAME = 0;
    public static final int TYPE_MAIN_DATE = 1;
    public static final int TYPE_MAIN_SIZE = 2;
    public static final int TYPE_MAIN_TYPE = 3;
    /**
     * A count of main sort kinds, not a kind itself: the valid main types are 0 to 3, and they
     * index straight into the array from getTypeMainTexts.
     */
    public static final int TYPE_MAIN_MAX = 4;
    public static final int TYPE_SUB_MAX = 2;

    public int getMainMaxValue() {
        int mainMaxValue = TYPE_MAIN_MAX;
        switch (mSortDlgType) {
        case SORT_DLG_TYPE_FAVORITE :
            // Favorite gives 4 - 2 = 2, which matches the two entries (name, date) that
            // getTypeMainTexts returns for that kind.
            mainMaxValue = TYPE_MAIN_MAX - 2;
            break;

        case SORT_DLG_TYPE_NORMAL :
            break;
        }

        return mainMaxValue;
    }

    public int getSubMaxValue() {
        // Both dialog kinds get two sub choices; the switch leaves the value unchanged either way.
        int subMaxValue = TYPE_SUB_MAX;

        switch (mSortDlgType) {
        case SORT_DLG_TYPE_FAVORITE :
            break;

        case SORT_DLG_TYPE_NORMAL :
            break;
        }

        return subMaxValue;
    }

    /**
     * True only for date and size, whose sub labels list latest or largest first. Name, type and
     * any out-of-range value give false.
     */
    public static boolean isInverseSortSubtype(int sortMainType) {
        boolean isInverse;

        switch (sortMainType) {
        case TYPE_MAIN_NAME :
            isInverse = false;
            break;

        case TYPE_MAIN_DATE :
            isInverse = true;
            break;

        case TYPE_MAIN_SIZE :
            isInverse = true;
            break;

        case TYPE_MAIN_TYPE :
            isInverse = false;
            break;

        default :
            isInverse = false;
            break;
        }

        return isInverse;
    }

    public String getMainTypeText(int type) {
        // Stays null for any type outside 0 to 3.
        String mainSortText = null;

        switch (type) {
        case TYPE_MAIN_NAME :
            mainSortText = mContext.getString(R.string.sort_name);
            break;

        case TYPE_MAIN_DATE :
            mainSortText = mContext.getString(R.string.sort_date);
            break;

        case TYPE_MAIN_SIZE :
            mainSortText = mContext.getString(R.string.sort_size);
            break;

        case TYPE_MAIN_TYPE :
            mainSortText = mContext.getString(R.string.sort_type);
            break;
        }

        return mainSortText;
    }

    public String[] getSubTypeText(int type) {
        // Always two slots, index 0 for the first direction and index 1 for the second. For a type
        // outside 0 to 3, both stay null.
        String[] subSortText = new String[2];

        switch (type) {
        case TYPE_MAIN_NAME :
            subSortText[0] = mContext.getString(R.string.atoz);
            subSortText[1] = mContext.getString(R.string.ztoa);
            break;

        case TYPE_MAIN_DATE :
            subSortText[0] = mContext.getString(R.string.latest);
            subSortText[1] = mContext.getString(R.string.oldest);
            break;

        case TYPE_MAIN_SIZE :
            subSortText[0] = mContext.getString(R.string.largest);
            subSortText[1] = mContext.getString(R.string.smallest);
            break;

        case TYPE_MAIN_TYPE :
            subSortText[0] = mContext.getString(R.string.ascending);
            subSortText[1] = mContext.getString(R.string.descending);
            break;
        }

        return subSortText;
    }

    public String[] getTypeMainTexts() {
        // Both arrays are built on every call, so the resources are read again each time. Their
        // order follows the TYPE_MAIN constants, so a wheel index is also a main type.
        String[] NORMAL_TYPE_MAIN_TEXT  = { mContext.getString(R.string.sort_name),
                                            mContext.getString(R.string.sort_date),
                                            mContext.getString(R.string.sort_size),
                                            mContext.getString(R.string.sort_type) };
        String[] FAVO_TYPE_MAIN_TEXT  = { mContext.getString(R.string.sort_name),
                                            mContext.getString(R.string.sort_date) };

        String[] mainTexts;
        switch (mSortDlgType) {
        case SORT_DLG_TYPE_FAVORITE :
            mainTexts = FAVO_TYPE_MAIN_TEXT;
            break;

        case SORT_DLG_TYPE_NORMAL :
            mainTexts = NORMAL_TYPE_MAIN_TEXT;
            break;

        // An unknown dialog kind gets the full four labels, which matches getMainMaxValue
        // returning 4 for it.
        default :
            mainTexts = NORMAL_TYPE_MAIN_TEXT;
            break;
        }


        return mainTexts;
    }
}
