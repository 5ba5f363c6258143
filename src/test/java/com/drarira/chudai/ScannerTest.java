/*
 * Drives the BarcodeScanner and EntScan plugins end to end under Robolectric with camera
 * permission granted. addBackCamera registers a fake back camera with the CameraManager shadow. A
 * scan call lays a view over the window's decor. The tests reach that view's private fields
 * (overlay, view, analyzer, analysis, provider) through Frames.field to feed frames directly or
 * check setup. Views on screen are found by their Chinese labels, and answers come back through
 * AppHarness.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private AppHarness h;

    @Before
    public void setUp() {
        // The permission is granted before launch so scan calls reach the camera instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        h = AppHarness.launch();
    }

    /** CameraX keeps its provider for the process; each test starts it anew on its own cameras. */
    @After
    public void tearDown() throws Exception {
        ProcessCameraProvider.shutdown().get();
    }

    private void addBackCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // The camera offers 320x240 and 1280x720, each both as YUV_420_888 and in the default
        // output format.
        for (Size size : new Size[] {new Size(320, 240), new Size(1280, 720)}) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        CameraManager cm = (CameraManager) h.activity.getSystemService(Context.CAMERA_SERVICE);
        // The camera is registered under id "0"; the no-camera test skips this method, so no
        // camera exists there.
        shadowOf(cm).addCamera("0", back);
    }

    private ViewGroup decor() {
        return (ViewGroup) h.activity.getWindow().getDecorView();
    }

    /** The view that a scan laid over the decor, once the camera is bound and the analyzer set. */
    private Object waitFor(String plugin, String field, String inner) throws Exception {
        // Polls up to 500 times, 10 ms apart, about five seconds, running the main looper each
        // round until the plugin's field holds a view whose inner field is set.
        Object scanner = h.activity.getBridge().getPlugin(plugin).getInstance();
        for (int i = 0; i < 500; i++) {
            h.idle();
            Object open = Frames.field(scanner, field);
            if (open != null && Frames.field(open, inner) != null) return open;
            Thread.sleep(10);
        }
        throw new AssertionError("no scan view came up");
    }

    private static View find(View v, String text) {
        return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    /**
     * Depth-first search in child order that returns the first view the predicate accepts, or
     * null.
     */
    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void barcodeScannerReadsAnInvertedCodeInSlowModeTakesManualInputAndCancels() throws Exception {
        addBackCamera();
        assertTrue(h.call("BarcodeScanner", "isSupported").getBoolean("supported"));

        String scan = h.send("BarcodeScanner", "scan", new JSONObject());
        Object overlay = waitFor("BarcodeScanner", "overlay", "analyzer");
        assertNotNull(find(decor(), "手电筒"));
        BarcodeAnalyzer analyzer = (BarcodeAnalyzer) Frames.field(overlay, "analyzer");
        ImageProxy inverted = Frames.frame(Frames.code("CHD-2026-0042", BarcodeFormat.QR_CODE), 0, true);
        analyzer.analyze(inverted);
        // In the default mode the inverted QR gets no answer; after tapping 慢速识别 the same frame
        // decodes.
        assertFalse(h.answered(scan));
        find(decor(), "慢速识别").performClick();
        analyzer.analyze(inverted);
        JSONObject decoded = h.await(scan).getJSONObject("data");
        assertEquals("CHD-2026-0042", decoded.getString("text"));
        assertEquals("QR_CODE", decoded.getString("format"));
        // Once a result is sent, the overlay, found by its 手电筒 button, is gone from the decor.
        assertNull(find(decor(), "手电筒"));

        String manual = h.send("BarcodeScanner", "scan", new JSONObject());
        waitFor("BarcodeScanner", "overlay", "analyzer");
        find(decor(), "手动输入").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(" A-17 ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject typed = h.await(manual).getJSONObject("data");
        assertEquals("A-17", typed.getString("text"));
        assertEquals("MANUAL", typed.getString("format"));

        String cancelled = h.send("BarcodeScanner", "scan", new JSONObject());
        waitFor("BarcodeScanner", "overlay", "analyzer");
        // The cancel call answers ok, and the pending scan resolves as a successful call with
        // cancelled true.
        assertTrue(h.call("BarcodeScanner", "cancel").getBoolean("ok"));
        assertTrue(h.await(cancelled).getJSONObject("data").getBoolean("cancelled"));
        assertNull(find(decor(), "手电筒"));
    }

    @Test
    public void entScanDecodesAFrameAndCancelsFromItsButton() throws Exception {
        addBackCamera();
        assertTrue(h.call("EntScan", "isSupported").getBoolean("supported"));

        String scan = h.send("EntScan", "scan", new JSONObject().put("qrOnly", true));
        Object view = waitFor("EntScan", "view", "analysis");
        assertNotNull(find(decor(), "对准生产编号条码 / 二维码"));
        // EntScan's view takes frames through a private analyze(ImageProxy) method, called here by
        // reflection; the scan was started with qrOnly true.
        Method analyze = view.getClass().getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        analyze.invoke(view, Frames.frame(Frames.code("ENT-7781", BarcodeFormat.QR_CODE), 0, false));
        JSONObject decoded = h.await(scan).getJSONObject("data");
        assertEquals("ENT-7781", decoded.getString("text"));
        assertEquals("QR_CODE", decoded.getString("format"));
        assertNull(find(decor(), "对准生产编号条码 / 二维码"));

        String cancelled = h.send("EntScan", "scan", new JSONObject());
        waitFor("EntScan", "view", "analysis");
        find(decor(), "取消").performClick();
        JSONObject answer = h.await(cancelled).getJSONObject("data");
        assertTrue(answer.getBoolean("cancelled"));
        // Cancelling from the 取消 button answers cancelled true with an empty text.
        assertEquals("", answer.getString("text"));
    }

    /** Lets the plugin thread take every call sent so far, while the main looper runs nothing. */
    private void pluginThreadCatchesUp() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Bridge.execute queues the countdown behind every call already sent, so the latch opening
        // means those calls ran; the main looper is not run, so their UI work is still pending.
        h.activity.getBridge().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Waits for the camera provider that a scan view asked for; its use cases would be built by then. */
    private void awaitProvider(Object scanView) throws Exception {
        // Up to 500 rounds of 10 ms, running the main looper each time.
        for (int i = 0; i < 500 && Frames.field(scanView, "provider") == null; i++) {
            h.idle();
            Thread.sleep(10);
        }
        assertNotNull(Frames.field(scanView, "provider"));
    }

    @Test
    public void aScanCancelledBeforeItsCameraIsReadyClosesAndBindsNoCamera() throws Exception {
        addBackCamera();
        Object barcodePlugin = h.activity.getBridge().getPlugin("BarcodeScanner").getInstance();
        String scan = h.send("BarcodeScanner", "scan", new JSONObject());
        pluginThreadCatchesUp();
        Object overlay = Frames.field(barcodePlugin, "overlay");
        while (find(decor(), "手电筒") == null) shadowOf(Looper.getMainLooper()).runOneTask();
        find(decor(), "✕").performClick();
        assertTrue(h.await(scan).getJSONObject("data").getBoolean("cancelled"));
        awaitProvider(overlay);
        // Even after the provider arrives, the cancelled overlay never sets its analyzer.
        assertNull(Frames.field(overlay, "analyzer"));

        Object entPlugin = h.activity.getBridge().getPlugin("EntScan").getInstance();
        h.send("EntScan", "scan", new JSONObject());
        // The cancel is queued right behind the scan, so it runs before the scan view has finished
        // setting up.
        String cancel = h.send("EntScan", "cancel", new JSONObject());
        pluginThreadCatchesUp();
        Object view = null;
        while (view == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            view = Frames.field(entPlugin, "view");
        }
        assertTrue(h.await(cancel).getJSONObject("data").getBoolean("ok"));
        awaitProvider(view);
        // As with the barcode overlay, the cancelled view sets no analysis once the provider
        // arrives, and its label is gone.
        assertNull(Frames.field(view, "analysis"));
        assertNull(find(decor(), "对准生产编号条码 / 二维码"));
    }

    @Test
    public void withNoCameraEachScanAnswersCameraUnavailable() throws Exception {
        // With no camera registered, the scan still succeeds as a call, and its data.error starts
        // with 相机不可用：.
        JSONObject barcode = h.await(h.send("BarcodeScanner", "scan", new JSONObject())).getJSONObject("data");
        assertTrue(barcode.getString("error"), barcode.getString("error").startsWith("相机不可用："));
        assertNull(find(decor(), "手电筒"));

        JSONObject ent = h.await(h.send("EntScan", "scan", new JSONObject())).getJSONObject("data");
        assertTrue(ent.getString("error"), ent.getString("error").startsWith("相机不可用："));
        // EntScan's camera error also carries cancelled false.
        assertFalse(ent.getBoolean("cancelled"));
        assertNull(find(decor(), "对准生产编号条码 / 二维码"));
    }
}
