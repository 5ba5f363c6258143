package com.drarira.chudai;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 与前端的桥梁：把桌面卡片数据与图片写入独立存储，
 * 清除时一并删除。注册名为 "WidgetBridge"
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * Only these keys are copied; a key missing from the call keeps its earlier stored value
     * instead of being cleared.
     */
    private static final String[] TEXT_KEYS = {
        "account", "role", "today_total", "today_sub",
        "month_root", "month_total", "month_sub", "updated_text"
    };

    @PluginMethod
    public void save(PluginCall call) {
        Context ctx = getContext();
        try {
            for (String k : TEXT_KEYS) {
                String v = call.getString(k);
                if (v != null) WidgetStore.put(ctx, k, v);
            }
            String stacked = call.getString("stacked_png");
            // indexOf > 0 needs a prefix before the marker, as in "data:image/png;base64,..."; a
            // missing or malformed image leaves the old file as it is.
            if (stacked != null && stacked.indexOf("base64,") > 0) writePng(ctx, "stacked.png", stacked);
            String pie = call.getString("pie_png");
            if (pie != null && pie.indexOf("base64,") > 0) writePng(ctx, "pie.png", pie);
            // Set even when the call carried no text keys.
            WidgetStore.put(ctx, "logged", "1");
            DrariraWidgetProvider.refresh(ctx);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception, including a bad decode or a failed write, rejects the call; values
            // already stored stay stored.
            call.reject("保存插件数据失败：" + e.getMessage());
        }
    }

    @PluginMethod
    public void saveTodo(PluginCall call) {
        Context ctx = getContext();
        try {
            String red = call.getString("red");
            if (red != null) WidgetStore.put(ctx, "td_red", red);
            String amber = call.getString("amber");
            if (amber != null) WidgetStore.put(ctx, "td_amber", amber);
            String updated = call.getString("updated");
            if (updated != null) WidgetStore.put(ctx, "td_updated", updated);
            String lines = call.getString("lines");
            if (lines != null) WidgetStore.put(ctx, "td_lines", lines);
            WidgetStore.put(ctx, "td_logged", "1");
            DrariraTodoWidgetProvider.refresh(ctx);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("保存待办卡片失败：" + e.getMessage());
        }
    }

    @PluginMethod
    public void consumeTodoOpen(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("open", MainActivity.consumeTodoOpen(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        Context ctx = getContext();
        // Both widgets share one preferences file, so this clears them together; the image files
        // are deleted but the directory is kept, and errors are ignored.
        WidgetStore.clear(ctx);
        try {
            File d = new File(ctx.getFilesDir(), "widget");
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) f.delete();
        } catch (Exception ignored) { }
        DrariraWidgetProvider.refresh(ctx);
        DrariraTodoWidgetProvider.refresh(ctx);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        // Before anything is saved, account and updated_text come back as empty strings.
        ret.put("logged", WidgetStore.logged(ctx));
        ret.put("account", WidgetStore.get(ctx, "account", ""));
        ret.put("updated_text", WidgetStore.get(ctx, "updated_text", ""));
        call.resolve(ret);
    }

    /** 消费一次"是否由点击桌面卡片拉起" */
    @PluginMethod
    public void consumeOpen(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("open", MainActivity.consumeWidgetOpen(getContext()));
        call.resolve(ret);
    }

    private void writePng(Context ctx, String name, String dataUrl) throws Exception {
        // Adding 7, the length of "base64,", skips the marker; invalid Base64 throws, which save
        // turns into a rejection.
        String b64 = dataUrl.substring(dataUrl.indexOf("base64,") + 7);
        byte[] buf = Base64.decode(b64, Base64.DEFAULT);
        File dir = new File(ctx.getFilesDir(), "widget");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建图片目录");
        // Overwrites any earlier image with the same name.
        try (FileOutputStream fos = new FileOutputStream(new File(dir, name))) {
            fos.write(buf);
            fos.flush();
        }
    }
}
