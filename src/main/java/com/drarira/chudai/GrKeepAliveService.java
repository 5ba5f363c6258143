/*
 * Runs as a started foreground service whose work is to keep running behind a minimal, silent,
 * ongoing notification. onCreate sets the static running flag that GrForegroundPlugin.isRunning
 * reads, and onDestroy clears it. onStartCommand promotes the service with that notification on
 * each start request.
 */
package com.drarira.chudai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 后台保活服务
 *
 * 由 GrForegroundPlugin 显式启动/停止，并记录当前是否运行。
 */
public class GrKeepAliveService extends Service {
  /**
   * The same id names the channel created in buildNoti and the channel the builder posts to.
   */
  public static final String CH_ID = "gr_keep";
  /**
   * The same id is cancelled in onCreate and used for startForeground.
   */
  public static final int NOTI_ID = 9001;
  /**
   * Static, so it lives as long as the process and is shared with the plugin.
   */
  private static boolean running = false;

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    // 撤掉可能残留的常驻通知
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Clears any leftover notification with this id before the service posts its own.
      if (nm != null) nm.cancel(NOTI_ID);
    } catch (Exception ignored) {}
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // 以前台服务运行（带常驻通知），否则切后台约一分钟后即被系统停止
    startForeground(NOTI_ID, buildNoti());
    // START_STICKY：被系统杀掉后尝试重建服务
    return START_STICKY;
  }

  private Notification buildNoti() {
    // Channels exist only from Android O; creating one with an existing id again does not reset
    // settings the user changed.
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
      NotificationChannel ch = new NotificationChannel(CH_ID, "后台运行", NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("保持应用在后台运行，以便每天自动更新数据（可在系统设置中关闭此通知）");
      ch.setShowBadge(false);
      ch.setSound(null, null);
      ch.enableVibration(false);
      ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      nm.createNotificationChannel(ch);
    }
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // A tap on the notification opens the app through its launcher intent.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CH_ID)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("后台运行中").setContentText("每天自动更新数据")
        .setPriority(NotificationCompat.PRIORITY_MIN).setSilent(true).setOnlyAlertOnce(true).setShowWhen(false).setOngoing(true)
        .setContentIntent(pi).build();
  }

  @Override
  public void onDestroy() { running = false; super.onDestroy(); }

  public static boolean isRunning() { return running; }

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
