package com.belleto.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge between the web app and the home-screen widget.
 *
 * Accepts `update({unread, sender, route, at, owner})` from JS and stores the
 * payload through {@link WidgetState}; `clear()` resets it.
 */
@CapacitorPlugin(name = "BelletoWidget")
public class BelletoWidgetPlugin extends Plugin {

  @PluginMethod
  public void update(PluginCall call) {
    try {
      Integer unreadIn = call.getInt("unread");
      // A missing or negative count is rejected here. clear() writes -1 directly through
      // WidgetState and so bypasses this check.
      if (unreadIn == null || unreadIn < 0) {
        call.reject("unread is required and must be >= 0");
        return;
      }
      String sender = call.getString("sender", "");
      String route = call.getString("route", "/dashboard");
      // Owner (identity) the unread count was resolved for.
      String owner = call.getString("owner", "");
      long at = 0L;
      if (call.getData() != null) {
        // A missing or non-numeric "at" gives 0 and is replaced below.
        at = call.getData().optLong("at", 0L);
      }
      // Unlike the push path, a missing timestamp is not refused; it becomes the current device
      // time.
      if (at <= 0L) at = System.currentTimeMillis();
      WidgetState.write(getContext(), unreadIn, sender, route, at, owner);
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    try {
      // Wipe the cached value. Negative unread means "none".
      WidgetState.write(getContext(), -1, "", "/dashboard", 0L, "");
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }
}
