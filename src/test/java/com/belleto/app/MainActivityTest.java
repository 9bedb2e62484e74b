/*
 * Robolectric tests for MainActivity as a whole, started through Host. They cover the remote URL
 * and OdpornyWebViewClient, the registered plugins and JavaScript interfaces, and the messages
 * notification channel. They also cover insets and window colours through AndroidChrome,
 * FLAG_SECURE through AndroidScreenSecurity, and downloads handed to DownloadManager. The rest
 * check update APK installation, blob and data downloads saved to MediaStore, and start-up on a
 * TV. Most tests drive the activity from the page's side, by calling the JavaScript interface
 * objects or the WebView's DownloadListener directly, then read what the Robolectric shadows
 * recorded.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * MIME type of an Android package. The tests expect a download of this type to be handed to the
   * installer once complete.
   */
  private static final String APK = "application/vnd.android.package-archive";
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void startLoadsTheRemoteAppThroughTheResilientClientWithPluginsBridgesAndChannel() {
    MainActivity activity = Host.start();
    WebView wv = Host.webView(activity);
    // The remote origin itself is loaded, with no path.
    assertEquals("https://belleto.com", shadowOf(wv).getLastLoadedUrl());
    assertTrue(shadowOf(wv).getWebViewClient() instanceof OdpornyWebViewClient);
    // Each named plugin must be registered on the bridge, and the assertion message names any that
    // is missing.
    for (String plugin : new String[] {"MlidarNative", "BelletoWidget", "BelletoForeground", "Proximity",
        "PushNotifications"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    // These are plain JavaScript interfaces on the WebView, looked up by name, separate from the
    // Capacitor plugins.
    for (String bridge : new String[] {"AndroidChrome", "AndroidScreenSecurity", "AndroidBlobSaver"}) {
      assertNotNull(bridge, shadowOf(wv).getJavascriptInterface(bridge));
    }
    NotificationChannel channel = activity.getSystemService(NotificationManager.class)
        .getNotificationChannel("messages");
    // The channel name and description come from string resources, so they follow the device
    // locale.
    assertEquals(activity.getString(R.string.channel_messages_name), channel.getName());
    assertEquals(activity.getString(R.string.channel_messages_desc), channel.getDescription());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void chromeGivesTheInsetsInCssPxAndRecoloursTheWindow() {
    MainActivity activity = Host.start();
    WebView wv = Host.webView(activity);
    MainActivity.Chrome chrome = (MainActivity.Chrome) shadowOf(wv).getJavascriptInterface("AndroidChrome");
    // The value is -1 until window insets have been dispatched.
    assertEquals(-1, chrome.safeTopPx());
    ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
    // Insets of 48 and 96 physical pixels become 24 and 48 CSS px at density 2.
    assertEquals(24, chrome.safeTopPx());
    assertEquals(48, chrome.safeBottomPx());
    // The CSS variable is set by evaluated JavaScript, which is read only after the main looper
    // has been idled.
    ShadowLooper.idleMainLooper();
    assertEquals("document.documentElement.style.setProperty('--safe-bottom','48px')",
        shadowOf(wv).getLastEvaluatedJavascript());

    View decor = activity.getWindow().getDecorView();
    chrome.setChrome("#112233", true);
    // An unparsable colour must change nothing: the background and light status bars stay as the
    // first call set them.
    chrome.setChrome("not a colour", false);
    // 0xFF112233 is #112233 with full alpha added.
    assertEquals(0xFF112233, ((ColorDrawable) decor.getBackground()).getColor());
    assertTrue(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars());
  }

  @Test
  public void screenSecuritySetsAndClearsFlagSecureAndReappliesItOnResume() {
    ActivityController<MainActivity> controller = Host.start(null);
    MainActivity.ScreenSecurity security = (MainActivity.ScreenSecurity) shadowOf(Host.webView(controller.get()))
        .getJavascriptInterface("AndroidScreenSecurity");
    security.setSecure(true);
    assertTrue(security.isSecure());
    // The flag is cleared by hand while paused, and resume must set it again from the stored
    // choice.
    controller.pause();
    controller.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    controller.resume();
    assertTrue(security.isSecure());
    security.setSecure(false);
    assertFalse(security.isSecure());
  }

  @Test
  public void downloadsGoToDownloadManagerWithCookieAndUserAgentAndOtherSchemesAreIgnored() {
    MainActivity activity = Host.start();
    DownloadListener downloads = shadowOf(Host.webView(activity)).getDownloadListener();
    CookieManager.getInstance().setCookie("https://belleto.com/", "sid=1");
    // The ftp URL is ignored, so exactly one request reaches DownloadManager, and it is the one
    // for the https URL.
    downloads.onDownloadStart("ftp://belleto.com/a.pdf", "UA/1", null, "application/pdf", 3);
    downloads.onDownloadStart("https://belleto.com/a.pdf", "UA/1", null, "application/pdf", 3);
    ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(1, manager.getRequestCount());
    ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
    assertEquals(Uri.parse("https://belleto.com/a.pdf"), request.getUri());
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    // The request carries the page's user agent and CookieManager's cookie for that URL.
    assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "sid=1")));
  }

  /**
   * Starts an APK download, marks request id as successful, and broadcasts its completion. It
   * returns the next activity the app started in response, or null. The id must match the order of
   * downloads started in this activity: 0 for the first, 1 for the second.
   */
  private Intent completeUpdateDownload(MainActivity activity, long id) {
    shadowOf(Host.webView(activity)).getDownloadListener()
        .onDownloadStart("https://belleto.com/belleto-2.apk", "UA/1", null, APK, 3);
    ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
    shadowOf(manager.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    ShadowLooper.idleMainLooper();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void anUpdateApkIsHandedToTheInstallerOnceDownloadedOrOpensTheUnknownSourcesScreen() {
    MainActivity activity = Host.start();
    // Start-up may open a settings screen, as the last test shows, so earlier starts are cleared
    // to make the installer the next recorded activity.
    shadowOf(app).clearNextStartedActivities();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    Intent install = completeUpdateDownload(activity, 0);
    File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "belleto-2.apk");
    // The APK is saved in the app's external Downloads directory under the file name taken from
    // the URL.
    assertEquals(Uri.fromFile(apk), shadowOf(shadowOf(activity.getSystemService(DownloadManager.class))
        .getRequest(0)).getDestination());
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(APK, install.getType());
    // The installer receives a content URI, not a file URI, along with read permission.
    assertEquals("content", install.getData().getScheme());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // getUriForFile succeeds for the APK path, so the configured FileProvider covers that
    // directory under this authority.
    assertEquals("com.belleto.app.fileprovider",
        FileProvider.getUriForFile(activity, "com.belleto.app.fileprovider", apk).getAuthority());

    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    // Without install permission, the completed download opens the unknown-sources settings screen
    // instead.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, completeUpdateDownload(activity, 1).getAction());
  }

  @Test
  public void blobAndDataDownloadsAreReadInThePageAndSavedToMediaStoreDownloads() {
    MainActivity activity = Host.start();
    WebView wv = Host.webView(activity);
    // A blob: URL is not downloaded natively. Script is evaluated in the page to read the blob and
    // pass it to AndroidBlobSaver.saveBase64.
    shadowOf(wv).getDownloadListener().onDownloadStart("blob:https://belleto.com/1", "UA/1", null, "text/plain", 5);
    ShadowLooper.idleMainLooper();
    String js = shadowOf(wv).getLastEvaluatedJavascript();
    assertTrue(js.contains("AndroidBlobSaver.saveBase64(b,n,m)") && js.contains("\"blob:https://belleto.com/1\""));
    // For a data: URL, the file name comes from Content-Disposition and is passed as a script
    // argument, together with the URL and MIME type.
    shadowOf(wv).getDownloadListener().onDownloadStart("data:text/csv,a%2Cb%0A1%2C2", "UA/1",
        "attachment; filename=\"tabela.csv\"", "text/csv", 7);
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().endsWith(
        "})(\"data:text/csv,a%2Cb%0A1%2C2\",\"tabela.csv\",\"text/csv\");"));
    // Neither the blob nor the data download creates a DownloadManager request.
    assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());

    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The write is expected to go to the row that the MediaStore insert creates, registered here
    // as id 1.
    shadowOf(activity.getContentResolver()).registerOutputStream(
        Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
    ((MainActivity.BlobSaver) shadowOf(wv).getJavascriptInterface("AndroidBlobSaver")).saveBase64("aGVsbG8=", "", "");
    // An empty file name falls back to "download".
    assertEquals("download", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
        .getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("hello", written.toString());
  }

  @Test
  public void startUpTagsATvAndAsksForTheFullScreenIntentGrantUnlessLaunchedByACall() {
    // FEATURE_LEANBACK marks a TV device, and start-up is then expected to set a flag on the page.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    MainActivity activity = Host.start();
    assertEquals("window.__belletoTV=true;", shadowOf(Host.webView(activity)).getLastEvaluatedJavascript());
    // At start-up, the app opens the screen for granting full-screen intents.
    assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
        shadowOf(app).getNextStartedActivity().getAction());
    // When launched with belleto_action set to ring, the app starts no activity, so no settings
    // screen is opened.
    Host.start(new Intent(app, MainActivity.class).putExtra("belleto_action", "ring"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
