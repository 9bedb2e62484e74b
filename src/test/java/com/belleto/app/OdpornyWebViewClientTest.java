/*
 * Checks how the app's WebView client turns intercepted belleto.com requests into
 * WebResourceResponse objects, served by an HTTPS MockWebServer on loopback. Before the class
 * runs, the JVM trust store points at a temporary PKCS12 file holding the test certificate, and
 * the OdpornaSiec address setting is set to 127.0.0.1. The client's requests then reach the local
 * server and pass its TLS check. After the class, all three properties are cleared. Each test
 * starts a fresh activity, builds a request by hand and calls shouldInterceptRequest directly.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The WebView's requests to belleto.com, with the setting pointing the resilient chain at this machine. */
@RunWith(RobolectricTestRunner.class)
public class OdpornyWebViewClientTest {

  /**
   * One certificate named for belleto.com is both the server's identity and the only trusted
   * entry, so chain and hostname checks pass against 127.0.0.1.
   */
  private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("belleto.com")
      .build();
  private final MockWebServer server = new MockWebServer();
  private WebView wv;

  @BeforeClass
  public static void pointAtThisMachineAndTrustTheTestCertificate() throws Exception {
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store for the single entry.
    trust.load(null, null);
    trust.setCertificateEntry("belleto", CERT.certificate());
    File file = File.createTempFile("belleto-trust", ".p12");
    try (FileOutputStream out = new FileOutputStream(file)) {
      trust.store(out, "test".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "test");
    // @BeforeClass runs before any @Before, so this address is set before serve starts the
    // activity.
    System.setProperty(OdpornaSiec.USTAWIENIE_ADRESOW, "127.0.0.1");
  }

  @AfterClass
  public static void restore() {
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    System.clearProperty(OdpornaSiec.USTAWIENIE_ADRESOW);
  }

  @Before
  public void serve() throws Exception {
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
    server.start();
    // A new activity per test gives a fresh WebView and client.
    wv = Host.webView(Host.start());
  }

  private WebResourceResponse get(String path, boolean mainFrame) {
    Uri url = Uri.parse("https://belleto.com:" + server.getPort() + path);
    // Calls the client's interception directly with a hand-made GET request. Its Accept header
    // lets the test check that request headers are forwarded.
    return shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/css"); }
    });
  }

  @Test
  public void answerComesBackAsTheWebViewsResponseAndItsCookieIsKept() throws Exception {
    server.enqueue(new MockResponse().setBody("body{}")
        .setHeader("Content-Type", "text/css; charset=utf-8").setHeader("Set-Cookie", "sid=abc")
        .setHeader("X-Extra", "a"));
    WebResourceResponse response = get("/app.css", false);
    assertEquals(200, response.getStatusCode());
    // The intercepted request's Accept header reaches the server unchanged.
    assertEquals("text/css", server.takeRequest().getHeader("Accept"));
    assertEquals("OK", response.getReasonPhrase());
    assertEquals("text/css", response.getMimeType());
    // Content-Type is split into the MIME type and its charset, which becomes the encoding.
    assertEquals("utf-8", response.getEncoding());
    // Header names come back lower-cased. Set-Cookie is dropped from them, and its cookie goes to
    // CookieManager for the request's origin instead.
    assertEquals("a", response.getResponseHeaders().get("x-extra"));
    assertFalse(response.getResponseHeaders().containsKey("set-cookie"));
    assertEquals("body{}", new String(response.getData().readAllBytes()));
    assertTrue(CookieManager.getInstance().getCookie("https://belleto.com:" + server.getPort()).contains("sid=abc"));
  }

  @Test
  public void mainFrameRedirectIsReplacedByTheAbsenceAndTheWebViewLoadsItsLocation() {
    // A main-frame redirect is not passed to the WebView. The client answers 503 with
    // X-Odporna-Powloka: cisza and loads the Location resolved against the request URL.
    server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/login"));
    WebResourceResponse response = get("/", true);
    assertEquals(503, response.getStatusCode());
    assertEquals("cisza", response.getResponseHeaders().get("X-Odporna-Powloka"));
    // The load is posted rather than run inline, so it shows only after the main looper runs.
    ShadowLooper.idleMainLooper();
    assertEquals("https://belleto.com:" + server.getPort() + "/login", shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void withNothingListeningTheRequestGetsTheDeliberateAbsence() throws Exception {
    // With nothing listening on the port, the client still returns a 503 carrying cisza and an
    // empty body rather than null.
    server.shutdown();
    WebResourceResponse response = get("/app.js", false);
    assertEquals(503, response.getStatusCode());
    assertEquals("cisza", response.getResponseHeaders().get("X-Odporna-Powloka"));
    assertEquals(-1, response.getData().read());
  }
}
