/*
 * Exposes native barcode scanning to JavaScript through three plugin methods: isSupported, scan
 * and cancel. scan checks for an activity and the camera permission; if needed it requests the
 * permission and continues in onCameraPermission. Both routes end in open, which replaces any
 * current overlay with a new ScannerOverlay shown on the UI thread. Each of these paths resolves
 * the call instead of rejecting it: failures and cancellations return an empty text with an error
 * or cancelled field. The overlay field tracks the visible scanner, so cancel and pausing the app
 * can close it.
 */
package com.drarira.chudai;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor 扫码插件：原生弹出 ScannerOverlay。
 * 只需 CAMERA 权限。
 */
@CapacitorPlugin(
    name = "BarcodeScanner",
    permissions = { @Permission(alias = "camera", strings = { "android.permission.CAMERA" }) }
)
public class BarcodeScannerPlugin extends Plugin {

    // Set in open and cleared by the listener callbacks and by closeOverlay, so it is non-null
    // only while a scanner is believed to be showing.
    private ScannerOverlay overlay;

    @PluginMethod
    public void isSupported(PluginCall call) {
        // Returns constant values without checking the device.
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("native", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // Boolean.TRUE.equals treats a null from getBoolean as false.
        boolean qrOnly = Boolean.TRUE.equals(call.getBoolean("qrOnly", false));
        boolean barOnly = Boolean.TRUE.equals(call.getBoolean("barOnly", false));
        if (activity == null) {
            JSObject ret = new JSObject();
            ret.put("text", "");
            ret.put("error", "no-activity");
            call.resolve(ret);
            return;
        }
        if (!ScannerOverlay.hasCameraPermission(activity)) {
            // Capacitor finds the callback by its method name, so this string must match
            // onCameraPermission.
            requestPermissionForAlias("camera", call, "onCameraPermission");
            return;
        }
        open(activity, qrOnly, barOnly, call);
    }

    @PermissionCallback
    private void onCameraPermission(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // The options are read again from the saved call, because the permission flow has no other
        // way to carry them over.
        if (activity == null || !ScannerOverlay.hasCameraPermission(activity)) {
            JSObject ret = new JSObject();
            ret.put("text", "");
            ret.put("error", "permission-denied");
            call.resolve(ret);
            return;
        }
        open(activity,
             Boolean.TRUE.equals(call.getBoolean("qrOnly", false)),
             Boolean.TRUE.equals(call.getBoolean("barOnly", false)),
             call);
    }

    private void open(Activity activity, boolean qrOnly, boolean barOnly, PluginCall call) {
        // Closes any previous scanner first, so at most one overlay belongs to this plugin at a
        // time.
        closeOverlay();
        final ScannerOverlay shown = new ScannerOverlay(activity, qrOnly, barOnly, new ScannerOverlay.Listener() {
            @Override public void onFinish(String text, String format) {
                overlay = null;
                JSObject ret = new JSObject();
                // 错误哨兵："ERROR:xxx" 打包返回
                if (format != null && format.startsWith("ERROR:")) {
                    ret.put("text", "");
                    ret.put("error", format.substring("ERROR:".length()));
                } else if (text == null || text.isEmpty()) {
                    ret.put("text", "");
                    ret.put("cancelled", true);
                } else {
                    ret.put("text", text);
                    ret.put("format", format == null ? "" : format);
                }
                call.resolve(ret);
            }
            @Override public void onCancel() {
                overlay = null;
                JSObject ret = new JSObject();
                ret.put("text", "");
                ret.put("cancelled", true);
                call.resolve(ret);
            }
        });
        overlay = shown;
        // 在 UI 线程上显示本次新建的扫码层（字段可能已被 cancel 清空）
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        shown.show();
                    } catch (Exception ex) {
                        JSObject ret = new JSObject();
                        ret.put("text", "");
                        ret.put("error", String.valueOf(ex.getMessage()));
                        call.resolve(ret);
                    }
                }
            });
        } catch (Exception ex) {
            JSObject ret = new JSObject();
            ret.put("text", "");
            ret.put("error", String.valueOf(ex.getMessage()));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        closeOverlay();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    private void closeOverlay() {
        // The field is taken and cleared before closing, so a repeated call, for example cancel
        // followed by pause, closes the same overlay only once.
        ScannerOverlay o = overlay;
        overlay = null;
        if (o != null) {
            Activity activity = getActivity();
            // 有 Activity 时在 UI 线程关闭，否则直接关闭
            Runnable r = new Runnable() { @Override public void run() { o.cancelFromOutside(); } };
            // Without an activity, the overlay is closed on the calling thread.
            if (activity != null) activity.runOnUiThread(r);
            else r.run();
        }
    }

    @Override
    protected void handleOnPause() {
        // 切后台时关闭 overlay，避免悬空
        super.handleOnPause();
        // Closing on pause means onFinish or onCancel can no longer resolve the pending call from
        // a background state.
        closeOverlay();
    }
}
