// Stand-in for the app's update server, which can't be had: serves the files of a folder over
// HTTP on this machine (UpdateManager asks for version.txt and memo.apk).
// Start: java stubs/updateserver/UpdateServer.java [port, default 8080] [folder, default this one]
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	/**
	 * Serves folder's files on 127.0.0.1:port (0 picks a free port); a missing file answers 404.
	 */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = args.length > 1 ? new File(args[1]) : new File("stubs/updateserver");
		HttpServer server = start(port, folder);
		System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + folder);
	}
}
