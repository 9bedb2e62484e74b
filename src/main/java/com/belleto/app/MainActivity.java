package com.belleto.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * belleTo Capacitor host. Adds:
 *
 *   - edge-to-edge inset handling (system bars + IME) and publishing of
 *     the safe-area insets to the WebView,
 *   - forwarding of native call actions (belleto_action extras) and
 *     home-screen widget routes (belleto_widget_route) to the WebView,
 *   - a download listener (http(s) via DownloadManager, blob:/data: via
 *     a JS bridge) including a self-update APK install flow,
 *   - JS bridges for FLAG_SECURE (AndroidScreenSecurity) and system bar
 *     styling / safe-area queries (AndroidChrome).
 */
public class MainActivity extends BridgeActivity {

  /** True while this Activity is resumed; flipped in onResume/onPause. */
  public static volatile boolean isForeground = false;

  /**
   * Wysokosc gornego wciecia systemowego (paska statusu) w jednostkach
   * CSS px, zapisywana przez przechwytywacz WindowInsets ponizej.
   * Czytana przez most JS (AndroidChrome.safeTopPx()).
   */
  private volatile int wciecieGornePx = 0;

  /** Analogiczne wciecie dolne (pasek nawigacji) w jednostkach CSS px;
   *  0 oznacza "jeszcze nie zmierzone". */
  private volatile int wciecieDolnePx = 0;

  /**
   * Desired state of FLAG_SECURE, pushed by JS through
   * AndroidScreenSecurity.setSecure(). When null, the host hasn't told
   * us anything yet and we leave the window untouched. When non-null
   * we apply it on this Activity's window.
   */
  private volatile Boolean desiredScreenSecure = null;

  /** Receiver waiting for the last update download; released at onDestroy. */
  private BroadcastReceiver updateReceiver;

  @Override
  public void onResume() {
    super.onResume();
    isForeground = true;
    // The app is visible now, so any pending call notification can go.
    try { BelletoMessagingService.cancelAllCalls(this); } catch (Throwable ignored) {}
    // Re-apply window flags on every resume so the state survives
    // config changes.
    if (desiredScreenSecure != null) applyScreenSecureFlag(desiredScreenSecure);
    // Re-publish the safe-area insets to the WebView.
    opublikujWciecia();
  }

  @Override
  public void onPause() {
    super.onPause();
    isForeground = false;
  }

