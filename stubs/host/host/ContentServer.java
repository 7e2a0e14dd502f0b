/*
 * Stand-in for the app's content server (languages.json, cities.json, the city databases and
 * pictures): serves a folder of files by path on 127.0.0.1 port 80, whatever the host name, and
 * answers 404 for what the folder lacks. stubs/hosts points every host the app names here.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ContentServer {
	/** The served folder of the stand-in: stubs/content. */
	public static final File CONTENT = new File("stubs/content");

	private static HttpServer server;
	private static volatile File root = CONTENT;

	/** Starts the server once, then serves the given folder. */
	public static synchronized void serve(File folder) throws IOException {
		root = folder;
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File base = root.getCanonicalFile();
				File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(base.getPath() + File.separator)) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}
}
