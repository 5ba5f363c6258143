/*
 * Exposes a camera barcode scanner to the JavaScript side. scan checks for an activity and the
 * camera permission, asking for the permission first when needed and continuing in
 * onCameraPermission. open then builds an EntScanView on the UI thread and keeps it in the view
 * field. The view reports back through its Listener, and both callbacks clear the field and
 * resolve the pending call through resolve. cancel and the pause hook both go through closeView,
 * which clears the field on the UI thread and tells the view to stop.
 */
package com.drarira.chudai;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 扫码插件：基于 CameraX + ZXing 的条码/二维码扫描。
 */
@CapacitorPlugin(
    name = "EntScan",
    permissions = @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
)
public class EntScanPlugin extends Plugin {

    // The scanner currently on screen, or null. It is only written inside UI-thread work: open's
    // posted task, the listener callbacks and closeView's posted task.
    private EntScanView view;

    // Answers true for both flags without checking for a camera or the permission; scan reports
    // such problems through its error field instead.
    @PluginMethod
    public void isSupported(final PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("native", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void scan(final PluginCall call) {
        final AppCompatActivity activity = getActivity();
        // Boolean.TRUE.equals turns a null from getBoolean into false instead of unboxing it.
        final boolean qrOnly = Boolean.TRUE.equals(call.getBoolean("qrOnly", false));
        if (activity == null) {
            // With no activity the call is resolved, not rejected: empty text and format,
            // cancelled false, and error "no-activity".
            resolve(call, "", "", false, "no-activity");
            return;
        }
        if (!hasPermission(activity)) {
            // The permission request keeps the call and hands it to onCameraPermission after the
            // user answers, which is why qrOnly is read again there.
            requestPermissionForAlias("camera", call, "onCameraPermission");
            return;
        }
        open(activity, qrOnly, call);
    }

    @PermissionCallback
    private void onCameraPermission(final PluginCall call) {
        final AppCompatActivity activity = getActivity();
        final boolean qrOnly = Boolean.TRUE.equals(call.getBoolean("qrOnly", false));
        // The grant is checked again rather than assumed; a missing activity or a denial both
        // resolve with error "permission-denied".
        if (activity == null || !hasPermission(activity)) {
            resolve(call, "", "", false, "permission-denied");
            return;
        }
        open(activity, qrOnly, call);
    }

    private static boolean hasPermission(final Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void open(final Activity activity, final boolean qrOnly, final PluginCall call) {
        // closeView posts its work before the show task below is posted, or runs both inline on
        // the UI thread, so the old view is cleared before the new one is stored.
        closeView();
        final EntScanView.Listener listener = new EntScanView.Listener() {
            @Override
            public void onFinish(final String text, final String format) {
                view = null;
                // 出错时 format 为 "ERROR"，text 为 "ERROR:" + 错误信息
                if ("ERROR".equals(format) && text != null && text.startsWith("ERROR:")) {
                    // Strips the prefix so the caller sees only the message, with empty text and
                    // format; for example "ERROR:boom" gives error "boom".
                    resolve(call, "", "", false, text.substring("ERROR:".length()));
                } else {
                    // A normal hit; a null format becomes "" here, and resolve turns a null text
                    // into "".
                    resolve(call, text, format == null ? "" : format, false, null);
                }
            }

            @Override
            public void onCancel() {
                view = null;
                resolve(call, "", "", true, null);
            }
        };
        // The view's PreviewView must be built, and show() attach it to the decor, on the UI thread.
        activity.runOnUiThread(() -> {
            try {
                final EntScanView shown = new EntScanView(activity, qrOnly, listener);
                view = shown;
                shown.show();
            } catch (Exception e) {
                view = null;
                resolve(call, "", "", false, String.valueOf(e.getMessage()));
            }
        });
    }

    // Builds the result shape shared by every scan outcome. The error key is added only when error
    // is non-null, so hits and cancels carry no error key.
    private static void resolve(final PluginCall call, final String text, final String format,
                                 final boolean cancelled, final String error) {
        JSObject ret = new JSObject();
        ret.put("text", text == null ? "" : text);
        ret.put("format", format);
        ret.put("cancelled", cancelled);
        if (error != null) ret.put("error", error);
        call.resolve(ret);
    }

    @PluginMethod
    public void cancel(final PluginCall call) {
        // Resolves ok at once without waiting for the view to stop, since closeView only posts the
        // work.
        closeView();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    private void closeView() {
        // The field is read and cleared on the UI thread, after any show task posted before, so a
        // view that is not shown yet is closed too, and a second call cannot cancel it twice.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                EntScanView current = view;
                view = null;
                if (current != null) current.cancelFromOutside();
            });
        }
    }

    // Leaving the activity stops any open scanner so the camera and the overlay are released.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        closeView();
    }
}
