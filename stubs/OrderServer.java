// Stand-in for the channel's order server, which can't be had here: a small working replacement
// for trying the SDK on this machine, not the real server. Uses only the JDK.
//   java stubs/OrderServer.java 8090 o1 o3
// starts it on 127.0.0.1:8090 with orders o1 and o3 paid (they stand for the payment notices that
// a channel's server would get). src/main/assets/qd.json points b_url and s_url at it.
//   POST /budan   appId, qd, ids (comma-joined): answers the ids asked that are paid and not yet
//                 delivered, quoted and comma-joined ("o1","o3"), or an empty body when there are none.
//   POST /deliver appId, qd, orderId: marks that order delivered.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class OrderServer {

	private static final Set<String> paid = ConcurrentHashMap.newKeySet();
	private static final Set<String> delivered = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		paid.addAll(Arrays.asList(args).subList(1, args.length));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/budan", exchange -> {
			Map<String, String> form = form(exchange);
			StringJoiner reply = new StringJoiner(",");
			for (String id : form.getOrDefault("ids", "").split(",")) {
				if (paid.contains(id) && !delivered.contains(id)) {
					reply.add("\"" + id + "\"");
				}
			}
			answer(exchange, "budan " + form + " -> " + reply, reply.toString());
		});
		server.createContext("/deliver", exchange -> {
			Map<String, String> form = form(exchange);
			String orderId = form.getOrDefault("orderId", "");
			delivered.add(orderId);
			answer(exchange, "deliver " + form + " -> " + orderId + " delivered", "ok");
		});
		server.start();
		System.out.println("order server on 127.0.0.1:" + port + ", paid: " + paid);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String log, String body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + log);
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
