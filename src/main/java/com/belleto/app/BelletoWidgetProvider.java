/*
 * Home-screen widget provider. On every update request it redraws all placed tiles from the stored
 * WidgetState and ignores the ids it is given.
 */
package com.belleto.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Kafel ekranu glownego: pokazuje WidgetState. */
public class BelletoWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    WidgetState.odswiez(context);
  }
}
