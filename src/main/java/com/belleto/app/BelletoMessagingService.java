package com.belleto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Extends Capacitor's MessagingService to:
 *   1. hand widget counters from FCM data messages straight to WidgetState,
 *   2. intercept call pushes in `onMessageReceived()` and build an incoming-call
 *      notification with Answer + Decline actions,
 *   3. start VoiceForegroundService for call pushes.
 *
 * Everything else still flows through the inherited implementation.
 */
public class BelletoMessagingService extends MessagingService {

  // Current calls channel id; the legacy channel is deleted when this one is set up.
  private static final String CALLS_CHANNEL = "calls_v2";
  // Old channel id that gets deleted.
  private static final String LEGACY_CALLS_CHANNEL = "calls";

  /** Action of FCM message intents; only these are checked for widget data. */
  private static final String FCM_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  @Override
  public void handleIntent(Intent intent) {
    // Throwable is caught so that a bad widget payload can never keep Capacitor from handling the
    // push. The widget data is written before the inherited code sees the intent.
    try {
      if (intent != null && FCM_ACTION_RECEIVE.equals(intent.getAction())) {
        przejmijPomiarDlaKafla(intent);
      }
    } catch (Throwable ignored) {
      /* nigdy nie blokuj normalnej ścieżki Capacitora */
    }
    // Always reached, whether or not widget data was found or could be parsed.
    super.handleIntent(intent);
  }

  /**
   * Czyta pomiar dla kafla (w_uid/w_unread/w_sender/w_at) z intentu push
   * i zapisuje go do WidgetState bez czekania na JS.
   */
  private void przejmijPomiarDlaKafla(Intent intent) {
    String uid = intent.getStringExtra("w_uid");
    String unreadText = intent.getStringExtra("w_unread");
    // Both the uid and the unread count are required. If either is missing or empty, nothing is
    // written and the widget keeps its previous state.
    if (uid == null || uid.isEmpty() || unreadText == null || unreadText.isEmpty()) return;
    int unread;
    long at;
    try {
      // Surrounding whitespace is tolerated, so " 3 " gives 3. Non-numeric text or text beyond int
      // range throws and ends the method at the catch below.
      unread = Integer.parseInt(unreadText.trim());
      String atText = intent.getStringExtra("w_at");
      // A missing w_at becomes 0, which the next line rejects. Only pushes carrying a positive
      // server timestamp reach WidgetState.
      at = (atText == null || atText.isEmpty()) ? 0L : Long.parseLong(atText.trim());
      if (unread < 0 || at <= 0) return; // bez znacznika czasu serwera nie dotykaj kafla
    } catch (NumberFormatException e) {
      return;
    }
    String sender = intent.getStringExtra("w_sender");
    // A missing sender is stored as an empty string, never null.
    WidgetState.writeFromPush(this, uid, unread, sender == null ? "" : sender, at);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // "kind" takes precedence; "type" is only read when "kind" is absent.
    String type = data != null ? data.get("kind") : null;
    if (type == null && data != null) type = data.get("type");

    // Only the exact lowercase value "call" takes this path; any other value goes straight to
    // super.
    if ("call".equals(type)) {
      // A failure in posting or in starting the service is swallowed, so super still receives the
      // message below.
      try {
        // The ring notification is only posted while the app is not in the
        // foreground; the foreground service is started either way.
        if (!MainActivity.isForeground) {
          postCallNotification(data);
        }
        Intent fg = new Intent(this, VoiceForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(fg);
        } else {
          startService(fg);
        }
      } catch (Exception ignored) {}
      // Still chain to super so registered listeners observe call pushes.
      super.onMessageReceived(message);
      // Returns here so super is called only once.
      return;
    }
    super.onMessageReceived(message);
  }

  private void postCallNotification(Map<String, String> data) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureCallsChannel(nm);