  @Override
  public void onDestroy() {
    if (updateReceiver != null) try { unregisterReceiver(updateReceiver); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate.
    registerPlugin(BelletoForegroundPlugin.class);
    registerPlugin(MlidarNativePlugin.class);
    registerPlugin(ProximityPlugin.class);
    registerPlugin(BelletoWidgetPlugin.class);

    super.onCreate(savedInstanceState);

    zainstalujOdpornaPowloke();

    // Edge-to-edge: draw behind the system bars on a black background and
    // pad the content view by the side insets (and by the bottom inset
    // only while the IME is open). The top/bottom insets are handed to
    // the WebView so the page can lay out its own safe areas.
    try {
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
      getWindow().getDecorView().setBackgroundColor(Color.BLACK);

      WindowInsetsControllerCompat insetsController =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      if (insetsController != null) {
        // The app chrome is dark — always light (white) icons on the bars.
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
      }

      View contentView = findViewById(android.R.id.content);
      if (contentView != null) {
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
          Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
          Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
          boolean imeOpen = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
          v.setPadding(
            sys.left,
            0,
            sys.right,
            imeOpen ? Math.max(ime.bottom, sys.bottom) : 0
          );
          // WindowInsetsCompat reports raw device pixels; the WebView
          // works in CSS px, so divide by the display density.
          float density = getResources().getDisplayMetrics().density;
          wciecieGornePx = density > 0
            ? Math.round(sys.top / density)
            : sys.top;
          // Analogiczne wciecie dolne (pasek nawigacji).
          wciecieDolnePx = density > 0
            ? Math.round(sys.bottom / density)
            : sys.bottom;
          opublikujWciecia();
          return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(contentView);
      }
    } catch (Throwable t) {
      Log.w("belleTo", "edge-to-edge inset setup failed", t);
    }

    // Android TV: tag the WebView (window.__belletoTV) so the page can
    // adapt. Detection uses the leanback system feature with a
    // UiModeManager fallback.
    try {
      boolean isLeanback = getPackageManager().hasSystemFeature(
        android.content.pm.PackageManager.FEATURE_LEANBACK);
      UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
      boolean isTelevision = uiMode != null
        && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
      if (isLeanback || isTelevision) {
        final WebView tvWv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (tvWv != null) {
          tvWv.post(() -> tvWv.evaluateJavascript(
            "window.__belletoTV=true;", null));
        }
      }
    } catch (Throwable ignored) {}

    // Hook the WebView's DownloadListener so http(s) downloads go
    // through Android's DownloadManager and blob:/data: URLs are saved
    // via the AndroidBlobSaver bridge.
    installDownloadListener();

    // JS bridge the app uses to flip FLAG_SECURE. Must be installed
    // after super.onCreate so the bridge's WebView exists.
    installScreenSecurityBridge();

    // Chrome bridge: safe-area queries + status / navigation bar styling.
    installChromeBridge();

    // Allow media playback without a user gesture.
    try {
      final WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
      if (webView != null) {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      }
    } catch (Throwable ignored) { }

    // Ensure the messages notification channel exists.
    ensureMessagesChannel();

    // Cold-start intent may carry a call action or a widget route.
    handleCallIntent(getIntent());
    handleWidgetIntent(getIntent());

    // Ask for the full-screen-intent grant, except when launched from a
    // call action.
    try {
      Intent launchIntent = getIntent();
      boolean isCallLaunch = launchIntent != null
          && launchIntent.getStringExtra("belleto_action") != null;
      if (!isCallLaunch) {
        ensureFullScreenIntentPermission();
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Gdy Capacitor laduje zdalny serwer, podmienia klienta WebView na
   * OdpornyWebViewClient i ponownie laduje adres aplikacji. Przy bledzie
   * zostaje klient Capacitora.
   */
  private void zainstalujOdpornaPowloke() {
    try {
      Bridge bridge = getBridge();
      if (bridge == null || bridge.getServerUrl() == null) return;
      bridge.setWebViewClient(new OdpornyWebViewClient(bridge, this));
      WebView wv = bridge.getWebView();
      String startUrl = bridge.getAppUrl();
      if (wv != null && startUrl != null) wv.loadUrl(startUrl);
    } catch (Throwable t) {
      Log.w("belleTo", "ODPORNA_POWLOKA klient-nie-wstal — zostaje klient Capacitora", t);
    }
  }

  /**
   * Android 14+: if full-screen intents are not allowed for the app,
   * show a hint and open the system settings screen for that grant.
   */
  private void ensureFullScreenIntentPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (nm.canUseFullScreenIntent()) return; // already granted
    runOnUiThread(() -> Toast.makeText(
        MainActivity.this,
        "Wlacz pelnoekranowe polaczenia, zeby telefon dzwonil jak WhatsApp",
        Toast.LENGTH_LONG
    ).show());
    try {
      Intent intent = new Intent(
        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
        Uri.parse("package:" + getPackageName())
      );
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Throwable t) {
      Log.w("belleTo", "could not open the full-screen-intent settings screen", t);
    }
  }

  private void ensureMessagesChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      NotificationManager nm = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      if (nm.getNotificationChannel("messages") != null) return;
      // Channel name and description come from string resources so they
      // are localized.
      NotificationChannel ch = new NotificationChannel(
        "messages", getString(R.string.channel_messages_name),
        NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(getString(R.string.channel_messages_desc));
      ch.setShowBadge(true);
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    } catch (Throwable t) { Log.w("belleTo", "ensureMessagesChannel failed", t); }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleCallIntent(intent);
    handleWidgetIntent(intent);
  }

  /**
   * Przechwyc extra `belleto_widget_route` — deep-link z widgetu ekranu
   * glownego. Each widget's PendingIntent lands on this Activity with the
   * target route in an extra; the handler navigates the WebView there.
   */
  private void handleWidgetIntent(Intent intent) {
    if (intent == null) return;
    String route = intent.getStringExtra("belleto_widget_route");
    if (route == null || route.isEmpty() || "/".equals(route)) return;
    // Clear the extra first so a re-delivered intent cannot re-trigger
    // the navigation.
    intent.removeExtra("belleto_widget_route");
    // Only same-origin paths are accepted as routes.
    if (!route.startsWith("/") || route.startsWith("//")) return;
    try {
      Bridge bridge = getBridge();
      WebView wv = (bridge != null) ? bridge.getWebView() : null;
      if (wv == null) return;
      // Only navigate once the WebView has loaded an http(s) page.
      String url = wv.getUrl();
      if (url == null || !url.startsWith("http")) return;
      // The route is passed as a double-quoted JS string literal.
      final String js = "(function(r){try{if(location.pathname!==r)location.assign(r);}catch(e){}})("
          + jsonString(route) + ");";
      wv.post(() -> wv.evaluateJavascript(js, null));
    } catch (Throwable t) {
      Log.w("belleTo", "handleWidgetIntent failed", t);
    }
  }

  private void handleCallIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getStringExtra("belleto_action");
    if (action == null) return;
    // Hide stale Answer/Decline notification before forwarding to JS.
    BelletoMessagingService.cancelCall(this, intent.getStringExtra("session_id"));
    // Build JSON for the JS event detail — extras map 1:1.
    try {
      JSONObject d = new JSONObject();
      if (intent.hasExtra("session_id")) d.put("session_id", intent.getStringExtra("session_id"));
      if (intent.hasExtra("room_name"))  d.put("room_name",  intent.getStringExtra("room_name"));
      if (intent.hasExtra("from"))       d.put("from",       intent.getStringExtra("from"));
      if (intent.hasExtra("to"))         d.put("to",         intent.getStringExtra("to"));
      // Carry the stable caller id alongside the display label.
      if (intent.hasExtra("from_identity_id"))
        d.put("from_identity_id", intent.getStringExtra("from_identity_id"));
      d.put("native_action", action);
      // Store the call in window.__belleto_pending_call (cleared on
      // decline) and dispatch the matching event.
      final String busEvt = "decline".equals(action) ? "belleto:call-decline" : "belleto:inbound-call";
      final String js = "decline".equals(action)
        ? "(function(d){try{window.__belleto_pending_call=null;}catch(e){}"
          + "try{window.dispatchEvent(new CustomEvent("
          + jsonString(busEvt) + ",{detail:d}));}catch(e){}})("
          + d.toString() + ");"
        : "(function(d){try{window.__belleto_pending_call=d;}catch(e){}"
          + "try{window.dispatchEvent(new CustomEvent("
          + jsonString(busEvt) + ",{detail:d}));}catch(e){}})("
          + d.toString() + ");";
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv != null) wv.post(() -> wv.evaluateJavascript(js, null));
    } catch (Throwable t) {
      Log.w("belleTo", "handleCallIntent failed", t);
    }
  }

