/*
 * Tests the guard rule file as GuardRuleEngine loads and evaluates it: first match wins behind
 * the built-in 414/400 rules, allow, dry run, delay, redirect, rate>, pace: and challenge rules,
 * ext: rule errors, bad lines (load and validate), and the parser's read-back form.
 */
package org.lanvaren.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.GuardPaceRegistry;
import org.lanvaren.plugin.event.ConfigReloaded;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.host.FcEventBus;

class GuardRuleEngineTest {

	/**
	 * Property holding the hosts that redirect targets may name; the load and validate tests set
	 * it and clear it afterwards.
	 */
	private static final String ALLOWED_HOSTS = "front-cache.guard-rules.allowed-redirect-hosts";

	/** A GET on port 8080; nothing else is asked of it. */
	private static final HttpServletRequest REQUEST = (HttpServletRequest)Proxy.newProxyInstance(
			GuardRuleEngineTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> "getMethod".equals(method.getName()) ? "GET"
					: "getServerPort".equals(method.getName()) ? 8080 : null);

	/**
	 * JUnit gives each test a fresh directory, and engine writes the rule file there.
	 */
	@TempDir
	Path conf;

	/**
	 * The engine reads these as system properties, so each is cleared to keep one test's settings
	 * out of the next.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("front-cache.conf");
		System.clearProperty(ALLOWED_HOSTS);
		System.clearProperty("front-cache.default-domain");
	}

	/**
	 * The file is written and front-cache.conf is pointed at its directory before the constructor
	 * runs, because the engine loads the rule file while it is being built. maxLength is the URI
	 * length at which the built-in 414 rule starts to fire.
	 */
	private GuardRuleEngine engine(int maxLength, String... lines) throws Exception {
		Files.write(conf.resolve(GuardRuleEngine.GUARD_RULES_CONFIG_FILE), Arrays.asList(lines));
		System.setProperty("front-cache.conf", conf.toString());
		return new GuardRuleEngine(maxLength);
	}

	/** The context as LanvaRenFilter.contextOf builds it. */
	private static RequestContext ctx(String uri, String query, String client) {
		// The query string carries its leading "?", so ${query} expands with it and it counts
		// toward the URI length.
		RequestContext ctx = new RequestContext();
		ctx.setRequest(REQUEST);
		ctx.setRequestType("toplevel");
		ctx.setRequestURI(uri);
		ctx.setRequestQueryString((null!=query) ? "?"+query : "");
		ctx.setLanvaRenHost("shop.example");
		ctx.setLanvaRenProtocol("http");
		ctx.setRateLimitKey(client);
		return ctx;
	}

