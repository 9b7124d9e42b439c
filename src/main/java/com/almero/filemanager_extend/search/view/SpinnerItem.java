/*
 * Holds a search location choice made in SearchCustomActivity as an int value with a display name.
 * The predicates compare that value with the activity's location constants, and toString returns
 * the name for display.
 */
package com.almero.filemanager_extend.search.view;

import com.almero.filemanager_extend.Global;

/*
 * Spinner 항목의 값과 표시 이름을 담는다.
 */
class SpinnerItem {
    private final int spinnerValue;
    private final String name;

    public SpinnerItem(int spinnerValue,
                       String name) {
        this.spinnerValue = spinnerValue;
        this.name = name;
    }

    public boolean isCurrentOnly() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_CUR_ONLY;
    }

    public boolean isExternalHome() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_MICRO_SD;
    }

    public boolean isOTGStorageHome() {
        // The OTG choice matches only while the OTG storage feature is on; otherwise no item is
        // OTG, even with the same value.
        return Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && spinnerValue == SearchCustomActivity.SEARCH_IN_OTG_STORAGE;
    }

    public boolean isInternalHome() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_INTERNAL;
    }

    public boolean isAllDirectory() {
        return spinnerValue == SearchCustomActivity.SEARCH_IN_ALL_DIR;
    }

    public int getSpinnerValue() {
        return spinnerValue;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
