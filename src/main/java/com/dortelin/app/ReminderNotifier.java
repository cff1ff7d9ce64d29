/*
 * Creates the high-importance reminder channel and posts reminder notifications that reopen
 * MainActivity at a given idea. MainActivity calls ensureChannel at startup, and show calls it
 * again, so a notification posted from an alarm broadcast works even if the activity never ran. An
 * ideaId above 0 serves as both the notification id and the PendingIntent request code, so a newer
 * reminder for the same idea replaces the older one.
 */
package com.dortelin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class ReminderNotifier {
  public static final String CHANNEL_ID = "dortelin_remind_v2";

  private ReminderNotifier() {}

  public static void ensureChannel(Context context) {
    // Channels exist only on API 26 and later; older versions take sound and vibration from the
    // builder in show.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Removes the "dortelin" channel so only CHANNEL_ID remains. An existing channel's sound,
    // vibration and importance are fixed after creation, so different settings need a different
    // id.
    try { manager.deleteNotificationChannel("dortelin"); } catch (Exception ignored) {}

    // Creating the channel again with the same id keeps its existing settings, so repeated calls
    // are harmless.
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "缓念到期提醒",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("冷静期到期与复盘提醒");
    channel.enableVibration(true);
    // Pattern in milliseconds: no delay, buzz 240, pause 140, buzz 240.
    channel.setVibrationPattern(new long[] { 0, 240, 140, 240 });
    channel.enableLights(true);
    channel.setLightColor(Color.parseColor("#65B987"));
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    channel.setSound(sound, attrs);
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(channel);
  }

  public static void show(Context context, int ideaId, String title, String body) {
    Context appContext = context.getApplicationContext();
    ensureChannel(appContext);

    Intent intent = new Intent(appContext, MainActivity.class);
    // If MainActivity is already on top, the intent goes to its onNewIntent instead of starting a
    // new copy.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (ideaId > 0) {
      intent.putExtra(MainActivity.EXTRA_IDEA_ID, ideaId);
    }

    // Request codes differ per idea, so each notification keeps its own extras under
    // FLAG_UPDATE_CURRENT; without an idea, the low 16 bits of the clock are used.
    PendingIntent contentIntent = PendingIntent.getActivity(
      appContext,
      ideaId > 0 ? ideaId : (int) (System.currentTimeMillis() & 0xFFFF),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    String safeTitle = title == null || title.isEmpty() ? "缓念" : title;
    String safeBody = body == null ? "" : body;

    // On API 26 and later the channel's sound, vibration and importance govern; the builder's
    // priority, defaults, sound and vibration apply on older versions.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(safeTitle)
      .setContentText(safeBody)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setSound(sound)
      .setVibrate(new long[] { 0, 240, 140, 240 })
      .setContentIntent(contentIntent);

    NotificationManager manager = appContext.getSystemService(NotificationManager.class);
    if (manager != null) {
      // Without an idea, the clock cast to int serves as the id, so such notifications do not
      // replace one another.
      manager.notify(ideaId > 0 ? ideaId : (int) System.currentTimeMillis(), builder.build());
    }
  }
}
