/*
 * Runs one scripted session against MainActivity. launch builds the activity from the package's
 * launch intent, adding the idea id from the ideaId property when one is given, and then reports
 * the page as finished. run feeds each steps line to step and, after each accepted step, idles the
 * main looper and calls report. step either acts out a host event through Robolectric shadows or
 * calls a bridge method by reflection, and report prints the shadows, the stored reminder list and
 * the window state. launch sets controller and webView, so it must run before step or report, and
 * a restart step replaces both.
 */
package com.dortelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, which stands in for Android, and drives it with the steps in
 * the file named by -Dsteps (one step a line, fields split by tabs). It plays the WebView engine and
 * the page: a bridge step calls window.DortelinNative; a host step is what Android or the user does.
 * Not run by the test command: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private WebView webView;
  /**
   * Holds the script printed by the previous report, so an unchanged evaluated script is printed
   * once and not after every step.
   */
  private String lastJs;

  @Test
  public void run() throws Exception {
    // Integer.getInteger gives 0 when the property is absent or not a number, and launch adds the
    // idea extra only for ids above zero.
    launch(Integer.getInteger("ideaId", 0));
    report();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      // The limit of -1 keeps trailing empty fields, so "back\t" gives one empty argument, and
      // "notify\tBike\t\t5" gives the args Bike, an empty body and 5.
      String[] f = line.split("\t", -1);
      System.out.println("> " + String.join(" | ", f));
      try {
        // A NumberFormatException from insets is also an IllegalArgumentException, as is the one
        // Method.invoke throws when a string cannot be passed to a parameter, so each of these
        // lands here and does not end the run.
        step(f[0], Arrays.copyOfRange(f, 1, f.length));
      } catch (IllegalArgumentException e) {
        System.out.println("malformed line: " + e.getMessage());
        // A rejected line skips the idle and the report.
        continue;
      }
      // The page takes 350 ms to open an idea after a new intent.
      ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
      report();
    }
  }

  private void launch(int ideaId) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (ideaId > 0) intent.putExtra(MainActivity.EXTRA_IDEA_ID, ideaId);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // The first child of the content view is taken as the WebView, and every later step and report
    // acts on this instance.
    webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    String url = shadowOf(webView).getLastLoadedUrl();
    System.out.println("launched: " + url);
    // The engine reports the page finished.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    // The same 350 ms window as in run, so an idea passed at launch has been opened before the
    // first report.
    ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
  }

  private void step(String name, String[] args) throws Exception {
    switch (name) {
      case "back":
        if (args.length != 1) throw new IllegalArgumentException("back takes the page's answer");
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // evaluateJavascript hands its callback a JSON value, so the answer is wrapped in quotes:
        // "back\troot" delivers "\"root\"" to the callback that the back press registered.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + args[0] + "\"");
        return;
      case "fire":
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Only the earliest alarm fires per step, and later ones stay armed for further fire
        // steps.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) { System.out.println("no alarm armed"); return; }
        alarms.fireAlarm(next);
        return;
      case "tap":
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        android.service.notification.StatusBarNotification newest = null;
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
          // With >= a tie in post time goes to the notification met later in the list.
          if (newest == null || n.getPostTime() >= newest.getPostTime()) newest = n;
        }
        if (newest == null) { System.out.println("no notification shown"); return; }
        // The notification is removed before its content intent reaches the running activity as a
        // new intent, so the next report no longer lists it.
        nm.cancel(newest.getId());
        controller.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
        return;
      case "restart":
        // The activity is torn down and a fresh one is built without an idea. Preferences, alarms
        // and notifications belong to the application and carry over.
        controller.pause().stop().destroy();
        launch(0);
        return;
      case "insets":
        if (args.length != 1) throw new IllegalArgumentException("insets takes the top px");
        // Only the top system-bar inset comes from the argument, and the left, right and bottom
        // insets stay 0.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
          .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, Integer.parseInt(args[0]), 0, 0)).build());
        return;
      case "grant":
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return;
      default:
        Object bridge = shadowOf(webView).getJavascriptInterface("DortelinNative");
        for (Method m : bridge.getClass().getMethods()) {
          // getMethods also lists the public methods of Object, which are skipped so that a step
          // named notify reaches the bridge's notify and not Object.notify.
          if (!m.getName().equals(name) || m.getDeclaringClass() == Object.class) continue;
          if (m.getParameterCount() != args.length) {
            throw new IllegalArgumentException(name + " takes " + m.getParameterCount() + " arguments");
          }
          // Every argument is passed as a String, except that a lone boolean parameter gets a
          // parsed value, where only "true" in any case gives true, so "setChrome\tyes" passes
          // false.
          Object[] values = Arrays.copyOf(args, args.length, Object[].class);
          if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == boolean.class) {
            values[0] = Boolean.parseBoolean(args[0]);
          }
          // setAccessible lifts Java access checks, so invoke works even when the bridge's class
          // is not public.
          m.setAccessible(true);
          System.out.println("returned: " + m.invoke(bridge, values));
          return;
        }
        // Reached only when the bridge has no method of that name outside Object.
        System.out.println("unknown step: " + name);
    }
  }

  private void report() {
    for (android.service.notification.StatusBarNotification n
        : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification o = n.getNotification();
      // The idea number reads 0 when the content intent carries no idea extra.
      System.out.println("notification " + n.getId() + " [" + o.getChannelId() + "] "
        + o.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
        + o.extras.getCharSequence(Notification.EXTRA_TEXT) + " (opens idea "
        + shadowOf(o.contentIntent).getSavedIntent().getIntExtra(MainActivity.EXTRA_IDEA_ID, 0) + ")");
    }
    for (ShadowAlarmManager.ScheduledAlarm a
        : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      Intent i = shadowOf(a.operation).getSavedIntent();
      System.out.println("alarm at " + a.getTriggerAtMs() + " idea " + i.getIntExtra("ideaId", 0)
        + " kind " + i.getStringExtra("kind"));
    }
    // Prints "[]" when nothing has been saved.
    System.out.println("stored: " + app.getSharedPreferences(ReminderScheduler.PREFS, 0)
      .getString(ReminderScheduler.KEY_ITEMS, "[]"));
    // getNextStartedActivity removes what it returns, so the loop drains the queue and each
    // started activity is printed once.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      Bundle extras = i.getExtras();
      System.out.println("started activity: " + i.getAction() + " " + (extras == null ? "{}" : extras.keySet()
        .stream().map(k -> k + "=" + extras.get(k)).toList()));
    }
    MainActivity activity = controller.get();
    // The shadow keeps the last request, so once a permission is asked for it is printed in every
    // later report.
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      System.out.println("permission requested: "
        + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
    if (shadowOf(activity).isTaskMovedToBack()) System.out.println("task moved to the back");
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js != null && !js.equals(lastJs)) System.out.println("javascript: " + js);
    lastJs = js;
    // Masking with 0xFFFFFF drops the alpha byte, so an opaque 0xFF171C19 prints as #171C19.
    System.out.printf("colours: navigation bar #%06X, background #%06X, light bars %b%n",
      activity.getWindow().getNavigationBarColor() & 0xFFFFFF, shadowOf(webView).getBackgroundColor() & 0xFFFFFF,
      WindowCompat.getInsetsController(activity.getWindow(), webView).isAppearanceLightStatusBars());
  }
}
