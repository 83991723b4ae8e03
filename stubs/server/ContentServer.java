/*
 * Stands in for the content API server that the app reads all its data from (sites, site apps and
 * bundles, maps, placemarks, pages, lists, images and SVG maps). Built on the JDK's
 * com.sun.net.httpserver, no framework. Every answer is computed from the made-up data files in
 * stubs/server/data (laid out as SiteData describes, keys as in stubs/server/FORMAT.md) and the
 * request; nothing is canned.
 *
 * Tests start it in-process with ContentServer.start(0) and point the app at it through the app's
 * own settings: ApiUrls.setApiBase("127.0.0.1:" + server.getPort() + "/api"), ApiUrls.setSecure(false).
 * By hand: java server.ContentServer [port] [dataDir].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContentServer {

    /** Answers one endpoint family; throw NotFound for a missing thing. */
    public interface Endpoint {
        void handle(Call call) throws Exception;
    }

    /** A 404 answer. */
    public static class NotFound extends Exception {
        public NotFound(String what) {
            super(what);
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    public final SiteData data;

    private ContentServer(int port, File dataDir) throws IOException {
        data = new SiteData(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        registerEndpoints();
    }

    /**
     * The one registration list: path prefix -> endpoint family. The longest prefix wins, so
     * "/api/apps/" takes the site lists and "/api/app" the site app.
     */
    private void registerEndpoints() {
        add("/api/apps/", new SitesHandler(data));
        add("/api/app", new AppHandler(data));
        add("/api/maps", new MapsHandler(data));
        add("/api/placemarks", new MapsHandler(data));
        add("/api/pages/", new PagesHandler(data));
        add("/api/list", new PagesHandler(data));
        add("/api/search", new PagesHandler(data));
        add("/api/devices/", new DevicesHandler(data));
        add("/api/login/", new LoginHandler(data));
        add("/api/locations", new LocationsHandler(data));
        add("/api/route", new RouteHandler(data));
        add("/files/", new FilesHandler(data));
    }

    /** Adds an endpoint family under a path prefix (later issues add theirs here or through this). */
    public void add(String prefix, final Endpoint endpoint) {
        http.createContext(prefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Call call = new Call(exchange);
                try {
                    endpoint.handle(call);
                } catch (NotFound e) {
                    call.send(404, "text/plain", ("Not found: " + e.getMessage()).getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    call.send(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on the loopback address over the data in stubs/server/data; port 0 picks a free port. */
    public static ContentServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        ContentServer server = new ContentServer(port, dataDir);
        server.http.start();
        return server;
    }

    /** The data folder: system property content.data, else stubs/server/data under the working directory. */
    static File defaultDataDir() {
        String dir = System.getProperty("content.data");
        return new File(dir != null ? dir : "stubs/server/data");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the address that {base} stands for in the data. */
    public String getBaseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** "127.0.0.1:port/api", the value for ApiUrls.setApiBase. */
    public String getApiBase() {
        return getBaseUrl().substring("http://".length()) + "/api";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ContentServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("Content API stand-in on http://" + server.getApiBase() + "/");
        // The server's threads are daemons (tests end without stopping it): keep this one alive.
        Thread.currentThread().join();
    }

    /** One request: its path, query parameters and the answer. */
    public static class Call {
        public final HttpExchange exchange;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        /** "http://host:port" as the client addressed this server; replaces {base} in the data. */
        public final String base;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    // The app sends most values unencoded; keep a value as sent when it does not decode.
                    query.put(decode(key), decode(value));
                }
            }
            List<String> host = exchange.getRequestHeaders().get("Host");
            InetSocketAddress local = exchange.getLocalAddress();
            base = "http://" + (host != null && !host.isEmpty() ? host.get(0)
                    : local.getAddress().getHostAddress() + ":" + local.getPort());
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The parameter's value, or "" when absent. */
        public String param(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        public boolean flag(String name) {
            return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
        }

        public void header(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        public void sendJson(Object json) throws IOException {
            send(200, "application/json; charset=utf-8", String.valueOf(json).getBytes("UTF-8"));
        }

        public void send(int status, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }
    }
}
