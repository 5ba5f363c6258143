package com.drarira.chudai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** Launches MainActivity and talks to its plugins the way the front end does, through androidBridge. */
final class AppHarness {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final Map<String, JSONObject> answers = new HashMap<>();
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
        for (int i = 0; i < 1000 && !answers.containsKey(id); i++) {
            idle();
            if (!answers.containsKey(id)) Thread.sleep(10);
        }
        if (!answers.containsKey(id)) throw new AssertionError("no answer for " + id);
        return answers.get(id);
    }

    boolean answered(String id) throws Exception {
        idle();
        return answers.containsKey(id);
    }

    /** Runs the main looper one task at a time, since each answer replaces the last evaluated script. */
    void idle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = webView().getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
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
