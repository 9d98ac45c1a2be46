/*
 * Stand-in for the deals server and the other web services the app calls (the shop, deal-hub and
 * deal-finder APIs, their feeds, Google's URL shortener and the image hosts), as the app reaches
 * them: fixed https URLs on the names in stubs/server/hosts, which the JVM (-Djdk.net.hosts.file)
 * points at this machine. JDK only. It listens with TLS on 127.0.0.1:443 with a key store that
 * keytool makes from the names in the hosts file (no key is committed); that same file is the
 * app JVM's trust store (-Djavax.net.ssl.trustStore).
 *
 * Every answer is computed from the request and the data in stubs/server/data/ (JSON files), plus
 * what earlier requests stored in memory (short links here; per-user state in Accounts); a request
 * that names nothing in the data gets the empty or failure answer. Nothing is canned. The deals
 * server's own calls are in Catalogue (read-only) and Accounts (per user). App-level failures are
 * HTTP 200 with response_status "Failure", error_code and error_msg, as the app's parsers read them.
 *
 * Use: StandInServer.ensureRunning() (tests, the start): starts the server once, and reuses the
 * one that already holds the port. main(): a hand-started server; main("--keystore-only"): only
 * make the key store (the build runs this before the tests). fault(): a test switch (see there).
 */
