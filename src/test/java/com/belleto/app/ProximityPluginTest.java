/*
 * Checks that the Proximity plugin's enable holds a wake lock and disable releases it. It also
 * checks that a page start in the WebView releases a lock taken by enable. The same lock object is
 * checked throughout, so enabling again holds that lock once more.
 */
package com.belleto.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ProximityPluginTest {

  @Test
  public void enableHoldsTheProximityLockAndDisableOrAPageStartReleasesIt() throws Exception {
    MainActivity activity = Host.start();
    Host.call(activity, "Proximity", "enable", "{}");
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    Host.call(activity, "Proximity", "disable", "{}");
    assertFalse(lock.isHeld());

    Host.call(activity, "Proximity", "enable", "{}");
    assertTrue(lock.isHeld());
    WebView wv = Host.webView(activity);
    // Calls onPageStarted on the app's client directly, with no page load behind it.
    shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://belleto.com/", null);
    assertFalse(lock.isHeld());
  }
}
