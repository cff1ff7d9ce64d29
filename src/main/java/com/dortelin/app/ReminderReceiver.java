/*
 * Handles the alarm broadcast set by ReminderScheduler. It posts the notification, records a fired
 * flag for the idea and kind that the page reads through wasReminderFired, and removes the stored
 * schedule entry. A missing kind defaults to "expire", as in the scheduler, so the flag key and
 * the request code line up.
 */
package com.dortelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 系统闹钟触发后弹出系统通知 */
public class ReminderReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    int ideaId = intent.getIntExtra(ReminderScheduler.EXTRA_IDEA_ID, 0);
    String title = intent.getStringExtra(ReminderScheduler.EXTRA_TITLE);
    String body = intent.getStringExtra(ReminderScheduler.EXTRA_BODY);
    String kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND);
    if (kind == null) kind = "expire";

    ReminderNotifier.show(context, ideaId, title, body);

    Context app = context.getApplicationContext();
    android.content.SharedPreferences sp = app.getSharedPreferences(ReminderScheduler.PREFS, Context.MODE_PRIVATE);
    // 标记「本项已触发」，供页面查询
    sp.edit().putBoolean("fired_" + ideaId + "_" + kind, true).apply();

    Intent launchIntent = new Intent();
    launchIntent.putExtra("ideaId", ideaId);
    launchIntent.putExtra("kind", kind);
    // 清理已触发的调度项，避免重复
    ReminderScheduler.cancel(context, ideaId, kind);
  }
}
