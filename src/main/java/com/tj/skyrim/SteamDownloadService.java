/*
 * Runs a game-data download as a foreground service. A start intent first checks for a logged-in
 * session from SteamSession and creates the target folder. It then runs SteamDownloader on its own
 * thread, and the listener callbacks mirror progress into the static SteamDownloadState and into
 * an ongoing notification. On success the folder is stored in LauncherSettings. Success, failure
 * and cancel all release the wake and wifi locks and stop the service. A cancel intent, sent by
 * cancel() or by the notification button, stops the downloader.
 */
package com.tj.skyrim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.tj.skyrim.launcher.LauncherSettings;
import com.tj.skyrim.launcher.SteamDownloadState;
import com.tj.skyrim.launcher.SteamSession;
import com.tj.skyrim.steam.SteamClient;
import com.tj.skyrim.steam.SteamDownloader;

import java.io.File;
import java.util.Locale;

/**
 * Foreground service that runs a Steam download of the game data.
 *
 * <p>The actual download work lives in {@link SteamDownloader}; this class is
 * plumbing - a wake lock, a wifi lock, a notification, and a {@link SteamDownloadState}
 * driver - so the work keeps running while the launcher Activity is in the background.
 */
public final class SteamDownloadService extends Service {
  public static final String ACTION_START = "com.tj.skyrim.STEAM_START";
  public static final String ACTION_CANCEL = "com.tj.skyrim.STEAM_CANCEL";
  public static final String EXTRA_TARGET = "target";
  public static final String EXTRA_APP_ID = "appId";

  private static final String CHANNEL = "steam-download";
  private static final int NOTIFICATION_ID = 41;
  // Cap the wake lock at 6h.
  private static final long WAKELOCK_TIMEOUT_MS = 6L * 60L * 60L * 1000L;

  public static void start(Context context, String target, int appId) {
    Intent intent =
        new Intent(context, SteamDownloadService.class)
            .setAction(ACTION_START)
            .putExtra(EXTRA_TARGET, target)
            .putExtra(EXTRA_APP_ID, appId);
    // startForegroundService requires onStartCommand to call startForeground promptly, and it does
    // so before any check that can fail.
    context.startForegroundService(intent);
  }

  public static void cancel(Context context) {
    try {
      context.startService(
          new Intent(context, SteamDownloadService.class).setAction(ACTION_CANCEL));
    } catch (Exception ignored) {
      // service may not be running — fine
    }
  }

  private static String size(long bytes) {
    if (bytes >= 1_000_000_000L) return String.format(Locale.US, "%.1f GB", bytes / 1_000_000_000.0);
    // Uses decimal units: 1,500,000,000 bytes gives "1.5 GB", while 999,999,999 bytes gives "1000
    // MB" because no decimals are kept.
    return String.format(Locale.US, "%.0f MB", bytes / 1_000_000.0);
  }

