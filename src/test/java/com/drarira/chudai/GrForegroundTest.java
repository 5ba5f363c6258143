/*
 * Checks the GrForeground plugin against Robolectric's shadows. start and stop show up as start
 * and stop intents aimed at GrKeepAliveService. isRunning follows the service that the test itself
 * creates and destroys. batteryGuide opens the per-app exemption request until the PowerManager
 * shadow reports the app exempt, and afterwards opens the general battery optimisation settings.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GrForegroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startAndStopTheKeepAliveService() throws Exception {
        AppHarness h = AppHarness.launch();
        assertTrue(h.call("GrForeground", "start").getBoolean("ok"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GrKeepAliveService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started intent, so the test builds the service from it and
        // runs onStartCommand with flags 0 and start id 1.
        ServiceController<GrKeepAliveService> service =
                Robolectric.buildService(GrKeepAliveService.class, started).create().startCommand(0, 1);
        // Starting the service must put it in the foreground with the NOTI_ID notification.
        assertEquals(GrKeepAliveService.NOTI_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(h.call("GrForeground", "isRunning").getBoolean("running"));

        assertTrue(h.call("GrForeground", "stop").getBoolean("ok"));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GrKeepAliveService.class.getName(), stopped.getComponent().getClassName());
        // stop only sends the stop intent; the service is destroyed here before isRunning is
        // expected to turn false.
        service.destroy();
        assertFalse(h.call("GrForeground", "isRunning").getBoolean("running"));
    }

    @Test
    public void batteryGuideAsksForTheExemptionUntilItIsGranted() throws Exception {
        AppHarness h = AppHarness.launch();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        JSONObject ask = h.call("GrForeground", "batteryGuide");
        assertFalse(ask.getBoolean("ignored"));
        assertTrue(ask.getBoolean("opened"));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app through a package: URI of its own package name.
        assertEquals("package:com.drarira.chudai", request.getDataString());

        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JSONObject exempt = h.call("GrForeground", "batteryGuide");
        assertTrue(exempt.getBoolean("ignored"));
        // opened stays true once exempt; only the settings screen it launches changes.
        assertTrue(exempt.getBoolean("opened"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
