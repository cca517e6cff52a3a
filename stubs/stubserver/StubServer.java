// Stand-in for the outside servers: the in-process stub HTTP server (see the class comment).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * StubServer: the in-process stand-in for the outside servers the app calls (weather, ESPN,
 * stock quotes and symbols, RSS feeds, theme/font/widget downloads). One JDK HTTP server on port
 * 80, bound to the address that {@code wu.apple.com} resolves to (the JVM's
 * {@code -Djdk.net.hosts.file}, e.g. stubs/hosts), hands each request to the handler registered
 * for its Host header (and, optionally, a path prefix). Handlers compute their answers from the
 * request and the small data files in stubs/data/.
 *
 * <p>To add a handler for a host: write a class implementing {@link HttpHandler} under stubs/ and
 * add one {@code register(...)} line to the static block below.
 */
public final class StubServer {

    /** Host name whose address the server binds to. */
    public static final String BIND_HOST = "wu.apple.com";
    public static final int PORT = 80;

    /** host (lower case) -> (path prefix -> handler); the longest matching prefix wins. */
    private static final Map<String, Map<String, HttpHandler>> HANDLERS =
            new HashMap<String, Map<String, HttpHandler>>();

    static {
        // One line per host (or host + path prefix).
        register("wu.apple.com", "/adcbin/", new WeatherHandler());
        register("wu.apple.com", "/espn/", new EspnHandler());
        register("wu.apple.com", EspnHandler.SCORE_PATHS, new EspnHandler());
        register("wu-stocks.apple.com", new StockHandler());
        register("wu-quotes.apple.com", new StockHandler());
        ThemeHandler.registerCatalogues();
        register("feeds.example", new FeedHandler());
    }

    private static HttpServer sServer;

    private StubServer() {
    }

    /** Registers a handler for every path of a host. */
    public static void register(String host, HttpHandler handler) {
        register(host, "/", handler);
    }

    /** Registers a handler for the paths of a host that start with pathPrefix. */
    public static synchronized void register(String host, String pathPrefix, HttpHandler handler) {
        String key = host.toLowerCase(Locale.US);
        Map<String, HttpHandler> byPath = HANDLERS.get(key);
        if (byPath == null) {
            byPath = new LinkedHashMap<String, HttpHandler>();
            HANDLERS.put(key, byPath);
        }
        byPath.put(pathPrefix, handler);
    }

    private static void register(String host, String[] pathPrefixes, HttpHandler handler) {
        for (String prefix : pathPrefixes) {
            register(host, prefix, handler);
        }
    }

    /**
     * Starts the server once per JVM. A second call, also from another class loader (Robolectric
     * sandboxes), finds the port taken by the running server and returns.
     */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            InetAddress address = InetAddress.getByName(BIND_HOST);
            HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 50);
            server.createContext("/", new Dispatcher());
            server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "StubServer");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
            sServer = server;
        } catch (BindException e) {
            // Already running in this JVM, started from another class loader (Robolectric
            // sandbox); its handlers answer.
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    private static synchronized HttpHandler find(String host, String path) {
        Map<String, HttpHandler> byPath = HANDLERS.get(host);
        if (byPath == null) {
            return null;
        }
        HttpHandler best = null;
        int bestLength = -1;
        for (Map.Entry<String, HttpHandler> e : byPath.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        return best;
    }

    private static class Dispatcher implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.toLowerCase(Locale.US);
                int colon = host.indexOf(':');
                if (colon >= 0) {
                    host = host.substring(0, colon);
                }
                HttpHandler handler = find(host, exchange.getRequestURI().getRawPath());
                if (handler == null) {
                    send(exchange, 404, "text/plain", "no handler for " + host);
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        }
    }

    // ---- helpers for handlers ---------------------------------------------------------------

    /** Sends a UTF-8 text body. */
    public static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends raw bytes. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    /** The request's query parameters, percent-decoded as UTF-8 ('+' stays '+'). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Reads the request body and decodes it with the given charset. */
    public static String body(HttpExchange exchange, Charset charset) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (int c = in.read(buf); c != -1; c = in.read(buf)) {
            bo.write(buf, 0, c);
        }
        return new String(bo.toByteArray(), charset);
    }

    /** The folder of the data files: stubs/data under the project root (the working directory). */
    public static File dataDir() {
        return new File(System.getProperty("user.dir"), "stubs/data");
    }

    /**
     * Reads a data file of stubs/data: one record a line, fields separated by ';'; blank lines and
     * lines starting with '#' are skipped.
     */
    public static List<String[]> readData(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir(), name).toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) {
                continue;
            }
            String[] fields = t.split(";", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            rows.add(fields);
        }
        return rows;
    }

    /** Escapes text for an XML element or attribute value. */
    public static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes {@link #xml} and the numeric character references a client may send. */
    public static String unxml(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) sb.append('<');
            else if (ent.equals("gt")) sb.append('>');
            else if (ent.equals("amp")) sb.append('&');
            else if (ent.equals("quot")) sb.append('"');
            else if (ent.equals("apos")) sb.append('\'');
            else if (ent.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            else if (ent.startsWith("#")) sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            else sb.append('&').append(ent).append(';');
            i = semi + 1;
        }
        return sb.toString();
    }
}