package com.renritec.android.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    static final String PASSWORD = "changeit";
    static final String ALIAS = "standin";

    private static HttpsServer server;

    // ---------------------------------------------------------------- start, reuse, key store

    /**
     * Starts the server unless this class already did; when another process or class loader holds
     * the port, that server is used ("reused"). Returns what happened.
     */
    public static synchronized String ensureRunning() throws Exception {
        if (server != null) {
            return "running";
        }
        ensureKeystore();
        try {
            server = start();
            return "started";
        } catch (BindException e) {
            return "reused (" + e.getMessage() + ")";
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--keystore-only")) {
            ensureKeystore();
            return;
        }
        System.out.println("stand-in server: " + ensureRunning());
        if (server != null) {
            Thread.currentThread().join();
        }
    }

    static int port() {
        return Integer.getInteger("standin.port", 443);
    }

    static File keystoreFile() {
        return new File(System.getProperty("standin.keystore", "target/net/server.p12"));
    }

    static File hostsFile() {
        return new File(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts"));
    }

    static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/server/data"));
    }

    /** The names of the hosts file, in its order. */
    static List<String> hostNames() throws IOException {
        Set<String> names = new java.util.LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile().toPath(), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] parts = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                names.add(parts[i].toLowerCase(Locale.ROOT));
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * One key for every build on this machine (the test runs of several build directories share
     * port 443, and a run that finds the port taken must trust the server another run started):
     * made once, here, and copied to each build's key store.
     */
    static File sharedKeystore() {
        return new File(System.getProperty("standin.sharedKeystore", System.getProperty("java.io.tmpdir")
                + File.separator + "standin-server-" + System.getProperty("user.name") + ".p12"));
    }

    /**
     * Makes the shared key store with keytool when it is missing or its certificate lacks a name of
     * the hosts file, and copies it to this build's key store when that differs; each written to a
     * temporary file first, so no reader sees half a file.
     */
    static synchronized File ensureKeystore() throws Exception {
        File file = keystoreFile();
        File shared = sharedKeystore();
        List<String> names = hostNames();
        if (!shared.isFile() || !certificateNames(shared).containsAll(names)) {
            File tmp = temporary(shared);
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String name : names) {
                san.append(",dns:").append(name);
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "36500", "-dname", "CN=stand-in deals server",
                    "-ext", san.toString(), "-keystore", tmp.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            Files.move(tmp.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            System.out.println("made " + shared + " for " + names);
        }
        byte[] key = Files.readAllBytes(shared.toPath());
        if (!file.isFile() || !Arrays.equals(key, Files.readAllBytes(file.toPath()))) {
            File tmp = temporary(file);
            Files.write(tmp.toPath(), key);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        return file;
    }

    private static File temporary(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp" + ProcessHandle.current().pid());
        tmp.delete();
        return tmp;
    }

    private static Set<String> certificateNames(File file) {
        Set<String> names = new HashSet<>();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
            Collection<List<?>> sans = cert == null ? null : cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    names.add(String.valueOf(san.get(1)).toLowerCase(Locale.ROOT));
                }
            }
        } catch (Exception e) {
            // unreadable: made again
        }
        return names;
    }

    static HttpsServer start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ensureKeystore())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        warmUpSunJsse(ssl);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setSSLParameters(getSSLContext().getDefaultSSLParameters());
            }
        });
        final StandInServer routes = new StandInServer();
        s.createContext("/", routes::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-https");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        return s;
    }

    /**
     * With Robolectric's Conscrypt first in the provider list, SunJSSE's first SSLEngine would
     * build its curve table from Conscrypt and fail; make it once with Conscrypt out of the list.
     */
    private static void warmUpSunJsse(SSLContext ssl) {
        synchronized (Security.class) {
            Provider conscrypt = Security.getProvider("Conscrypt");
            if (conscrypt != null) {
                Security.removeProvider("Conscrypt");
            }
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, 1);
                }
            }
        }
    }

    // ---------------------------------------------------------------- requests and answers

    /** One request, read whole. Names of headers and parameters as sent; header look-up ignores case. */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> params;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            host = h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getRawPath();
            params = decodeForm(ex.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String param(String name) {
            return params.get(name);
        }

        /** The body read as a form (name=value&...). */
        Map<String, String> form() {
            return decodeForm(body);
        }

        @Override
        public String toString() {
            return method + " " + host + path;
        }
    }

    /** First value of each name; a bad escape keeps the raw text. */
    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            map.putIfAbsent(name, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, Object value) {
            return new Answer(status, "application/json; charset=UTF-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(Object value) {
            return json(200, value);
        }

        static Answer notFound(Request r) {
            return json(404, map("error", "no such resource: " + r));
        }
    }

    /**
     * Thrown by a route that refuses the request: an app-level Failure (HTTP 200) with its code and
     * message, or, for a method the call does not take, HTTP 405.
     */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(String code, String message) {
            this(200, code, message);
        }

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Answer answer() {
            return status == 200 ? Answer.json(failure(code, getMessage())) : Answer.json(status, map("error", getMessage()));
        }
    }

    /** Refuses (HTTP 405) a method the call does not take. */
    static void expect(Request r, String... methods) {
        if (!Arrays.asList(methods).contains(r.method)) {
            throw new Refusal(405, "405", r.method + " is not allowed on " + r.path);
        }
    }

    interface Route {
        Answer answer(Request r) throws Exception;
    }

    /** "host path" for one path, "host path/" for every path under it. */
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** Short links: code -> long URL, and long URL -> code. */
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private final Map<String, String> shortCodes = new ConcurrentHashMap<>();
    private final AtomicLong nextShortCode = new AtomicLong(916132832L);

    final Accounts accounts = new Accounts();
    final Catalogue catalogue = new Catalogue(accounts);

    StandInServer() {
        routes.put("www.dealfinder.example /App_Config.json", this::appConfiguration);
        routes.put("www.googleapis.com /urlshortener/v1/url", this::urlShortener);
        routes.put("goo.gl /", this::shortLink);
        routes.put("localhost /_standin/fault", this::setFault);
        catalogue.register(routes);
        accounts.register(routes);
    }

    // ---------------------------------------------------------------- test switches

    /**
     * "secretId path" -> what the server answers there instead, for that subscriber only (so that
     * the test runs sharing this server do not see each other's switches): "unavailable" HTTP 503
     * (the app: connection failure), "malformed" HTTP 200 with a body that is not JSON (the app:
     * parse failure).
     */
    private final Map<String, String> faults = new ConcurrentHashMap<>();

    /**
     * Test switch: from now on the server answers requests to path (e.g. "/search") that carry the
     * header secretId as kind says ("unavailable" or "malformed"; path "" ends all of that subscriber's
     * switches). Sent to the running server as a request, since the server
     * may be another process's.
     */
    public static void fault(String secretId, String path, String kind) throws IOException {
        URL url = new URL("https://localhost:" + port() + "/_standin/fault?secretId=" + URLEncoder.encode(secretId, "UTF-8")
                + "&path=" + URLEncoder.encode(path, "UTF-8") + "&kind=" + URLEncoder.encode(kind, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("fault switch refused: HTTP " + c.getResponseCode());
            }
        } finally {
            c.disconnect();
        }
    }

    Answer setFault(Request r) {
        String secret = string(r.param("secretId")), path = string(r.param("path")), kind = string(r.param("kind"));
        if (secret.isEmpty() || !(path.isEmpty() || kind.equals("unavailable") || kind.equals("malformed"))) {
            return Answer.json(400, map("error", "secretId and a path with a kind (unavailable, malformed), or no path, are needed"));
        }
        if (path.isEmpty()) {
            faults.keySet().removeIf(k -> k.startsWith(secret + " "));
        } else {
            faults.put(secret + " " + path, kind);
        }
        return Answer.json(map("faults", faults.size()));
    }

    private void handle(HttpExchange ex) {
        try {
            Answer a;
            try {
                a = answer(new Request(ex));
            } catch (Exception e) {
                a = Answer.json(500, map("error", String.valueOf(e)));
            }
            ex.getResponseHeaders().set("Content-Type", a.type);
            for (Map.Entry<String, String> h : a.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            if (a.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(a.body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    Answer answer(Request r) throws Exception {
        String fault = faults.get(r.header("secretId") + " " + r.path);
        if ("unavailable".equals(fault)) {
            return new Answer(503, "text/plain; charset=UTF-8", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
        }
        if ("malformed".equals(fault)) {
            return new Answer(200, "text/html; charset=UTF-8",
                    "<html><body><h1>Internal Server Error</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        Route route = routes.get(r.host + " " + r.path);
        if (route == null) {
            String best = null;
            for (String key : routes.keySet()) {
                if (key.endsWith("/") && (r.host + " " + r.path).startsWith(key)
                        && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            route = best == null ? null : routes.get(best);
        }
        if (route != null) {
            try {
                return route.answer(r);
            } catch (Refusal e) {
                return e.answer();
            }
        }
        if (r.method.equals("GET") && imagePaths().contains(r.host + r.path)) {
            return new Answer(200, "image/png", png(r.host + r.path));
        }
        return Answer.notFound(r);
    }

    // ---------------------------------------------------------------- data

    /** A data file, read on every request (so edits show at once); missing: an empty object. */
    static Map<String, Object> data(String name) throws IOException {
        File f = new File(dataDir(), name);
        if (!f.isFile()) {
            return new LinkedHashMap<>();
        }
        return Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static String string(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** The status triple every parser reads, followed by the given entries. */
    static Map<String, Object> success(Object... more) {
        Map<String, Object> m = map("response_status", "Success", "error_code", "", "error_msg", "");
        m.putAll(map(more));
        return m;
    }

    static Map<String, Object> failure(String code, String msg, Object... more) {
        Map<String, Object> m = map("response_status", "Failure", "error_code", code, "error_msg", msg);
        m.putAll(map(more));
        return m;
    }

    private static final Pattern IMAGE_URL = Pattern.compile(
            "https?://([^/\\s?#]+)(/[^\\s?#]*\\.(?:png|jpe?g|gif))(?:[?#]\\S*)?", Pattern.CASE_INSENSITIVE);

    /**
     * "host/path" of every image URL that a data file names (images.json lists the code's own), and
     * of the product and coupon pictures the answers name (Catalogue).
     */
    static Set<String> imagePaths() throws IOException {
        Set<String> paths = new TreeSet<>();
        List<String> computed = new ArrayList<>();
        for (Map<String, Object> p : Catalogue.objects("products.json", "products")) {
            computed.add(Catalogue.imageUrl(p));
            computed.add(Catalogue.thumbnailUrl(p));
        }
        for (Map<String, Object> c : Catalogue.objects("localdeals.json", "coupons")) {
            computed.add(Catalogue.couponImageUrl(c));
        }
        collectImages(computed, paths);
        File[] files = dataDir().listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                collectImages(Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)), paths);
            }
        }
        return paths;
    }

    private static void collectImages(Object value, Set<String> paths) {
        if (value instanceof Map) {
            for (Object v : ((Map<?, ?>) value).values()) {
                collectImages(v, paths);
            }
        } else if (value instanceof List) {
            for (Object v : (List<?>) value) {
                collectImages(v, paths);
            }
        } else if (value instanceof String) {
            Matcher m = IMAGE_URL.matcher(((String) value).trim());
            if (m.matches()) {
                paths.add(m.group(1).toLowerCase(Locale.ROOT) + m.group(2));
            }
        }
    }

    // ---------------------------------------------------------------- routes

    /**
     * App configuration (AppConfigurationWorker, R.string.get_app_configuration_url): GET. config.json
     * holds the properties, and per platform type (the end of the Platform-Id header, "Android
     * Phone" or "Android Tablet") the values that differ. No properties in the data, or another
     * method: Failure with an empty list.
     */
    Answer appConfiguration(Request r) throws IOException {
        Map<String, Object> config = data("config.json");
        if (!r.method.equals("GET") || list(config.get("properties")).isEmpty()) {
            return Answer.json(failure("404", "No configuration", "properties", new ArrayList<>()));
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Object p : list(config.get("properties"))) {
            values.put(string(object(p).get("title")), string(object(p).get("value")));
        }
        String platform = string(r.header("Platform-Id"));
        for (Map.Entry<String, Object> e : object(config.get("platforms")).entrySet()) {
            if (platform.endsWith(e.getKey())) {
                for (Object p : list(e.getValue())) {
                    values.put(string(object(p).get("title")), string(object(p).get("value")));
                }
            }
        }
        List<Object> properties = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            properties.add(map("title", e.getKey(), "value", e.getValue()));
        }
        return Answer.json(success("properties", properties));
    }

    /**
     * Google's URL shortener API v1 (UrlShortener): POST {"longUrl": ...} stores the link and
     * answers {"kind","id","longUrl"} (the same long URL keeps its short link). "fields=a,b" keeps only those fields, as the real API does.
     */
    Answer urlShortener(Request r) {
        if (r.method.equals("POST")) {
            String longUrl;
            try {
                longUrl = string(Json.parseObject(r.body).get("longUrl"));
            } catch (RuntimeException e) {
                return shortenerError(400, "Parse Error");
            }
            if (longUrl.isEmpty()) {
                return shortenerError(400, "Required");
            }
            if (!longUrl.startsWith("http://") && !longUrl.startsWith("https://")) {
                return shortenerError(400, "Invalid Value");
            }
            String code = shortCodes.computeIfAbsent(longUrl, u -> {
                String c = Long.toString(nextShortCode.getAndIncrement(), 36);
                shortLinks.put(c, u);
                return c;
            });
            return Answer.json(fields(r, map("kind", "urlshortener#url", "id", "https://goo.gl/" + code,
                    "longUrl", longUrl)));
        }
        return shortenerError(405, "Method Not Allowed");
    }

    private static Map<String, Object> fields(Request r, Map<String, Object> answer) {
        String fields = r.param("fields");
        if (fields != null && !fields.isEmpty()) {
            answer.keySet().retainAll(java.util.Arrays.asList(fields.split(",")));
        }
        return answer;
    }

    private static Answer shortenerError(int code, String message) {
        return Answer.json(code, map("error", map("code", code, "message", message,
                "errors", java.util.Collections.singletonList(map("domain", "global", "message", message)))));
    }

    /** A short link issued by urlShortener: a redirect to its long URL. */
    Answer shortLink(Request r) {
        String longUrl = shortLinks.get(r.path.substring(1));
        if (longUrl == null) {
            return Answer.notFound(r);
        }
        Answer a = new Answer(301, "text/plain; charset=UTF-8", new byte[0]);
        a.headers.put("Location", longUrl);
        return a;
    }

    // ---------------------------------------------------------------- images

    /** A 64x64 PNG whose colours and stripes follow from the image's path. */
    static byte[] png(String path) throws IOException {
        int size = 64;
        int seed = path.hashCode();
        int r = 64 + (seed & 0x7f), g = 64 + ((seed >> 8) & 0x7f), b = 64 + ((seed >> 16) & 0x7f);
        int stripe = 4 + ((seed >>> 24) & 7);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean light = ((x + y) / stripe) % 2 == 0;
                raw.write(light ? r : r / 2);
                raw.write(light ? g : g / 2);
                raw.write(light ? b : b / 2);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
