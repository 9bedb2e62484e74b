/*
 * Sends the WebView requests chosen by KryteriumPowloki.czyPrzechwycic through OdpornaSiec and
 * turns the result into a WebResourceResponse. Every other request goes to the bridge's default
 * handling. CookieManager supplies the cookies for the fetch, and each cookie in the response is
 * stored back under the same URL. A main-frame response that czyPodmienicGlowna rejects becomes an
 * empty 503 instead. If that response carried a Location, the client also asks the WebView to
 * navigate there.
 */
package com.belleto.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;

/**
 * Klient WebView Capacitora, ktory zadania do naszego serwera (KryteriumPowloki.czyPrzechwycic)
 * pobiera przez OdpornaSiec. Reszta, wraz z WebViewListenerami mostu, zostaje Capacitorowi.
 */
class OdpornyWebViewClient extends BridgeWebViewClient {

  private final OdpornaSiec siec;

  OdpornyWebViewClient(Bridge bridge, Context context) {
    super(bridge);
    siec = OdpornaSiec.produkcyjna(context.getCacheDir(), slad -> Log.i("belleTo", slad));
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (!KryteriumPowloki.czyPrzechwycic(request.getMethod(), uri.getScheme(), uri.getHost(), uri.getPath())) {
      return super.shouldInterceptRequest(view, request);
    }
    String url = uri.toString();
    boolean glowna = request.isForMainFrame();
    CookieManager ciastka = CookieManager.getInstance();
    // One-slot array that pobierz may fill. Its value becomes the state header of the 503 built
    // when pobierz returns null.
    String[] stanBraku = new String[1];
    OdpornaSiec.Odpowiedz odp = siec.pobierz(request.getMethod(), url, request.getRequestHeaders(),
        ciastka.getCookie(url), glowna, glowna, stanBraku);
    if (odp == null) return brak(stanBraku[0]);
    for (String ciastko : odp.ciasteczka) ciastka.setCookie(url, ciastko);
    String serwer = odp.naglowki.get("server");
    String vercelId = odp.naglowki.get("x-vercel-error");
    if (glowna && KryteriumPowloki.czyPodmienicGlowna(odp.kod, serwer, vercelId)) {
      try { odp.tresc.close(); } catch (Exception ignored) {}
      // OdpornaSiec nie idzie za przekierowaniem: WebView laduje je sam.
      if (odp.lokalizacja != null) {
        String cel = URI.create(url).resolve(odp.lokalizacja).toString();
        // shouldInterceptRequest runs off the UI thread, but loadUrl must run on it, so the
        // navigation is posted to the view.
        view.post(() -> view.loadUrl(cel));
      }
      return brak(KryteriumPowloki.stanBraku(KryteriumPowloki.czyVercel(odp.kod, serwer, vercelId)));
    }
    // WebResourceResponse nie przyjmuje 3xx: przekierowanie zasobu robi WebView.
    if (odp.kod >= 300 && odp.kod < 400) {
      try { odp.tresc.close(); } catch (Exception ignored) {}
      // Returning null makes the WebView fetch the URL itself, so the redirect is followed in that
      // second request.
      return null;
    }
    return new WebResourceResponse(odp.mime, odp.kodowanie, odp.kod, odp.fraza, odp.naglowki, odp.tresc);
  }

  /** Celowy brak: pusta odpowiedz 503 z naglowkami KryteriumPowloki.naglowkiBraku. */
  private static WebResourceResponse brak(String stan) {
    return new WebResourceResponse("text/plain", null, 503, KryteriumPowloki.fraza(503, null),
        KryteriumPowloki.naglowkiBraku(stan), new ByteArrayInputStream(new byte[0]));
  }
}
