/*
 * Schedules exact alarms per idea and reminder kind, and keeps a JSON list of them in shared
 * preferences so they can be re-armed. schedule arms the alarm, stores the entry and clears the
 * fired flag; cancel disarms the alarm and drops the entry. restoreAll, called at app start,
 * re-arms future entries and shows overdue ones. Each (ideaId, kind) pair maps to one request code
 * and one stored entry, which is how later calls find and replace an earlier alarm.
 */
package com.dortelin.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 用系统闹钟精确投递提醒，并持久化已排期的提醒以便重新恢复 */
public final class ReminderScheduler {

  /**
   * Set on every broadcast intent. cancel rebuilds the same action, component and request code, so
   * its PendingIntent matches the scheduled one whatever the extras.
   */
  public static final String ACTION = "com.dortelin.app.REMINDER";
  public static final String EXTRA_IDEA_ID = "ideaId";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_BODY = "body";
  public static final String EXTRA_KIND = "kind";

  public static final String PREFS = "dortelin_reminders";
  public static final String KEY_ITEMS = "items";

  private ReminderScheduler() {}

  /**
   * Packs idea and kind into one code as ideaId * 20 + k. Kind expire and unknown kinds give k 1,
   * "24h" 2, "d2" 3 and "d3" 4; any other "dN" gives 10+N, and a "d" without a number gives 9.
   * Example: idea 42 with "24h" gives 842, and with "d5" gives 855.
   */
  public static int requestCode(int ideaId, String kind) {
    int k = 1;
    if ("24h".equals(kind)) k = 2;
    else if ("d2".equals(kind)) k = 3;
    else if ("d3".equals(kind)) k = 4;
    else if (kind != null && kind.startsWith("d")) {
      try { k = 10 + Integer.parseInt(kind.substring(1)); } catch (Exception e) { k = 9; }
    }
    return ideaId * 20 + k;
  }

