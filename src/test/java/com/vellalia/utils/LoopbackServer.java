package com.vellalia.utils;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** A loopback HTTP server for the tests: keeps each request's path and form, answers with reply. */
public class LoopbackServer {

	public final List<String> paths = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
	public volatile String reply = "";
	private final HttpServer server;

	public LoopbackServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new TreeMap<>();
			// Pieces without "=" are dropped, and the limit of 2 keeps any "=" inside a value.
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
			forms.add(form);
			paths.add(exchange.getRequestURI().getPath());
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// With HttpServer, length -1 sends no body while 0 would mean chunked, so an empty
			// reply uses -1.
			exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		// Zero means the server stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Runs the main looper, where responses arrive, until done holds or 20 seconds pass. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round idles the looper, then sleeps 10 ms; at the deadline the assert fails with
		// "timed out".
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
