/*
 * Pure static decision helpers for a proxy that fetches pages of HOST: they pick which requests to
 * intercept, drop listed request and response headers, detect Vercel or unwanted statuses, and
 * build the header map, status phrase and mime/charset pair for the response given back. No state
 * is shared. The only internal links are that czyNaLawke and czyPodmienicGlowna both start from
 * czyVercel, and that naglowkiDlaWebView filters through czyPominacNaglowekOdpowiedzi.
 */
package com.belleto.app;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Rdzeń decyzyjny Odpornego WebProxy — czysty Java, zero Androida.
 */
final class KryteriumPowloki {

    static final String HOST = "belleto.com";
    static final String NAGLOWEK_POWLOKI = "X-Odporna-Powloka";

    /** Wartości X-Odporna-Powloka: rodzaj celowego braku. */
    static final String CISZA = "cisza";
    static final String CUDZA = "cudza";

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private KryteriumPowloki() {
    }

    /**
     * The status argument is not read. The result is true when vercelId is non-empty or the server
     * header contains "vercel" in any case: server "Vercel", id null gives true; server null, id
     * "" gives false.
     */
    static boolean czyVercel(int status, String serwer, String vercelId) {
        return (vercelId != null && !vercelId.isEmpty())
                || (serwer != null && serwer.toLowerCase(Locale.ROOT).contains("vercel"));
    }

    /** Rodzaj braku: cudzy host daje CUDZA, inaczej CISZA. */
    static String stanBraku(boolean hostCudzy) {
        return hostCudzy ? CUDZA : CISZA;
    }

    /** Nagłówki celowego braku: no-store i rodzaj braku. */
    static Map<String, String> naglowkiBraku(String stan) {
        Map<String, String> naglowki = new LinkedHashMap<>();
        naglowki.put("Cache-Control", "no-store");
        // Any stan other than exactly CUDZA, including null, comes out as CISZA, so the header
        // only ever holds one of the two known values.
        naglowki.put(NAGLOWEK_POWLOKI, CUDZA.equals(stan) ? CUDZA : CISZA);
        return naglowki;
    }

    /** Odpowiedź od Vercela albo kod 402. */
    static boolean czyNaLawke(int status, String serwer, String vercelId) {
        // A 402 counts even without Vercel markers: status 402 with server "nginx" and no id gives
        // true.
        return czyVercel(status, serwer, vercelId) || status == 402;
    }

    /**
     * Czy w łańcuchu przyczyn (do 8 poziomów) jest błąd certyfikatu.
     * Przerywa, gdy przyczyna wskazuje na samą siebie.
     */
    static boolean czyBladCertyfikatu(Throwable wyjatek) {
        int glebok = 0;
        // The post-increment lets glebok run from 0 to 7 inside the loop, so at most eight
        // exceptions in the chain are inspected.
        while (wyjatek != null && glebok++ < 8) {
            if (wyjatek instanceof SSLPeerUnverifiedException
                    || wyjatek instanceof CertificateException
                    || wyjatek instanceof CertPathValidatorException) {
                return true;
            }
            // This stops a subclass whose getCause returns itself from looping; longer cycles end
            // only at the depth cap.
            if (wyjatek.getCause() == wyjatek) {
                break;
            }
            wyjatek = wyjatek.getCause();
        }
        return false;
    }

    /**
     * Czy podmienić stronę: odpowiedź Vercela albo status spoza 2xx,
     * z wyjątkiem 401/407, które idą wprost do przeglądarki.
     */
    static boolean czyPodmienicGlowna(int status, String serwer, String vercelId) {
        // A Vercel response is replaced whatever its status, even 200.
        if (czyVercel(status, serwer, vercelId)) {
            return true;
        }
        // Traced: 200 gives false, 401 gives false, 404 gives true, 304 gives true, 199 gives
        // true.
        return status != 401 && status != 407 && (status < 200 || status > 299);
    }

    /**
     * Czy przechwycić żądanie WebView: GET/HEAD po https do HOST,
     * poza ścieżkami /_capacitor_ i plikami .apk/.exe.
     */
    static boolean czyPrzechwycic(String metoda,
                                  String schemat,
                                  String host,
                                  String sciezka) {
        // A null path is allowed and handled below, but a null method, scheme or host rejects the
        // request.
        if (metoda == null || schemat == null || host == null) {
            return false;
        }
        String m = metoda.toUpperCase(Locale.ROOT);
        if (!m.equals("GET") && !m.equals("HEAD")) {
            return false;
        }
        if (!schemat.equalsIgnoreCase("https")) {
            return false;
        }
        if (!host.equalsIgnoreCase(HOST)) {
            return false;
        }
        // A missing path is treated as the root, which passes both later checks.
        String sc = sciezka == null ? "/" : sciezka;
        // This prefix test is case-sensitive, unlike the extension test below.
        if (sc.startsWith("/_capacitor_")) {
            return false;
        }
        String scm = sc.toLowerCase(Locale.ROOT);
        // Traced: "/Download/App.APK" lowercases to ".apk" and is not intercepted.
        if (scm.endsWith(".apk") || scm.endsWith(".exe")) {
            return false;
        }
        return true;
    }

