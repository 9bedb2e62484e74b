/*
 * Tests OdpornaSiec's fetch, retry and bench rules against one or two MockWebServer instances on
 * loopback. Test stages answer name lookups with fixed addresses. Each test builds a network from
 * those stages and a static fallback list, then fetches belleto.com on the first server's port. It
 * checks the status code, the address that answered, which addresses are benched and the verdict
 * left in stan.
 */
package com.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;

/** OdpornaSiec's rules, through its own constructor with stages that resolve to loopback. */
public class OdpornaSiecTest {

  private final MockWebServer first = new MockWebServer();
  private final MockWebServer second = new MockWebServer();
  /**
   * One-slot array handed to every fetch; the fetch writes its verdict into element 0, and the
   * tests compare that with KryteriumPowloki constants.
   */
  private final String[] stan = new String[1];

  @After
  public void stop() throws Exception {
    first.shutdown();
    second.shutdown();
  }

  /**
   * A stage given no addresses throws UnknownHostException, which lets a test check that later
   * stages are asked. Otherwise each IP is returned labelled with the host name that was asked
   * for.
   */
  private static OdpornaSiec.Etap etap(String... ips) {
    return new OdpornaSiec.Etap() {
      @Override
      public String nazwa() {
        return "test";
      }

      @Override
      public List<InetAddress> szukaj(String host) throws UnknownHostException {
        if (ips.length == 0) throw new UnknownHostException(host);
        List<InetAddress> adresy = new ArrayList<>();
        for (String ip : ips) adresy.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
        return adresy;
      }
    };
  }

  private static OdpornaSiec siec(List<String> zapas, OdpornaSiec.Etap... etapy) {
    return new OdpornaSiec(List.of(etapy), zapas, null, slad -> { }, 5000L, 5000L);
  }

  private OdpornaSiec.Odpowiedz pobierz(OdpornaSiec siec, String scheme, boolean nawigacja) {
    // The URL always uses the first server's port, and the second server listens on that same
    // port. The address the network picks therefore decides which server answers. The nawigacja
    // flag fills two argument positions.
    return siec.pobierz("GET", scheme + "://belleto.com:" + first.getPort() + "/", Map.of(), null, nawigacja,
        nawigacja, stan);
  }

  @Test
  public void a402AnswerBenchesItsAddressAndTheNextTryUsesAnother() throws Exception {
    first.start(InetAddress.getByName("127.0.0.1"), 0);
    second.start(InetAddress.getByName("127.0.0.2"), first.getPort());
    first.enqueue(new MockResponse().setResponseCode(402));
    second.enqueue(new MockResponse().setBody("ok"));
    OdpornaSiec siec = siec(List.of(), etap("127.0.0.1", "127.0.0.2"));
    OdpornaSiec.Odpowiedz odpowiedz = pobierz(siec, "http", false);
    assertEquals(200, odpowiedz.kod);
    assertEquals("127.0.0.2", odpowiedz.adres);
    assertTrue(siec.czyNaLawce("127.0.0.1"));
  }

  @Test
  public void aServerErrorOnNavigationIsTriedOnceMore() throws Exception {
    first.start(InetAddress.getByName("127.0.0.1"), 0);
    // Three 500s are queued but only two requests arrive. A navigation gets exactly one more try
    // after a server error, and then the 500 itself is returned.
    for (int i = 0; i < 3; i++) first.enqueue(new MockResponse().setResponseCode(500));
    assertEquals(500, pobierz(siec(List.of(), etap("127.0.0.1")), "http", true).kod);
    assertEquals(2, first.getRequestCount());
  }

  @Test
  public void everyAnswerBenchedGivesCudzaAndNoAnswerCisza() throws Exception {
    first.start(InetAddress.getByName("127.0.0.1"), 0);
    // PROBY answers, each with Server: Vercel. Every one is benched, so once the tries run out
    // pobierz returns null and stan holds CUDZA.
    for (int i = 0; i < OdpornaSiec.PROBY; i++) {
      first.enqueue(new MockResponse().setHeader("Server", "Vercel"));
    }
    assertNull(pobierz(siec(List.of(), etap("127.0.0.1")), "http", false));
    assertEquals(KryteriumPowloki.CUDZA, stan[0]);
    // With the server down no answer arrives at all, so the verdict becomes CISZA instead of
    // CUDZA.
    first.shutdown();
    assertNull(pobierz(siec(List.of(), etap("127.0.0.1")), "http", false));
    assertEquals(KryteriumPowloki.CISZA, stan[0]);
  }

  @Test
  public void aCertificateFailureBenchesTheAddress() throws Exception {
    HeldCertificate untrusted = new HeldCertificate.Builder().addSubjectAlternativeName("belleto.com").build();
    // This certificate is in no trust store the network uses, so the TLS handshake fails, and that
    // failure alone benches the address.
    first.useHttps(new HandshakeCertificates.Builder().heldCertificate(untrusted).build().sslSocketFactory(), false);
    first.start(InetAddress.getByName("127.0.0.1"), 0);
    OdpornaSiec siec = siec(List.of(), etap("127.0.0.1"));
    assertNull(pobierz(siec, "https", false));
    assertTrue(siec.czyNaLawce("127.0.0.1"));
  }

  @Test
  public void stagesAreAskedInOrderAndTheStaticFallbackServesOnlyOurHost() throws Exception {
    OdpornaSiec siec = siec(List.of("127.0.0.9"), etap(), etap("127.0.0.5"), etap("127.0.0.6"));
    assertEquals("127.0.0.5", siec.szukaj(KryteriumPowloki.HOST).get(0).getHostAddress());
    siec.naLawke("127.0.0.5", "test", KryteriumPowloki.HOST);
    siec.naLawke("127.0.0.6", "test", KryteriumPowloki.HOST);
    // With both stage addresses benched, HOST falls back to the static list. Its address comes
    // first, and three addresses are returned in all.
    List<InetAddress> zapas = siec.szukaj(KryteriumPowloki.HOST);
    assertEquals("127.0.0.9", zapas.get(0).getHostAddress());
    assertEquals(3, zapas.size());
    // For another host, the benched stage addresses are not returned and the static list is not
    // used, so the lookup throws.
    assertThrows(UnknownHostException.class, () -> siec.szukaj("inny.example"));
  }
}
