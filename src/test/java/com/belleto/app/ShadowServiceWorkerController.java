/*
 * Robolectric shadow whose getInstance hands back a new ServiceWorkerController on each call. That
 * controller returns null settings and ignores any client it is given, so host code that sets a
 * service worker client runs with no effect.
 */
package com.belleto.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part that Robolectric lacks: a ServiceWorkerController that ignores its client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Callers receive null here rather than a settings object.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
      }
    };
  }
}
