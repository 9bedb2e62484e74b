/*
 * Robolectric tests for the home-screen tile. Each test first places one widget. The tests then
 * change WidgetState through the BelletoWidget plugin via Host.call, through a push handled by
 * BelletoMessagingService, or directly, and read what the tile shows. A tap on the tile must reach
 * MainActivity, which hands the stored route to the page as evaluated JavaScript. Routes that are
 * not same-origin paths must produce no new script.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BelletoWidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ShadowAppWidgetManager widgets;
  private int widget;

  @Before
  public void placeWidget() {
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    // Without a placed widget, WidgetState.odswiez returns early and nothing would be drawn.
    widget = widgets.createWidget(BelletoWidgetProvider.class, R.layout.belleto_widget);
  }

  private String shown(int id) {
    TextView view = widgets.getViewFor(widget).findViewById(id);
    // A GONE view reads as null here, so a null assertion checks the hidden state that odswiez
    // sets when unread is negative.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void updateFromTheWebAppShowsOnTheWidgetAndItsTapNavigatesTheWebView() throws Exception {
    ActivityController<MainActivity> controller = Host.start(null);
    MainActivity activity = controller.get();
    assertTrue(Host.call(activity, "BelletoWidget", "update",
        "{\"unread\":3,\"sender\":\"Ola\",\"route\":\"/chat/5\",\"at\":100,\"owner\":\"u1\"}").getBoolean("success"));
    assertEquals("3", shown(R.id.widget_unread));
    assertEquals("Ola", shown(R.id.widget_sender));

    // performClick fires the PendingIntent set in odswiez. The recorded intent is then delivered
    // to the running activity with newIntent.
    widgets.getViewFor(widget).performClick();
    Intent tap = shadowOf(app).getNextStartedActivity();
    controller.newIntent(tap);
    ShadowLooper.idleMainLooper();
    // Only the tail of the script is checked: the route passed as a quoted JavaScript argument.
    assertTrue(shadowOf(Host.webView(activity)).getLastEvaluatedJavascript().endsWith("(\"/chat/5\");"));
  }

  @Test
  public void updateRejectsAMissingOrNegativeCountAndClearEmptiesTheWidget() throws Exception {
    MainActivity activity = Host.start();
    // The plugin rejects a missing count and a count of -2, even though WidgetState itself stores
    // a negative count as hidden. After clear, both fields read as hidden.
    assertFalse(Host.call(activity, "BelletoWidget", "update", "{\"sender\":\"Ola\"}").getBoolean("success"));
    assertFalse(Host.call(activity, "BelletoWidget", "update", "{\"unread\":-2}").getBoolean("success"));
    Host.call(activity, "BelletoWidget", "update", "{\"unread\":1}");
    assertEquals("1", shown(R.id.widget_unread));
    assertTrue(Host.call(activity, "BelletoWidget", "clear", "{}").getBoolean("success"));
    assertEquals(null, shown(R.id.widget_unread));
    assertEquals(null, shown(R.id.widget_sender));
  }

  private void push(BelletoMessagingService service, String uid, String unread, String at) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("w_uid", uid).putExtra("w_unread", unread).putExtra("w_sender", "Ewa");
    // A null at leaves w_at out of the intent entirely, which covers a push without a timestamp.
    service.handleIntent(at == null ? intent : intent.putExtra("w_at", at));
  }

  @Test
  public void pushUpdatesTheWidgetOnlyWhenNewerAndForItsOwner() {
    BelletoMessagingService service = Robolectric.setupService(BelletoMessagingService.class);
    // The stored state is unread 1 at time 100, owned by u1. Three pushes follow: one with no
    // time, one at time 99, and one from u2 at 200. Each is expected to leave the tile at 1,
    // because writeFromPush drops at <= 100 and any owner other than u1.
    WidgetState.write(app, 1, "Ola", "/chat/1", 100L, "u1");
    push(service, "u1", "4", null);
    push(service, "u1", "4", "99");
    push(service, "u2", "4", "200");
    assertEquals("1", shown(R.id.widget_unread));
    // This push is newer and from the same owner, so the count and sender are replaced. The stored
    // route /chat/1 is left as it was.
    push(service, "u1", "4", "200");
    assertEquals("4", shown(R.id.widget_unread));
    assertEquals("Ewa", shown(R.id.widget_sender));
  }

  @Test
  public void routesThatAreNotSameOriginPathsAreNotNavigatedTo() {
    // The root path and a protocol-relative //host path are each expected to evaluate nothing new:
    // the script evaluated before the intent must still be the last one.
    for (String route : new String[] {"/", "//evil.example/x"}) {
      ActivityController<MainActivity> controller = Host.start(null);
      String before = shadowOf(Host.webView(controller.get())).getLastEvaluatedJavascript();
      controller.newIntent(new Intent(app, MainActivity.class).putExtra("belleto_widget_route", route));
      ShadowLooper.idleMainLooper();
      assertEquals(before, shadowOf(Host.webView(controller.get())).getLastEvaluatedJavascript());
    }
  }
}
