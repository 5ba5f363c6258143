/*
 * Launches MainActivity and asserts that the bridge has each of seven named plugins registered,
 * printing each name as it is found.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpTheBridgeWithEveryPlugin() {
        MainActivity activity = AppHarness.launch().activity;
        for (String name : new String[] {"CloudProxy", "ApkUpdate", "EntScan", "BarcodeScanner",
                "GrFileStore", "GrForeground", "WidgetBridge"}) {
            // The plugin name is the assertion message, so a failure tells which plugin is absent.
            assertNotNull(name, activity.getBridge().getPlugin(name));
            System.out.println("plugin up: " + name);
        }
    }
}