  public static void schedule(Context context, int ideaId, long atMillis, String title, String body, String kind) {
    if (ideaId <= 0 || atMillis <= 0) return;
    // A null kind means "expire", as in ReminderReceiver.
    if (kind == null) kind = "expire";
    Context app = context.getApplicationContext();
    // Pushes past or imminent times to at least 1.5 s from now; for example, a time already gone
    // fires at now+1500.
    long safeTime = Math.max(atMillis, System.currentTimeMillis() + 1500);
    Intent intent = new Intent(app, ReminderReceiver.class);
    intent.setAction(ACTION);
    intent.putExtra(EXTRA_IDEA_ID, ideaId);
    intent.putExtra(EXTRA_TITLE, title == null ? "" : title);
    intent.putExtra(EXTRA_BODY, body == null ? "" : body);
    intent.putExtra(EXTRA_KIND, kind == null ? "expire" : kind);

    // FLAG_UPDATE_CURRENT plus the same request code makes rescheduling a pair replace the earlier
    // alarm instead of adding a second one.
    PendingIntent pending = PendingIntent.getBroadcast(
      app,
      requestCode(ideaId, kind),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;

    // Opened when the user taps the alarm in the system alarm-clock UI; the 100000 offset keeps
    // its code apart from the broadcast codes.
    Intent clockIntent = new Intent(app, MainActivity.class);
    clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    clockIntent.putExtra(MainActivity.EXTRA_IDEA_ID, ideaId);
    PendingIntent showIntent = PendingIntent.getActivity(
      app,
      requestCode(ideaId, kind) + 100000,
      clockIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // setAlarmClock is tried first; if it throws, an exact alarm allowed while idle is tried, then
    // a plain set.
    try {
      AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(safeTime, showIntent);
      am.setAlarmClock(info, pending);
    } catch (Exception e) {
      try {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeTime, pending);
      } catch (Exception e2) {
        am.set(AlarmManager.RTC_WAKEUP, safeTime, pending);
      }
    }

    // Stores the adjusted time, not atMillis, so restoreAll re-arms at the same moment.
    saveItem(app, ideaId, safeTime, title, body, kind);
    // 重新排期后清除「已触发」标记
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove("fired_" + ideaId + "_" + kind).apply();
  }

  public static void cancel(Context context, int ideaId, String kind) {
    if (kind == null) kind = "expire";
    Context app = context.getApplicationContext();
    Intent intent = new Intent(app, ReminderReceiver.class);
    intent.setAction(ACTION);
    PendingIntent pending = PendingIntent.getBroadcast(
      app,
      requestCode(ideaId, kind),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (am != null) am.cancel(pending);
    // Also cancels the PendingIntent itself so the system drops it; the stored entry is removed
    // even if no alarm was armed.
    pending.cancel();
    removeItem(app, ideaId, kind);
  }

  public static void cancelAll(Context context) {
    Context app = context.getApplicationContext();
    List<JSONObject> items = readItems(app);
    for (JSONObject it : items) {
      try {
        cancel(app, it.getInt("ideaId"), it.optString("kind", "expire"));
      } catch (Exception ignored) {}
    }
    // Removing the whole key also drops entries that cancel skipped because they lacked an ideaId.
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ITEMS).apply();
  }

  public static void restoreAll(Context context) {
    Context app = context.getApplicationContext();
    long now = System.currentTimeMillis();
    List<JSONObject> items = readItems(app);
    for (JSONObject it : items) {
      try {
        long when = it.getLong("when");
        int id = it.getInt("ideaId");
        String kind = it.optString("kind", "expire");
        String title = it.optString("title", "冷静期到了");
        String body = it.optString("body", "");
        // Entries due within half a second are shown now instead of re-armed. schedule rewrites a
        // future entry in place, so the list keeps one entry per pair.
        if (when <= now + 500) {
          ReminderNotifier.show(app, id, title, body);
          removeItem(app, id, kind);
        } else {
          schedule(app, id, when, title, body, kind);
        }
      } catch (Exception ignored) {}
    }
  }

  private static void saveItem(Context context, int ideaId, long when, String title, String body, String kind) {
    // Keeps one entry per (ideaId, kind) by dropping any existing match before the new entry is
    // appended. Entries without a readable ideaId are dropped too, since getInt throws and the
    // catch skips them.
    List<JSONObject> list = readItems(context);
    List<JSONObject> next = new ArrayList<>();
    for (JSONObject it : list) {
      try {
        if (it.getInt("ideaId") == ideaId && kind.equals(it.optString("kind", "expire"))) continue;
        next.add(it);
      } catch (Exception ignored) {}
    }
    try {
      JSONObject it = new JSONObject();
      it.put("ideaId", ideaId);
      it.put("when", when);
      it.put("title", title == null ? "" : title);
      it.put("body", body == null ? "" : body);
      it.put("kind", kind == null ? "expire" : kind);
      next.add(it);
    } catch (Exception ignored) {}
    writeItems(context, next);
  }

  /**
   * Uses the same matching as saveItem, without appending anything.
   */
  private static void removeItem(Context context, int ideaId, String kind) {
    List<JSONObject> list = readItems(context);
    List<JSONObject> next = new ArrayList<>();
    for (JSONObject it : list) {
      try {
        if (it.getInt("ideaId") == ideaId && kind.equals(it.optString("kind", "expire"))) continue;
        next.add(it);
      } catch (Exception ignored) {}
    }
    writeItems(context, next);
  }

  /**
   * Returns an empty list when nothing is stored or the text does not parse, so the next write
   * replaces the damaged data.
   */
  private static List<JSONObject> readItems(Context context) {
    android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String raw = sp.getString(KEY_ITEMS, "[]");
    List<JSONObject> out = new ArrayList<>();
    try {
      JSONArray arr = new JSONArray(raw);
      for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * apply() writes to disk asynchronously, but later reads in this process already see the new
   * value.
   */
  private static void writeItems(Context context, List<JSONObject> list) {
    JSONArray arr = new JSONArray();
    for (JSONObject it : list) arr.put(it);
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_ITEMS, arr.toString()).apply();
  }
}