  private SteamDownloader downloader;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  /**
   * Written in onStartCommand and then read by listener callbacks on the download thread.
   */
  private String target = "";
  /**
   * Time of the last progress notification, used to limit updates to one every 500 ms.
   */
  private long lastNotify;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel channel =
        new NotificationChannel(CHANNEL, "Steam download", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Skyrim game data downloaded from Steam");
    // The channel must exist before startForeground posts the first notification on it.
    nm.createNotificationChannel(channel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is treated as a start with an empty target.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_CANCEL.equals(action)) {
      // Stops the downloader only if this instance started one. The notification is removed here,
      // unlike in finish, which leaves it showing.
      if (downloader != null) downloader.cancel();
      SteamDownloadState.cancelled();
      releaseLocks();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }

    // A start while a download runs leaves that download as it is, cancellable by the next cancel.
    if (SteamDownloadState.isRunning()) return START_NOT_STICKY;
    target = intent == null ? "" : intent.getStringExtra(EXTRA_TARGET);
    int appId = intent == null ? 72850 : intent.getIntExtra(EXTRA_APP_ID, 72850);
    // Placed ahead of the checks below so that even a start that fails at once reaches
    // startForeground.
    startForeground(NOTIFICATION_ID, notification("Preparing…", 0, 0, true));
    acquireLocks();

    // Steam session must already be live.
    SteamClient steam = SteamSession.get();
    if (steam == null || !steam.isLoggedOn()) {
      fail("Sign in with Steam in the launcher first");
      return START_NOT_STICKY;
    }

    File out = new File(target);
    // Accepts an existing directory or one that mkdirs creates; a plain file at the path fails.
    if (!out.isDirectory() && !out.mkdirs()) {
      fail("Cannot write to " + target);
      return START_NOT_STICKY;
    }

    SteamDownloadState.start(target);
    // The counts stay zero until onPlan reports the real totals.
    SteamDownloadState.plan(0, 0, 0);
    // Kept in a field so that a cancel intent and onDestroy can stop it.
    downloader = new SteamDownloader(steam);
    Thread thread =
        new Thread(
            () ->
                downloader.download(
                    appId,
                    out,
                    new SteamDownloader.Listener() {
                      @Override
                      public void onPlan(int depots, int files, long bytes) {
                        SteamDownloadState.plan(depots, files, bytes);
                        update("Downloading " + files + " files (" + size(bytes) + ")", 0, bytes);
                      }

                      @Override
                      public void onDepot(String name) {
                        SteamDownloadState.detail(name);
                      }

                      @Override
                      public void onProgress(long done, long total, String detail) {
                        SteamDownloadState.progress(done, total, detail);
                        long now = System.currentTimeMillis();
                        // Skips a call that comes under 500 ms after the last one, such as a call
                        // 300 ms later, but always posts once done reaches total.
                        if (now - lastNotify < 500 && done < total) return;
                        lastNotify = now;
                        update(detail, done, total);
                      }

                      @Override
                      public void onDone() {
                        LauncherSettings settings = new LauncherSettings(getApplicationContext());
                        // The finished folder is stored both as the game folder and as the Steam
                        // folder.
                        settings.folder(target);
                        settings.steamFolder(target);
                        SteamDownloadState.done(target);
                        finish("Game data ready");
                      }

                      @Override
                      public void onError(Throwable error) {
                        // Falls back to toString when the exception carries no message.
                        String message =
                            error.getMessage() == null ? error.toString() : error.getMessage();
                        SteamDownloadState.error(message);
                        finish("Download failed: " + message);
                      }
                    }),
            "steam-download");
    thread.start();
    return START_NOT_STICKY;
  }

  private void update(String detail, long done, long total) {
    getSystemService(NotificationManager.class)
        .notify(NOTIFICATION_ID, notification(detail, done, total, true));
  }

  private void finish(String detail) {
    getSystemService(NotificationManager.class)
        .notify(NOTIFICATION_ID, notification(detail, 0, 0, false));
    releaseLocks();
    // Passing false keeps the final, non-ongoing notification visible after the service stops.
    stopForeground(false);
    stopSelf();
  }

  private void fail(String detail) {
    SteamDownloadState.error(detail);
    finish(detail);
  }

  private Notification notification(String detail, long done, long total, boolean ongoing) {
    Intent open = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent openIntent =
        PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent cancel =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, SteamDownloadService.class).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL);
    builder
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Skyrim Androidborn")
        .setContentText(detail)
        .setContentIntent(openIntent)
        .setOnlyAlertOnce(true)
        .setOngoing(ongoing);
    // Progress is a percentage capped at 100: 250 MB done of 1000 MB gives 25. A total of zero
    // clears the bar.
    if (total > 0) builder.setProgress(100, (int) Math.min(100, done * 100 / total), false);
    else builder.setProgress(0, 0, false);
    if (ongoing) {
      builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancel);
    }
    return builder.build();
  }

  private void acquireLocks() {
    // Each lock is created only once. The partial wake lock expires by itself after six hours,
    // while the wifi lock is held until releaseLocks.
    if (wakeLock == null) {
      PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Skyrim:steam-download");
      wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
    }
    if (wifiLock == null) {
      WifiManager wifi =
          (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi != null) {
        wifiLock =
            wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Skyrim:steam-download");
        wifiLock.acquire();
      }
    }
  }

  private void releaseLocks() {
    // isHeld guards the release because the wake lock may already have timed out. Both fields are
    // cleared so that acquireLocks makes new locks on the next start.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    wifiLock = null;
  }

  @Override
  public void onDestroy() {
    // Stops a download that is still running if the service is destroyed partway through.
    if (downloader != null) downloader.cancel();
    releaseLocks();
    super.onDestroy();
  }
}