	@Test
	void firstMatchWinsBehindTheBuiltInRules() throws Exception {
		// The default domain is the public host that sanitizeTarget moves a foreign URL onto, as
		// in the assertion at the end of this test.
		System.setProperty("front-cache.default-domain", "shop.example");
		GuardRuleEngine engine = engine(24,
				"wd-trial | path=/d* | reject:403 | dry-run",
				"wd-open | path=/shop/open | allow",
				"wd-slow | path=/shop/slow | delay:200ms",
				"wd-deny | path=/shop* | reject:403 Forbidden",
				"wd-moved | path=/old | redirect:301 /new${query}");

		// 414 before 400, both before the file's rules
		GuardOutcome o = engine.evaluate(ctx("/shop/x", "a=%zz&pad=123456789", "c1"));
		// "/shop/x" plus "?a=%zz&pad=123456789" is 7 + 20 = 27 characters, over the 24 allowed, so
		// the too-long rule wins although the escape %zz is also bad.
		assertEquals(GuardRuleEngine.RULE_URI_TOO_LONG, o.getRule().getName());
		assertEquals(414, o.getAction().getStatus());
		// "/shop/x?a=%zz" is 13 characters, within the bound, so the bad escape now gives the 400
		// rule.
		o = engine.evaluate(ctx("/shop/x", "a=%zz", "c1"));
		assertEquals(GuardRuleEngine.RULE_BAD_REQUEST, o.getRule().getName());
		assertEquals(400, o.getAction().getStatus());
		// exactly the maximum is not too long
		o = engine.evaluate(ctx("/shop/x", "p=12345678901234", "c1"));
		// "/shop/x?p=12345678901234" is 7 + 17 = 24 characters. wd-trial's /d* does not match, so
		// wd-deny does, and the text after its status becomes the response body.
		assertEquals("wd-deny", o.getRule().getName());
		assertEquals("Forbidden", o.getAction().getBody());
		assertEquals("wd-deny:rejected", o.logSummary());

		// An allow match ends the search without answering, so the outcome is not terminal and
		// names the rule that let it pass.
		o = engine.evaluate(ctx("/shop/open", null, "c1"));
		assertFalse(o.isTerminal());
		assertEquals("wd-open", o.getAllowRule().getName());
		assertEquals("wd-open:allowed", o.logSummary());

		// a delay holds; the rule below settles
		o = engine.evaluate(ctx("/shop/slow", null, "c1"));
		// The delay is recorded as a hold and the search goes on down the file. The summary lists
		// the delay before the rule that settled the request.
		assertEquals("wd-deny", o.getRule().getName());
		assertEquals(200, o.getHoldMillis());
		assertEquals("wd-slow", o.getHoldRule().getName());
		assertEquals("wd-slow:delayed,wd-deny:rejected", o.logSummary());

		// "/d" matches wd-trial's /d*, but a dry-run rule is only reported, so the request is not
		// stopped.
		o = engine.evaluate(ctx("/d", null, "c1"));
		assertFalse(o.isTerminal());
		assertEquals("wd-trial:dry-run", o.logSummary());

		o = engine.evaluate(ctx("/old", "x=1", "c1"));
		assertEquals(301, o.getAction().getStatus());
		// ${query} brings its own "?", so "/new" plus "?x=1" gives "/new?x=1".
		assertEquals("/new?x=1", o.getResolvedTarget());
		// a foreign URL in a parameter moves onto the public domain at its host, after the userinfo
		assertEquals("/new?next=https%3A%2F%2Fteam.other.example%40shop.example%2Fx",
				engine.sanitizeTarget(o.getRule(), "/new?next=https://team.other.example@other.example/x"));

		// When nothing matches, the shared CONTINUE instance is returned and no new outcome is
		// built.
		assertSame(GuardOutcome.CONTINUE, engine.evaluate(ctx("/elsewhere", null, "c1")));
	}

