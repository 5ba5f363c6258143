package com.drarira.chudai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and talks to its plugins the way the front end does, through androidBridge. */
final class AppHarness {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextId = 0;

    private AppHarness(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static AppHarness launch() { return new AppHarness(null); }

    static AppHarness launch(Intent intent) { return new AppHarness(intent); }

    /** Sends one plugin call and returns its callback id; the answer is read with {@link #await}. */
    String send(String plugin, String method, JSONObject options) throws Exception {
        String id = "cb" + (++nextId);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** The whole answer of window.Capacitor.fromNative(...) for that call: success, data or error. */
    JSONObject await(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView().getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    /** The data of a call that succeeded. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = await(send(plugin, method, options));
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("data");
    }

    JSONObject call(String plugin, String method) throws Exception {
        return call(plugin, method, new JSONObject());
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
