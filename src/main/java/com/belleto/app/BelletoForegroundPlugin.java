/*
 * Exposes start and stop to the web app. Each one starts or stops VoiceForegroundService and
 * resolves the call straight away, without waiting for the service.
 */
package com.belleto.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the web app start and stop VoiceForegroundService around a call. */
@CapacitorPlugin(name = "BelletoForeground")
public class BelletoForegroundPlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    // startForegroundService requires the started service to call startForeground promptly, and
    // VoiceForegroundService does so in onStartCommand.
    ContextCompat.startForegroundService(getContext(), new Intent(getContext(), VoiceForegroundService.class));
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), VoiceForegroundService.class));
    call.resolve();
  }
}