    // "x_from" wins over "from"; the caller title falls back to an empty string.
    String from           = data.getOrDefault("x_from", data.getOrDefault("from", ""));
    String roomName       = data.getOrDefault("room_name", "");
    String sessionId      = data.getOrDefault("session_id", "");
    String fromIdentityId = data.getOrDefault("from_identity_id", "");
    String toIdentityId   = data.getOrDefault("to", "");

    // Answer PendingIntent: opens MainActivity with the call details.
    Intent answerIntent = new Intent(this, MainActivity.class)
      .setAction("com.belleto.app.CALL_ANSWER")
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .setData(android.net.Uri.parse("belleto://call/answer/" + sessionId))
      .putExtra("belleto_action",      "answer")
      .putExtra("room_name",          roomName)
      .putExtra("session_id",         sessionId)
      .putExtra("from",               from)
      .putExtra("to",                 toIdentityId)
      .putExtra("from_identity_id",   fromIdentityId);
    // The request code comes from the session hash. Together with FLAG_UPDATE_CURRENT, a repeat
    // push for the same session refreshes the extras in place. The session id in the data URI
    // keeps two sessions apart even when their hashes collide. FLAG_IMMUTABLE sets the mutability
    // that API 31+ requires.
    PendingIntent answerPi = PendingIntent.getActivity(
      this, sessionId.hashCode(), answerIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Decline PendingIntent: opens MainActivity to dispatch the decline.
    Intent declineIntent = new Intent(this, MainActivity.class)
      .setAction("com.belleto.app.CALL_DECLINE")
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .setData(android.net.Uri.parse("belleto://call/decline/" + sessionId))
      .putExtra("belleto_action", "decline")
      .putExtra("session_id",    sessionId)
      .putExtra("room_name",     roomName);
    // XOR with a constant gives a request code that differs from Answer's. This intent carries
    // only session and room, not the caller fields.
    PendingIntent declinePi = PendingIntent.getActivity(
      this, sessionId.hashCode() ^ 0xDEC, declineIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // Ring intent: used as the full-screen intent of the notification.
    Intent ringIntent = new Intent(this, MainActivity.class)
      .setAction("com.belleto.app.CALL_RING")
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .setData(android.net.Uri.parse("belleto://call/ring/" + sessionId))
      .putExtra("belleto_action",      "ring")
      .putExtra("room_name",          roomName)
      .putExtra("session_id",         sessionId)
      .putExtra("from",               from)
      .putExtra("to",                 toIdentityId)
      .putExtra("from_identity_id",   fromIdentityId);
    // Another XOR constant keeps this request code apart from both action intents.
    PendingIntent fullScreenPi = PendingIntent.getActivity(
      this, sessionId.hashCode() ^ 0x21F, ringIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // An empty caller name shows as "Incoming call", both here and as the Person name.
    String title = from.isEmpty() ? "Incoming call" : from;
    NotificationCompat.Builder builder;

    // API 31+ puts Answer and Decline in CallStyle instead of explicit actions. The Person key may
    // be an empty string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // API 31+ uses CallStyle
      androidx.core.app.Person caller = new androidx.core.app.Person.Builder()
        .setName(title)
        .setKey(fromIdentityId)
        .build();
      // The small icon is the app's own launcher icon.
      builder = new NotificationCompat.Builder(this, CALLS_CHANNEL)
        .setSmallIcon(getApplicationInfo().icon)
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(
          caller, declinePi, answerPi))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setColor(Color.parseColor("#00E676"))
        .setFullScreenIntent(fullScreenPi, true);
    } else {
      // Older versions: action buttons + full-screen intent
      builder = new NotificationCompat.Builder(this, CALLS_CHANNEL)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText("Acme call")
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setColor(Color.parseColor("#00E676"))
        .setFullScreenIntent(fullScreenPi, true)
        .addAction(0, "Decline", declinePi)
        .addAction(0, "Answer", answerPi);
    }

    // Key by sessionId hash if present, so cancelCall() can find it; else
    // take the next value of a counter.
    int notifId;
    // The id is derived from the session so that cancelCall() can recompute it from the session id
    // alone. Counter ids cannot be found that way; only cancelAllCalls() or the timer removes
    // them.
    if (!sessionId.isEmpty()) {
      notifId = Math.abs(sessionId.hashCode());
    } else {
      notifId = ++NOTIF_ID_SEQ;
    }
    // Track the id so cancelAllCalls() can dismiss it.
    LIVE_CALL_NOTIFS.add(notifId);
    nm.notify(notifId, builder.build());

    // Safety net: auto-dismiss the ring after 45 s.
    // Runs on the main looper, so it only fires while the process lives. A repost for the same
    // session reuses the id, so an earlier timer also removes the newer ring.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() {
        try {
          LIVE_CALL_NOTIFS.remove(notifId);
          nm.cancel(notifId);
        } catch (Exception ignored) {}
      }
    }, 45000);
  }

  // Ids of the call notifications that were posted and not yet dismissed.
  private static final java.util.Set<Integer> LIVE_CALL_NOTIFS =
      java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());
  /**
   * Starts at 5100, so the first counter id is 5101.
   */
  private static int NOTIF_ID_SEQ = 5100;

  /** Dismisses the ring notification posted for the given sessionId. */
  public static void cancelCall(Context ctx, String sessionId) {
    // An empty session id never received a hash-based id, so there is nothing to cancel.
    if (ctx == null || sessionId == null || sessionId.isEmpty()) return;
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    try {
      // Same hash key the posting path used.
      int nid = Math.abs(sessionId.hashCode());
      LIVE_CALL_NOTIFS.remove(nid);
      nm.cancel(nid);
    } catch (Exception ignored) {}
  }

  /** Cancels every tracked call notification. */
  public static void cancelAllCalls(Context ctx) {
    if (ctx == null) return;
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    Integer[] ids;
    // The copy is taken under the set's lock, so the cancels run without holding it.
    synchronized (LIVE_CALL_NOTIFS) {
      ids = LIVE_CALL_NOTIFS.toArray(new Integer[0]);
    }
    for (Integer id : ids) {
      try { nm.cancel(id); } catch (Exception ignored) {}
    }
    // Clears every tracked id, including any added while the loop ran.
    LIVE_CALL_NOTIFS.clear();
  }

  /**
   * Android fixes a channel's sound, vibration and importance once it is created. Changing them
   * needs a new channel id, which is why CALLS_CHANNEL differs from the legacy id.
   */
  private void ensureCallsChannel(NotificationManager nm) {
    // Channels exist only from API 26. Below that, the builder's channel id has no effect.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    // Create the current calls channel, then delete the legacy `calls` channel.
    NotificationChannel ch = new NotificationChannel(
      CALLS_CHANNEL,
      "Calls & PTT",
      NotificationManager.IMPORTANCE_HIGH
    );
    ch.setDescription("Incoming voice calls and push-to-talk");
    ch.enableVibration(true);
    // Vibration pattern: [0 off, 700 on, 600 off, 700 on, 600 off] ms.
    ch.setVibrationPattern(new long[]{ 0, 700, 600, 700, 600 });
    ch.enableLights(true);

    // Default ringtone as the channel sound.
    try {
      android.net.Uri callSound =
          android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
      android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      // If no default ringtone is set, the channel keeps the system default notification sound.
      if (callSound != null) ch.setSound(callSound, attrs);
    } catch (Exception ignored) {}

    // Runs on every ring. Creating an existing channel again only updates its name and
    // description.
    try { nm.createNotificationChannel(ch); } catch (Exception ignored) {}

    // Remove the legacy `calls` channel; harmless if it's already gone.
    try { nm.deleteNotificationChannel(LEGACY_CALLS_CHANNEL); } catch (Exception ignored) {}
  }
}