	@Test
	void badLinesAreSkippedByLineNumberAndValidateNamesThem() throws Exception {
		System.setProperty(ALLOWED_HOSTS, "ok.example");
		String[] lines = {
				"# comment",
				"",
				"wd-first | path=/a | reject:403",
				"wd-typo | path=/b | frobnicate",
				"wd-off | path=/c | redirect:302 https://evil.example/x",
				"wd-loop | path=/l* | redirect:302 https://${host}/l/x",
				"wd-pace-loop | path=/p* | pace:1/1s else redirect:302 https://ok.example/p/",
				"wd-zero | path=/z | delay:0ms",
				"wd-reversed | path=/z | delay:2s..1s",
				"wd-long | path=/z | delay:21s",
				"wd-held-allow | path=/z | delay:1s => allow",
				"wd-held-else | path=/z | pace:1/1s else delay:1s => reject:403",
				"wd-ch-allow | path=/z | challenge pow else allow",
				"wd-on | path=/o | redirect:302 https://OK.example/x" };

		// The test reaches FcEventBus.listen through reflection. It is static, so it is invoked
		// with a null target, and it returns the Runnable that removes the listener.
		Method listen = FcEventBus.class.getDeclaredMethod("listen", Consumer.class);
		listen.setAccessible(true);
		List<FcEvent> events = new ArrayList<FcEvent>();
		Runnable off = (Runnable)listen.invoke(null, (Consumer<FcEvent>)events::add);
		GuardRuleEngine engine;
		try {
			engine = engine(8192, lines);
		}
		finally {
			// The listener is removed in finally so it cannot outlive the test when construction
			// throws.
			off.run();
		}

		List<String> names = new ArrayList<String>();
		for (GuardRule r : engine.getRules()) names.add(r.getName());
		// The two built-in rules always come first. Of the file's rules only wd-first and wd-on
		// load, and every bad line is left out instead of failing the load.
		assertEquals(List.of(GuardRuleEngine.RULE_URI_TOO_LONG, GuardRuleEngine.RULE_BAD_REQUEST, "wd-first", "wd-on"), names);

		List<String> problems = engine.validate(String.join("\n", lines));
		List<String> numbers = new ArrayList<String>();
		for (String p : problems) numbers.add(p.substring(0, p.indexOf(':')));
		assertEquals(List.of("line 4", "line 5", "line 6", "line 7", "line 8", "line 9", "line 10", "line 11", "line 12", "line 13"), numbers);
		assertTrue(problems.get(1).contains(ALLOWED_HOSTS), problems.get(1));
		assertTrue(problems.get(2).contains("infinite redirect loop"), problems.get(2));
		assertTrue(problems.get(3).contains("infinite redirect loop"), problems.get(3));

		// the load reported the same lines with the reload event
		List<String> reasons = null;
		// If several reloads were published, the last one's reasons are kept.
		for (FcEvent e : events) if (e instanceof ConfigReloaded) reasons = ((ConfigReloaded)e).reasons();
		List<String> expected = new ArrayList<String>();
		// The load reports the same messages as validate, but with "line " replaced by the rule
		// file's name and a colon.
		for (String p : problems) expected.add(p.replaceFirst("^line ", GuardRuleEngine.GUARD_RULES_CONFIG_FILE+":"));
		assertEquals(expected, reasons);
	}

	@Test
	void parsedRuleReadsBackAsItself() {
		// The parser gets the allowed redirect hosts itself, so the redirect to ok.example on rule
		// c parses.
		GuardRuleParser parser = new GuardRuleParser(Set.of("ok.example"));
		for (String line : new String[] {
				"a | path=/a* ; host=Shop.example | reject:403 | dry-run | on-error=allow | trap",
				"b |  | allow",
				"c | rate>5/10s@shared ; ext:bot.score | redirect:302 https://ok.example/x?y=1",
				"d | rate>5/1500ms | delay:500ms..2s",
				"e | path=/e | delay:1s => redirect:307 /wait",
				"f | path=/f | challenge pow else delay:250ms => reject:429",
				"g | path=/g | challenge pow",
				"h | path=/h | pace:10/1s@pool max-wait=500ms tolerance=50ms else reject:503",
				"i | path=/i | pace:2/1s" }) {
			GuardRule rule = parser.parse(line);
			// toString gives back the exact input, including the empty condition of b, the
			// "Shop.example" host as written, the ranges and the else and => chains.
			assertEquals(line, rule.toString());
		}
	}

	@Test
	void rateLimitCountsEachClientWithinItsWindow() throws Exception {
		// rate>2/3s lets a client make two requests in three seconds, and wd-rate rejects the
		// third.
		GuardRuleEngine engine = engine(8192, "wd-rate | path=/r ; rate>2/3s | reject:429");
		assertFalse(engine.evaluate(ctx("/r", null, "10.0.0.1")).isTerminal());
		assertFalse(engine.evaluate(ctx("/r", null, "10.0.0.1")).isTerminal());
		assertEquals(429, engine.evaluate(ctx("/r", null, "10.0.0.1")).getAction().getStatus());
		assertFalse(engine.evaluate(ctx("/r", null, "10.0.0.2")).isTerminal());
		// no key, no client to count
		assertFalse(engine.evaluate(ctx("/r", null, null)).isTerminal());
		Thread.sleep(3100);
		assertFalse(engine.evaluate(ctx("/r", null, "10.0.0.1")).isTerminal());
	}

