package com.belleto.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the web app start and stop VoiceForegroundService around a call. */
@CapacitorPlugin(name = "BelletoForeground")
public class BelletoForegroundPlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    Intent fg = new Intent(getContext(), VoiceForegroundService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(fg);
    } else {
      getContext().startService(fg);
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), VoiceForegroundService.class));
    call.resolve();
  }
}