  private static String jsonString(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Per-scheme download routing. http(s) URLs go through Android's
   * DownloadManager; blob: and data: URLs are read in JS and handed to
   * the AndroidBlobSaver bridge as base64.
   */
  private void installDownloadListener() {
    try {
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv == null) return;
      // Bridge used by the blob:/data: path below.
      wv.addJavascriptInterface(new BlobSaver(), "AndroidBlobSaver");
      wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
        try {
          // Prefer the Content-Disposition filename; fall back to the URL path.
          String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
          if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";
          // blob: URLs are only readable inside the page, and data: URLs
          // are read the same way: fetch the blob with XHR, convert it to
          // base64 with FileReader and hand it to AndroidBlobSaver.
          if (url != null && (url.startsWith("blob:") || url.startsWith("data:"))) {
            final String js =
              "(function(u,n,m){"
              + "try{"
              + "var x=new XMLHttpRequest();"
              + "x.open('GET',u,true);"
              + "x.responseType='blob';"
              + "x.onload=function(){"
              + "if(x.status===200){var r=new FileReader();"
              + "r.onloadend=function(){"
              + "var s=''+r.result;"
              + "var b=s.indexOf(',')>=0?s.slice(s.indexOf(',')+1):s;"
              + "try{AndroidBlobSaver.saveBase64(b,n,m);}catch(e){}"
              + "};r.readAsDataURL(x.response);"
              + "}"
              + "};x.onerror=function(){};x.send();"
              + "}catch(e){}})("
              + jsonString(url) + "," + jsonString(filename) + "," + jsonString(mimeType) + ");";
            wv.post(() -> wv.evaluateJavascript(js, null));
            return;
          }
          // APKs (by MIME type or file name) are treated as app updates:
          // saved to the app-specific external files dir and handed to
          // the package installer once the download completes.
          boolean looksLikeApk = "application/vnd.android.package-archive".equalsIgnoreCase(mimeType)
              || filename.toLowerCase(Locale.ROOT).endsWith(".apk");
          // Only http(s) URLs go to DownloadManager.
          if (url == null || !url.startsWith("http")) {
            return;
          }
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
          req.setMimeType(looksLikeApk ? "application/vnd.android.package-archive" : mimeType);
          if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
          // Pass the WebView's cookies for the URL so authenticated
          // downloads work.
          String cookie = CookieManager.getInstance().getCookie(url);
          if (cookie != null) req.addRequestHeader("cookie", cookie);
          // Update APKs show a progress notification only; other
          // downloads also notify on completion.
          req.setNotificationVisibility(looksLikeApk
            ? DownloadManager.Request.VISIBILITY_VISIBLE
            : DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          if (looksLikeApk) {
            String fname = filename.toLowerCase(Locale.ROOT).endsWith(".apk")
              ? filename : "belleto-update.apk";
            req.setDestinationInExternalFilesDir(this,
              Environment.DIRECTORY_DOWNLOADS, fname);
          } else {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
          }
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          if (dm != null) {
            long dlId = dm.enqueue(req);
            if (looksLikeApk) {
              awaitAndInstall(dm, dlId);
              runOnUiThread(() -> Toast.makeText(MainActivity.this,
                "Pobieram aktualizacje...",
                Toast.LENGTH_SHORT).show());
            } else {
              runOnUiThread(() -> Toast.makeText(MainActivity.this,
                "Downloading " + filename, Toast.LENGTH_SHORT).show());
            }
          }
        } catch (Throwable t) {
          Log.w("belleTo", "download listener failed", t);
        }
      });
    } catch (Throwable t) {
      Log.w("belleTo", "installDownloadListener failed", t);
    }
  }

  private void installScreenSecurityBridge() {
    try {
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv == null) return;
      wv.addJavascriptInterface(new ScreenSecurity(), "AndroidScreenSecurity");
    } catch (Throwable t) {
      Log.w("belleTo", "installScreenSecurityBridge failed", t);
    }
  }

  private void installChromeBridge() {
    try {
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv == null) return;
      wv.addJavascriptInterface(new Chrome(), "AndroidChrome");
    } catch (Throwable t) {
      Log.w("belleTo", "installChromeBridge failed", t);
    }
  }

  /**
   * Publikuje zmierzone wciecia do WebView jako zmienne CSS --safe-top /
   * --safe-bottom. Nic nie robi, dopoki gorne wciecie nie jest znane.
   */
  private void opublikujWciecia() {
    try {
      WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
      if (wv == null) return;
      final int top = wciecieGornePx;
      if (top <= 0) return;
      final int bottom = wciecieDolnePx;
      wv.post(() -> {
        try {
          wv.evaluateJavascript("document.documentElement.style.setProperty('--safe-top','"
            + top + "px')", null);
          if (bottom > 0) {
            wv.evaluateJavascript("document.documentElement.style.setProperty('--safe-bottom','"
              + bottom + "px')", null);
          }
        } catch (Throwable ignored) {}
      });
    } catch (Throwable t) {
      Log.w("belleTo", "opublikujWciecia failed", t);
    }
  }

  /**
   * Waits for the update download to complete, then hands the APK to
   * the package installer.
   */
  private void awaitAndInstall(final DownloadManager dm, final long downloadId) {
    try {
      final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
          if (intent == null) return;
          long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
          if (id != downloadId) return;
          try { unregisterReceiver(this); } catch (Throwable ignored) {}
          try {
            Uri uri = dm.getUriForDownloadedFile(downloadId);
            if (uri == null) return;
            // A file:// URI can't be handed to another app; wrap it in a
            // FileProvider content:// URI.
            if ("file".equals(uri.getScheme())) {
              File f = new File(uri.getPath());
              uri = FileProvider.getUriForFile(MainActivity.this,
                getPackageName() + ".fileprovider", f);
            }
            installApk(uri);
          } catch (Throwable t) {
            Log.w("belleTo", "auto-install failed; the download itself is intact", t);
          }
        }
      };
      IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
        registerReceiver(receiver, filter);
      }
      updateReceiver = receiver;
    } catch (Throwable t) {
      Log.w("belleTo", "could not watch the update download", t);
    }
  }

  /**
   * Fire ACTION_VIEW for the downloaded APK with read permission on the
   * URI. On Android 8+, if the app may not request package installs yet,
   * show a hint and open the ACTION_MANAGE_UNKNOWN_APP_SOURCES settings
   * screen instead.
   */
  private void installApk(Uri apkUri) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!getPackageManager().canRequestPackageInstalls()) {
          runOnUiThread(() -> Toast.makeText(this,
            "Zezwol belleTo na instalowanie aktualizacji",
            Toast.LENGTH_LONG).show());
          try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settings);
          } catch (Throwable ignored) {}
          return;
        }
      }
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apkUri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(intent);
    } catch (Throwable t) {
      Log.w("belleTo", "installer refused the APK", t);
    }
  }

  public class BlobSaver {
    @JavascriptInterface
    public void saveBase64(String base64Data, String filename, String mimeType) {
      try {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        if (filename == null || filename.isEmpty()) filename = "download";
        if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // API 29+: write through MediaStore into Downloads/.
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Downloads.DISPLAY_NAME, filename);
          cv.put(MediaStore.Downloads.MIME_TYPE, mimeType);
          cv.put(MediaStore.Downloads.IS_PENDING, 1);
          Uri row = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          if (row != null) {
            // A failed write drops the pending row, so no half-written file is left.
            try (OutputStream os = getContentResolver().openOutputStream(row)) {
              if (os != null) { os.write(bytes); os.flush(); }
            } catch (IOException e) {
              getContentResolver().delete(row, null, null);
              throw e;
            }
            cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
            getContentResolver().update(row, cv, null, null);
          }
        } else {
          // Pre-Q: legacy File API into the public Downloads dir.
          File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          if (!dir.exists()) dir.mkdirs();
          File f = new File(dir, filename);
          String basePath = dir.getCanonicalPath() + File.separator;
          if (!f.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("file name resolves outside Downloads: " + filename);
          }
          try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
            fos.flush();
          }
        }
        final String saved = filename;
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
          "Saved to Downloads: " + saved, Toast.LENGTH_LONG).show());
      } catch (Throwable t) {
        Log.w("belleTo", "blob save failed", t);
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
          "Download failed", Toast.LENGTH_SHORT).show());
      }
    }
  }

  /**
   * JS bridge that sets or clears FLAG_SECURE on the Activity's window.
   *
   * Threading: @JavascriptInterface methods run on a WebView background
   * thread, so runOnUiThread hops to the UI thread before touching the
   * Window.
   */
  public class ScreenSecurity {
    @JavascriptInterface
    public void setSecure(boolean enabled) {
      desiredScreenSecure = enabled;
      runOnUiThread(() -> applyScreenSecureFlag(enabled));
    }

    @JavascriptInterface
    public boolean isSecure() {
      try {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
      } catch (Throwable t) {
        return false;
      }
    }
  }

  /**
   * Natywny most "chrome": safeTopPx() / safeBottomPx() zwracaja zmierzone
   * wciecia w CSS px (-1 gdy jeszcze nieznane); setChrome() zmienia kolor
   * tla okna i jasnosc ikon paskow systemowych.
   */
  public class Chrome {
    @JavascriptInterface
    public int safeTopPx() {
      return wciecieGornePx > 0 ? wciecieGornePx : -1;
    }

    @JavascriptInterface
    public int safeBottomPx() {
      return wciecieDolnePx > 0 ? wciecieDolnePx : -1;
    }

    @JavascriptInterface
    public void setChrome(String colorCss, boolean lightBars) {
      runOnUiThread(() -> {
        try {
          // Recolor the window background, then switch the bar icons
          // between light and dark.
          int c = Color.parseColor(colorCss);
          getWindow().getDecorView().setBackgroundColor(c);
          WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(
            getWindow(), getWindow().getDecorView());
          if (wic != null) {
            wic.setAppearanceLightStatusBars(lightBars);
            wic.setAppearanceLightNavigationBars(lightBars);
          }
        } catch (Throwable t) {
          Log.w("belleTo", "setChrome failed", t);
        }
      });
    }
  }

  private void applyScreenSecureFlag(boolean secure) {
    try {
      Window window = getWindow();
      if (secure) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                   WindowManager.LayoutParams.FLAG_SECURE);
      else        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } catch (Throwable t) {
      Log.w("belleTo", "FLAG_SECURE toggle failed", t);
    }
  }
}
