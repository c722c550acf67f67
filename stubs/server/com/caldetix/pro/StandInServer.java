// Stand-in server for the app's own backend (the https://*.example hosts the code names) and for the
// third-party pages and streams it reads, none of which can be reached here. It is reached through the
// JVM's standard proxy settings and a trust store holding its own CA: HTTPS arrives as CONNECT, its TLS
// is ended here with a certificate for the requested host, and a JDK HttpServer answers by host and path.
// The app's API answers are computed from the state below, which a test or the start command puts in;
// the subscription check always refuses.
package com.caldetix.pro;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    /** One answer for one host and path. */
    public static final class Page {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> responseHeaders = new ArrayList<>();
        /** Request headers the page insists on; any other request gets 403. */
        final Map<String, String> requiredHeaders = new LinkedHashMap<>();

        Page(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Page header(String name, String value) {
            responseHeaders.add(new String[] {name, value});
            return this;
        }

        public Page requires(String header, String value) {
            requiredHeaders.put(header, value);
            return this;
        }
    }

    /** One request the server received. */
    public static final class Hit {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Headers headers;
        public final String body;

        Hit(String method, String host, String path, String query, Headers headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        /** A field of the form body (application/x-www-form-urlencoded). */
        public String form(String name) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    private static final java.util.Set<String> API_HOSTS = java.util.Set.of("api.example", "media-backend.example",
            "service.example", "license-host.example", "player-updates.example", "google.com");

    private static StandInServer instance;

    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final Map<String, SSLSocketFactory> tlsByHost = new ConcurrentHashMap<>();
    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final List<Hit> hits = new CopyOnWriteArrayList<>();

    /** The "access" object each analytics ping answers with; null answers without one. */
    public volatile JSONObject access;
    /** The control panel's bootstrap: config, sections, features, links, source_routes, player_modes. */
    public volatile JSONObject bootstrap = new JSONObject();
    /** The remote config (heartbeat_seconds, multiview_max, ...). */
    public volatile JSONObject remoteConfig = new JSONObject();
    /** The published player update, or null when none is published. */
    public volatile JSONObject playerUpdate;
    /** Player 18's gateway config (user_agent, accept, time_header, key_prefix), or null. */
    public volatile JSONObject player18;

    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private StandInServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        int httpPort = http.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, httpPort)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in-proxy");
        acceptor.setDaemon(true);
        acceptor.start();

        File trust = File.createTempFile("stand-in-ca", ".p12");
        trust.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in-ca", ca.certificate());
        try (OutputStream out = new FileOutputStream(trust)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Plain HTTP skips the tunnel: the proxy port is the HttpServer itself, which answers by
        // the Host header where a real proxy would forward the request.
        System.setProperty("http.proxyPort", String.valueOf(httpPort));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Forgets every page, request and switch. */
    public void reset() {
        pages.clear();
        hits.clear();
        access = null;
        bootstrap = new JSONObject();
        remoteConfig = new JSONObject();
        playerUpdate = null;
        player18 = null;
    }

    public Page page(String url, String contentType, String body) {
        return page(url, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public Page page(String url, int status, String contentType, byte[] body) {
        URI uri = URI.create(url);
        Page page = new Page(status, contentType, body);
        pages.put(uri.getHost() + uri.getRawPath(), page);
        return page;
    }

    /** The requests received for this host and path, oldest first. */
    public List<Hit> hits(String host, String path) {
        List<Hit> out = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.host.equals(host) && hit.path.equals(path)) out.add(hit);
        }
        return out;
    }

    private void tunnel(Socket client, int httpPort) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) return;
                head.append((char) c);
            }
            String host = head.toString().split(" ")[1].split(":")[0];
            if (!knows(host)) {
                // A real proxy would try the network for any host; here a host with no API entry
                // and no registered page gets 502 at once.
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) tlsFor(host).createSocket(client, host, client.getPort(), true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpPort);
            pipe(tls.getInputStream(), upstream.getOutputStream());
            pipe(upstream.getInputStream(), tls.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** The app's API hosts, the web player's connection check and the hosts a page was given for; any other host can't be reached. */
    private boolean knows(String host) {
        if (API_HOSTS.contains(host)) return true;
        for (String key : pages.keySet()) {
            if (key.startsWith(host + "/")) return true;
        }
        return false;
    }

    private SSLSocketFactory tlsFor(String host) {
        return tlsByHost.computeIfAbsent(host, h -> {
            HeldCertificate cert = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName(h).build();
            return new HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate()).build().sslSocketFactory();
        });
    }

    private static void pipe(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Hit hit = new Hit(exchange.getRequestMethod(), host, uri.getRawPath(), uri.getRawQuery(), exchange.getRequestHeaders(), body);
        hits.add(hit);
        Page page;
        try {
            page = answer(hit);
        } catch (Exception e) {
            page = new Page(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        for (String[] header : page.responseHeaders) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        exchange.getResponseHeaders().set("Content-Type", page.contentType);
        exchange.sendResponseHeaders(page.status, page.body.length == 0 ? -1 : page.body.length);
        if (page.body.length > 0) exchange.getResponseBody().write(page.body);
        exchange.close();
    }

    private Page answer(Hit hit) throws Exception {
        switch (hit.host + hit.path) {
            case "api.example/api_v4/analytics/ping.php":
                JSONObject ping = new JSONObject().put("ok", true);
                if (access != null) ping.put("access", access);
                return json(ping);
            case "api.example/api_v4/analytics/event.php":
            case "api.example/api_v4/analytics/end-session.php":
                return json(new JSONObject().put("ok", true));
            case "media-backend.example/api_v4/client/bootstrap.php":
                return json(new JSONObject(bootstrap.toString()).put("ok", true));
            case "media-backend.example/api_v4/player/yacine.php":
                return player18 == null ? notFound() : json(new JSONObject().put("player18", player18));
            case "service.example/api_v4/config.php":
                return json(new JSONObject().put("config", remoteConfig));
            case "license-host.example/api_v4/subscription/check.php":
                return json(new JSONObject().put("ok", true).put("active", false).put("status", "invalid")
                        .put("message", "الاشتراك غير صالح"));
            case "player-updates.example/api_v4/system/update-player.php":
                return playerUpdate == null
                        ? json(new JSONObject().put("ok", false))
                        : json(new JSONObject().put("ok", true).put("data", playerUpdate));
            case "google.com/":
                return new Page(200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
            default:
                Page page = pages.get(hit.host + hit.path);
                if (page == null) return notFound();
                for (Map.Entry<String, String> required : page.requiredHeaders.entrySet()) {
                    if (!required.getValue().equals(hit.header(required.getKey()))) {
                        return new Page(403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                    }
                }
                return page;
        }
    }

    private static Page json(Object value) {
        return new Page(200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Page notFound() {
        return new Page(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON array from its items, for building bootstrap rows. */
    public static JSONArray array(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) array.put(item);
        return array;
    }
}
