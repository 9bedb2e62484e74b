/*
 * Builds one shared OkHttp client whose DNS goes through szukaj, which tries the resolver stages
 * in order and, for KryteriumPowloki.HOST only, falls back to a static IP list. A network
 * interceptor stamps each response with the IP it came from. pobierz reads that header and benches
 * the address for LAWKA_MS when KryteriumPowloki rejects the response; a connect failure with a
 * certificate error benches it too. The bench map is shared by lookup and fetching: szukaj skips
 * benched addresses, so a retry in pobierz lands on another address. pobierz retries within a time
 * budget and returns null, with a reason, when nothing usable arrived.
 */
package com.belleto.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.dnsoverhttps.DnsOverHttps;

import okio.AsyncTimeout;
import okio.Timeout;

/** Wspolny klient HTTP apki.
 *  Kolejnosc szukania adresow: DNS-over-HTTPS (cloudflare, google), dns systemu,
 *  potem statyczny zapas IP. Adres, ktory odpowiada odrzuceniem wg KryteriumPowloki
 *  albo zlym certyfikatem, trafia na lawke i przez LAWKA_MS nie jest uzywany. */
final class OdpornaSiec {

  /**
   * Total time for all attempts of one pobierz call: 12 s for page navigation here, 30 s for other
   * resources on the next line.
   */
  static final long BUDZET_NAWIGACJI_MS = 12000L;
  static final long BUDZET_ZASOBU_MS = 30000L;
  /**
   * 100 MiB (100 * 1024 * 1024) for the HTTP cache on disk.
   */
  static final long CACHE_BAJTY = 104857600L;
  static final long CONNECT_MS = 4000L;
  static final long DOH_MS = 2500L;
  /**
   * Ten minutes on the bench; bezLawki and czyNaLawce compare the stored end time with the current
   * clock, so expired entries stay in the map but no longer block the address.
   */
  static final long LAWKA_MS = 600000L;
  /** Naglowek, w ktorym odpowiedz niesie adres IP, z ktorego przyszla. */
  static final String NAGLOWEK_ADRESU = "X-Belleto-Adres";
  /** Wlasciwosc systemowa: adresy (po przecinku), ktore w produkcyjna() zastepuja wszystkie stale IP. */
  static final String USTAWIENIE_ADRESOW = "belleto.adresy";
  /**
   * Upper bound in seconds on how long DoH answers stay in the DoH client's cache.
   */
  static final int PAMIEC_DNS_MAX_S = 300;
  /**
   * At most four requests per pobierz, counting 5xx repeats, network errors and rejected responses
   * alike.
   */
  static final int PROBY = 4;
  /**
   * Read timeout for html fetches; other fetches keep READ_RESZTA_MS from the shared client.
   */
  static final long READ_HTML_MS = 15000L;
  static final long READ_RESZTA_MS = 30000L;
  /**
   * Used only when resolving KryteriumPowloki.HOST; see szukaj().
   */
  static final List<String> ZAPAS_IP = Collections.unmodifiableList(Arrays.asList("203.0.113.10",
      "203.0.113.11"));

  /** adres IP -> chwila, do ktorej adres jest na lawce */
  private final ConcurrentHashMap<String, Long> lawka = new ConcurrentHashMap<>();
  /**
   * Last logged lookup entry, so zapiszEtap logs only when the stage, host or first address
   * changes.
   */
  private volatile String ostatniEtap = "";
  private final List<Etap> etapy;
  private final List<String> zapas;
  private final Dziennik dziennik;
  private final long budzetNawigacjiMs;
  private final long budzetZasobuMs;
  private final OkHttpClient klient;

