/*
 * Static helpers over one private SharedPreferences file that the widget data uses; writes go
 * through apply, so they are not flushed to disk synchronously.
 */
package com.drarira.chudai;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 桌面卡片专用的独立存储（SharedPreferences）。
 */
public final class WidgetStore {

    private static final String SP = "drarira_widget";

    private WidgetStore() { }

    public static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static void put(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).apply();
    }

    public static String get(Context ctx, String key, String def) {
        return sp(ctx).getString(key, def);
    }

    public static boolean logged(Context ctx) {
        // Only the stored string "1" counts as logged in; a missing key defaults to "0".
        return "1".equals(get(ctx, "logged", "0"));
    }

    public static void clear(Context ctx) {
        sp(ctx).edit().clear().apply();
    }
}
