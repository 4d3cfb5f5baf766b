/*
 * Stand-in for the licence server (http://license-server.example/key/verify.php), which can't be
 * had here. It holds no key and answers every verification with a refusal, so no licence key
 * passes. Runs point license-server.example at this machine through stubs/hosts; the run that
 * needs it starts it on port 80.
 */
package fr.belrebex.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/key/verify.php", exchange -> {
			byte[] answer = "REFUSED\n".getBytes("UTF-8");
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 403 : 405, answer.length);
			OutputStream body = exchange.getResponseBody();
			body.write(answer);
			body.close();
		});
		server.start();
		return server;
	}
}
