/*
 * Stand-in for the OMIE market server and the weather service, which cannot be had here.
 * It serves the files of a folder: the file named by the last part of the request path
 * (marginalpdbc_yyyyMMdd.1) or, where the query has localidad=ID, the file ID.xml; 404 when there is none.
 *
 * Start: java stubs/MarketWeatherStub.java <folder> [port, 8090 by default]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MarketWeatherStub {

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> serve(exchange, folder));
		server.start();
		System.out.println("Serving " + folder.toAbsolutePath() + " on http://localhost:" + port + "/");
	}

	private static void serve(HttpExchange exchange, Path folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String param : query.split("&")) {
				if (param.startsWith("localidad=")) {
					name = param.substring("localidad=".length()) + ".xml";
				}
			}
		}
		Path file = folder.resolve(name);
		boolean found = !name.isEmpty() && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : ("Not found: " + name).getBytes();
		System.out.println(exchange.getRequestURI() + " -> " + (found ? file : "404"));
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
