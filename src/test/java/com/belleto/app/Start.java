package com.belleto.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command, not a test (surefire's default run leaves it out): starts MainActivity in its
 * host, as Android would, and prints what came up. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    MainActivity activity = Host.start();
    WebView wv = Host.webView(activity);
    Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
    Map<String, ?> bridges = ReflectionHelpers.getField(shadowOf(wv), "javascriptInterfaces");
    System.out.println("belleTo started: " + activity.getLocalClassName() + " resumed=" + MainActivity.isForeground);
    System.out.println("URL loaded:      " + shadowOf(wv).getLastLoadedUrl());
    System.out.println("WebView client:  " + shadowOf(wv).getWebViewClient().getClass().getName());
    System.out.println("Plugins:         " + new TreeSet<>(plugins.keySet()));
    System.out.println("JS interfaces:   " + new TreeSet<>(bridges.keySet()));
  }
}
