/*
 * Tests Http.doHttpPost against a LoopbackServer on a free port. The parameter string is
 * "key,value" pairs split by ";". The callback gets "200" plus the body, or "201" plus a message
 * when the post fails, and the callback may be left out.
 */
package com.vellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	private LoopbackServer server;
	private final AtomicReference<String> result = new AtomicReference<>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, read back with port().
		server = new LoopbackServer(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void postsOnlyWellFormedPairsAndReportsTheBody() throws Exception {
		server.reply = "ok";
		// "b" has one part and "c,2,3" has three, so only a=1 is sent.
		Http.doHttpPost("http://127.0.0.1:" + server.port() + "/post", "a,1;b;c,2,3", result::set);
		LoopbackServer.waitFor(() -> result.get() != null);
		assertEquals("200ok", result.get());
		assertEquals(Map.of("a", "1"), server.forms.get(0));
	}

	@Test
	public void postsWithoutACallback() throws Exception {
		Http.doHttpPost("http://127.0.0.1:" + server.port() + "/post", "k,v");
		LoopbackServer.waitFor(() -> !server.forms.isEmpty());
		assertEquals(Map.of("k", "v"), server.forms.get(0));
	}

	@Test
	public void reportsAFailedPostWith201() throws Exception {
		int port;
		// The socket is closed before the post, so nothing listens on that port and the connection
		// fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Http.doHttpPost("http://127.0.0.1:" + port + "/post", "a,1", result::set);
		LoopbackServer.waitFor(() -> result.get() != null);
		// The length check requires some text after the code.
		assertTrue(result.get(), result.get().startsWith("201") && result.get().length() > 3);
	}
}
