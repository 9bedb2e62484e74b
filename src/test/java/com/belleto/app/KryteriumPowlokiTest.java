/*
 * Plain JUnit tests, with no Android runtime, for the decision helpers of KryteriumPowloki. They
 * cover which requests to intercept, when to replace a main page or bench a response, header
 * filtering, reason phrases, and MIME and charset detection. Each test feeds edge inputs such as
 * null, mixed case, blank, and repeated values.
 */
package com.belleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KryteriumPowlokiTest {

  @Test
  public void interceptsGetAndHeadOverHttpsToOurHostOutsideCapacitorPathsAndDownloads() {
    // Method and host match case-insensitively, and a null path is accepted for GET and HEAD.
    assertTrue(KryteriumPowloki.czyPrzechwycic("get", "https", "BELLETO.com", null));
    assertTrue(KryteriumPowloki.czyPrzechwycic("HEAD", "https", "belleto.com", "/app.js"));
    assertFalse(KryteriumPowloki.czyPrzechwycic("POST", "https", "belleto.com", "/"));
    assertFalse(KryteriumPowloki.czyPrzechwycic("GET", "http", "belleto.com", "/"));
    assertFalse(KryteriumPowloki.czyPrzechwycic("GET", "https", "cdn.example", "/"));
    // Capacitor's /_capacitor_file_/ paths and paths ending in .apk in any case are not
    // intercepted, so OdpornyWebViewClient passes them to super.
    assertFalse(KryteriumPowloki.czyPrzechwycic("GET", "https", "belleto.com", "/_capacitor_file_/x"));
    assertFalse(KryteriumPowloki.czyPrzechwycic("GET", "https", "belleto.com", "/app/Update.APK"));
    // A null method is answered with false rather than an exception.
    assertFalse(KryteriumPowloki.czyPrzechwycic(null, "https", "belleto.com", "/"));
  }

  @Test
  public void replacesForeignOrFailedMainPagesAndBenchesVercelOr402() {
    // A 200 carrying this Server value is replaced, and so is a 500. A 401 and a 204 are kept as
    // they are.
    assertTrue(KryteriumPowloki.czyPodmienicGlowna(200, "Vercel", null));
    assertTrue(KryteriumPowloki.czyPodmienicGlowna(500, null, null));
    assertFalse(KryteriumPowloki.czyPodmienicGlowna(401, null, null));
    assertFalse(KryteriumPowloki.czyPodmienicGlowna(204, null, null));
    // An error header value alone triggers benching, even with status 200, and so does a 402. A
    // 503 with an empty error header does not.
    assertTrue(KryteriumPowloki.czyNaLawke(200, null, "NOT_FOUND"));
    assertTrue(KryteriumPowloki.czyNaLawke(402, "nginx", null));
    assertFalse(KryteriumPowloki.czyNaLawke(503, "nginx", ""));
    // With a null state the shell header carries CISZA. With state CUDZA the headers forbid
    // caching.
    assertEquals(KryteriumPowloki.CISZA, KryteriumPowloki.naglowkiBraku(null).get(KryteriumPowloki.NAGLOWEK_POWLOKI));
    assertEquals("no-store", KryteriumPowloki.naglowkiBraku(KryteriumPowloki.CUDZA).get("Cache-Control"));
  }

  @Test
  public void findsACertificateErrorInTheCauseChainAndStopsOnASelfCause() {
    assertTrue(KryteriumPowloki.czyBladCertyfikatu(new IOException(new IOException(new CertificateException()))));
    // An exception that is its own cause must end the cause-chain search instead of looping
    // forever.
    IOException petla = new IOException() {
      @Override
      public synchronized Throwable getCause() {
        return this;
      }
    };
    assertFalse(KryteriumPowloki.czyBladCertyfikatu(petla));
  }

  @Test
  public void filtersHeadersAndJoinsRepeatedValues() {
    Map<String, List<String>> naglowki = new LinkedHashMap<>();
    // The null key holds the status line in HttpURLConnection-style header maps and is dropped, as
    // are set-cookie and Content-Type. Repeated values are joined with ", ", and an empty list
    // becomes an empty string.
    naglowki.put(null, List.of("HTTP/1.1 200 OK"));
    naglowki.put("set-cookie", List.of("a=1"));
    naglowki.put("Content-Type", List.of("text/html"));
    naglowki.put("vary", Arrays.asList("Accept", "Cookie"));
    naglowki.put("x-pusty", List.of());
    assertEquals(Map.of("vary", "Accept, Cookie", "x-pusty", ""), KryteriumPowloki.naglowkiDlaWebView(naglowki));
    // If-None-Match is left out of forwarded request headers, while Accept-Language is kept.
    assertTrue(KryteriumPowloki.czyPominacNaglowekZadania("If-None-Match"));
    assertFalse(KryteriumPowloki.czyPominacNaglowekZadania("Accept-Language"));
  }

  @Test
  public void keepsAPrintablePhraseElseTheStandardOneForTheCode() {
    // A phrase is trimmed before use. One containing a non-ASCII character is replaced by the
    // standard phrase for its code. An empty phrase for 203 gives OK, and code 418 with no phrase
    // gives Error.
    assertEquals("Found", KryteriumPowloki.fraza(302, " Found "));
    assertEquals("Not Found", KryteriumPowloki.fraza(404, "Nie znaleziono \u017c"));
    assertEquals("OK", KryteriumPowloki.fraza(203, ""));
    assertEquals("Error", KryteriumPowloki.fraza(418, null));
  }

  @Test
  public void takesMimeAndCharsetFromContentTypeElseGuessesFromThePath() {
    // The type is lowercased and the quotes are stripped from the charset, whose case is kept. A
    // Content-Type header wins over the .js path.
    assertArrayEquals(new String[] {"text/html", "UTF-8"},
        KryteriumPowloki.mimeIKodowanie("Text/HTML; Charset=\"UTF-8\"", "/x.js"));
    assertArrayEquals(new String[] {"application/javascript", null}, KryteriumPowloki.mimeIKodowanie(null, "/a.mjs"));
    // A blank Content-Type falls back to the path. A path ending in / is treated as text/html, and
    // an unknown extension gives application/octet-stream.
    assertArrayEquals(new String[] {"text/html", null}, KryteriumPowloki.mimeIKodowanie(" ", "/docs/"));
    assertArrayEquals(new String[] {"application/octet-stream", null}, KryteriumPowloki.mimeIKodowanie(null, "/x.bin"));
  }
}
