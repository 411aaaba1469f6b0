/*
 * Stand-in for the app's own server, which commands the cars and charging points: a small HTTP server
 * on 127.0.0.1 answering the app's endpoints from a JSON data file and from state kept in memory.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	private final HttpServer http;
	private final Api api;
	private final File images;

	private StubServer(File data, int port) throws IOException {
		api = new Api(data, this);
		images = new File(data.getAbsoluteFile().getParentFile(), "images");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static StubServer start(File data, int port) throws IOException {
		return new StubServer(data, port);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public String lastCode(String phone) {
		return api.lastCode(phone);
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(new File(args.length > 0 ? args[0] : "stubs/server/data.json"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println(s.url());
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			String[] part = path.split("/");
			byte[] body = null;
			String type = "text/html; charset=UTF-8";
			if (path.startsWith("/images/") && part.length == 3 && part[2].matches("[\\w.-]+") && new File(images, part[2]).isFile()) {
				body = Files.readAllBytes(new File(images, part[2]).toPath());
				type = part[2].endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/page/") && part.length == 4) {
				String html = api.page(part[2], part[3]);
				if (html != null) body = html.getBytes(UTF_8);
			} else if (part.length == 2) {
				Map<String, String> p = form(x.getRequestURI().getRawQuery());
				p.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
				JsonObject r = api.call(part[1], p);
				if (r != null) {
					body = new GsonBuilder().disableHtmlEscaping().create().toJson(r).getBytes(UTF_8);
					type = "application/json; charset=UTF-8";
				}
			}
			int code = body == null ? 404 : 200;
			if (body == null) {
				body = "not found".getBytes(UTF_8);
				type = "text/plain; charset=UTF-8";
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, body.length);
			x.getResponseBody().write(body);
		} finally {
			x.close();
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}
}
