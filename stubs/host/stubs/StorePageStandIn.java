/*
 * Stand-in for the app store's page: an HTTP server at the address of the winycam.store.url
 * setting whose page holds ".htlgb" elements, one of them the store's version of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class StorePageStandIn {
	private final HttpServer mServer;

	public StorePageStandIn(final String version) throws IOException {
		URI uri = URI.create(System.getProperty("winycam.store.url"));
		mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		mServer.createContext(uri.getPath(), exchange -> {
			byte[] page = ("<html><body><div class=\"htlgb\">December 1, 2026</div>"
					+ "<div class=\"htlgb\">" + version + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}
}
