/*
 * Hosts the Capacitor bridge, registering the app's plugins before the bridge starts, and records
 * widget taps as persistent flags. onCreate and onNewIntent both look for the extras set by the
 * two widget providers and store a boolean in the drarira_widget preferences. The static consume
 * methods read those flags and reset them.
 */
package com.drarira.chudai;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 应用主 Activity：注册自定义插件，并记录来自桌面小部件的打开意图。
 */
public class MainActivity extends BridgeActivity {

    private static final String WIDGET_OPEN_KEY = "open_pending";
    private static final String TODO_OPEN_KEY = "todo_open_pending";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 自定义插件须在 super.onCreate() 之前显式注册
        registerPlugin(CloudProxyPlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        registerPlugin(EntScanPlugin.class);
        registerPlugin(BarcodeScannerPlugin.class);
        registerPlugin(GrFileStorePlugin.class);
        registerPlugin(GrForegroundPlugin.class);
        registerPlugin(WidgetBridgePlugin.class);

        // The intent is checked after the bridge is set up, both for a fresh launch and for a
        // relaunch.
        super.onCreate(savedInstanceState);
        markWidgetOpen(getIntent());
        markTodoOpen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the launch one.
        setIntent(intent);
        markWidgetOpen(intent);
        markTodoOpen(intent);
    }

    // 标记来自数据小部件的打开意图，供之后取用
    private void markWidgetOpen(Intent intent) {
        if (intent == null) return;
        // Only the exact string "1" sets the flag; other values leave any stored flag untouched.
        if (!"1".equals(intent.getStringExtra("gr_widget_open"))) return;
        getSharedPreferences("drarira_widget", MODE_PRIVATE).edit().putBoolean(WIDGET_OPEN_KEY, true).apply();
    }

    // 标记来自主屏待办小部件的打开意图，供之后取用
    private void markTodoOpen(Intent intent) {
        if (intent == null) return;
        if (!"1".equals(intent.getStringExtra("gr_todo_open"))) return;
        // Uses the same "drarira_widget" prefs file as the data-widget flag, under a separate key.
        getSharedPreferences("drarira_widget", MODE_PRIVATE).edit().putBoolean(TODO_OPEN_KEY, true).apply();
    }

    // 取用并清除待办小部件打开标记
    public static boolean consumeTodoOpen(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getSharedPreferences("drarira_widget", MODE_PRIVATE);
        boolean v = sp.getBoolean(TODO_OPEN_KEY, false);
        // Reset only when set, so a second call returns false until the next widget tap.
        if (v) sp.edit().putBoolean(TODO_OPEN_KEY, false).apply();
        return v;
    }

    // 取用并清除数据小部件打开标记
    public static boolean consumeWidgetOpen(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getSharedPreferences("drarira_widget", MODE_PRIVATE);
        boolean v = sp.getBoolean(WIDGET_OPEN_KEY, false);
        // Same read-and-reset pattern as consumeTodoOpen, under the data-widget key.
        if (v) sp.edit().putBoolean(WIDGET_OPEN_KEY, false).apply();
        return v;
    }
}
