/*
 * Renders the home-screen to-do widget from values held in WidgetStore, and rebinds it when the
 * system requests an update or an ACTION_REFRESH broadcast arrives. Both onUpdate and refresh go
 * through build. build reads the td_* keys, fills up to three coloured lines from the td_lines
 * JSON array and attaches one PendingIntent that starts MainActivity with gr_todo_open set to "1".
 * MainActivity turns that extra into a stored flag.
 */
package com.drarira.chudai;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主屏待办桌面小部件。
 *
 * 最多显示 3 条待办行，按级别着色（red/amber/其它）；
 * 整块（或底部栏）点击 → 拉起 app，并带上待办打开标记。
 *
 * 数据来自 WidgetStore：td_lines 为 JSON 数组，每项 {t:文本, l:级别}。
 */
public class DrariraTodoWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive refreshes only when the incoming intent carries exactly this action string.
     */
    public static final String ACTION_REFRESH = "com.drarira.chudai.TODO_WIDGET_REFRESH";
    private static final int C_RED   = 0xFFFFB3A7;   // 浅红
    private static final int C_AMBER = 0xFFFFD79A;   // 浅橙
    private static final int C_GRAY  = 0xFFD8DEDA;   // 浅灰（其它级别）/ 未映射

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // A separate RemoteViews is built for each id here, whereas refresh builds one and reuses
        // it for every id.
        for (int id : appWidgetIds) manager.updateAppWidget(id, build(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the base class still dispatches standard widget broadcasts, such as
        // update requests to onUpdate.
        super.onReceive(context, intent);
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) refresh(context);
    }

    /** 数据或登录态变化后调用，刷新当前已放置的待办小部件。 */
    public static void refresh(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, DrariraTodoWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no placed widgets there is nothing to update, so building is skipped; any
            // exception during lookup or update is swallowed.
            if (ids == null || ids.length == 0) return;
            RemoteViews v = build(context);
            for (int id : ids) mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    /** 级别颜色：red→浅红 amber→浅橙 其它→浅灰。 */
    private static int colorOf(String lvl) {
        // The literal is compared against lvl, so a null level falls through to gray instead of
        // throwing.
        if ("red".equals(lvl)) return C_RED;
        if ("amber".equals(lvl)) return C_AMBER;
        return C_GRAY; // 其它 / 未映射：浅灰
    }

    public static RemoteViews build(Context context) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_todo);
        String red = WidgetStore.get(context, "td_red", "0");
        String amber = WidgetStore.get(context, "td_amber", "0");
        String updated = WidgetStore.get(context, "td_updated", "");
        // Only the exact string "1" counts as logged in; a missing key defaults to "0" and shows
        // the unsynced texts.
        boolean logged = "1".equals(WidgetStore.get(context, "td_logged", "0"));

        v.setTextViewText(R.id.td_head_sub, logged
                ? "· 红 " + red + " 橙 " + amber : "· 未同步");
        v.setTextViewText(R.id.td_updated, updated);
        v.setTextViewText(R.id.td_foot_text,
                logged ? "点此打开待办" : "打开格若管理后同步");

        int[] lineIds = new int[]{R.id.td_l1, R.id.td_l2, R.id.td_l3};
        int shown = 0;
        try {
            String json = WidgetStore.get(context, "td_lines", "[]");
            JSONArray arr = new JSONArray(json);
            // Always visits exactly three slots. The first min(3, arr.length()) entries become
            // visible lines and the rest are hidden: five entries show three, and an empty array
            // hides all three.
            for (int i = 0; i < 3; i++) {
                if (i < arr.length()) {
                    JSONObject o = arr.getJSONObject(i);
                    // A missing "t" gives empty text, and a missing "l" gives the gray colour
                    // through colorOf.
                    v.setTextViewText(lineIds[i], o.optString("t", ""));
                    v.setTextColor(lineIds[i], colorOf(o.optString("l", "")));
                    v.setViewVisibility(lineIds[i], View.VISIBLE);
                    shown++;
                } else {
                    v.setViewVisibility(lineIds[i], View.GONE);
                }
            }
        } catch (Exception e) {
            // A malformed JSON string or a non-object element hides all three lines, including any
            // already filled earlier in the loop.
            for (int i = 0; i < 3; i++) v.setViewVisibility(lineIds[i], View.GONE);
        }
        // The empty-state placeholder is visible only when no line was filled.
        v.setViewVisibility(R.id.td_empty, shown == 0 ? View.VISIBLE : View.GONE);

        // 点按任意处（整块/底部栏）→ 拉起 app 并标记待办打开
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("gr_todo_open", "1");
        // This request code differs from the data widget's, so the two PendingIntents to
        // MainActivity stay distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // match.
        PendingIntent pi = PendingIntent.getActivity(context, 20261027, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The root and the footer share the same PendingIntent, so either tap opens the app with
        // the to-do flag.
        v.setOnClickPendingIntent(R.id.td_root, pi);
        v.setOnClickPendingIntent(R.id.td_foot, pi);
        return v;
    }
}
