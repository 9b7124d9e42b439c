package com.almero.filemanager_extend;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