  OdpornaSiec(List<Etap> etapy, List<String> zapas, File katalogCache, Dziennik dziennik, long budzetNawigacjiMs,
              long budzetZasobuMs) {
    this.etapy = etapy;
    this.zapas = zapas;
    this.dziennik = dziennik;
    this.budzetNawigacjiMs = budzetNawigacjiMs;
    this.budzetZasobuMs = budzetZasobuMs;
    // Redirects are not followed, so a 3xx comes back to pobierz with its Location header in
    // Odpowiedz.lokalizacja.
    OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(this::szukaj)
        .connectTimeout(CONNECT_MS, TimeUnit.MILLISECONDS).readTimeout(READ_RESZTA_MS, TimeUnit.MILLISECONDS)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(true)
        .eventListener(new EventListener() {
          @Override
          public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol,
                                    IOException e) {
            // Only certificate errors bench the address; other connect failures are left to
            // OkHttp's own retry and the attempt loop in pobierz.
            poBledziePolaczenia(address, e, call.request().url().host());
          }
        }).addNetworkInterceptor(chain -> {
          Response response = chain.proceed(chain.request());
          Connection connection = chain.connection();
          // Read at the network layer because only here is the actual connection known; the empty
          // string used when there is none makes naLawke skip benching.
          String adres = connection != null ? connection.route().socketAddress().getAddress().getHostAddress() : "";
          Response.Builder odpowiedz = response.newBuilder().header(NAGLOWEK_ADRESU, adres);
          // Odpowiedz odrzucona nie moze zostac w cache
          if (KryteriumPowloki.czyNaLawke(response.code(), response.header("Server"),
              response.header("X-Vercel-Error"))) {
            // Setting no-store and removing the validators keeps a rejected response from being
            // stored or revalidated later.
            odpowiedz.header("Cache-Control", "no-store").removeHeader("Expires").removeHeader("ETag")
                .removeHeader("Last-Modified");
          }
          return odpowiedz.build();
        });
    // Without a directory the client runs with no HTTP cache.
    if (katalogCache != null) {
      builder.cache(new Cache(katalogCache, CACHE_BAJTY));
    }
    klient = builder.build();
  }

  static OdpornaSiec produkcyjna(File katalog, Dziennik dziennik) {
    String ustawienie = System.getProperty(USTAWIENIE_ADRESOW, "").trim();
    List<String> podmiana = ustawienie.isEmpty() ? null : Arrays.asList(ustawienie.split("\\s*,\\s*"));
    // Separate small client for DoH queries with its own 2.5 s limits and a 2 MiB cache, so a DNS
    // query never runs on the long timeouts of the main client.
    OkHttpClient client = new OkHttpClient.Builder().callTimeout(DOH_MS, TimeUnit.MILLISECONDS)
        .connectTimeout(DOH_MS, TimeUnit.MILLISECONDS)
        .cache(new Cache(new File(katalog, "okhttp-doh-belleto"), 2097152L)).addNetworkInterceptor(chain -> {
          Response response = chain.proceed(chain.request());
          // odpowiedzi DoH pamietane najwyzej PAMIEC_DNS_MAX_S sekund
          return response.newBuilder()
              .header("Cache-Control", "max-age=" + Math.min(PAMIEC_DNS_MAX_S, maxAge(response))).build();
        }).build();
    DnsOverHttps cloudflare = new DnsOverHttps.Builder().client(client)
        .url(HttpUrl.get("https://cloudflare-dns.com/dns-query"))
        .bootstrapDnsHosts(adresy(podmiana, "1.1.1.1", "1.0.0.1")).build();
    DnsOverHttps google = new DnsOverHttps.Builder().client(client).url(HttpUrl.get("https://dns.google/dns-query"))
        .bootstrapDnsHosts(adresy(podmiana, "8.8.8.8", "8.8.4.4")).build();
    // This order is the lookup order in szukaj.
    List<Etap> etapy = Arrays.asList(etap("doh-cloudflare", cloudflare), etap("doh-google", google),
        etap("dns-systemu", Dns.SYSTEM));
    return new OdpornaSiec(etapy, podmiana != null ? podmiana : ZAPAS_IP, new File(katalog, "okhttp-belleto"), dziennik,
        BUDZET_NAWIGACJI_MS, BUDZET_ZASOBU_MS);
  }

  /**
   * An exception from a stage just moves on to the next stage. The first stage with at least one
   * unbenched address wins, and only those addresses are returned; benched ones are collected in
   * wszystkie. Example: cloudflare gives A (benched), google throws, the system gives A and B
   * (both benched), so wszystkie is [A, B].
   */
  List<InetAddress> szukaj(String host) throws UnknownHostException {
    ArrayList<InetAddress> wszystkie = new ArrayList<>();
    for (Etap etap : etapy) {
      List<InetAddress> znalezione;
      try {
        znalezione = etap.szukaj(host);
      } catch (Exception e) {
        continue;
      }
      List<InetAddress> wolne = bezLawki(znalezione);
      if (!wolne.isEmpty()) {
        zapiszEtap(etap.nazwa(), host, wolne.get(0).getHostAddress());
        return wolne;
      }
      dolacz(wszystkie, znalezione);
    }
    // Statyczny zapas IP jest tylko dla naszego serwera
    if (!KryteriumPowloki.HOST.equalsIgnoreCase(host)) {
      throw new UnknownHostException("ODPORNA_POWLOKA brak adresu dla " + host);
    }
    List<InetAddress> zapasowe = new ArrayList<>();
    for (String ip : zapas) {
      // getByAddress keeps the host name on each literal IP without doing a lookup.
      zapasowe.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
    }
    // Najpierw wolne adresy zapasu, potem te z lawki, na koncu odrzucone z etapow
    List<InetAddress> wynik = new ArrayList<>(bezLawki(zapasowe));
    dolacz(wynik, zapasowe);
    dolacz(wynik, wszystkie);
    // Reachable only when the fallback list is empty and no stage returned any address.
    if (wynik.isEmpty()) {
      throw new UnknownHostException("ODPORNA_POWLOKA brak adresu dla " + host);
    }
    zapiszEtap("zapas-statyczny", host, wynik.get(0).getHostAddress());
    return wynik;
  }

  /** Dopisuje do listy adresy, ktorych jeszcze w niej nie ma. */
  private static void dolacz(List<InetAddress> cel, List<InetAddress> nowe) {
    // Compares textual addresses, so duplicates inside nowe are dropped too, keeping the first;
    // the order of cel is preserved.
    nastepny:
    for (InetAddress address : nowe) {
      for (InetAddress obecny : cel) {
        if (obecny.getHostAddress().equals(address.getHostAddress())) {
          continue nastepny;
        }
      }
      cel.add(address);
    }
  }

  private List<InetAddress> bezLawki(List<InetAddress> adresy) {
    List<InetAddress> wolne = new ArrayList<>();
    long teraz = System.currentTimeMillis();
    for (InetAddress address : adresy) {
      Long doKiedy = lawka.get(address.getHostAddress());
      // An address stays benched up to and including its end time.
      if (doKiedy != null && doKiedy >= teraz) {
        continue;
      }
      wolne.add(address);
    }
    return wolne;
  }

  void naLawke(String adres, String powod, String host) {
    if (adres != null && !adres.isEmpty()) {
      lawka.put(adres, System.currentTimeMillis() + LAWKA_MS);
      // Evicting drops every idle pooled connection, not just those to this address, so the next
      // call must connect and resolve again, and szukaj then leaves the benched address out.
      klient.connectionPool().evictAll();
      dziennik.wpisz("ODPORNA_POWLOKA lawka-" + powod + " " + host + " " + adres);
    }
  }

  void poBledziePolaczenia(InetSocketAddress address, IOException e, String host) {
    if (KryteriumPowloki.czyBladCertyfikatu(e) && address != null && address.getAddress() != null) {
      naLawke(address.getAddress().getHostAddress(), "tls", host);
    }
  }

  /**
   * Same rule bezLawki applies, for callers outside lookup.
   */
  boolean czyNaLawce(String adres) {
    Long doKiedy = lawka.get(adres);
    return doKiedy != null && doKiedy >= System.currentTimeMillis();
  }

  /** Wpisuje do dziennika etap szukania adresu, tylko gdy sie zmienil. */
  private void zapiszEtap(String nazwa, String host, String adres) {
    String wpis = nazwa + " " + host + " " + adres;
    if (!wpis.equals(ostatniEtap)) {
      ostatniEtap = wpis;
      dziennik.wpisz("ODPORNA_POWLOKA " + wpis);
    }
  }

  Odpowiedz pobierz(String metoda, String url, Map<String, String> naglowki, String ciasteczka, boolean nawigacja,
                    boolean html) {
    return pobierz(metoda, url, naglowki, ciasteczka, nawigacja, html, null);
  }

  /** Zwraca null, gdy w budzecie czasu nie udalo sie dostac odpowiedzi; wtedy
   *  stan braku trafia do stanBraku[0], o ile tablica jest podana. */
  Odpowiedz pobierz(String metoda, String url, Map<String, String> naglowki, String ciasteczka, boolean nawigacja,
                    boolean html, String[] stanBraku) {
    // The deadline is fixed once here; each attempt gets only what is left of it.
    long termin = System.currentTimeMillis() + (nawigacja ? budzetNawigacjiMs : budzetZasobuMs);
    Request.Builder builder = new Request.Builder().url(url).method(metoda, null);
    for (Map.Entry<String, String> entry : naglowki.entrySet()) {
      // Pairs with a null key or value, and names KryteriumPowloki says to skip, are dropped; the
      // Cookie set from ciasteczka afterwards replaces any Cookie from naglowki.
      if (entry.getKey() != null && entry.getValue() != null
          && !KryteriumPowloki.czyPominacNaglowekZadania(entry.getKey())) {
        builder.header(entry.getKey(), entry.getValue());
      }
    }
    if (ciasteczka != null && !ciasteczka.isEmpty()) {
      builder.header("Cookie", ciasteczka);
    }
    Request request = builder.build();
    String host = request.url().host();
    // newBuilder shares the connection pool, cache and interceptors of klient and changes only the
    // read timeout.
    OkHttpClient client = html ? klient.newBuilder().readTimeout(READ_HTML_MS, TimeUnit.MILLISECONDS).build() : klient;
    boolean byloNaLawce = false;
    for (int proba = 0; proba < PROBY; proba++) {
      long zostalo = termin - System.currentTimeMillis();
      if (zostalo <= 0L) {
        break;
      }
      Call call = client.newCall(request);
      // Whole-call limit for this attempt; for example, with a 12 s budget and 9 s already spent,
      // the attempt gets 3 s.
      call.timeout().timeout(zostalo, TimeUnit.MILLISECONDS);
      Response response;
      try {
        response = call.execute();
      } catch (IOException e) {
        dziennik.wpisz("ODPORNA_POWLOKA blad-sieci " + host + " " + e.getClass().getSimpleName());
        // A network error uses up an attempt without benching anything.
        continue;
      }
      // Exiting the call timeout once headers have arrived stops the budget from cutting off the
      // body stream later; if it had already fired, the response is dropped and the loop tries
      // again while time remains.
      if (zdejmijBudzet(call)) {
        response.close();
        dziennik.wpisz("ODPORNA_POWLOKA budzet " + host);
      } else {
        String adres = response.header(NAGLOWEK_ADRESU, "");
        if (!KryteriumPowloki.czyNaLawke(response.code(), response.header("Server"),
            response.header("X-Vercel-Error"))) {
          // Blad serwera przy nawigacji: jedna powtorka
          if (nawigacja && response.code() >= 500) {
            dziennik.wpisz("ODPORNA_POWLOKA " + response.code() + " " + host + " " + adres);
            if (proba == 0) {
              response.close();
              continue;
            }
          }
          ResponseBody body = response.body();
          String[] mimeIKodowanie = KryteriumPowloki.mimeIKodowanie(response.header("Content-Type"),
              request.url().encodedPath());
          // The body stream stays open and belongs to whoever receives Odpowiedz, who must close
          // it; with no body an empty stream is used.
          return new Odpowiedz(response.code(), KryteriumPowloki.fraza(response.code(), response.message()),
              mimeIKodowanie[0], mimeIKodowanie[1], KryteriumPowloki.naglowkiDlaWebView(response.headers().toMultimap()),
              response.headers("Set-Cookie"), response.header("Location"),
              body != null ? body.byteStream() : new ByteArrayInputStream(new byte[0]), adres);
        }
        response.close();
        // A 402 is logged with reason 402, any other rejection as vercel; the loop then tries
        // again, and after naLawke the new connection avoids this address.
        naLawke(adres, response.code() == 402 ? "402" : "vercel", host);
        byloNaLawce = true;
      }
    }
    // byloNaLawce tells KryteriumPowloki whether any response was rejected, as opposed to only
    // errors or timeouts.
    String stan = KryteriumPowloki.stanBraku(byloNaLawce);
    if (stanBraku != null && stanBraku.length > 0) {
      stanBraku[0] = stan;
    }
    dziennik.wpisz("ODPORNA_POWLOKA brak-naszej-sieci " + host + " " + (nawigacja ? "glowna" : "zasob") + " "
        + stan);
    return null;
  }

  /** Konczy odliczanie budzetu wywolania; true, gdy budzet zdazyl minac. */
  static boolean zdejmijBudzet(Call call) {
    // AsyncTimeout.exit() takes the timeout off the watchdog and reports whether it already fired;
    // any other Timeout type counts as not fired.
    Timeout timeout = call.timeout();
    return timeout instanceof AsyncTimeout && ((AsyncTimeout) timeout).exit();
  }

  private static int maxAge(Response response) {
    // OkHttp gives -1 when there is no max-age directive.
    int maxAgeSeconds = response.cacheControl().maxAgeSeconds();
    return maxAgeSeconds < 0 ? 0 : maxAgeSeconds;
  }

  private static InetAddress adres(String ip) {
    try {
      return InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      // A malformed address in the system property makes produkcyjna throw instead of starting
      // without it.
      throw new IllegalArgumentException(ip, e);
    }
  }

  /** Podane stale adresy albo, gdy ustawienie je podmienia, adresy z ustawienia. */
  private static List<InetAddress> adresy(List<String> podmiana, String... stale) {
    List<InetAddress> wynik = new ArrayList<>();
    for (String ip : podmiana != null ? podmiana : Arrays.asList(stale)) {
      wynik.add(adres(ip));
    }
    return wynik;
  }

  /**
   * Adapts an OkHttp Dns to a named stage, so log lines say which resolver answered.
   */
  private static Etap etap(String nazwa, Dns dns) {
    return new Etap() {
      @Override
      public String nazwa() {
        return nazwa;
      }

      @Override
      public List<InetAddress> szukaj(String host) throws UnknownHostException {
        return dns.lookup(host);
      }
    };
  }

  interface Etap {
    String nazwa();
    List<InetAddress> szukaj(String host) throws UnknownHostException;
  }

  interface Dziennik { void wpisz(String slad); }

  /**
   * Result of pobierz; adres is the IP from NAGLOWEK_ADRESU, empty when the connection was
   * unknown.
   */
  static final class Odpowiedz {
    final int kod;
    final String fraza;
    final String mime;
    final String kodowanie;
    final Map<String, String> naglowki;
    final List<String> ciasteczka;
    final String lokalizacja;
    final InputStream tresc;
    final String adres;

    Odpowiedz(int kod, String fraza, String mime, String kodowanie,
              Map<String, String> naglowki, List<String> ciasteczka,
              String lokalizacja, InputStream tresc, String adres) {
      this.kod = kod;  this.fraza = fraza;  this.mime = mime;
      this.kodowanie = kodowanie;  this.naglowki = naglowki;
      this.ciasteczka = ciasteczka;  this.lokalizacja = lokalizacja;
      this.tresc = tresc;  this.adres = adres;
    }
  }
}
