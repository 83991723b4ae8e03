/*
 * A test fixture that makes the app see a connected Wi-Fi on which every HTTP request gets the
 * same login page. The constructor marks Wi-Fi connected in the shadowed ConnectivityManager,
 * starts an HttpServer on a free loopback port, then installs a process-wide default ProxySelector
 * that sends every URI through that server as an HTTP proxy. close() puts back the selector
 * captured when the object was built and stops the server, so it belongs in try-with-resources or
 * an @After.
 */
package meridian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host side: a Wi-Fi behind a captive portal. Once started, every request, the connectivity probe
 * too, is answered with the portal's login page (a server on this machine's loopback); close()
 * leaves the Wi-Fi.
 */
public final class Portal implements AutoCloseable {
    private final HttpServer server;
    /**
     * Read at field initialisation, which runs before the constructor body replaces the default,
     * so this is the selector close() restores.
     */
    private final ProxySelector direct = ProxySelector.getDefault();

    public Portal(Context context) throws IOException {
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Port 0 lets the system pick a free port, read back later through getAddress(); a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, so any proxied URL, whatever its host, gets this
        // page.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Sign in to the Wi-Fi</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // The byte length, not the string length, becomes the Content-Length header.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, with any scheme or host, goes to the loopback server, so no request
                // leaves the machine while the portal is up.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() {
        ProxySelector.setDefault(direct);
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
