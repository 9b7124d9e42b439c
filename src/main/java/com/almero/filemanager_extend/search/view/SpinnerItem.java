package com.almero.filemanager_extend.search.view;

import com.almero.filemanager_extend.Global;

/*
 * Spinner 항목의 값과 표시 이름을 담는다.
 */
class SpinnerItem {
    /**
     * 0 all directories, 1 internal home, 2 external home, 3 OTG home, 4 current only.
     */
    private final int spinnerValue;
    private final String name;

    public SpinnerItem(int spinnerValue,
                       String name) {
        this.spinnerValue = spinnerValue;
        this.name = name;
    }

    public boolean isCurrentOnly() {
        return spinnerValue == 4;
    }

    public boolean isExternalHome() {
        return spinnerValue == 2;
    }

    public boolean isOTGStorageHome() {
        // Value 3 counts as OTG only while feature 0 is on.
        return Global.getFeature(Global.FEATURE_INDEX_OTG_STORAGE) && spinnerValue == 3;
    }

    public boolean isInternalHome() {
        return spinnerValue == 1;
    }

    public boolean isAllDirectory() {
        return spinnerValue == 0;
    }

    public int getSpinnerValue() {
        return spinnerValue;
    }

    @Override
    public String toString() {
        // The name is what an adapter shows for this item.
        return this.name;
    }

}
