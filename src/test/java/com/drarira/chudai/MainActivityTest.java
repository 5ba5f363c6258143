package com.drarira.chudai;

import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpTheBridgeWithEveryPlugin() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[] {"CloudProxy", "ApkUpdate", "EntScan", "BarcodeScanner",
                "GrFileStore", "GrForeground", "WidgetBridge"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
            System.out.println("plugin up: " + name);
        }
    }
}
