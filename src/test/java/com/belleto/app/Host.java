package com.belleto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app's host under Robolectric: MainActivity built as Android builds it, and the web app's side of the bridge. */
final class Host {

  private Host() {
  }

  /** Builds MainActivity with a device WebView package, as a phone has one. */
  static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity start() {
    return start(null).get();
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** Posts a plugin call as the web app posts it and lets it run. */
  static void post(MainActivity activity, String plugin, String method, String options) throws Exception {
    Object bridge = shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"callbackId\":\"7\",\"pluginId\":\""
        + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    idle(activity);
  }

  /** Posts a plugin call and returns what came back to the page. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    post(activity, plugin, method, options);
    return lastFromNative(activity);
  }

  /** The payload of the last window.Capacitor.fromNative(...) evaluated in the WebView. */
  static JSONObject lastFromNative(MainActivity activity) throws Exception {
    String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** Lets the plugin thread, then the main thread, run what is queued. */
  static void idle(MainActivity activity) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    ShadowLooper.idleMainLooper();
  }
}
