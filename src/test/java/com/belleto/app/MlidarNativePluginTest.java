/*
 * Drives the MlidarNative plugin through the bridge of a MainActivity hosted by Robolectric. It
 * sets the debugging and accessibility settings, then checks three things: poll reports each
 * signal type once, stop resets what has been reported, and start delivers a scan to a registered
 * listener. The scan runs on the plugin's own handler looper. The test therefore pauses that
 * looper and queues addListener and start. It then idles that looper and the main looper before
 * reading the last message sent to the page.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MlidarNativePluginTest {

  /**
   * Indexes a native reply's rows by event_type. A later row with the same type replaces an
   * earlier one, so each key maps to the last row of that type.
   */
  private static Map<String, JSONObject> byType(JSONObject fromNative) throws Exception {
    JSONArray rows = fromNative.getJSONObject("data").getJSONArray("rows");
    Map<String, JSONObject> found = new HashMap<>();
    for (int i = 0; i < rows.length(); i++) {
      found.put(rows.getJSONObject(i).getString("event_type"), rows.getJSONObject(i));
    }
    return found;
  }

  @Test
  public void pollReportsEachSignalTypeOnceUntilStartOrStopAndStartTicksToListeners() throws Exception {
    MainActivity activity = Host.start();
    ContentResolver settings = activity.getContentResolver();
    Settings.Global.putInt(settings, Settings.Global.ADB_ENABLED, 1);
    Settings.Global.putInt(settings, "adb_wifi_enabled", 1);
    // Three entries separated by colons, with an empty entry between the first two. The details
    // assertion below expects a count of 3.
    Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/.A::b/.B:c/.C");

    Map<String, JSONObject> first = byType(Host.call(activity, "MlidarNative", "poll", "{}"));
    assertEquals("elevated", first.get("USB_DEBUG_ENABLED").getString("severity"));
    assertEquals("elevated", first.get("ACCESSIBILITY_ABUSE").getString("severity"));
    assertTrue(first.get("ACCESSIBILITY_ABUSE").getString("details").startsWith("3 accessibility"));
    // Nothing has changed since the first poll, so every type has already been reported and this
    // poll returns no rows.
    Map<String, JSONObject> again = byType(Host.call(activity, "MlidarNative", "poll", "{}"));
    assertTrue(again.isEmpty());
    // stop clears what has been reported, so the next poll reports USB_DEBUG_ENABLED again.
    Host.call(activity, "MlidarNative", "stop", "{}");
    assertTrue(byType(Host.call(activity, "MlidarNative", "poll", "{}")).containsKey("USB_DEBUG_ENABLED"));

    Object plugin = activity.getBridge().getPlugin("MlidarNative").getInstance();
    // handler is private, so it is read by reflection to reach the looper that the scan is posted
    // to.
    Field handler = MlidarNativePlugin.class.getDeclaredField("handler");
    handler.setAccessible(true);
    ShadowLooper scanner = shadowOf(((Handler) handler.get(plugin)).getLooper());
    // Pausing keeps the scan from running as soon as start posts it, so the listener queued just
    // before is in place when it runs.
    scanner.pause();
    Host.post(activity, "MlidarNative", "addListener", "{\"eventName\":\"mlidar:signals\"}");
    Host.post(activity, "MlidarNative", "start", "{}");
    // Runs the queued scan first; the main looper then carries its result to the page, where the
    // last message is read.
    scanner.idle();
    ShadowLooper.idleMainLooper();
    JSONObject event = Host.lastFromNative(activity);
    assertEquals("addListener", event.getString("methodName"));
    assertTrue(byType(event).containsKey("ACCESSIBILITY_ABUSE"));
  }
}
