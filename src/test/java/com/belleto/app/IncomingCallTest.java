/*
 * Robolectric tests for call pushes handled by BelletoMessagingService. A push with a call kind is
 * expected to post a ringing notification, keyed by the session id's hash, and to start
 * VoiceForegroundService. The test then runs that service start by hand to check that it reaches
 * the foreground. The notification's answer and decline actions are delivered to MainActivity,
 * which must pass them to the web app as JavaScript events. MainActivity.isForeground is static
 * state shared across tests, so it is reset after each one.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
  /**
   * JUnit creates a new test instance per method, so each test gets its own created service and
   * notification shadow.
   */
  private final BelletoMessagingService service = Robolectric.setupService(BelletoMessagingService.class);

  @After
  public void background() {
    MainActivity.isForeground = false;
  }

  /**
   * typeKey lets a test put the call marker under either kind or type. The other fields are the
   * same fixed call details on every push.
   */
  private void push(String typeKey, String type) {
    Bundle data = new Bundle();
    data.putString(typeKey, type);
    data.putString("session_id", "s-42");
    data.putString("room_name", "room-7");
    data.putString("x_from", "Ola");
    data.putString("from_identity_id", "id-ola");
    data.putString("to", "id-me");
    service.onMessageReceived(new RemoteMessage(data));
  }

  /** Runs the service that the push started, as Android would, and says whether it went to the foreground. */
  private boolean startedServiceGoesToForeground() {
    // Robolectric only records startService and does not run the service, so the service is built
    // from the recorded intent and given one start command here.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(VoiceForegroundService.class.getName(), started.getComponent().getClassName());
    ServiceController<VoiceForegroundService> fg = Robolectric.buildService(VoiceForegroundService.class, started)
        .create().startCommand(0, 1);
    // The result is non-null only if onStartCommand called startForeground.
    return shadowOf(fg.get()).getLastForegroundNotification() != null;
  }

  private String afterIntent(ActivityController<MainActivity> controller, PendingIntent action) {
    // The action's saved intent is delivered to the running activity. The main looper is then
    // idled so that posted work, such as evaluating JavaScript, runs before the script is read.
    controller.newIntent(shadowOf(action).getSavedIntent());
    ShadowLooper.idleMainLooper();
    return shadowOf(Host.webView(controller.get())).getLastEvaluatedJavascript();
  }

  @Test
  public void callPushRingsAndAnswerAndDeclineReachTheWebApp() {
    ActivityController<MainActivity> controller = Host.start(null);
    // The paused activity is not in the foreground, and the test expects a ring notification in
    // that state.
    controller.pause();
    push("kind", "call");
    // The id is the absolute hash of the session id, so every push for the same session posts
    // under the same id.
    int id = Math.abs("s-42".hashCode());
    Notification ring = notifications.getNotification(id);
    assertEquals("calls_v2", ring.getChannelId());
    assertTrue(startedServiceGoesToForeground());

    String answered = afterIntent(controller, ring.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT));
    assertTrue(answered, answered.contains("window.__belleto_pending_call=d;"));
    assertTrue(answered.contains("\"belleto:inbound-call\""));
    assertTrue(answered.contains("\"from\":\"Ola\"") && answered.contains("\"native_action\":\"answer\""));
    assertTrue(answered.contains("\"session_id\":\"s-42\"") && answered.contains("\"from_identity_id\":\"id-ola\""));

    // Pushing the same session again re-posts the ring under the same id, so decline has something
    // to cancel.
    push("kind", "call");
    assertNotNull(notifications.getNotification(id));
    String declined = afterIntent(controller, ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT));
    assertTrue(declined, declined.contains("\"belleto:call-decline\""));
    // Decline must cancel the ring notification as well as notify the page.
    assertNull(notifications.getNotification(id));
  }

  @Test
  public void inTheForegroundNoRingIsPostedButTheServiceStarts() {
    MainActivity.isForeground = true;
    push("kind", "call");
    assertEquals(0, notifications.size());
    assertTrue(startedServiceGoesToForeground());
  }

  @Test
  public void typeCountsWhenKindIsAbsentAndOtherKindsAreNotCalls() {
    // A message kind posts nothing and starts no service. A push with kind absent and type set to
    // call then counts as a call.
    push("kind", "message");
    assertEquals(0, notifications.size());
    assertNull(shadowOf(app).getNextStartedService());
    push("type", "call");
    assertEquals(1, notifications.size());
  }

  @Test
  public void resumingMainActivityCancelsEveryTrackedCallNotification() {
    push("kind", "call");
    // Starting MainActivity runs onResume, which is expected to cancel the notification the push
    // posted.
    Host.start();
    assertEquals(0, notifications.size());
  }

  @Test
  public void foregroundPluginStartsAndStopsTheService() throws Exception {
    MainActivity activity = Host.start();
    assertTrue(Host.call(activity, "BelletoForeground", "start", "{}").getBoolean("success"));
    assertTrue(startedServiceGoesToForeground());
    assertTrue(Host.call(activity, "BelletoForeground", "stop", "{}").getBoolean("success"));
    // Robolectric records stopService, and the recorded intent names the stopped service.
    assertEquals(VoiceForegroundService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
