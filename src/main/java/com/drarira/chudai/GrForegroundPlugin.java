/*
 * Lets the web layer control GrKeepAliveService and the app's battery-optimization exemption
 * through the GrForeground plugin. start and stop send explicit intents to the service. isRunning
 * reads the service's static flag, and batteryGuide checks the exemption and then opens the
 * matching system screen.
 */
package com.drarira.chudai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 后台保活服务插件：start/stop/查询/电池优化引导
 */
@CapacitorPlugin(name = "GrForeground")
public class GrForegroundPlugin extends Plugin {

  // 启动保活服务（{ok} / {ok:false,error}）
  @PluginMethod
  public void start(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      Intent i = new Intent(getContext(), GrKeepAliveService.class);
      // Sent as a plain start request; the service promotes itself with startForeground in
      // onStartCommand.
      getContext().startService(i);
      ret.put("ok", true);
    } catch (Exception e) { ret.put("ok", false); ret.put("error", String.valueOf(e.getMessage())); }
    call.resolve(ret);
  }

  // 停止保活服务（{ok}兜底）
  @PluginMethod
  public void stop(PluginCall call) {
    try {
      getContext().stopService(new Intent(getContext(), GrKeepAliveService.class));
    } catch (Exception ignored) {}
    // Always reports ok true, even when stopService threw.
    call.resolve(new JSObject().put("ok", true));
  }

  // 是否运行中（{running}）
  @PluginMethod
  public void isRunning(PluginCall call) {
    // Reads a static field, so it reflects the service only within this process.
    call.resolve(new JSObject().put("running", GrKeepAliveService.isRunning()));
  }

  // 打开电池优化电源白名单（best-effort，返回是否已忽略/是否打开系统页）
  @PluginMethod
  public void batteryGuide(PluginCall call) {
    JSObject ret = new JSObject();
    boolean ignored = false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        ignored = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
      } else {
        // Before Android M there is no battery optimization, so the app counts as exempt.
        ignored = true;
      }
    } catch (Exception e) { ignored = false; }
    ret.put("ignored", ignored);
    // 未在白名单 → 直接请求忽略；否则打开电池优化设置页
    try {
      Intent i;
      // On M and later, an app that isn't exempt gets the direct per-package request; otherwise
      // the general settings list opens. opened only means startActivity didn't throw.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ignored) {
        i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + getContext().getPackageName()));
      } else {
        i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      ret.put("opened", true);
    } catch (Exception e) { ret.put("opened", false); ret.put("error", String.valueOf(e.getMessage())); }
    call.resolve(ret);
  }
}
