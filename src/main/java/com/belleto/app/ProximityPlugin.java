package com.belleto.app;

import android.content.Context;
import android.os.PowerManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tryb rozmowy: enable() trzyma PROXIMITY_SCREEN_OFF_WAKE_LOCK (ekran gasnie przy uchu),
 * disable() go zwalnia. Kazdy start strony tez go zwalnia.
 */
@CapacitorPlugin(name = "Proximity")
public class ProximityPlugin extends Plugin {

  private PowerManager.WakeLock blokada;

  @Override
  public void load() {
    // Bridge.Builder sets the bridge's listener list after the plugins load, so the listener is
    // added from the main thread's queue, once the bridge is built.
    bridge.executeOnMainThread(() ->
      bridge.addWebViewListener(new OddajTrybRozmowyPrzyStarcieStrony(this::zwolnij)));
  }

  @PluginMethod
  public synchronized void enable(PluginCall call) {
    if (blokada == null) {
      PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
      blokada = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "belleto:proximity");
      blokada.setReferenceCounted(false);
    }
    blokada.acquire();
    call.resolve();
  }

  @PluginMethod
  public void disable(PluginCall call) {
    zwolnij();
    call.resolve();
  }

  private synchronized void zwolnij() {
    if (blokada != null) blokada.release();
  }
}