	@Test
	void paceHoldsWithinMaxWaitAndRefusesPastIt() throws Exception {
		GuardRuleEngine engine = engine(8192,
				"wd-pace | path=/p | pace:1/4s max-wait=5s",
				"wd-pace-else | path=/e | pace:1/10s max-wait=0s else redirect:302 /busy",
				"wd-pace-dry | path=/f | pace:1/4s max-wait=5s | dry-run");

		// the first turn is free
		assertSame(GuardOutcome.CONTINUE, engine.evaluate(ctx("/p", null, "c1")));
		// The second request from c1 has its turn one four-second interval after the first, which
		// is within max-wait=5s, so it is held instead of refused.
		RequestContext second = ctx("/p", null, "c1");
		GuardOutcome held = engine.evaluate(second);
		assertFalse(held.isTerminal());
		// The hold is that interval less the time already spent, so the bounds leave room for the
		// time the test takes between calls.
		assertTrue(2000<held.getHoldMillis() && 4000>=held.getHoldMillis(), "held "+held.getHoldMillis());
		assertEquals("wd-pace", held.getPaceRule().getName());
		assertEquals("wd-pace", held.getHoldRule().getName());
		assertEquals("wd-pace:paced", held.logSummary());

		RequestContext third = ctx("/p", null, "c1");
		// This turn would be two intervals, about eight seconds, away. That is past max-wait, and
		// with no else the rule answers 429.
		GuardOutcome refused = engine.evaluate(third);
		assertEquals("wd-pace", refused.getRule().getName());
		assertEquals(429, refused.getAction().getStatus());
		// its turn was two intervals on, more than max-wait away
		assertTrue(6<=third.getGuardRetryAfterSeconds() && 8>=third.getGuardRetryAfterSeconds(), "Retry-After "+third.getGuardRetryAfterSeconds());
		// The registry keeps refusal counts by rule name; the value 1 holds only if no other
		// refusal was counted under this name.
		assertEquals(1, GuardPaceRegistry.getRefused("wd-pace"));
		// c2 has its own turns, so its first request passes at once.
		assertSame(GuardOutcome.CONTINUE, engine.evaluate(ctx("/p", null, "c2")));
		// the refused request took no turn: one interval on, the next is held again
		Thread.sleep(4000);
		assertFalse(engine.evaluate(ctx("/p", null, "c1")).isTerminal());

		// no room to hold: the held outcome becomes the refusal
		GuardOutcome refusal = engine.paceRefusal(held, second);
		// paceRefusal turns the held outcome into the 429 that the pace rule would give, for when
		// the request cannot be held.
		assertEquals("wd-pace", refusal.getRule().getName());
		assertEquals(429, refusal.getAction().getStatus());
		// Retry-After rounds the hold up to whole seconds, so a hold of 3500 ms gives 4.
		assertEquals((held.getHoldMillis()+999)/1000, second.getGuardRetryAfterSeconds());
		// An outcome without a pace rule has nothing to refuse.
		assertNull(engine.paceRefusal(GuardOutcome.CONTINUE, second));

		// With max-wait=0s the second request cannot wait, so the else redirect answers it.
		engine.evaluate(ctx("/e", null, "c1"));
		GuardOutcome busy = engine.evaluate(ctx("/e", null, "c1"));
		assertEquals(302, busy.getAction().getStatus());
		assertEquals("/busy", busy.getResolvedTarget());

		// a dry run holds nothing but reports the hold it would have applied
		engine.evaluate(ctx("/f", null, "c1"));
		RequestContext dryCtx = ctx("/f", null, "c1");
		GuardOutcome dry = engine.evaluate(dryCtx);
		assertFalse(dry.isTerminal());
		assertEquals(0, dry.getHoldMillis());
		assertEquals("wd-pace-dry:dry-run", dry.logSummary());
		// dryRunHoldMillis works out the hold the dry-run match would have applied, over two
		// seconds as with wd-pace above.
		assertTrue(2000<dry.dryRunHoldMillis(dry.getDryRunMatches().get(0), dryCtx));
	}