    /** Nagłówki żądania, których nie przekazujemy dalej. */
    static boolean czyPominacNaglowekZadania(String nazwa) {
        // nazwa must not be null. Lowercasing makes the match case-insensitive. Because the
        // conditional headers are removed, the forwarded request carries no validators, so
        // upstream has no basis for a 304, which czyPodmienicGlowna would treat as outside 2xx.
        switch (nazwa.toLowerCase(Locale.ROOT)) {
            case "connection":
            case "proxy-connection":
            case "keep-alive":
            case "transfer-encoding":
            case "upgrade":
            case "host":
            case "content-length":
            case "te":
            case "trailer":
            case "proxy-authorization":
            case "accept-encoding":
            case "if-none-match":
            case "if-modified-since":
            case "if-match":
            case "if-unmodified-since":
            case "if-range":
            case "cookie":
                return true;
            default:
                return false;
        }
    }

    /** Nagłówki odpowiedzi pomijane przy przekazywaniu do WebView. */
    static boolean czyPominacNaglowekOdpowiedzi(String nazwa) {
        // content-type is removed here; mimeIKodowanie turns it into the separate mime and charset
        // pair.
        switch (nazwa.toLowerCase(Locale.ROOT)) {
            case "content-encoding":
            case "content-length":
            case "transfer-encoding":
            case "connection":
            case "keep-alive":
            case "upgrade":
            case "te":
            case "trailer":
            case "trailers":
            case "proxy-authenticate":
            case "proxy-authorization":
            case "set-cookie":
            case "content-type":
            case "x-belleto-adres":
                return true;
            default:
                return false;
        }
    }

    /**
     * Nagłówki odpowiedzi → mapa dla WebResourceResponse; wiele wartości
     * łączone przecinkiem, pominięte nagłówki znikają.
     */
    static Map<String, String> naglowkiDlaWebView(
            Map<String, List<String>> naglowki) {
        // LinkedHashMap keeps upstream order. Keys keep their original case, so two names
        // differing only in case stay as separate entries.
        Map<String, String> wynik = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> wpis : naglowki.entrySet()) {
            // klucz null pomijamy
            if (wpis.getKey() == null
                    || czyPominacNaglowekOdpowiedzi(wpis.getKey())) {
                continue;
            }
            StringBuilder wartosc = new StringBuilder();
            // Traced: ["a", "b"] becomes "a, b"; an empty list becomes "".
            for (String czlon : wpis.getValue()) {
                if (wartosc.length() > 0) {
                    wartosc.append(", ");
                }
                wartosc.append(czlon);
            }
            wynik.put(wpis.getKey(), wartosc.toString());
        }
        return wynik;
    }

    /**
     * Fraza statusu: podana, jeśli niepusta i w drukowalnym ASCII;
     * inaczej standardowa dla kodu, "OK" dla reszty 2xx, "Error" dla pozostałych.
     */
    static String fraza(int status, String podana) {
        // The ASCII test runs on the untrimmed value, so a tab or a non-ASCII character anywhere
        // falls back to the table; " OK " passes and returns "OK".
        if (podana != null && !podana.trim().isEmpty()
                && podana.matches("[\\x20-\\x7E]+")) {
            return podana.trim();
        }
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 410: return "Gone";
            case 416: return "Range Not Satisfiable";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default:
                // Traced: 203 gives "OK", while 301 and 418 give "Error".
                if (status >= 200 && status < 300) {
                    return "OK";
                }
                return "Error";
        }
    }

    /**
     * content-type → [mime, charset|null]. Bez nagłówka mime zgadywany
     * z rozszerzenia ścieżki.
     */
    static String[] mimeIKodowanie(String contentType, String sciezka) {
        if (contentType == null || contentType.trim().isEmpty()) {
            // Guessing happens only when the header is missing or blank; a null path becomes ""
            // and so maps to text/html below.
            String sc = sciezka == null ? "" : sciezka.toLowerCase(Locale.ROOT);
            if (sc.endsWith(".js") || sc.endsWith(".mjs")) {
                return new String[] {"application/javascript", null};
            }
            if (sc.endsWith(".css")) {
                return new String[] {"text/css", null};
            }
            if (sc.endsWith(".html") || sc.endsWith("/") || sc.isEmpty()) {
                return new String[] {"text/html", null};
            }
            if (sc.endsWith(".json") || sc.endsWith(".webmanifest")) {
                return new String[] {"application/json", null};
            }
            if (sc.endsWith(".svg")) {
                return new String[] {"image/svg+xml", null};
            }
            if (sc.endsWith(".wasm")) {
                return new String[] {"application/wasm", null};
            }
            if (sc.endsWith(".png")) {
                return new String[] {"image/png", null};
            }
            if (sc.endsWith(".woff2")) {
                return new String[] {"font/woff2", null};
            }
            return new String[] {"application/octet-stream", null};
        }
        // Traced: "Text/HTML; Charset=\"UTF-8\"" gives mime "text/html" and charset UTF-8. If
        // several charset parameters appear, the last one wins, and the charset keeps its case.
        String[] czlony = contentType.split(";");
        String charset = null;
        for (int i = 1; i < czlony.length; i++) {
            String czlon = czlony[i].trim();
            // Only a parameter that starts exactly with "charset=" matches; "charset = x" with
            // spaces around the equals sign is ignored.
            if (czlon.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                charset = czlon.substring("charset=".length())
                        .replace("\"", "").trim();
            }
        }
        // The mime is lowercased and trimmed; the charset stays null when no parameter matched.
        return new String[] {czlony[0].trim().toLowerCase(Locale.ROOT), charset};
    }
}
