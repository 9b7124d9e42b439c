/*
 * onCreate prepares the device and registers stubs.MediaProvider under the authority "media"
 * before calling super.onCreate, because Global builds its file manager there.
 */
package com.almero.filemanager_extend;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The application as the tests' device starts it: a supported model with its storage already
 * mounted when Global builds its file manager, and the host's media provider in place
 * (robolectric.properties names it).
 */
public class TestGlobal extends Global {
    @Override
    public void onCreate() {
        TestHost.supportedDevice();
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(stubs.MediaProvider.class).create(media);
        super.onCreate();
    }
}
