/*
 * Exposes a flat string-per-file store to the web layer as the GrFileStore plugin, kept in a
 * drarira-offline directory. Each method resolves files through target, which cleans the name with
 * safeName and places it in baseDir. put and get do their I/O on a new thread and resolve from
 * there, while del, list and info work on the calling thread. Errors come back as resolved objects
 * with ok false and an error message; the one rejection is put with an empty name.
 */
package com.drarira.chudai;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.json.JSONArray;

/**
 * 本地文件存储插件（纯原生文件读写）
 *
 * 离线数据写入应用的外部私有目录（files/drarira-offline/），不可用时回落到内部 files/drarira-offline/。
 *
 * JS 侧插件名：GrFileStore（put/get/del/list/info）
 */
@CapacitorPlugin(name = "GrFileStore")
public class GrFileStorePlugin extends Plugin {

  /**
   * Runs on every operation, so the directory is re-resolved and created if needed each time. A
   * null from getExternalFilesDir, or an exception, selects the internal fallback.
   */
  private File baseDir() {
    // 外部私有（优先）；不可用时回落到内部 files/drarira-offline/
    File d = null;
    try { d = getContext().getExternalFilesDir("drarira-offline"); } catch (Exception ignored) {}
    if (d == null) d = new File(getContext().getFilesDir(), "drarira-offline");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  // 文件名白名单清洗：只保留 A-Za-z0-9._-，其余替换为 _；过长时保留末尾 120 个字符
  private String safeName(String n) {
    String s = n == null ? "" : n;
    // Slashes and backslashes become '_' as well, so "../a b.txt" turns into ".._a_b.txt".
    s = s.replace('\\','_').replace('/','_').replaceAll("[^A-Za-z0-9._-]", "_");
    if (s.length() == 0) s = "unnamed";
    // Keeping the tail preserves the extension: a 130-character name drops its first 10
    // characters. Different inputs can map to the same file after cleaning.
    if (s.length() > 120) s = s.substring(s.length() - 120);
    return s;
  }

  private File target(String name) { return new File(baseDir(), safeName(name)); }

  /** 写文件。参数 {name, data}（data=整份字符串）；name 为空时拒绝 */
  @PluginMethod
  public void put(PluginCall call) {
    final String name = call.getString("name", "");
    final String data = call.getString("data", "");
    // Only put rejects an empty name. get and del pass it through, and safeName turns it into
    // "unnamed".
    if (name == null || name.length() == 0) { call.reject("name required"); return; }
    // The write happens on a plain new thread, and the call is resolved from that thread when it
    // finishes.
    new Thread(new Runnable(){ public void run(){
      JSObject ret = new JSObject();
      try {
        File f = target(name);
        File p = f.getParentFile();
        if (p != null && !p.exists()) p.mkdirs();
        // Passing false overwrites the whole file rather than appending.
        try (FileWriter fw = new FileWriter(f, false)) {
          fw.write(data == null ? "" : data);
          fw.flush();
        }
        // bytes is the file size on disk after writing, which can differ from the string's
        // character count.
        ret.put("ok", true); ret.put("bytes", f.length()); ret.put("name", f.getName()); ret.put("path", f.getAbsolutePath());
      } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
      call.resolve(ret);
    }}).start();
  }

  /** 读文件。参数 {name} → {ok, data|reason} */
  @PluginMethod
  public void get(PluginCall call) {
    final String name = call.getString("name", "");
    new Thread(new Runnable(){ public void run(){
      JSObject ret = new JSObject();
      try {
        File f = target(name);
        // A missing file is reported with reason "notfound", unlike I/O failures, which use the
        // error key.
        if (!f.exists()) { ret.put("ok", false); ret.put("reason", "notfound"); call.resolve(ret); return; }
        long len = f.length();
        // The capacity is only a hint: file length plus 16, capped at 8 MiB characters. Larger
        // files still read fully as the builder grows.
        StringBuilder sb = new StringBuilder((int)Math.min(len + 16, 8 * 1024 * 1024));
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
          char[] buf = new char[8192]; int n;
          while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
        }
        // bytes is the file length in bytes, not the length of the returned string.
        ret.put("ok", true); ret.put("data", sb.toString()); ret.put("bytes", len);
      } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
      call.resolve(ret);
    }}).start();
  }

  /** 删文件。参数 {name} → {ok} */
  @PluginMethod
  public void del(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      File f = target(call.getString("name", ""));
      boolean ok = true;
      // Deleting a file that doesn't exist counts as success; ok is false only when delete itself
      // fails.
      if (f.exists()) ok = f.delete();
      ret.put("ok", ok);
    } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
    call.resolve(ret);
  }

  /** 列目录. → {ok, dir, files:[{name,bytes,at}]} */
  @PluginMethod
  public void list(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      File d = baseDir();
      File[] arr = d.listFiles();
      JSONArray files = new JSONArray();
      if (arr != null) {
        // Only regular files are listed, and subdirectories are skipped. at is lastModified in
        // milliseconds since the epoch.
        for (File f : arr) { if (f.isFile()) {
          JSObject fo = new JSObject(); fo.put("name", f.getName()); fo.put("bytes", f.length()); fo.put("at", f.lastModified()); files.put(fo);
        }}
      }
      ret.put("ok", true); ret.put("dir", d.getAbsolutePath()); ret.put("files", files);
    } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
    call.resolve(ret);
  }

  /** 总占用. → {ok, dir, bytes, files} */
  @PluginMethod
  public void info(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      File d = baseDir();
      File[] arr = d.listFiles();
      long total = 0; int files = 0;
      // Uses the same regular-file filter as list, summing lengths and counting files.
      if (arr != null) for (File f : arr) { if (f.isFile()) { total += f.length(); files++; } }
      ret.put("ok", true); ret.put("dir", d.getAbsolutePath()); ret.put("files", files); ret.put("bytes", total);
    } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
    call.resolve(ret);
  }
}
