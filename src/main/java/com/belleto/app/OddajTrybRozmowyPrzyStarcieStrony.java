package com.belleto.app;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

/**
 * Uruchamia podany Runnable przy kazdym starcie ladowania strony w WebView;
 * bledy sa polykane.
 */
final class OddajTrybRozmowyPrzyStarcieStrony extends WebViewListener {
  private final Runnable oddaj;

  OddajTrybRozmowyPrzyStarcieStrony(Runnable oddaj) {
    this.oddaj = oddaj;
  }

  @Override
  public void onPageStarted(WebView view) {
    // Throwable is swallowed so the callback never breaks page loading in the WebView.
    try { oddaj.run(); } catch (Throwable ignored) {}
  }
}