	@Test
	void unservedChallengeAndExtConditionRefuseNobodyWrongly() throws Exception {
		// GuardTraffic is one shared instance, so the error count is compared with the value read
		// before the engine was built.
		GuardTraffic traffic = GuardTraffic.getInstance();
		long errors = traffic.getTotal(GuardTraffic.Count.RULE_ERROR);
		GuardRuleEngine engine = engine(8192,
				"wd-ch-else | path=/c1 | challenge pow else reject:403",
				"wd-ch-dry | path=/c2 | challenge pow",
				"wd-ext | ext:bot.score | reject:403");
		// the start-up probes reach wd-ext, but count no rule error
		assertEquals(errors, traffic.getTotal(GuardTraffic.Count.RULE_ERROR));
		// The ext: condition cannot be answered, so wd-ext does not fire. The request continues,
		// and the failure adds exactly one rule error.
		assertSame(GuardOutcome.CONTINUE, engine.evaluate(ctx("/x", null, "c1")));
		assertEquals(errors+1, traffic.getTotal(GuardTraffic.Count.RULE_ERROR));

		// The challenge cannot be served, so the else reject:403 answers instead.
		GuardOutcome o = engine.evaluate(ctx("/c1", null, "c1"));
		assertEquals("wd-ch-else", o.getRule().getName());
		assertEquals(403, o.getAction().getStatus());
		// With no else to fall back on, the unserved challenge is only reported as a dry run and
		// the request goes on.
		o = engine.evaluate(ctx("/c2", null, "c1"));
		assertFalse(o.isTerminal());
		assertEquals("wd-ch-dry:dry-run", o.logSummary());
	}

	@Test
	void redirectPlaceholdersAndHoldBooking() {
		// ${host} and ${uri} come from the context and ${query} keeps its "?". ${url} adds the
		// http protocol and REQUEST's port 8080, and ${url:enc} is the same URL percent-encoded.
		assertEquals("https://shop.example/in?u=/a&q=?x=1&b=http://shop.example:8080/a?x=1&e=http%3A%2F%2Fshop.example%3A8080%2Fa%3Fx%3D1",
				GuardAction.redirect(302, "https://${host}/in?u=${uri}&q=${query}&b=${url}&e=${url:enc}").resolveTarget(ctx("/a", "x=1", "c1")));

		// own carries its own 300 ms hold on top of a reject, while lane is a plain 300 ms delay.
		GuardRule own = new GuardRule("own", List.of(), GuardAction.reject(403, "403").withDelay(300, 300), false);
		GuardRule lane = new GuardRule("lane", List.of(), GuardAction.delay(300, 300), false);
		GuardOutcome held = GuardOutcome.terminal(own, null, null).holding(300);
		// a tie keeps the outcome's own hold, a longer one takes over
		assertSame(own, held.passing(List.of(lane), List.of(lane), lane, 300).getHoldRule());
		// A longer passing hold of 500 ms replaces own's 300 ms, and lane's delay is listed before
		// own's rejection.
		GuardOutcome longer = held.passing(List.of(lane), List.of(lane), lane, 500);
		assertSame(lane, longer.getHoldRule());
		assertEquals(500, longer.getHoldMillis());
		assertEquals("lane:delayed,own:rejected", longer.logSummary());
		// a challenge answers at once: it takes no hold
		GuardRule ch = new GuardRule("ch", List.of(), GuardAction.challenge("pow", null), false);
		GuardOutcome challenged = GuardOutcome.challenge(ch, "/fc-x/cap/", "cap", null);
		assertSame(challenged, challenged.passing(List.of(lane), List.of(lane), lane, 500));
	}
}
