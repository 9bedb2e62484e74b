package com.belleto.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Stan kafla na ekranie glownym (licznik nieprzeczytanych, nadawca, trasa), trzymany w
 * SharedPreferences. Kazdy zapis odswieza wszystkie postawione kafle BelletoWidgetProvider.
 */
final class WidgetState {

  private static final String PLIK = "belleto_widget";

  private WidgetState() {
  }

  /** Zapisuje stan tak, jak podany; unread ponizej 0 znaczy "brak". */
  static synchronized void write(Context ctx, int unread, String sender, String route, long at, String owner) {
    prefs(ctx).edit().putInt("unread", unread).putString("sender", sender).putString("route", route)
        .putLong("at", at).putString("owner", owner).apply();
    odswiez(ctx);
  }

  /**
   * Pomiar z pusha: dziala tylko, gdy jest nowszy od zapisanego, a zapisany wlasciciel jest pusty
   * albo to uid. Trasa zostaje.
   */
  static synchronized void writeFromPush(Context ctx, String uid, int unread, String sender, long at) {
    SharedPreferences p = prefs(ctx);
    String owner = p.getString("owner", "");
    if (at <= p.getLong("at", 0L) || !(owner.isEmpty() || owner.equals(uid))) return;
    p.edit().putInt("unread", unread).putString("sender", sender).putLong("at", at).putString("owner", uid).apply();
    odswiez(ctx);
  }

  /** Rysuje stan na kazdym postawionym kaflu; klikniecie otwiera MainActivity na zapisanej trasie. */
  static void odswiez(Context ctx) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, BelletoWidgetProvider.class));
    if (ids == null || ids.length == 0) return;
    SharedPreferences p = prefs(ctx);
    int unread = p.getInt("unread", -1);
    RemoteViews widok = new RemoteViews(ctx.getPackageName(), R.layout.belleto_widget);
    widok.setViewVisibility(R.id.widget_unread, unread < 0 ? View.GONE : View.VISIBLE);
    widok.setViewVisibility(R.id.widget_sender, unread < 0 ? View.GONE : View.VISIBLE);
    widok.setTextViewText(R.id.widget_unread, String.valueOf(unread));
    widok.setTextViewText(R.id.widget_sender, p.getString("sender", ""));
    Intent otworz = new Intent(ctx, MainActivity.class)
        .putExtra("belleto_widget_route", p.getString("route", "/dashboard"));
    widok.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(ctx, 0, otworz,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    mgr.updateAppWidget(ids, widok);
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PLIK, Context.MODE_PRIVATE);
  }
}
