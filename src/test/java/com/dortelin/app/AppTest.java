/*
 * Builds MainActivity under Robolectric and checks each of its jobs from outside, as Android and
 * the page would see them. The helpers launch the activity and keep its WebView, stand in for the
 * engine's page-finished event, call bridge methods by name, and read back the shadows of the
 * WebView, AlarmManager and NotificationManager and the stored reminder list. launch sets
 * controller and webView, so each test calls it before call, lastJs or pageFinished. Tests that
 * seed preferences do so before launch, so the activity's start-up sees the seeded list.
 */
package com.dortelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as Android and the page would, through MainActivity's own WebView and bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * The URL the activity is expected to load, and the address the asset loader is asked to serve.
   */
  private static final String PAGE = "https://appassets.androidplatform.net/www/index.html";
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private WebView webView;

  /**
   * Unlike the runner's launch, this one does not report the page as finished, so a test can check
   * what happens before the page is ready.
   */
  private MainActivity launch(int ideaId) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (ideaId > 0) intent.putExtra(MainActivity.EXTRA_IDEA_ID, ideaId);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    return controller.get();
  }

  private void pageFinished() {
    shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
    // Idles 350 ms so a pending idea opening has time to run before the test checks the script.
    ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
  }

  /**
   * The first method with a matching name is invoked with the arguments as given, with no count
   * check and no parsing. A Boolean such as the one setChrome gets is unboxed by invoke, and a
   * failure inside the bridge arrives wrapped in an InvocationTargetException.
   */
  private Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("DortelinNative");
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private String lastJs() {
    // Null until the WebView has evaluated some script.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  private JSONArray stored() throws Exception {
    // An absent key reads as "[]", which parses to an empty array.
    return new JSONArray(app.getSharedPreferences(ReminderScheduler.PREFS, 0).getString(ReminderScheduler.KEY_ITEMS, "[]"));
  }

  private List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private static Intent tapIntent(Notification n) {
    // The Intent held inside the notification's content PendingIntent, which is what a tap would
    // deliver.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  // Job 1: launch, and the asset loader serves the bundled page.
  @Test
  public void launchLoadsThePageAndInjectsTheShimOnFinish() throws Exception {
    MainActivity activity = launch(0);
    assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("DortelinNative") != null);
    // The manifest must point the app icon at ic_launcher and the activity theme at
    // Theme.Dortelin.
    assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
    assertEquals("ic_launcher", app.getResources().getResourceEntryName(R.mipmap.ic_launcher));
    assertEquals("Theme.Dortelin", app.getResources().getResourceEntryName(R.style.Theme_Dortelin));
    assertEquals(R.style.Theme_Dortelin, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());

    // A main-frame GET for the page, enough for shouldInterceptRequest to route it to the asset
    // loader.
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(PAGE); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    try (InputStream served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request).getData()) {
      // The path is relative to the working directory, so this test must run from the module's
      // directory.
      assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), served.readAllBytes());
    }

    pageFinished();
    assertTrue(lastJs().contains("window.Notification=function"));
    assertTrue(lastJs().contains("setProperty('--hn-status-bar',h+'px')"));
  }

  // Job 2: status-bar height.
  @Test
  public void statusBarHeightComesFromTheInsetsElseTheSystemDimen() throws Exception {
    launch(0);
    // Before any insets are dispatched, the bridge answers 24.
    assertEquals(24, call("getStatusBar"));
    // The top inset is 72 and the bottom inset is 48. The top inset becomes the status-bar height
    // and is passed to the page's script, and the bottom inset becomes the WebView's bottom
    // padding.
    ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build());
    // Runs the tasks queued by the inset dispatch before the checks.
    ShadowLooper.idleMainLooper();
    assertEquals(72, call("getStatusBar"));
    assertTrue(lastJs().endsWith("})(72)"));
    assertEquals(48, webView.getPaddingBottom());
  }

  // Job 3, then job 10 through the notification's own tap intent.
  @Test
  public void notifyPostsANotificationWhoseTapOpensTheIdea() throws Exception {
    launch(0);
    pageFinished();
    // The idea id arrives as the string "5" and becomes notification id 5.
    call("notify", "Bike", "Think it over", "5");
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
    assertEquals(ReminderNotifier.CHANNEL_ID, n.getChannelId());
    assertEquals("Bike", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Think it over", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    controller.newIntent(tapIntent(n));
    // The page opens an idea 350 ms after a new intent, so the script is checked only after that
    // wait.
    ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
    assertTrue(lastJs().contains("location.hash='#/pages/detail/detail?id='+id;}}catch(e){}})(5)"));
  }

  // Job 4.
  @Test
  public void notificationPermissionIsAskedUntilGranted() throws Exception {
    MainActivity activity = launch(0);
    // Robolectric grants no runtime permission by default, so the permission starts out missing.
    assertEquals(false, call("hasNotifyPermission"));
    call("requestNotifyPermission");
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals(true, call("hasNotifyPermission"));
    // Drains any queued started activity so that the null check below sees only what the second
    // request started.
    shadowOf(activity).getNextStartedActivity();
    call("requestNotifyPermission");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // Job 5.
  @Test
  public void openNotifySettingsOpensTheAppsNotificationSettings() throws Exception {
    launch(0);
    call("openNotifySettings");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("com.dortelin.app", started.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
  }

  // Jobs 6 and 7: the alarm's own PendingIntent reaches ReminderReceiver.
  @Test
  public void aScheduledReminderFiresShowsAndIsMarkedFired() throws Exception {
    launch(0);
    // One hour ahead, so the alarm is not due during the test.
    long at = System.currentTimeMillis() + 3_600_000;
    // The arguments are idea id, trigger time in ms, title, body and kind, all passed as strings.
    call("scheduleReminder", "7", String.valueOf(at), "Bike", "Time is up", "expire");
    ScheduledAlarm alarm = alarms().get(0);
    assertEquals(at, alarm.getTriggerAtMs());
    assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertEquals(at, stored().getJSONObject(0).getLong("when"));
    assertEquals(false, call("wasReminderFired", "7", "expire"));

    // Firing the alarm delivers its PendingIntent, and idling lets the receiver run before the
    // notification is read.
    shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
    assertEquals("Time is up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(7, tapIntent(n).getIntExtra(MainActivity.EXTRA_IDEA_ID, 0));
    assertEquals(true, call("wasReminderFired", "7", "expire"));
    // A fired reminder is dropped from the stored list, while wasReminderFired still answers true.
    assertEquals(0, stored().length());
  }

  // Job 8.
  @Test
  public void cancelDropsOneReminderAndCancelAllTheRest() throws Exception {
    launch(0);
    String at = String.valueOf(System.currentTimeMillis() + 3_600_000);
    call("scheduleReminder", "1", at, "A", "", "expire");
    call("scheduleReminder", "2", at, "B", "", "24h");
    call("scheduleReminder", "3", at, "C", "", "d2");
    // Only idea 2's 24h reminder goes, so each of the other two keeps both its alarm and its
    // stored entry.
    call("cancelReminder", "2", "24h");
    assertEquals(2, alarms().size());
    assertEquals(2, stored().length());
    call("cancelAllReminders");
    assertEquals(0, alarms().size());
    assertEquals(0, stored().length());
  }

  // Job 9.
  @Test
  public void startShowsOverdueRemindersAndRearmsLaterOnes() throws Exception {
    long now = System.currentTimeMillis();
    // The first entry is a minute overdue and the second is an hour ahead, so the start-up pass
    // has one entry to show and one to re-arm.
    app.getSharedPreferences(ReminderScheduler.PREFS, 0).edit().putString(ReminderScheduler.KEY_ITEMS,
      "[{\"ideaId\":4,\"when\":" + (now - 60_000) + ",\"title\":\"Old\",\"body\":\"Missed\",\"kind\":\"expire\"},"
      + "{\"ideaId\":5,\"when\":" + (now + 3_600_000) + ",\"title\":\"New\",\"body\":\"Later\",\"kind\":\"24h\"}]").commit();
    launch(0);
    assertEquals(1, notifications().size());
    assertEquals("Missed", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(1, alarms().size());
    // The re-armed alarm keeps the stored time exactly.
    assertEquals(now + 3_600_000, alarms().get(0).getTriggerAtMs());
    assertEquals(1, stored().length());
    // The overdue entry is dropped once shown, so only idea 5 remains.
    assertEquals(5, stored().getJSONObject(0).getInt("ideaId"));
  }

  // Job 10: the launch intent's idea opens once the page is ready, and only once.
  @Test
  public void launchIdeaOpensOnceThePageFinishes() {
    launch(9);
    // String.valueOf turns a null script into "null", so this holds even when nothing has been
    // evaluated yet.
    assertFalse(String.valueOf(lastJs()).contains("detail?id="));
    pageFinished();
    assertTrue(lastJs().endsWith("})(9)"));
    // A second page-finished event must not open idea 9 again.
    pageFinished();
    assertFalse(lastJs().contains("detail?id="));
  }

  // Job 11 and the back answers.
  @Test
  public void backLeavesItToThePageElseGoesBackElseMovesTheTaskBack() {
    MainActivity activity = launch(0);
    // The page answers as JSON strings. "back" and "hist" mean the page handled it, so the WebView
    // is not sent back and the task stays put.
    for (String answer : new String[] { "\"back\"", "\"hist\"" }) {
      activity.getOnBackPressedDispatcher().onBackPressed();
      shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    assertEquals(0, shadowOf(webView).getGoBackInvocations());

    shadowOf(webView).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // "root" with history available makes the WebView go back once.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // "root" with no history moves the task to the back.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  // Job 12.
  @Test
  public void setChromeSwitchesBarsAndBackground() throws Exception {
    MainActivity activity = launch(0);
    // true selects the dark colours: #171C19 for the navigation bar and background, with dark
    // status-bar icons switched off.
    call("setChrome", true);
    assertEquals(Color.parseColor("#171C19"), activity.getWindow().getNavigationBarColor());
    assertEquals(Color.parseColor("#171C19"), shadowOf(webView).getBackgroundColor());
    assertFalse(WindowCompat.getInsetsController(activity.getWindow(), webView).isAppearanceLightStatusBars());
    call("setChrome", false);
    // false selects #F4F6F3 and light navigation-bar styling.
    assertEquals(Color.parseColor("#F4F6F3"), shadowOf(webView).getBackgroundColor());
    assertTrue(WindowCompat.getInsetsController(activity.getWindow(), webView).isAppearanceLightNavigationBars());
  }

  // The rules the jobs rest on.

  @Test
  public void requestCodeKeepsKindsApart() {
    // For idea 7, expire and weekly share code 141, while 24h, d2, d3, d5 and dx each get their
    // own code.
    assertEquals(141, ReminderScheduler.requestCode(7, "expire"));
    assertEquals(141, ReminderScheduler.requestCode(7, "weekly"));
    assertEquals(142, ReminderScheduler.requestCode(7, "24h"));
    assertEquals(143, ReminderScheduler.requestCode(7, "d2"));
    assertEquals(144, ReminderScheduler.requestCode(7, "d3"));
    assertEquals(155, ReminderScheduler.requestCode(7, "d5"));
    assertEquals(149, ReminderScheduler.requestCode(7, "dx"));
  }

  @Test
  public void scheduleSkipsBadIdsAndTimesAndArmsPastTimesSoon() throws Exception {
    launch(0);
    // Id 0, time -1, a non-numeric id and a non-numeric time are each ignored without an
    // exception, as is a cancel with a non-numeric id.
    call("scheduleReminder", "0", "5000", "T", "B", "expire");
    call("scheduleReminder", "3", "-1", "T", "B", "expire");
    call("scheduleReminder", "x", "5000", "T", "B", "expire");
    call("scheduleReminder", "3", "soon", "T", "B", "expire");
    call("cancelReminder", "x", "expire");
    assertEquals(0, alarms().size());
    assertEquals(0, stored().length());

    long before = System.currentTimeMillis();
    // Time 5000 ms after the epoch is long past, and the kind is null.
    call("scheduleReminder", "3", "5000", "T", "B", null);
    long armed = alarms().get(0).getTriggerAtMs();
    // A past time is armed about 1.5 s from now: at least before + 1500 and at most the current
    // time + 1500.
    assertTrue(armed >= before + 1500 && armed <= System.currentTimeMillis() + 1500);
    assertEquals("expire", stored().getJSONObject(0).getString("kind"));
    // The null kind becomes "expire" both in the stored entry and in the alarm's intent.
    assertEquals("expire", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("kind"));
  }

  @Test
  public void oneStoredEntryPerIdeaAndKind() throws Exception {
    launch(0);
    long at = System.currentTimeMillis() + 60_000;
    call("scheduleReminder", "3", String.valueOf(at), "T", "B", "24h");
    // The same idea and kind replaces the earlier entry and alarm instead of adding a second one.
    call("scheduleReminder", "3", String.valueOf(at + 1000), "T", "B", "24h");
    call("scheduleReminder", "3", String.valueOf(at), "T", "B", "d2");
    assertEquals(2, stored().length());
    assertEquals(2, alarms().size());
    // The replacing entry holds index 0 with the later time.
    assertEquals(at + 1000, stored().getJSONObject(0).getLong("when"));
    // A null kind is stored as "expire" and leaves the other entries in place.
    ReminderScheduler.schedule(app, 3, at, "T", "B", null);
    assertEquals(3, stored().length());
  }

  @Test
  public void aMalformedStoredListReadsAsEmpty() throws Exception {
    // Garbled JSON is stored before launch, so start-up meets it first.
    app.getSharedPreferences(ReminderScheduler.PREFS, 0).edit().putString(ReminderScheduler.KEY_ITEMS, "{oops").commit();
    launch(0);
    call("scheduleReminder", "3", String.valueOf(System.currentTimeMillis() + 60_000), "T", "B", "expire");
    // The garbled value is treated as an empty list and replaced, so exactly one entry results.
    assertEquals(1, stored().length());
  }

  @Test
  public void aMissingOrGarbledIdeaIdOpensNoIdea() throws Exception {
    launch(0);
    // Without an idea the notification id comes from the clock, so one notification at a time.
    for (String id : new String[] { null, "abc" }) {
      // Clearing before each round makes get(0) the notification posted in that round.
      app.getSystemService(NotificationManager.class).cancelAll();
      call("notify", "A", "B", id);
      assertFalse(tapIntent(notifications().get(0)).hasExtra(MainActivity.EXTRA_IDEA_ID));
    }
    controller.newIntent(tapIntent(notifications().get(0)));
    // Tapping the last notification and then finishing the page must open no idea.
    pageFinished();
    assertFalse(lastJs().contains("detail?id="));
  }
}
