package com.almero.filemanager_extend;

/**
 * The application as the tests' device starts it: a supported model with its storage already
 * mounted when Global builds its file manager (robolectric.properties names it).
 */
public class TestGlobal extends Global {
    @Override
    public void onCreate() {
        TestHost.supportedDevice();
        super.onCreate();
    }
}
