/*
 * Renders the home-screen data widget: grouped today/month figures from WidgetStore plus two chart
 * PNGs cached under the app's files/widget directory. onUpdate and the ACTION_REFRESH broadcast
 * both go through build. build switches between the data body and a login tip based on
 * WidgetStore.logged, and wires a tap to start MainActivity with gr_widget_open set to "1". Charts
 * are decoded by load with downsampling, and a missing or undecodable file just hides its image
 * view.
 */
package com.drarira.chudai;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

/**
 * 主屏桌面小部件：显示今日 / 本月数字，以及 widget/ 目录下缓存的堆积图与饼图。
 *
 * 数据来自 WidgetStore；点击小部件 → 拉起 app（MainActivity）。
 */
public class DrariraWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive refreshes only when the broadcast action matches this string exactly.
     */
    public static final String ACTION_REFRESH = "com.drarira.chudai.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) manager.updateAppWidget(id, build(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) refresh(context);
    }

    /** 数据/登录态变化后调用，刷新当前已放置的所有小部件。 */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, DrariraWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // No placed widgets means nothing to update; failures in lookup or update are
            // swallowed.
            if (ids == null || ids.length == 0) return;
            // One RemoteViews is built and pushed to every placed instance.
            RemoteViews v = build(context);
            for (int id : ids) mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    /** 数字加千分位：1089352 → "1,089,352" */
    private static String num(Context c, String key) {
        String raw = WidgetStore.get(c, key, "0");
        // Grouped in the default locale: raw "1089352" becomes "1,089,352". Input that
        // Long.parseLong rejects, such as "12.5", is returned unchanged.
        try { return String.format("%,d", Long.parseLong(raw.trim())); }
        catch (Exception e) { return raw; }
    }

    public static RemoteViews build(Context context) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_drarira);
        boolean logged = WidgetStore.logged(context);

        // The body and the login tip are mutually exclusive, both driven by the same logged flag.
        v.setViewVisibility(R.id.w_body, logged ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_login_tip, logged ? View.GONE : View.VISIBLE);
        v.setTextViewText(R.id.w_who, logged
                ? (WidgetStore.get(context, "account", "") + " · " + WidgetStore.get(context, "updated_text", ""))
                : "点此登录/同步");

        // Figures and charts are set only when logged in; otherwise the body stays hidden with its
        // layout defaults.
        if (logged) {
            v.setTextViewText(R.id.w_today_total, num(context, "today_total"));
            v.setTextViewText(R.id.w_today_sub, num(context, "today_sub"));
            v.setTextViewText(R.id.w_month_root, num(context, "month_root"));
            v.setTextViewText(R.id.w_month_total, num(context, "month_total"));
            v.setTextViewText(R.id.w_month_sub, num(context, "month_sub"));
            // month_root is shown in two separate views, so both are filled from the same key.
            v.setTextViewText(R.id.w_month_root2, num(context, "month_root"));

            // load returns null for a missing or undecodable file, and the view is then hidden.
            Bitmap stacked = load(context, KEY_STACKED);
            if (stacked != null) {
                v.setImageViewBitmap(R.id.w_stacked, stacked);
                v.setViewVisibility(R.id.w_stacked, View.VISIBLE);
            } else v.setViewVisibility(R.id.w_stacked, View.GONE);

            Bitmap pie = load(context, KEY_PIE);
            if (pie != null) {
                v.setImageViewBitmap(R.id.w_pie, pie);
                v.setViewVisibility(R.id.w_pie, View.VISIBLE);
            } else v.setViewVisibility(R.id.w_pie, View.GONE);
        }

        // 点击整块小部件 → 打开 app
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("gr_widget_open", "1");
        // This request code differs from the to-do widget's, keeping the two PendingIntents to
        // MainActivity apart.
        PendingIntent pi = PendingIntent.getActivity(context, 20261025, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.w_root, pi);
        return v;
    }

    /** 解码 widget/ 目录下的本地缓存图（按宽度缩放解码防 OOM） */
    private static Bitmap load(Context c, String file) {
        try {
            // Charts are read from files/widget/<name> in internal storage.
            File f = new File(new File(c.getFilesDir(), "widget"), file);
            if (!f.exists()) return null;
            // 两遍解码：先量尺寸再按采样率解，控制内存
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills the size fields in o and allocates
            // no pixels.
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int sample = 1;
            int w = o.outWidth;
            while (w / sample > 720) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Exception e) { return null; }
    }

    /**
     * File names looked up by load inside the widget directory.
     */
    private static final String KEY_STACKED = "stacked.png";
    private static final String KEY_PIE = "pie.png";
}
