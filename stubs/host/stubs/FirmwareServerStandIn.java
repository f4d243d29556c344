/*
 * Stand-in for the firmware server: an HTTP server at the address of the winycam.fwserver.url
 * setting serving the files of a folder tree. A page that is not a file there (the info page,
 * e.g. <model folder>/fw_info.html) lists the bb_<project>_<version>.bin files of its folder, one
 * "bb_…bin<br>" line each, as FWManager.getServerFWInfo reads it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FirmwareServerStandIn {
	private final HttpServer mServer;

	public FirmwareServerStandIn(final File folder) throws IOException {
		URI uri = URI.create(System.getProperty("winycam.fwserver.url"));
		mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		mServer.createContext(uri.getPath(), exchange -> {
			String path = exchange.getRequestURI().getPath().substring(uri.getPath().length());
			File f = new File(folder, path);
			File dir = f.isDirectory() ? f : f.getParentFile();
			if (path.contains("..")) {
				exchange.sendResponseHeaders(404, -1);
			} else if (f.isFile()) {
				exchange.sendResponseHeaders(200, f.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			} else if (!path.endsWith(".bin") && dir.isDirectory()) {
				String[] names = dir.list((d, name) -> name.startsWith("bb_") && name.endsWith(".bin"));
				Arrays.sort(names);
				StringBuilder page = new StringBuilder();
				for (String name : names) {
					page.append(name).append("<br>\n");
				}
				byte[] bytes = page.toString().getBytes(StandardCharsets.US_ASCII);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}
}
