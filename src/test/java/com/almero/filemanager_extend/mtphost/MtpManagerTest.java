package com.almero.filemanager_extend.mtphost;

import static org.junit.Assert.assertEquals;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.TestHost;
import com.almero.filemanager_extend.search.engine.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import stubs.MtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class MtpManagerTest {

    /** As MainView opens a device: its storage's name from getMtpDescList, then getRootObject. */
    @Test
    public void listsTheRootOfTheDeviceStorage() throws Exception {
        TestHost.supportedDevice();
        Global global = (Global) RuntimeEnvironment.getApplication();
        File storage = MtpStandIn.attach(global);
        TestHost.file(storage, "notes.txt", "some notes");
        TestHost.file(TestHost.folder(storage, "DCIM"), "photo.jpg", "not listed at the root");

        MtpManager mtpManager = new MtpManager(global);
        Set<String> devices = mtpManager.getMtpDescList().keySet();
        assertEquals(1, devices.size());
        Set<String> names = new TreeSet<String>();
        for (FileItem item : mtpManager.getRootObject(devices.iterator().next()))
            names.add(item.getFileName());

        assertEquals(new TreeSet<String>(Arrays.asList(storage.list())), names);
    }
}
