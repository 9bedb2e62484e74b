package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startLoadsTheRemoteAppThroughTheResilientClientWithPluginsBridgesAndChannel() {
    MainActivity activity = Host.start();
    WebView wv = Host.webView(activity);
    assertEquals("https://belleto.com", shadowOf(wv).getLastLoadedUrl());
    assertTrue(shadowOf(wv).getWebViewClient() instanceof OdpornyWebViewClient);
    for (String plugin : new String[] {"MlidarNative", "BelletoWidget", "BelletoForeground", "Proximity",
        "PushNotifications"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    for (String bridge : new String[] {"AndroidChrome", "AndroidScreenSecurity", "AndroidBlobSaver"}) {
      assertNotNull(bridge, shadowOf(wv).getJavascriptInterface(bridge));
    }
    NotificationChannel channel = activity.getSystemService(NotificationManager.class)
        .getNotificationChannel("messages");
    assertEquals(activity.getString(R.string.channel_messages_name), channel.getName());
    assertEquals(activity.getString(R.string.channel_messages_desc), channel.getDescription());
  }
}
