/*
 * Tests WidgetBridge's effect on the two home-screen widgets. setUp places one
 * DrariraWidgetProvider card and one DrariraTodoWidgetProvider card through
 * ShadowAppWidgetManager. Each test calls the plugin through AppHarness and then reads the views
 * that the manager renders for each card. Charts arrive as PNG data URLs written to files/widget.
 * A tap must start MainActivity with an extra that consumeOpen or consumeTodoOpen reports once.
 * The last test writes WidgetStore directly and redraws through each provider's refresh broadcast.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WidgetBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness h;
    private ShadowAppWidgetManager widgets;
    private int dataCard;
    private int todoCard;

    @Before
    public void setUp() {
        h = AppHarness.launch();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the card's id, which view() later passes to getViewFor to read the
        // card's current rendered views.
        dataCard = widgets.createWidget(DrariraWidgetProvider.class, R.layout.widget_drarira);
        todoCard = widgets.createWidget(DrariraTodoWidgetProvider.class, R.layout.widget_todo);
    }

    private static String pngDataUrl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40x20 all-black PNG drawn with desktop ImageIO, base64-encoded behind the
        // data:image/png prefix.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private JSONObject dataCardValues() throws Exception {
        // Every value, numbers included, is sent as a string, and both charts are valid data URLs.
        return new JSONObject().put("account", "王五").put("role", "admin")
                .put("updated_text", "10:30 更新").put("today_total", "1089352")
                .put("today_sub", "12").put("month_root", "3400").put("month_total", "56000")
                .put("month_sub", "7").put("stacked_png", pngDataUrl()).put("pie_png", pngDataUrl());
    }

    private JSONObject todoValues(JSONArray lines) throws Exception {
        return new JSONObject().put("red", "2").put("amber", "1").put("updated", "09:00")
                .put("lines", lines.toString());
    }

    private static JSONObject line(String text, String level) throws Exception {
        return new JSONObject().put("t", text).put("l", level);
    }

    private View view(int card, int id) {
        return widgets.getViewFor(card).findViewById(id);
    }

    private String text(int card, int id) {
        return ((TextView) view(card, id)).getText().toString();
    }

    /**
     * Where the plugin is expected to keep the chart files: a widget folder in the app's files
     * directory.
     */
    private File chart(String name) {
        return new File(new File(app.getFilesDir(), "widget"), name);
    }

    @Test
    public void dataCardShowsTheSavedNumbersAndCharts() throws Exception {
        assertEquals(View.VISIBLE, view(dataCard, R.id.w_login_tip).getVisibility());
        // Before any save the data card shows the login tip and asks the user to log in or sync.
        assertEquals("点此登录/同步", text(dataCard, R.id.w_who));

        assertTrue(h.call("WidgetBridge", "save", dataCardValues()).getBoolean("ok"));

        assertEquals(View.GONE, view(dataCard, R.id.w_login_tip).getVisibility());
        assertEquals(View.VISIBLE, view(dataCard, R.id.w_body).getVisibility());
        // The header joins account and updated_text with " · ".
        assertEquals("王五 · 10:30 更新", text(dataCard, R.id.w_who));
        // Integer strings gain thousands separators, so "1089352" shows as "1,089,352".
        assertEquals("1,089,352", text(dataCard, R.id.w_today_total));
        assertEquals("56,000", text(dataCard, R.id.w_month_total));
        // month_root is shown in the w_month_root2 view.
        assertEquals("3,400", text(dataCard, R.id.w_month_root2));
        for (int id : new int[] {R.id.w_stacked, R.id.w_pie}) {
            assertEquals(View.VISIBLE, view(dataCard, id).getVisibility());
            assertNotNull(((ImageView) view(dataCard, id)).getDrawable());
        }
        assertTrue(chart("stacked.png").isFile());
        assertTrue(chart("pie.png").isFile());
    }

    @Test
    public void todoCardShowsTheCountsAndThreeRowsColouredByLevel() throws Exception {
        // Four lines are sent, but the card has three rows, so "第四条" must not appear.
        JSONArray lines = new JSONArray().put(line("合同到期", "red")).put(line("发票待开", "amber"))
                .put(line("例会", "info")).put(line("第四条", "red"));
        h.call("WidgetBridge", "saveTodo", todoValues(lines));

        // The header shows the red and amber counts: red 2 and amber 1 give "· 红 2 橙 1".
        assertEquals("· 红 2 橙 1", text(todoCard, R.id.td_head_sub));
        assertEquals("09:00", text(todoCard, R.id.td_updated));
        int[] rows = {R.id.td_l1, R.id.td_l2, R.id.td_l3};
        // Expected text colours for the red, amber and info levels, in row order.
        int[] colours = {0xFFFFB3A7, 0xFFFFD79A, 0xFFD8DEDA};
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) view(todoCard, rows[i]);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(lines.getJSONObject(i).getString("t"), row.getText().toString());
            assertEquals(colours[i], row.getCurrentTextColor());
        }
        assertEquals(View.GONE, view(todoCard, R.id.td_empty).getVisibility());

        h.call("WidgetBridge", "saveTodo", todoValues(new JSONArray()));
        // An empty array shows the empty notice and hides all three rows.
        assertEquals(View.VISIBLE, view(todoCard, R.id.td_empty).getVisibility());
        for (int row : rows) assertEquals(View.GONE, view(todoCard, row).getVisibility());
    }

    @Test
    public void clearLogsBothCardsOutAndDeletesTheCharts() throws Exception {
        h.call("WidgetBridge", "save", dataCardValues());
        h.call("WidgetBridge", "saveTodo", todoValues(new JSONArray().put(line("合同到期", "red"))));

        assertTrue(h.call("WidgetBridge", "clear").getBoolean("ok"));

        assertEquals(View.VISIBLE, view(dataCard, R.id.w_login_tip).getVisibility());
        assertEquals(View.GONE, view(dataCard, R.id.w_body).getVisibility());
        assertEquals("点此登录/同步", text(dataCard, R.id.w_who));
        assertEquals("· 未同步", text(todoCard, R.id.td_head_sub));
        assertEquals(View.VISIBLE, view(todoCard, R.id.td_empty).getVisibility());
        assertFalse(chart("stacked.png").exists());
        assertFalse(chart("pie.png").exists());
    }

    @Test
    public void statusTellsWhetherACardIsLoggedIn() throws Exception {
        JSONObject before = h.call("WidgetBridge", "status");
        assertFalse(before.getBoolean("logged"));
        // Before any save, status answers logged false with an empty account.
        assertEquals("", before.getString("account"));

        h.call("WidgetBridge", "save", dataCardValues());
        JSONObject after = h.call("WidgetBridge", "status");
        assertTrue(after.getBoolean("logged"));
        assertEquals("王五", after.getString("account"));
        assertEquals("10:30 更新", after.getString("updated_text"));
    }

    private Intent tap(int card, int id) throws Exception {
        view(card, id).performClick();
        // The click fires the view's pending intent; idle lets it run before the started activity
        // is read.
        h.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tappingACardOpensTheAppAndIsReportedOnce() throws Exception {
        Intent open = tap(dataCard, R.id.w_root);
        assertEquals("1", open.getStringExtra("gr_widget_open"));
        AppHarness opened = AppHarness.launch(open);
        assertTrue(opened.call("WidgetBridge", "consumeOpen").getBoolean("open"));
        assertFalse(opened.call("WidgetBridge", "consumeOpen").getBoolean("open"));
        assertFalse(opened.call("WidgetBridge", "consumeTodoOpen").getBoolean("open"));

        Intent todo = tap(todoCard, R.id.td_foot);
        assertEquals("1", todo.getStringExtra("gr_todo_open"));
        opened.controller.newIntent(todo);
        assertTrue(opened.call("WidgetBridge", "consumeTodoOpen").getBoolean("open"));
        assertFalse(opened.call("WidgetBridge", "consumeTodoOpen").getBoolean("open"));
        assertFalse(opened.call("WidgetBridge", "consumeOpen").getBoolean("open"));
    }

    @Test
    public void dataCardKeepsNonIntegersAsTheyCameAndWritesNoBareBase64() throws Exception {
        String bare = pngDataUrl().substring("data:image/png;base64,".length());
        // "1.5" is not an integer and stays as given; " 42 " is trimmed to "42". Base64 without
        // the data URL prefix writes no stacked chart and hides that image, while the pie still
        // shows.
        h.call("WidgetBridge", "save", dataCardValues().put("today_total", "1.5")
                .put("month_total", " 42 ").put("stacked_png", bare));

        assertEquals("1.5", text(dataCard, R.id.w_today_total));
        assertEquals("42", text(dataCard, R.id.w_month_total));
        assertFalse(chart("stacked.png").exists());
        assertEquals(View.GONE, view(dataCard, R.id.w_stacked).getVisibility());
        assertEquals(View.VISIBLE, view(dataCard, R.id.w_pie).getVisibility());
    }

    @Test
    public void todoLinesThatAreNotJsonHideEveryRowAndTheRefreshBroadcastRedraws() throws Exception {
        // A lines value that is not JSON is treated like no lines.
        h.call("WidgetBridge", "saveTodo", todoValues(new JSONArray()).put("lines", "not json"));
        for (int row : new int[] {R.id.td_l1, R.id.td_l2, R.id.td_l3}) {
            assertEquals(View.GONE, view(todoCard, row).getVisibility());
        }
        assertEquals(View.VISIBLE, view(todoCard, R.id.td_empty).getVisibility());

        // Only td_red is overwritten, so amber keeps the 1 from saveTodo. logged and account are
        // set with no updated text, so the header ends in "赵六 · ".
        WidgetStore.put(app, "td_red", "5");
        WidgetStore.put(app, "logged", "1");
        WidgetStore.put(app, "account", "赵六");
        // setClass makes each broadcast explicit, so it reaches only its own provider.
        app.sendBroadcast(new Intent(DrariraTodoWidgetProvider.ACTION_REFRESH)
                .setClass(app, DrariraTodoWidgetProvider.class));
        app.sendBroadcast(new Intent(DrariraWidgetProvider.ACTION_REFRESH)
                .setClass(app, DrariraWidgetProvider.class));
        // Idling lets both providers handle the refresh before their views are read.
        h.idle();
        assertEquals("· 红 5 橙 1", text(todoCard, R.id.td_head_sub));
        assertEquals("赵六 · ", text(dataCard, R.id.w_who));
    }
}
