/*
 * Hosts a web app in a full-screen WebView that loads bundled assets, and bridges it to native
 * reminders, notifications and window chrome. onCreate sets edge-to-edge bars, restores stored
 * alarms, records an idea id from the launch intent, then loads the page. onPageFinished installs
 * a Notification shim over the DortelinNative bridge and opens that idea. The status-bar height
 * moves from the insets listener into statusBarPx and reaches the page as CSS variables, either
 * pushed by injectStatusBar or pulled through getStatusBar. Back presses ask the page first
 * through BACK_JS, then fall back to WebView history or to sending the task to the background.
 */
package com.dortelin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends AppCompatActivity {

  /**
   * Extra key read by handleOpenIntent; ReminderNotifier and ReminderScheduler put the idea id
   * under it when they build intents that open this activity.
   */
  public static final String EXTRA_IDEA_ID = "ideaId";

  private WebView webView;
  /**
   * Status-bar height in CSS (density-independent) pixels, 0 until the insets listener has run;
   * getStatusBar falls back to the system dimension while it is 0.
   */
  private int statusBarPx = 0;
  /**
   * Idea to open once the page can take it; 0 or less means none. Set from intents, then consumed
   * and reset by openPendingIdea.
   */
  private int pendingIdeaId = 0;

  /**
   * Returns 'back' when the uni page stack holds more than one page. It returns 'hist' after
   * history.back() on a non-tab hash page (any pages/ path other than index, stats or settings)
   * that has earlier history entries. It returns 'root' otherwise, or on any error. Example: hash
   * #/pages/detail/detail?id=7 with history length 3 gives 'hist'.
   */
  private static final String BACK_JS =
    "(function(){try{"
    + "var pages=(typeof getCurrentPages==='function')?getCurrentPages():[];"
    + "if(pages&&pages.length>1){uni.navigateBack({delta:1});return 'back';}"
    + "var h=String(location.hash||'');"
    + "var isTab=/#\\/?pages\\/(index|stats|settings)\\//.test(h);"
    + "if(!isTab&&h.indexOf('pages/')>=0){"
    + "  if(window.history.length>1){history.back();return 'hist';}"
    + "}return 'root';"
    + "}catch(e){return 'root';}})()";

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Draws under the system bars; the insets listener below then pads the WebView itself, except
    // at the top.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.parseColor("#F4F6F3"));
    WindowInsetsControllerCompat insets =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (insets != null) {
      insets.setAppearanceLightStatusBars(true);
      insets.setAppearanceLightNavigationBars(true);
    }

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        handleAppBack();
      }
    });

    webView = new WebView(this);
    webView.setBackgroundColor(Color.parseColor("#F4F6F3"));
    setContentView(webView);

    // Top padding stays 0 so the page draws beneath the status bar and offsets itself by the
    // injected height; sides and bottom are padded so content clears the navigation bar. Example:
    // a 72 px top inset at density 3.0 becomes statusBarPx 24.
    ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
      Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      statusBarPx = physicalToCssPx(sys.top);
      v.setPadding(sys.left, 0, sys.right, sys.bottom);
      injectStatusBar(statusBarPx);
      return windowInsets;
    });

    // Runs before the page loads: the channel must exist before any notification, and restoreAll
    // re-arms stored alarms or shows overdue ones at once.
    ReminderNotifier.ensureChannel(this);
    ReminderScheduler.restoreAll(this);
    // Only stores the id; the idea is opened from onPageFinished, once the page exists.
    handleOpenIntent(getIntent());

    // Serves files from the app's assets under /www/ on the WebViewAssetLoader default host, which
    // is the origin loadUrl uses at the end of onCreate.
    final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
      .addPathHandler("/www/", new WebViewAssetLoader.AssetsPathHandler(this))
      .build();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    // NativeBridge methods become reachable from page scripts as window.DortelinNative; the shim
    // injected in onPageFinished relies on this name.
    webView.addJavascriptInterface(new NativeBridge(), "DortelinNative");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returns null for paths outside /www/, letting the WebView load them normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Replaces window.Notification with a shim that forwards to the bridge. The idea id comes
        // from a tag like "dortelin-42", otherwise it is '0', which show treats as no idea.
        // Permission reads 'granted' or 'default', never 'denied'. The shim then sets the
        // status-bar variables and fires 'hn-native-ready'.
        view.evaluateJavascript(
          "(function(){"
          + "if(!window.DortelinNative)return;"
          + "window.Notification=function(t,o){var body=String((o&&o.body)||'');var tag=String((o&&o.tag)||'');var id=(tag.match(/dortelin-(\\d+)/)||[])[1]||'0';window.DortelinNative.notify(String(t||'缓念'),body,id);};"
          + "Object.defineProperty(window.Notification,'permission',{configurable:true,get:function(){try{return window.DortelinNative.hasNotifyPermission()?'granted':'default';}catch(e){return 'default';}}});"
          + "window.Notification.requestPermission=function(){try{window.DortelinNative.requestNotifyPermission();}catch(e){}return Promise.resolve(window.DortelinNative.hasNotifyPermission()?'granted':'default');};"
          + "var h=window.DortelinNative.getStatusBar();"
          + "document.documentElement.style.setProperty('--status-bar-height',h+'px');"
          + "document.documentElement.style.setProperty('--hn-status-bar',h+'px');"
          + "window.__HN_STATUS_BAR__=h;"
          + "window.dispatchEvent(new Event('hn-native-ready'));"
          + "})();",
          null);
        // Reached on every page load, but openPendingIdea clears the id, so an idea opens at most
        // once per intent.
        openPendingIdea();
      }
    });

    webView.loadUrl("https://appassets.androidplatform.net/www/index.html");
  }

  /** 返回键先交给页面处理（uni 页面栈或 hash 历史），页面无可返回时再回退 WebView 或退到后台 */
  private void handleAppBack() {
    if (webView == null) {
      finish();
      return;
    }
    // evaluateJavascript hands back the JS value JSON-encoded, so a string arrives wrapped in
    // quotes, which are stripped before comparing; a null result counts as 'root'.
    webView.evaluateJavascript(BACK_JS, result -> {
      String r = result == null ? "" : result.replace("\"", "");
      if ("back".equals(r) || "hist".equals(r)) return;
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        // Backgrounds the task rather than finishing it, so the activity and the page state
        // survive.
        moveTaskToBack(true);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() in step with the latest intent.
    setIntent(intent);
    handleOpenIntent(intent);
    // The page is usually loaded by now, so the idea is opened directly instead of waiting for
    // onPageFinished.
    openPendingIdea();
  }

  private void handleOpenIntent(Intent intent) {
    if (intent == null) return;
    // An intent without the extra resets the pending id to 0.
    pendingIdeaId = intent.getIntExtra(EXTRA_IDEA_ID, 0);
  }

  private void openPendingIdea() {
    if (pendingIdeaId <= 0 || webView == null) return;
    final int id = pendingIdeaId;
    // Cleared before posting so a later call cannot open the same idea again.
    pendingIdeaId = 0;
    // Navigates 350 ms later, through uni.navigateTo when uni is present and by setting
    // location.hash otherwise; errors in the page are swallowed.
    webView.postDelayed(() -> {
      webView.evaluateJavascript(
        "(function(id){try{if(window.uni&&uni.navigateTo){uni.navigateTo({url:'/pages/detail/detail?id='+id});}else{location.hash='#/pages/detail/detail?id='+id;}}catch(e){}})("
        + id + ")",
        null);
    }, 350);
  }

  private class NativeBridge {
    @JavascriptInterface
    public void notify(String title, String body, String ideaIdStr) {
      int ideaId = 0;
      // A missing or non-numeric id becomes 0, which show treats as no idea.
      try { ideaId = Integer.parseInt(ideaIdStr == null ? "0" : ideaIdStr); } catch (Exception ignored) {}
      ReminderNotifier.show(MainActivity.this, ideaId, title, body);
    }

    @JavascriptInterface
    public void scheduleReminder(String ideaIdStr, String atMillisStr, String title, String body, String kind) {
      try {
        int ideaId = Integer.parseInt(ideaIdStr);
        long at = Long.parseLong(atMillisStr);
        // A null kind is passed on as "expire"; a non-numeric id or time makes the call do
        // nothing.
        ReminderScheduler.schedule(MainActivity.this, ideaId, at, title, body, kind == null ? "expire" : kind);
      } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void cancelReminder(String ideaIdStr, String kind) {
      try {
        ReminderScheduler.cancel(MainActivity.this, Integer.parseInt(ideaIdStr),
          kind == null ? "expire" : kind);
      } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void cancelAllReminders() {
      ReminderScheduler.cancelAll(MainActivity.this);
    }

    @JavascriptInterface
    public boolean wasReminderFired(String ideaIdStr, String kind) {
      try {
        // Reads the flag ReminderReceiver writes when an alarm fires. The key uses the id string
        // as passed, so "42" with kind "24h" reads fired_42_24h.
        return getSharedPreferences(ReminderScheduler.PREFS, MODE_PRIVATE)
          .getBoolean("fired_" + ideaIdStr + "_" + kind, false);
      } catch (Exception e) {
        return false;
      }
    }

    @JavascriptInterface
    public boolean hasNotifyPermission() {
      // Before API 33 notifications need no runtime permission, so they count as granted.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
      return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void requestNotifyPermission() {
      runOnUiThread(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (ContextCompat.checkSelfPermission(MainActivity.this,
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Asks only when the permission is not yet granted; the answer arrives later, so
            // callers must query hasNotifyPermission again to see it.
            ActivityCompat.requestPermissions(MainActivity.this,
              new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1001);
          }
        }
      });
    }

    @JavascriptInterface
    public void openNotifySettings() {
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent();
          // API 26 and later open the app's own notification settings; older versions open the app
          // details screen.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
          } else {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
          }
          startActivity(intent);
        } catch (Exception e) {
          // If no activity handles the first intent, tries the app details screen once more and
          // otherwise does nothing.
          try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
          } catch (Exception e2) { /* ignore */ }
        }
      });
    }

    @JavascriptInterface
    public int getStatusBar() {
      // Prefers the value derived from insets; before insets arrive it converts the system
      // status_bar_height dimension, and 24 is the last fallback.
      if (statusBarPx > 0) return statusBarPx;
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        return physicalToCssPx(getResources().getDimensionPixelSize(resourceId));
      }
      return 24;
    }

    @JavascriptInterface
    public void setChrome(boolean dark) {
      runOnUiThread(() -> {
        WindowInsetsControllerCompat c =
          WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (c != null) {
          // A dark theme turns off the light-bar appearance, so the system draws light icons on
          // the dark bars.
          c.setAppearanceLightStatusBars(!dark);
          c.setAppearanceLightNavigationBars(!dark);
        }
        int bg = Color.parseColor(dark ? "#171C19" : "#F4F6F3");
        getWindow().setNavigationBarColor(bg);
        if (webView != null) webView.setBackgroundColor(bg);
      });
    }
  }

  /**
   * Converts physical pixels to CSS pixels by dividing by display density and rounding, e.g. 63 px
   * at density 2.625 gives 24; a non-positive density counts as 1, and the result is never
   * negative.
   */
  private int physicalToCssPx(int physicalPx) {
    float density = getResources().getDisplayMetrics().density;
    if (density <= 0) density = 1f;
    return Math.max(0, Math.round(physicalPx / density));
  }

  private void injectStatusBar(final int heightPx) {
    if (webView == null) return;
    final int h = Math.max(heightPx, 0);
    // Queues the script on the UI thread, sets the same CSS variables as the onPageFinished shim,
    // and fires 'hn-status-bar' so the page can lay out again. An inset that arrives before the
    // page loads is still used, because the shim reads statusBarPx through getStatusBar.
    webView.post(() -> webView.evaluateJavascript(
      "(function(h){document.documentElement.style.setProperty('--status-bar-height',h+'px');"
      + "document.documentElement.style.setProperty('--hn-status-bar',h+'px');"
      + "window.__HN_STATUS_BAR__=h;"
      + "window.dispatchEvent(new Event('hn-status-bar'));})("
      + h + ")",
      null));
  }
}
