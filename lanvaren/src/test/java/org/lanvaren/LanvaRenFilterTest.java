/*
 * End to end through LanvaRenFilter as web.xml declares it, in an embedded Jetty: the rules it
 * loads and the requests it logs, reject / redirect / pass, the built-in 414 and 400, delay holds,
 * pacing, the Prometheus scrape, the OTLP push and the dashboard streams.
 */
package org.lanvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.metrics.FcMetricsExport;

/**
 * Every test shares one server started once, along with the rules, pace schedules and rate-limit
 * buckets it holds, so a test must not rely on buckets the others leave untouched.
 */
class LanvaRenFilterTest {

	@TempDir
	static Path conf;

	/**
	 * HTTP/1.1 is fixed so the client sends plain requests to the cleartext port without trying an
	 * HTTP/2 upgrade.
	 */
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static Server server;
	private static int port;
	/**
	 * Holds what the node logged while the server started, which includes the rule list the filter
	 * printed on load.
	 */
	private static String startLog;

	@BeforeAll
	static void start() throws Exception {
		// A URI of 121 characters, as in the 414 test, is over the 100 set here, and one held
		// request per client is what makes the third /crowd request refused.
		Files.writeString(conf.resolve("front-cache.properties"),
				"front-cache.metrics.export=prometheus\nfront-cache.max-request-uri-length=100\n"
				+"front-cache.guard-rules.delay.max-held-per-client=1\n");
		// Eight rules are written here, which with the two built-in ones gives the count of 10 the
		// log test expects.
		Files.writeString(conf.resolve("guard-rules.conf"), String.join("\n",
				"deny | path=/deny | reject:403 go away",
				"move | path=/old | redirect:301 /new",
				"slow | path=/slow | delay:300ms",
				"slowdeny | path=/slowdeny | delay:300ms => reject:451 later",
				"paced | path=/paced | pace:1/3s max-wait=3s",
				"crowd | path=/crowd | pace:1/2s max-wait=10s",
				"limited | path=/limited ; rate>1/10s | reject:429",
				"watch | path=/watched | reject:403 | dry-run"));
		// Set before the server starts, because starting the server runs the filter's init.
		System.setProperty("front-cache.conf", conf.toString());
		// Port 0 has the system pick a free port; the real one is read back from the connector
		// once the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// With parent-first loading, the webapp uses the test's own classes, so the static
		// FcMetricsExport the OTLP test stops and starts is the one the filter runs.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		startLog = logOf(() -> {
			server.start();
			return null;
		});
		port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		// the filter's destroy stops the engine, the export and the holds
		server.stop();
		System.clearProperty("front-cache.conf");
	}

	@Test
	void logsTheLoadedRulesAndEachGuardedRequest() throws Exception {
		// The leading spaces match the indent each rule gets when the load log lists it.
		assertTrue(startLog.contains("Guard rules loaded: 10 (2 built-in)"), startLog);
		assertTrue(startLog.contains("   deny | path=/deny | reject:403"), startLog);
		assertTrue(startLog.contains("   paced | path=/paced | pace:1/3s max-wait=3s"), startLog);
		String log = logOf(() -> get("/deny"));
		assertTrue(log.contains("GET /deny guard: deny:rejected"), log);
		log = logOf(() -> get("/watched"));
		assertTrue(log.contains("GET /watched guard: watch:dry-run"), log);
		log = logOf(() -> get("/plain"));
		assertFalse(log.contains("guard:"), log);
	}

	@Test
	void answersRejectAndRedirectAndPassesTheRest() throws Exception {
		HttpResponse<String> r = get("/deny");
		assertEquals(403, r.statusCode());
		assertEquals("go away", r.body());
		r = get("/old");
		assertEquals(301, r.statusCode());
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/new"), r.headers().toString());
		// A 404 from the empty webapp shows that a request got past the guard.
		assertEquals(404, get("/new").statusCode());
		// a dry run only logs
		assertEquals(404, get("/watched").statusCode());
	}

	@Test
	void refusesOverLongURIsAndMalformedQueries() throws Exception {
		HttpResponse<String> r = get("/"+"a".repeat(120));
		assertEquals(414, r.statusCode());
		assertEquals("414 Request-URI Too Long", r.body());
		// A well-formed escape passes the guard; only the malformed one below draws the built-in
		// 400.
		assertEquals(404, get("/q?a=%20").statusCode());
		// java.net.URI refuses %zz, so this one goes over a plain socket
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("GET /q?a=%zz HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer.startsWith("HTTP/1.1 400 ") && answer.endsWith("\r\n\r\n400 Bad Request"), answer);
		}
	}

	@Test
	void holdsDelayedRequestsThenServesOrRejects() throws Exception {
		long start = System.nanoTime();
		assertEquals(404, get("/slow").statusCode());
		// The hold must last at least the 300ms of the delay: action.
		assertTrue(300<=millisSince(start));
		start = System.nanoTime();
		HttpResponse<String> r = get("/slowdeny");
		assertTrue(300<=millisSince(start));
		assertEquals(451, r.statusCode());
		assertEquals("later", r.body());
	}

	/**
	 * With pace:1/3s the interval is 3,000,000 microseconds. All five requests share one client,
	 * so the first gets wait 0, the second waits 3s (exactly the max-wait, so it is held), and
	 * from the third on the wait is about 6s, which is refused.
	 */
	@Test
	void pacesABurstAndRefusesPastMaxWait() throws Exception {
		AtomicReference<List<HttpResponse<String>>> burst = new AtomicReference<>();
		long start = System.nanoTime();
		String log = logOf(() -> {
			List<CompletableFuture<HttpResponse<String>>> sent = IntStream.range(0, 5)
					.mapToObj(i -> client.sendAsync(request("/paced"), HttpResponse.BodyHandlers.ofString())).toList();
			burst.set(sent.stream().map(CompletableFuture::join).toList());
			return null;
		});
		// one served at once, one held for its turn, the rest refused
		assertTrue(2900<=millisSince(start));
		assertTrue(log.contains("GET /paced guard: paced:paced"), log);
		assertEquals(List.of(404, 404, 429, 429, 429), burst.get().stream().map(HttpResponse::statusCode).sorted().toList());
		for (HttpResponse<String> r : burst.get()) {
			if (429!=r.statusCode()) continue;
			assertEquals("429 Too Many Requests", r.body());
			// A refused request must name a positive Retry-After; a missing header parses as 0 and
			// fails.
			assertTrue(0<Integer.parseInt(r.headers().firstValue("Retry-After").orElse("0")));
		}
	}

	@Test
	void refusesAPacedRequestThereIsNoRoomToHold() throws Exception {
		// one held per client: the third of a burst waits within max-wait, but cannot be held
		List<HttpResponse<String>> burst = IntStream.range(0, 3)
				.mapToObj(i -> client.sendAsync(request("/crowd"), HttpResponse.BodyHandlers.ofString())).toList()
				.stream().map(CompletableFuture::join).toList();
		// The interval is 2s, so the third request's 4s wait fits within max-wait=10s, but the cap
		// of one held request per client refuses it.
		assertEquals(List.of(404, 404, 429), burst.stream().map(HttpResponse::statusCode).sorted().toList());
		HttpResponse<String> refused = burst.stream().filter(r -> 429==r.statusCode()).findFirst().get();
		// the turn 2s or 4s away, whichever request the slot went to
		int retryAfter = Integer.parseInt(refused.headers().firstValue("Retry-After").orElse("0"));
		// The lower bound of 1 allows for a wait just under 2s being rounded down.
		assertTrue(1<=retryAfter && 4>=retryAfter, "Retry-After "+retryAfter);
	}

	@Test
	void scrapesGuardAndCommandSeries() throws Exception {
		get("/deny");
		get("/plain");
		HttpResponse<String> r = get("/fc-metrics");
		assertEquals(200, r.statusCode());
		String scrape = r.body();
		// The [1-9] requires each series to start with a non-zero digit, that is, to have counted
		// at least once.
		assertTrue(scrape.matches("(?s).*\nlanvaren_guard_requests_total\\{outcome=\"rejected\"\\} [1-9].*"), scrape);
		assertTrue(scrape.matches("(?s).*\nlanvaren_guard_actions_total\\{name=\"deny\",result=\"rejected\"\\} [1-9].*"), scrape);
		assertTrue(scrape.matches("(?s).*\nlanvaren_command_events_total\\{command=\"Cache-Input\",event=\"success\"\\} [1-9].*"), scrape);
	}

	@Test
	void pushesToAnOtlpReceiver() throws Exception {
		CountDownLatch posted = new CountDownLatch(1);
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/v1/metrics", exchange -> {
			// ISO-8859-1 maps every byte to one char, so the binary body can be searched for the
			// ASCII metric names.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			if (body.contains("lanvaren.guard.requests") && body.contains("lanvaren.command.events")
					&& body.contains("lanvaren.guard.ratelimit.takeovers")) posted.countDown();
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		// the export mode is read when it starts, as the filter's init starts it
		FcMetricsExport.stop();
		System.setProperty("front-cache.metrics.export", "otlp");
		System.setProperty("front-cache.metrics.otlp.url", "http://127.0.0.1:"+receiver.getAddress().getPort()+"/v1/metrics");
		System.setProperty("front-cache.metrics.otlp.step", "1s");
		try {
			FcMetricsExport.start();
			// no scrape with OTLP alone, and so none binds what the requests below bring in
			assertEquals(404, get("/fc-metrics").statusCode());
			get("/deny");
			// the rate rule's first request makes its bucket, and is served
			assertEquals(404, get("/limited").statusCode());
			// With a 1s step, several pushes fit in the 10s the test waits for one that carries
			// all three names.
			assertTrue(posted.await(10, TimeUnit.SECONDS));
		}
		finally {
			FcMetricsExport.stop();
			System.clearProperty("front-cache.metrics.export");
			System.clearProperty("front-cache.metrics.otlp.url");
			System.clearProperty("front-cache.metrics.otlp.step");
			// Restarting without the overrides brings back the prometheus export from the
			// properties file for the tests that follow.
			FcMetricsExport.start();
			receiver.stop(0);
		}
	}

	@Test
	@Timeout(30)
	void streamsDashboardFrames() throws Exception {
		get("/plain");
		// Both paths must stream the same two frame types.
		for (String path : List.of("/fc-dashboard.stream", "/hystrix.stream")) {
			HttpResponse<Stream<String>> r = client.send(request(path), HttpResponse.BodyHandlers.ofLines());
			assertEquals(200, r.statusCode());
			assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
			Set<String> seen = new HashSet<>();
			try (Stream<String> lines = r.body()) {
				// The event stream does not end, so anyMatch reads only until both frames have
				// been seen, and closing the lines then drops the connection; the @Timeout bounds
				// the wait if a frame never comes.
				assertTrue(lines.anyMatch(line -> {
					if (line.startsWith("data: {\"type\":\"LanvarenGuard\"")) seen.add("guard");
					if (line.startsWith("data: {\"type\":\"HystrixCommand\",\"name\":\"Cache-Input\"")) seen.add("input");
					return 2==seen.size();
				}), path+" ended before both frames: "+seen);
			}
		}
	}

	private static HttpRequest request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:"+port+path)).build();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return client.send(request(path), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The value is truncated to whole milliseconds.
	 */
	private static long millisSince(long nanos) {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-nanos);
	}

	/** What the node logs (slf4j-simple writes to System.err) while the action runs. */
	private static String logOf(Callable<?> action) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each log line reach the buffer as soon as it is written.
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.call();
		}
		finally {
			// Restored in finally, so a failing action does not leave stderr redirected for later
			// tests.
			System.setErr(err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
