/*
 * Builds an ordered list of guard rules and evaluates it for each request, returning a
 * GuardOutcome from the first rule whose action settles the request. The built-in URI-length and
 * malformed-query rejections come first, then the lines parsed from guard-rules.conf. load() runs
 * from the constructor and from reload(). It refreshes the redirect allowlist before parsing,
 * because the parser and the sanitizer both read it, then swaps in the new list and runs the
 * load-time checks. DELAY and PACE matches and dry runs are collected on the side during
 * evaluation and booked onto whichever outcome ends the walk.
 */
package org.lanvaren.guard;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvaren.FCConfig;
import org.lanvaren.core.ClientIpResolver;
import org.lanvaren.core.EvidenceCookies;
import org.lanvaren.core.FCUtils;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.GuardPaceRegistry;
import org.lanvaren.guard.ratelimit.GuardRateLimiterRegistry;
import org.lanvaren.guard.ratelimit.PaceSchedule;
import org.lanvaren.guard.ratelimit.PaceSpec;
import org.lanvaren.guard.ratelimit.RateLimitPredicate;
import org.lanvaren.guard.ratelimit.WindowLimiter;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.plugin.host.PluginEndpoints;
import org.lanvaren.plugin.host.PluginPredicates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and evaluates the guard rules ({@code guard-rules.conf}).
 * <p>
 * Rules are evaluated in order, <b>first match wins</b>. The built-in rules come
 * first, followed by the configured rules of the file.
 */
public class GuardRuleEngine {

	/** Name of the optional configuration file. */
	public static final String GUARD_RULES_CONFIG_FILE = "guard-rules.conf";

	/** Rule refused when the whole request URI is longer than the configured maximum. */
	public static final String RULE_URI_TOO_LONG = "uri-too-long";
	/** Rule refused when the query string carries a malformed parameter. */
	public static final String RULE_BAD_REQUEST = "bad-request";

	private static Logger logger = LoggerFactory.getLogger(GuardRuleEngine.class);

	/** Whole-URI length cap (0 disables). */
	private final int maxRequestURILength;

	/**
	 * The evaluation order: the built-in defaults first, then the configured rules.
	 * Swapped atomically on reload, never mutated - requests in flight can never see
	 * a half-loaded list.
	 */
	private volatile List<GuardRule> rules = Collections.emptyList();

	/**
	 * Hosts a redirect is allowed to point at - anything else would be an open redirect.
	 */
	private volatile Set<String> redirectHostAllowlist = Collections.emptySet();

	/** Hosts already warned about, so a redirect rule does not log on every request it matches. */
	private static final int MAX_REMEMBERED_WARNINGS = 256;
	/**
	 * Keys are "ruleName#lowercasehost", added from request threads, hence the concurrent set;
	 * warnOnce clears it whole once it passes MAX_REMEMBERED_WARNINGS, after which a key can warn
	 * again.
	 */
	private final Set<String> warnedRedirectHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/** What is wrong with the current {@code guard-rules.conf} - reported with the reload event. */
	private List<String> loadProblems = new ArrayList<String>();

	/**
	 * Whether pacing is on - kept in step with {@link GuardPaceRegistry#isEnabled()}
	 * and re-read on every {@link #load()}.
	 */
	private volatile boolean paceEnabled = true;

	/**
	 * A zero or negative length builds no uri-too-long rule at all; load() runs here so the very
	 * first evaluate already sees the built-in and configured rules.
	 */
	public GuardRuleEngine(int maxRequestURILength) {
		this.maxRequestURILength = maxRequestURILength;
		load();
	}

	/** Re-reads {@code guard-rules.conf}. */
	public void reload() {
		load();
	}

	/** @return the current evaluation order, built-in defaults first (read-only). */
	public List<GuardRule> getRules() {
		return rules;
	}

	/**
	 * Order matters: the allowlist is assigned before loadConfiguredRules hands it to the parser,
	 * and rules is assigned before the checks, which read it and probe it through evaluate.
	 */
	private void load() {
		// The trusted-proxy list and the redirect allowlist are re-read before the rules that use them
		ClientIpResolver.reload();
		redirectHostAllowlist = Collections.unmodifiableSet(allowedRedirectHosts());
		loadProblems = new ArrayList<String>();
		// Read once per load; takeTurn checks this copy on every paced request instead of asking
		// the registry.
		paceEnabled = GuardPaceRegistry.isEnabled();

		// Built privately and only published by the single assignment below, so evaluate never
		// sees a partial list.
		List<GuardRule> loaded = new ArrayList<GuardRule>();

		// 1) built-in defaults
		loaded.addAll(builtInRules());

		// 2) configured rules - the switch only turns this file off, never the built-in rules
		if (Boolean.parseBoolean(FCConfig.getProperty("front-cache.guard-rules.enabled", "true"))) {
			// loadConfiguredRules never throws, so a broken file leaves only its bad lines out and
			// the built-in rules stay in front.
			loaded.addAll(loadConfiguredRules());
		} else {
			logger.info("Guard rules from " + GUARD_RULES_CONFIG_FILE + " are disabled (front-cache.guard-rules.enabled=false); built-in rules stay active");
		}

		// evaluate copies this reference into a local once, so a request in flight keeps the list
		// it started with through a reload.
		rules = Collections.unmodifiableList(loaded);

		// builtInRules() is rebuilt here only to count it; it re-reads the bad-request switch.
		logger.info("Guard rules loaded: " + rules.size() + " ("+builtInRules().size()+" built-in)");
		for (GuardRule r : rules) {
			logger.info("   "+r);
		}

		// Before the checks: a bucket no rule uses any more is released
		releaseUnusedRateLimitBuckets();

		// Then the checks that say something about the result, not about a single rule
		warnOnRewrittenLogNames();
		// These probes call evaluate with countHits false, so they add no hits, no rule-error
		// counts and no pace refusals.
		warnOnMissingExemptions();
		warnOnRateLimitWithoutTrustedProxies();
		checkChallengeProviders();
		checkPluginPredicates();

		// Always reports success with the rule count; per-line failures travel in loadProblems
		// instead of failing the event.
		CoreEvents.configReloaded(GUARD_RULES_CONFIG_FILE, true, rules.size(), loadProblems);
	}

	/**
	 * Warns about rules whose log name {@link GuardRule#getLogName()} rewrote, so a
	 * grep for the name written in {@code guard-rules.conf} finds nothing in the request
	 * log. Warned once at load time - a per-request warning would drown the log.
	 */
	private void warnOnRewrittenLogNames() {
		// Runs over the whole list, but only configured rules can carry a rewritten name; the
		// built-in names hold no white space, quotes, commas or backslashes.
		for (GuardRule r : rules) {
			if (r.isLogNameRewritten()) {
				logger.warn("Guard rule '"+r.getName()+"' is written as '"
						+r.getLogName()+"' in the request log's guard column"
						+" - a name without white space, '\"', ',' or '\\' reads the same in both");
			}
		}
	}

	/**
	 * Drops limiter and pacer buckets that no rule uses any more.
	 * <p>
	 * The registries are static, shared objects - a reload of the rules does not create
	 * new ones - so without this they would keep buckets nobody consults.
	 * Runs on every {@link #load()}, so it covers startup and every reload.
	 */
	private void releaseUnusedRateLimitBuckets() {
		// Bucket names of every RateLimitPredicate across all rules; TreeSet removes duplicates
		// when several rules share a bucket.
		Set<String> inUse = new TreeSet<String>();
		// A pacer is a limiter as well: its buckets are in use while the rule names them
		Set<String> paceInUse = new TreeSet<String>();
		for (GuardRule r : rules) {
			for (GuardPredicate p : r.getPredicates()) {
				if (p instanceof RateLimitPredicate limit) inUse.add(limit.getBucket());
			}
			// A pacer's bucket comes from its PaceSpec, not from a predicate, so it is tracked in
			// its own set for the pace registry.
			if (GuardAction.Type.PACE==r.getAction().getType()) {
				paceInUse.add(r.getAction().getPace().getBucket());
			}
		}
		// Runs after rules was swapped, so the names passed are exactly those of the list requests
		// now evaluate.
		GuardRateLimiterRegistry.retain(inUse);
		GuardPaceRegistry.retain(paceInUse);
	}

	/**
	 * Warns about a per-client rule the resolver cannot key usefully.
	 * <p>
	 * Without trusted proxies the socket peer <i>is</i> the client. Behind nginx or a CDN
	 * that is the proxy, so the whole site counts as one client. One warning at config
	 * time beats finding that out during an incident.
	 */
	private void warnOnRateLimitWithoutTrustedProxies() {
		// With any trusted proxy configured there is nothing to warn about, whatever the rules do.
		if (ClientIpResolver.getInstance().hasTrustedProxies()) return;
		for (GuardRule r : rules) {
			if (!isPerClient(r)) continue;
			logger.warn("Guard rule '"+r.getName()+"' rate-limits per client IP, but front-cache.client-ip.trusted-proxies"
					+" is empty, so the limiter keys on the socket peer and ignores every forwarding header. That is correct only if clients connect to this node DIRECTLY"
					+" - behind nginx/a CDN it counts the whole site as one client. Set front-cache.client-ip.trusted-proxies to the proxy's address.");
			// One warning is the message; a rule per line would bury the rest of the load log
			return;
		}
	}

	/** @return whether the rule counts something per client - a limiter, or a pacer. */
	private static boolean isPerClient(GuardRule rule) {
		// A PACE action counts per client even when the rule has no limiter predicate, because
		// takeTurn keys it on the rate-limit key.
		if (GuardAction.Type.PACE==rule.getAction().getType()) return true;
		for (GuardPredicate p : rule.getPredicates()) {
			if (p instanceof RateLimitPredicate) return true;
		}
		return false;
	}

	/** @return the always-on safety-net rules (disabled ones are left out). */
	private List<GuardRule> builtInRules() {
		// At most two built-ins exist, hence the capacity.
		List<GuardRule> builtIns = new ArrayList<GuardRule>(2);

		// 414 - the whole URI (path + query) is too long. Looked at in RAW form.
		if (0<maxRequestURILength) {
			// Sums the raw URI and query lengths, treating null as 0; with a maximum of 2048, a
			// 2000-char URI plus a 100-char query gives 2100 and matches.
			GuardPredicate tooLong = new GuardPredicate() {
				@Override
				public boolean test(RequestContext ctx) {
					String uri = ctx.getRequestURI();
					String query = ctx.getRequestQueryString();
					int len = (null!=uri ? uri.length() : 0) + (null!=query ? query.length() : 0);
					return (len>maxRequestURILength);
				}

				@Override
				public String describe() {
					return "uri-length>"+maxRequestURILength;
				}
			};
			// Rejects with 414; as the first rule in the list, it settles an over-long request
			// before any configured rule runs.
			builtIns.add(new GuardRule(RULE_URI_TOO_LONG, Arrays.asList(tooLong),
					GuardAction.reject(HttpServletResponse.SC_REQUEST_URI_TOO_LONG, "414 Request-URI Too Long"), false));
		}

		// 400 - malformed query parameter
		if (Boolean.parseBoolean(FCConfig.getProperty("front-cache.guard-rules.bad-request.enabled", "true"))) {
			// Built only while front-cache.guard-rules.bad-request.enabled is true (the default),
			// so turning it off removes the rule instead of making it pass.
			GuardPredicate malformed = new GuardPredicate() {
				@Override
				public boolean test(RequestContext ctx) {
					return FCUtils.hasMalformedQueryParams(ctx.getRequestQueryString());
				}

				@Override
				public String describe() {
					return "malformed-query-params";
				}
			};
			// Rejects with 400, and only after the length rule, so an over-long malformed URI gets
			// 414.
			builtIns.add(new GuardRule(RULE_BAD_REQUEST, Arrays.asList(malformed),
					GuardAction.reject(HttpServletResponse.SC_BAD_REQUEST, "400 Bad Request"), false));
		}

		return builtIns;
	}

	/**
	 * Validates a rule-file content (<b>without</b> evaluating anything).
	 *
	 * @param content the file content to validate.
	 *
	 * @return the problems - one message per problem of a non-blank, non-comment line;
	 * an empty list means every rule of the file will load. Built-in rules are never
	 * included - they always load.
	 */
	public List<String> validate(String content) {
		// Null content yields an empty list, the same answer as a file with no rules.
		List<String> errors = new ArrayList<String>();
		if (null==content) return errors;
		// The parser gets the allowlist loaded now, so redirect hosts are judged against the live
		// configuration, not one the content might imply.
		GuardRuleParser parser = new GuardRuleParser(redirectHostAllowlist);
		// The -1 limit keeps trailing empty lines, so i+1 stays the 1-based line number of the
		// content; a trailing CR is removed by trim.
		String[] configLines = content.split("\n", -1);
		for (int i=0; i<configLines.length; i++) {
			String line = configLines[i].trim();
			if (0==line.length() || line.startsWith("#")) continue;
			try {
				GuardRule parsed = parser.parse(line);
				// Same self-redirect check as the load, but no pace schedule is bound, so
				// validation changes no shared state.
				checkNoSelfRedirect(parsed);
				// A plugin predicate that will not load is a problem of the line as well
				for (String refusal : pluginPredicateRefusals(parsed.getPredicates())) {
					// One entry per refusing plugin predicate, all tagged with the same line
					// number.
					errors.add("line "+(i+1)+": "+refusal);
				}
			} catch (GuardConfigException e) {
				errors.add("line "+(i+1)+": "+e.getMessage());
			}
		}
		return errors;
	}

	/**
	 * All the reasons a rule's plugin predicates cannot load, from one place.
	 *
	 * @return the refusals - empty when every plugin predicate of the rule will load.
	 */
	public static List<String> pluginPredicateRefusals(List<GuardPredicate> predicates) {
		List<String> refusals = new ArrayList<String>();
		for (GuardPredicate p : predicates) {
			// Predicates without a plugin part return null and are skipped.
			ExtPredicate ext = p.pluginPredicate();
			if (null==ext) continue;
			// A null answer means that plugin predicate will load.
			String refusal = PluginPredicates.validate(ext);
			if (null!=refusal) refusals.add(refusal);
		}
		return refusals;
	}

	/**
	 * Checks the plugin predicates of the loaded rules (see {@link PluginPredicates#check}).
	 * Run on every reload; does nothing when no plugin runs.
	 */
	public void checkPluginPredicates() {
		// Nothing is checked while no plugin runs, so a reload before plugins start passes
		// silently.
		if (!PluginPredicates.isRunning()) return;
		for (GuardRule r : rules) {
			for (GuardPredicate p : r.getPredicates()) {
				ExtPredicate ext = p.pluginPredicate();
				if (null==ext) continue;
				// The location string names the file and the rule, so the check can say which rule
				// holds the predicate.
				PluginPredicates.check(ext, GUARD_RULES_CONFIG_FILE+": "+r.getName());
			}
		}
	}

	/**
	 * Reads the optional {@code guard-rules.conf}.
	 * MUST NOT throw - a problem here disables the configured rules, not the server.
	 */
	private List<GuardRule> loadConfiguredRules() {
		// Returned empty when the file cannot be opened or does not exist.
		List<GuardRule> loaded = new ArrayList<GuardRule>();
		InputStream is = null;
		try {
			is = FCConfig.getConfigInputStream(GUARD_RULES_CONFIG_FILE);
		}
		catch (Throwable e) {
			// Any Throwable from opening the file, not only a missing one, is treated as no file
			// and logged at info.
			logger.info("No " + GUARD_RULES_CONFIG_FILE + " found - only built-in guard rules are active");
			return loaded;
		}
		// A null stream is also treated as no file, but without the log line.
		if (null==is) return loaded;

		// One parser for the whole file, bound to the allowlist assigned at the start of load().
		GuardRuleParser parser = new GuardRuleParser(redirectHostAllowlist);
		BufferedReader br = null;
		try {
			// Lines are always decoded as UTF-8, whatever the platform default.
			br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line;
			int lineNumber = 0;
			// lineNumber counts every physical line, blank and comment lines included, so logged
			// numbers match the file.
			while ((line=br.readLine())!=null) {
				lineNumber++;
				line = line.trim();
				if (0==line.length() || line.startsWith("#")) continue;

				try {
					// A parse failure here jumps to the catch below and skips only this line;
					// later lines still load.
					GuardRule parsed = parser.parse(line);
					// Runs before the pace schedule is bound, so a looping rule never gets a
					// schedule.
					checkNoSelfRedirect(parsed);
					// The pace schedule is bound here, at load time
					parsed.getAction().bindPaceSchedule();
					// Only rules that passed parsing, the loop check and schedule binding reach
					// the list, in file order, which is their evaluation order.
					loaded.add(parsed);
				}
				catch (GuardConfigException e) {
					// A bad line of the user config must NOT bring the server down
					logger.error("Skipping guard rule ("+GUARD_RULES_CONFIG_FILE+":"+lineNumber+"): "+e.getMessage());
					// Entries read "guard-rules.conf:N: message" and go out with the reload event.
					loadProblems.add(GUARD_RULES_CONFIG_FILE+":"+lineNumber+": "+e.getMessage());
				}
			}
		}
		catch (Exception e) {
			// Keep what was parsed so far
			logger.error("Can't read "+GUARD_RULES_CONFIG_FILE+" - loaded "+loaded.size()+" rule(s) before the failure", e);
			// Raised by a read failure partway through; the rules parsed before it are still
			// returned.
			loadProblems.add("can't read "+GUARD_RULES_CONFIG_FILE+": "+e.getMessage());
		}
		finally {
			// Closing the reader also closes the wrapped stream; the second close covers a failure
			// before the reader existed, and close() swallows its IOException.
			close(br);
			close(is);
		}

		return loaded;
	}

	/**
	 * @return the hosts a redirect is allowed to point at - the public domain of this cache
	 * plus <code>front-cache.guard-rules.allowed-redirect-hosts</code>.
	 */
	private Set<String> allowedRedirectHosts() {
		// Both sources pass through addHosts, so every entry is trimmed and lowercased; lookups
		// lowercase the host before contains.
		Set<String> hosts = new HashSet<String>();
		addHosts(hosts, publicDomain());
		addHosts(hosts, FCConfig.getProperty("front-cache.guard-rules.allowed-redirect-hosts",""));
		return hosts;
	}

	/** @return the public domain of this cache, or null when it is not configured. */
	private static String publicDomain() {
		// "default-domain" is the property default and is read as "not configured".
		String domain = FCConfig.getProperty("front-cache.default-domain","default-domain");
		if (null==domain) return null;
		domain = domain.trim();
		// Blank or unset gives null, which adds no host to the allowlist and makes sanitizeQuery
		// drop foreign parameters instead of rewriting them.
		if (0==domain.length() || "default-domain".equals(domain)) return null;
		return domain;
	}

	private void addHosts(Set<String> hosts, String commaSeparated) {
		if (null==commaSeparated) return;
		// For example " Shop.Example.com, ,cdn.example.org" adds "shop.example.com" and
		// "cdn.example.org"; empty pieces are skipped.
		for (String host : commaSeparated.split(",")) {
			host = host.trim().toLowerCase();
			if (0<host.length()) hosts.add(host);
		}
	}

	/**
	 * Rejects a rule whose redirect target matches its own condition.
	 * <p>
	 * That is an infinite redirect loop: {@code path=/fc-debug.jsp} redirecting to
	 * {@code https://${host}/fc-debug.jsp} sends every request of the debug page back
	 * to that very page.
	 * <p>
	 * Checked by evaluating the rule against a probe built from the target itself.
	 */
	private void checkNoSelfRedirect(GuardRule rule) {
		// The action that would actually redirect is found by following the challenge's else
		// action, then a pacer's else action.
		GuardAction action = rule.getAction();
		// A challenge redirects on refusal - judge the else action, not "challenge"
		if (GuardAction.Type.CHALLENGE==action.getType() && null!=action.getOtherwise()) {
			// A challenge's else action is what runs when no provider can serve the challenge, so
			// that is the one that could loop.
			action = action.getOtherwise();
		}
		// A pacer REFUSES - judge what it refuses with, not "pace"
		if (GuardAction.Type.PACE==action.getType()) action = action.getPaceElse();
		// Only a redirect can loop; every other action ends here.
		if (GuardAction.Type.REDIRECT!=action.getType()) return;

		String target = action.getTarget();
		// A redirect without a target cannot loop.
		if (null==target) return;

		RequestContext probe = probeContext(stripPlaceholders(target));
		// A relative target has no "://", so probeContext gives null.
		if (null==probe) return; // relative or malformed - no loop is decidable from here

		// GuardConfigException skips the line in loadConfiguredRules and is reported per line by
		// validate.
		if (rule.matches(probe)) {
			throw new GuardConfigException("rule '" + rule.getName() + "' redirects to a URL its own condition matches ("+target+") - that is an infinite redirect loop");
		}
	}

	/**
	 * Warns about rules that would block the infrastructure this server relies on.
	 * <p>
	 * A refusal of {@code /fc-ping.jsp} reads, from the outside, exactly like a broken GSLB.
	 * The same goes for the management API and the dashboard: an operator who blocks
	 * {@code /lanvaren-io} has locked themselves out of every console that could undo it.
	 */
	private void warnOnMissingExemptions() {
		checkReachable("http://127.0.0.1/fc-ping.jsp",
				"GSLB health check (/fc-ping.jsp)");

		// lanvaren-agent, the console and replication all go through here
		checkReachable("http://127.0.0.1/lanvaren-io?action=ping",
				"management API (/lanvaren-io) used by lanvaren-agent, the console and replication");

		// Checked on both stream paths, since either may be requested.
		checkReachable("http://127.0.0.1/fc-dashboard.stream",
				"dashboard stream (/fc-dashboard.stream) read by the console");
		// Kept as its own probe so a rule that matches only this path is also reported.
		checkReachable("http://127.0.0.1/hystrix.stream",
				"dashboard stream on its pre-2.7 path (/hystrix.stream)");
		// Probed like the others; a refusal here would stop metric scrapes.
		checkReachable("http://127.0.0.1/fc-metrics",
				"Prometheus scrape endpoint (/fc-metrics)");
	}

	private void checkReachable(String url, String what) {
		// Always non-null for these literal absolute URLs; the null check only guards the helper's
		// contract.
		RequestContext probe = probeContext(url);
		if (null==probe) return;

		// countHits false keeps the probe out of the hit counters and keeps reportUnavailable
		// silent.
		GuardOutcome outcome = evaluate(probe, false);
		// Terminal means the first settling rule would reject, redirect or challenge the probe.
		if (outcome.isTerminal()) {
			logger.warn("Guard rule '"+outcome.getRule().getName()+"' would "+outcome.getAction()+" the "+what
					+" - add an 'allow' rule for it ABOVE that rule in "+GUARD_RULES_CONFIG_FILE);
		}
		// A delay keeps the request serving, so the warning above is silent for it
		for (GuardRule rule : outcome.getDelayedMatches()) {
			// Delayed and paced rules that matched the probe are named one by one, since each of
			// them would slow the endpoint.
			logger.warn("Guard rule '"+rule.getName()+"' would "+rule.getAction()+" the "+what
					+" - add an 'allow' rule for it ABOVE that rule in "+GUARD_RULES_CONFIG_FILE);
		}
	}

	/**
	 * Builds a minimal {@link RequestContext} for a parsed URL - just enough for the
	 * protocol, host, path and query to be evaluated.
	 *
	 * @return the context, or null when the URL is not absolute (no host to match).
	 */
	static RequestContext probeContext(String url) {
		// Requires "://"; anything else returns null, the "no loop decidable" case for
		// checkNoSelfRedirect.
		if (null==url) return null;
		int schemeEnd = url.indexOf("://");
		if (-1==schemeEnd) return null;

		// The scheme is taken as written, including its case.
		String protocol = url.substring(0,schemeEnd);
		String rest = url.substring(schemeEnd+3);

		int pathStart = rest.indexOf('/');
		String authority = (-1<pathStart) ? rest.substring(0,pathStart) : rest;
		String pathAndQuery = (-1<pathStart) ? rest.substring(pathStart) : "/";

		// Drop the port - it is not part of the host
		String host = authority;
		// Uses the last colon, so only a port suffix is cut; any authority with ']' keeps its
		// colons, port included.
		int colon = host.lastIndexOf(':'); // IPv6 hosts have no port we could reliably strip
		// The example authority becomes "shop.example.com".
		if (-1<colon && -1==host.indexOf(']')) host = host.substring(0,colon);

		// Only the first '?' splits, so later question marks stay in the query.
		int q = pathAndQuery.indexOf('?');
		String path = (-1<q) ? pathAndQuery.substring(0,q) : pathAndQuery;
		// The query keeps its leading '?', so "/a/b?x=1" gives query "?x=1"; without one it is "".
		String query = (-1<q) ? pathAndQuery.substring(q) : "";

		// Only protocol, host, path and query are set; no servlet request is attached, which makes
		// holdMillis return 0 for a probe.
		RequestContext ctx = new RequestContext();
		// The probe flag makes isHoldable true and keeps the pacer from taking a turn.
		ctx.setGuardProbe();
		ctx.setLanvaRenProtocol(protocol);
		ctx.setLanvaRenHost(host);
		ctx.setRequestURI(path);
		ctx.setRequestQueryString(query);
		return ctx;
	}

	/**
	 * Drops the placeholders a redirect target may carry - a rule loop is decided
	 * from the literal part of the URL.
	 */
	private static String stripPlaceholders(String target) {
		// A target without "${" is returned untouched, skipping the regex.
		if (null==target || -1==target.indexOf("${")) return target;
		// Each ${...} is removed up to the first closing brace; an unclosed "${" stays as written.
		return target.replaceAll("\\$\\{[^}]*\\}", "");
	}

	/**
	 * Evaluates the rules for one request.
	 *
	 * @param ctx the client request context.
	 *
	 * @return the outcome - {@link GuardOutcome#CONTINUE} when no rule matched.
	 */
	public GuardOutcome evaluate(RequestContext ctx) {
		// Real traffic always counts hits; only the startup self-checks pass false.
		return evaluate(ctx, true);
	}

	/**
	 * @param countHits <code>true</code> for real traffic, <code>false</code> for the
	 * startup self-checks - a probe must not be counted.
	 */
	GuardOutcome evaluate(RequestContext ctx, boolean countHits) {
		// Read once, so every rule of this request comes from the same list, even across a reload.
		List<GuardRule> rulesNow = rules;
		// An empty list returns CONTINUE before any lazy state is built.
		if (rulesNow.isEmpty()) return GuardOutcome.CONTINUE;

		// Lazily - the overwhelming majority of requests matches nothing and pays nothing
		List<GuardRule> dryRunMatches = null;

		// A DELAY or a PACE is not terminal: the request keeps going, and what it was
		// held for is booked on the outcome that settles it
		SlowLane slowLane = null;

		// The slowdown each dry-run PACE would have applied
		Map<GuardRule,Long> dryRunHolds = null;

		// The first rule whose action settles the request returns at once; later rules never run
		// for it.
		for (GuardRule rule : rulesNow) {
			boolean matched;
			try {
				// A throwing predicate skips only this rule for this request, and later rules
				// still run.
				matched = rule.matches(ctx);
			}
			catch (Throwable e) {
				// A broken custom predicate must not take the whole request down
				logger.error("Guard rule '"+rule.getName()+"' failed to evaluate - ignoring it for this request", e);
				// Counted only for real traffic, so the self-check probes add nothing.
				if (countHits) GuardTraffic.ruleError(ctx);
				continue;
			}
			if (!matched) continue;

			// The rule's action may be replaced below by a pace-else or challenge-else action
			// before it is acted on.
			GuardAction action = rule.getAction();

			// A DELAY only holds a holdable request - for any other the rule is skipped
			if (GuardAction.Type.DELAY==action.getType() && !isHoldable(ctx)) continue;

			// ── the pacer ─────────────────────────────────────────────────────
			// Take a turn in the schedule; a wait beyond the bound sends the caller to the
			// pace-else action
			long paceWaitMicros = 0;
			// A pacer skips anything not holdable, and anything whose turn needs no wait.
			if (GuardAction.Type.PACE==action.getType()) {
				// Sub-requests and other non-top-level requests are never paced.
				if (!isHoldable(ctx)) continue;

				// A probe is not traffic and takes no turn
				if (!ctx.isGuardProbe()) {
					// A real request takes its turn here; a probe keeps 0 but still goes on, so
					// the self-check reports pacers as delays.
					paceWaitMicros = takeTurn(action, ctx);
					// 0 also stands for "not the pacer's business" (no schedule, pacing off, no
					// key), so such requests skip the rule.
					if (0>=paceWaitMicros) continue; // no wait - nothing to pace
				}
			}
			// The bound is in milliseconds: with 500 ms it is 500000 µs, so a 600000 µs wait is
			// refused and a 300000 µs wait is held for 300 ms.
			boolean paceRefused = GuardAction.Type.PACE==action.getType()
					&& paceWaitMicros>action.getPace().getMaxWaitMillis()*1000L;

			// ── the challenge ─────────────────────────────────────────────────
			// A client that ALREADY holds the plugin's pass flies past the rule
			PluginEndpoints.Challenge challenge = null;
			// A challenge is skipped for requests that cannot be challenged and for clients
			// already holding one of the provider's pass cookies.
			if (GuardAction.Type.CHALLENGE==action.getType()) {
				// Only top-level requests outside the plugins' own endpoints are challenged
				if (!isChallengeable(ctx)) continue;

				// Null when no started plugin serves the provider; that case is handled after the
				// dry-run check.
				challenge = PluginEndpoints.challenge(action.getProvider());
				// A client holding a pass skips the rule before it is counted, so a pass holder
				// never adds a hit.
				if (null!=challenge && holdsPass(ctx, challenge)) continue;
			}

			// Counted only after the skip conditions above, so a rule counts a hit only when it
			// would act.
			if (countHits) rule.countHit();

			// ── the dry run ───────────────────────────────────────────────────
			// "This rule WOULD act" - the match is recorded, nothing is ever refused
			if (rule.isDryRun()) {
				// Created on the first dry-run match, so requests with none allocate nothing.
				if (null==dryRunMatches) dryRunMatches = new ArrayList<GuardRule>(2);
				dryRunMatches.add(rule);
				// Once a slow lane exists, later dry runs are also appended to its match order.
				if (null!=slowLane) slowLane.order.add(rule);

				// A dry-run PACE reports the slowdown it WOULD apply
				if (GuardAction.Type.PACE==action.getType()) {
					// Identity map: rules are keyed as objects, not by equals.
					if (null==dryRunHolds) dryRunHolds = new IdentityHashMap<GuardRule,Long>(2);
					// A refused dry-run pacer records 0; otherwise the wait is rounded up to ms,
					// e.g. 1500 µs gives 2.
					dryRunHolds.put(rule, paceRefused ? 0L : toMillis(paceWaitMicros));
				}
				// A dry run never settles the request; evaluation goes on with the next rule.
				continue;
			}

			// A delay is not a verdict - the request keeps going, the action was booked
			if (GuardAction.Type.PACE==action.getType()) {
				// Within the bound, the pacer becomes a delay and the request goes on to later
				// rules.
				if (!paceRefused) {
					// Built on the first delay, seeded with the dry runs so far so the order list
					// keeps match order.
					if (null==slowLane) slowLane = new SlowLane(dryRunMatches);
					// Booked as a delay, so the longest hold across DELAY and PACE rules is chosen
					// together.
					slowLane.add(rule, toMillis(paceWaitMicros));
					// A pacer is a delay as well - it reports through the SAME mechanism
					slowLane.pace(rule, toMillis(paceWaitMicros));
					// Later rules still run, and the booked delays ride on whichever outcome
					// settles.
					continue;
				}
				// over the bound: refuse with what the else action says
				if (countHits) GuardPaceRegistry.countRefused(rule.getName());
				// Set before the else action runs, e.g. 2500000 µs gives Retry-After 3.
				ctx.setGuardRetryAfterSeconds(retryAfterSeconds(paceWaitMicros));
				// From here on the pacer's else action is handled like any rule's own action.
				action = action.getPaceElse();
			}
			// Reached for a rule's own DELAY or for a pace-else that is a DELAY.
			if (GuardAction.Type.DELAY==action.getType()) {
				if (null==slowLane) slowLane = new SlowLane(dryRunMatches);
				// The hold is picked from the action, and is 0 for anything that is not a
				// top-level servlet request.
				slowLane.add(rule, holdMillis(action, ctx));
				continue;
			}

			// An allow settles the request but still carries the delays and dry-run holds
			// collected before it.
			if (GuardAction.Type.ALLOW==action.getType()) {
				// Rules after an allow are never evaluated, which is how an allow placed above
				// another rule exempts a path.
				return SlowLane.pass(GuardOutcome.allowed(rule, dryRunMatches), slowLane, dryRunHolds);
			}

			// ── the challenge ─────────────────────────────────────────────────
			if (GuardAction.Type.CHALLENGE==action.getType()) {
				// The provider was found; only methods that can follow a redirect are sent to the
				// challenge page.
				if (null!=challenge) {
					// GET and HEAD, or a context without a servlet request, are redirectable.
					if (isRedirectable(ctx)) {
						// No slow lane is passed, so delays collected earlier are not booked onto
						// a challenge.
						return SlowLane.pass(GuardOutcome.challenge(rule, challengeTarget(challenge.plugin(),action.getProvider(),ctx), challenge.plugin(), dryRunMatches),
								null, dryRunHolds);
					}
					// A challenge that cannot be completed by a redirect: 429 with a Retry-After
					if (0==ctx.getGuardRetryAfterSeconds()) {
						// An existing Retry-After is kept; otherwise 60 s is set.
						ctx.setGuardRetryAfterSeconds(CHALLENGE_RETRY_AFTER_SECONDS);
					}
					// No target is given; the 429 with its Retry-After is the whole answer.
					return SlowLane.pass(GuardOutcome.terminal(rule, CHALLENGE_NOT_REDIRECTABLE, null, dryRunMatches),
							null, dryRunHolds);
				}
				// No provider: the rule says so loudly and acts as its else action, or as a
				// dry run when it has none - an unanswerable challenge must never lock anyone out
				reportUnavailable(rule, countHits);
				// With no else action the rule records itself like a dry run, so an unanswerable
				// challenge never refuses anyone.
				if (null==action.getOtherwise()) {
					if (null==dryRunMatches) dryRunMatches = new ArrayList<GuardRule>(2);
					dryRunMatches.add(rule);
					// Keeps the slow lane's match order in step with the dry-run list.
					if (null!=slowLane) slowLane.order.add(rule);
					continue;
				}
				// The else action falls through to the redirect resolution and terminal return
				// below.
				action = action.getOtherwise();
			}

			// Null for any action but a redirect, which then becomes a terminal outcome without a
			// target.
			String resolved = redirectTarget(rule, action, ctx);
			// Compared by identity; SKIP_RULE is its own object, so no resolved URL can be
			// mistaken for it.
			if (SKIP_RULE==resolved) continue; // the warning was already written

			// The hold is added to the terminal outcome itself, so a reject can be delayed before
			// it is sent.
			return SlowLane.pass(GuardOutcome.terminal(rule, action, resolved, dryRunMatches)
					.holding(holdMillis(action, ctx)), slowLane, dryRunHolds);
		}

		// No rule settled the request: continue, with any dry runs and delays booked on it.
		return SlowLane.pass(GuardOutcome.cont(dryRunMatches), slowLane, dryRunHolds);
	}

	/**
	 * Created with new String so that only this object passes the == checks; an equal string from
	 * a rule's target never does.
	 */
	private static final String SKIP_RULE = new String("skip the rule");

	/**
	 * Resolves a rule's redirect target and makes the same checks whether it is this
	 * rule's own redirect or the one after a pacer's refusal. Null for anything but a
	 * redirect; {@link #SKIP_RULE} when the rule must be skipped.
	 */
	private String redirectTarget(GuardRule rule, GuardAction action, RequestContext ctx) {
		// Shared by evaluate and paceRefusal, so both apply the same allowlist and loop checks.
		if (GuardAction.Type.REDIRECT!=action.getType()) return null;

		// Placeholders are filled from this request before the host check, so the check sees the
		// final URL.
		String expanded = action.resolveTarget(ctx);
		// Null from the sanitizer means the host is not allowed.
		String resolved = sanitizeTarget(rule, expanded);
		// Skipped only when the sanitizer refused a real target; a null target passes through as
		// null.
		if (null==resolved && null!=expanded) return SKIP_RULE;

		// Redirecting to the request's own URL is a redirect loop - catches what the
		// startup self-check cannot decide from a probe
		if (null!=resolved && resolved.equals(GuardAction.requestURL(ctx))) {
			// Uses the request's own URL from GuardAction, so loops that the load-time probe could
			// not see are caught per request.
			logger.warn("Guard rule '"+rule.getName()+"' resolved to the request's own URL ("+resolved+") - skipping it");
			return SKIP_RULE;
		}
		// May differ from the expanded target when query parameters were rewritten or dropped.
		return resolved;
	}

	/**
	 * Turns a passed outcome with a pacer into that pacer's refusal.
	 *
	 * @return the refusal with the pacer's else action, or null when there is no pacer
	 * or its redirect must be skipped.
	 */
	public GuardOutcome paceRefusal(GuardOutcome passed, RequestContext ctx) {
		// Null when the outcome carries no pacer, so callers get nothing to refuse with.
		GuardRule rule = passed.getPaceRule();
		if (null==rule) return null;

		// Always the pace-else action, whatever the pacer's own type.
		GuardAction otherwise = rule.getAction().getPaceElse();
		// A redirect pace-else gets the same sanitizing and loop checks as in evaluate.
		String target = redirectTarget(rule, otherwise, ctx);
		if (SKIP_RULE==target) return null; // the warning was already written

		// The outcome's wait is in ms and goes back to µs: 1200 ms gives 1200000 µs and
		// Retry-After 2.
		ctx.setGuardRetryAfterSeconds(retryAfterSeconds(passed.getPaceWaitMillis()*1000L));
		// Keeps the passed outcome's dry-run matches on the refusal.
		return GuardOutcome.terminal(rule, otherwise, target, passed.getDryRunMatches());
	}

	/**
	 * Takes this caller's turn in the rule's schedule.
	 *
	 * @return the wait in microseconds, or 0 when the request is not the pacer's
	 * business - no schedule, pacing disabled, no HTTP request, no client key.
	 */
	private long takeTurn(GuardAction action, RequestContext ctx) {
		// The schedule bound at load; a rule that never bound one takes no turns.
		PaceSchedule schedule = action.getPaceSchedule();
		// Pacing switched off in the registry, or a missing servlet request, means no wait.
		if (null==schedule || !paceEnabled || null==ctx.getRequest()) return 0L;

		// Without a rate-limit key the client cannot be told apart, so it is not paced.
		String client = ctx.getRateLimitKey();
		if (null==client) return 0L;

		PaceSpec spec = action.getPace();
		// The hash mixes bucket and client, so rules naming the same bucket share one client's
		// turns.
		long keyHash = WindowLimiter.hash(spec.getBucket(), client);
		// Passes now, the tolerance and the wait bound, all in µs; e.g. a 500 ms bound becomes
		// 500000.
		return schedule.take(keyHash, PaceSchedule.nowMicros(),
				spec.getToleranceMicros(), spec.getMaxWaitMillis()*1000L);
	}

	/** Microseconds to milliseconds, rounded up. */
	private static long toMillis(long micros) {
		// Rounds up, so any positive wait is at least 1 ms: 1 µs gives 1, 1000 gives 1, 1001 gives
		// 2.
		return (micros+999L)/1000L;
	}

	/**
	 * The Retry-After for a wait the caller was refused - at least one second, because a
	 * <code>Retry-After: 0</code> invites a script to retry at once.
	 */
	private static int retryAfterSeconds(long micros) {
		// Rounds up to whole seconds, clamps to int, and never returns less than 1: 0 µs gives 1,
		// 1000001 µs gives 2.
		return (int)Math.max(1L, Math.min(Integer.MAX_VALUE, (micros+999999L)/1000000L));
	}

	/** The delays a request collected before an outcome settled it. */
	private static final class SlowLane {
		/**
		 * Only the rules that actually hold the request, in match order.
		 */
		final List<GuardRule> delayed = new ArrayList<GuardRule>(2);
		/**
		 * Dry runs and delays together, in the order they matched.
		 */
		final List<GuardRule> order;
		/**
		 * The rule with the largest hold; a later rule with an equal hold does not replace it.
		 */
		GuardRule longest;
		long holdMillis;
		/**
		 * Tracked apart from longest so a refusal can be rebuilt from the pacer's own else action.
		 */
		GuardRule paceRule;
		long paceMillis;

		SlowLane(List<GuardRule> dryRunsSoFar) {
			// A copy, so later dry runs appended here do not change the caller's list.
			order = (null!=dryRunsSoFar) ? new ArrayList<GuardRule>(dryRunsSoFar) : new ArrayList<GuardRule>(2);
		}

		/**
		 * Delays of 200, 500 and 500 ms leave the second rule as longest, with holdMillis 500.
		 */
		void add(GuardRule rule, long pickMillis) {
			delayed.add(rule);
			order.add(rule);
			// The null check lets a 0 ms first delay still name a longest rule.
			if (null==longest || pickMillis>holdMillis) {
				longest = rule;
				holdMillis = pickMillis;
			}
		}

		/**
		 * Keeps the pacer with the longest wait; with several pacers only that one can be turned
		 * into a refusal.
		 */
		void pace(GuardRule rule, long waitMillis) {
			if (null==paceRule || waitMillis>paceMillis) {
				paceRule = rule;
				paceMillis = waitMillis;
			}
		}

		/** @return the outcome with the pending delays booked on it - or as it was, when there were none. */
		static GuardOutcome pass(GuardOutcome outcome, SlowLane slowLane, Map<GuardRule,Long> dryRunHolds) {
			// No delays: the outcome is returned as built unless a dry-run pacer recorded a hold.
			if (null==slowLane) {
				return null==dryRunHolds ? outcome : outcome.passing(null,null,null,0,null,0,dryRunHolds);
			}
			// Hands the collected lists, longest hold and pacer to the outcome in a single call.
			return outcome.passing(slowLane.delayed, slowLane.order, slowLane.longest, slowLane.holdMillis,
					slowLane.paceRule, slowLane.paceMillis, dryRunHolds);
		}
	}

	/** @return whether the request may be held - a probe, or a top-level request. */
	private static boolean isHoldable(RequestContext ctx) {
		// A probe always counts as holdable so that the self-check sees delays and pacers; real
		// requests must be top-level.
		return ctx.isGuardProbe() || "toplevel".equals(ctx.getRequestType());
	}

	/** @return the milliseconds the request should wait - 0 when the action holds nothing. */
	public static long holdMillis(GuardAction action, RequestContext ctx) {
		// Null action or one without a delay holds nothing.
		if (null==action || !action.hasDelay()) return 0;
		// Requires a servlet request and the "toplevel" type; a probe has neither, so it always
		// gets 0.
		if (null==ctx.getRequest() || !"toplevel".equals(ctx.getRequestType())) return 0;
		// The pick comes from the action itself, which may vary it between requests.
		return action.pickDelayMillis();
	}

	/**
	 * What a challenge that cannot be redirected refuses with: 429, with no reason in the text.
	 */
	static final GuardAction CHALLENGE_NOT_REDIRECTABLE = GuardAction.reject(429, "429 Too Many Requests");

	/**
	 * The <code>Retry-After</code> sent with {@link #CHALLENGE_NOT_REDIRECTABLE} when
	 * none is set yet.
	 */
	static final int CHALLENGE_RETRY_AFTER_SECONDS = 60;

	/**
	 * @return whether the request may be challenged - a top-level request (or one without
	 * a type) that is not for a reserved plugin endpoint.
	 */
	private static boolean isChallengeable(RequestContext ctx) {
		// A null type passes here, unlike isHoldable, which needs "toplevel".
		String requestType = ctx.getRequestType();
		// Never a plugin's own endpoint - that would be a redirect loop
		return (null==requestType || "toplevel".equals(requestType))
				&& !PluginEndpoints.isReserved(ctx.getRequestURI());
	}

	/** @return whether the request may see a REDIRECT - GET and HEAD only. */
	private static boolean isRedirectable(RequestContext ctx) {
		// No servlet request, as in a probe, counts as redirectable.
		HttpServletRequest request = ctx.getRequest();
		if (null==request) return true;
		try {
			String method = request.getMethod();
			return "GET".equals(method) || "HEAD".equals(method);
		}
		catch (Exception e) {
			// A failing getMethod also counts as redirectable.
			return true;
		}
	}

	/** @return whether the request already holds a pass of ONE of the plugin's challenges. */
	private static boolean holdsPass(RequestContext ctx, PluginEndpoints.Challenge challenge) {
		// Any one of the provider's cookies counts as a pass.
		for (String cookie : challenge.cookies()) {
			if (EvidenceCookies.holds(ctx, cookie)) return true;
		}
		return false;
	}

	/**
	 * Builds the redirect to the plugin's challenge page.
	 * <p>
	 * The request's path and query go ONLY into the escaped <code>return=</code> value.
	 *
	 * @return a same-host URL.
	 */
	static String challengeTarget(String plugin, String provider, RequestContext ctx) {
		// Only the request's own path and query are used; the host is not, so the result stays on
		// the same host.
		String uri = ctx.getRequestURI();
		String query = ctx.getRequestQueryString();
		// An empty or null URI becomes "/", and the query is appended as the context holds it.
		String back = ((null!=uri && 0<uri.length()) ? uri : "/") + (null!=query ? query : "");
		// Plugin "cap", provider "pow", URI "/cart", query "?a=1" gives
		// "/fc-x/cap/?p=pow&return=%2Fcart%3Fa%3D1"; the plugin name itself is not encoded.
		return "/fc-x/"+plugin+"/?p="+encode(provider)+"&return="+encode(back);
	}

	/**
	 * Says once per rule, loudly, that its challenge is unanswerable.
	 */
	private void reportUnavailable(GuardRule rule, boolean countHits) {
		// Silent for probes; the rule's firstUnavailableReport decides that only the first real
		// report is logged.
		if (countHits && rule.firstUnavailableReport()) {
			logger.error("Guard rule '"+rule.getName()+"' challenges with '"+rule.getAction().getProvider()
					+"', which "+unavailableReason(rule.getAction().getProvider())
					+" - the rule acts as "+((null!=rule.getAction().getOtherwise())
							? "its else action, "+rule.getAction().getOtherwise() : "a dry run (logged, nothing refused)"));
		}
	}

	/** @return why a challenge cannot be answered. */
	private static String unavailableReason(String provider) {
		// No cookie secret means no pass can be signed, which is named before any missing plugin.
		if (!EvidenceCookies.isConfigured()) {
			return "cannot be passed: front-cache.visitor.cookie-secret is not set, so no pass can be signed";
		}
		return "no started plugin offers (a plugin names its providers in its manifest's 'challenges')";
	}

	/**
	 * Reports, at load time, which plugin serves each challenge rule - and warns about
	 * rules whose challenge provider nobody can pass.
	 */
	public void checkChallengeProviders() {
		// Does nothing while no plugin endpoint runs.
		if (!PluginEndpoints.isRunning()) return;
		for (GuardRule rule : rules) {
			// Only rules whose own action is a challenge are checked.
			if (GuardAction.Type.CHALLENGE!=rule.getAction().getType()) continue;
			String provider = rule.getAction().getProvider();
			// Looked up once per rule at load time; evaluate looks it up again per request.
			PluginEndpoints.Challenge challenge = PluginEndpoints.challenge(provider);
			// A served provider is logged at info, naming the plugin's path.
			if (null!=challenge) {
				logger.info("Guard rule '"+rule.getName()+"' challenges with '"+provider
						+"', served by plugin '"+challenge.plugin()+"' at /fc-x/"+challenge.plugin()+"/");
				continue;
			}
			// A dry run passes every request - an armed one does not, and says so loudly
			if (rule.isDryRun()) {
				// A dry-run rule refuses nothing, so a warning is enough.
				logger.warn("Guard rule '"+rule.getName()+"' (dry-run) challenges with '"+provider
						+"', which "+unavailableReason(provider));
				continue;
			}
			// countHits true forces the loud error now, and it counts as the rule's one report.
			reportUnavailable(rule, true);
		}
	}

	/**
	 * Whether a redirect may point at the given target - a relative path (not
	 * protocol-relative), or an http(s) URL whose host is in the redirect allowlist.
	 */
	public boolean isAllowedRedirectTarget(String target) {
		// Null or empty targets are refused.
		if (null==target || 0==target.length()) return false;
		// Control characters, white space and backslashes are refused - several of them
		// read as line breaks or slashes to a browser
		for (int i=0; i<target.length(); i++) {
			// Characters up to 0x20 include space, tab, CR and LF; 0x7f is DEL.
			char c = target.charAt(i);
			if (c<=0x20 || c==0x7f || c=='\\') return false;
		}
		// "/x" is allowed and "//other.example/x" is not, because a browser reads the latter as a
		// different host.
		if (target.startsWith("/")) return !target.startsWith("//");

		// Only http and https URLs have a host here; "javascript:x" gives null and is refused.
		String host = hostOf(target);
		// Hosts are compared in lowercase against the lowercased allowlist.
		return (null!=host) && redirectHostAllowlist.contains(host.toLowerCase());
	}

	/**
	 * Sanitizes a rule's redirect target: keeps relative and allowed-host URLs, rewrites a
	 * foreign host INSIDE query parameters onto the public domain (or drops the parameter),
	 * and drops the rule for a target host that is NOT in the allowlist (open-redirect protection).
	 *
	 * @return the target to redirect with, or null when the rule must be skipped.
	 */
	String sanitizeTarget(GuardRule rule, String target) {
		// Null or empty targets are returned as they are.
		if (null==target || 0==target.length()) return target;

		try {
			// Read the volatile set once - a request must not see two different ones
			Set<String> allowed = redirectHostAllowlist;

			// A relative target has no host and passes on to the query check.
			String targetHost = hostOf(target);
			if (null!=targetHost && !allowed.contains(targetHost.toLowerCase())) {
				warnOnce(rule, targetHost, "redirect target host '"+targetHost+"' is not allowed - skipping the rule for requests that resolve to it");
				return null;
			}

			// Without a query there is nothing left to rewrite.
			int q = target.indexOf('?');
			if (-1==q) return target;
			String query = target.substring(q+1);
			String fragment = "";
			// The fragment is split off so a '#' inside it is not read as part of a parameter.
			int hash = query.indexOf('#');
			if (-1<hash) {
				fragment = query.substring(hash);
				query = query.substring(0,hash);
			}

			// The same allowlist read once above is passed, so one request never sees two
			// different sets.
			String sanitizedQuery = sanitizeQuery(rule, query, allowed);
			// An unchanged query returns the original string.
			if (sanitizedQuery.equals(query)) return target;

			// When every parameter was dropped, the '?' goes too: "/login?next=..." becomes
			// "/login".
			if (0==sanitizedQuery.length()) return target.substring(0,q)+fragment;
			// The fragment is put back after the new query.
			return target.substring(0,q+1)+sanitizedQuery+fragment;
		}
		catch (Exception e) {
			// A bug here must not turn into an error the client sees
			logger.error("Guard rule '"+rule.getName()+"': could not check the redirect target - sending it unchanged", e);
			// Any unexpected exception returns the target unchanged, so the redirect still
			// happens.
			return target;
		}
	}

	/** Rewrites foreign-host values of query parameters onto the public domain, or drops them. */
	private String sanitizeQuery(GuardRule rule, String query, Set<String> allowed) {
		// Parameters are rebuilt in their original order.
		StringBuilder sb = new StringBuilder(query.length());
		boolean first = true;
		// The -1 limit keeps empty pieces, so "a=1&&b=2" keeps its empty middle piece.
		for (String param : query.split("&",-1)) {
			// The first '=' splits, so '=' inside the value stays in the value.
			int eq = param.indexOf('=');
			String name = (-1<eq) ? param.substring(0,eq) : param;
			// Null marks a parameter with no '='; it passes unchanged.
			String rawValue = (-1<eq) ? param.substring(eq+1) : null;
			// Unchanged parameters keep their raw encoding.
			String replaced = param;

			if (null!=rawValue && 0<rawValue.length()) {
				// Values are decoded before the host is read, so an encoded URL such as
				// "https%3A%2F%2Fother.example" is still found.
				String value = decode(rawValue);
				// Only values that are themselves http(s) URLs carry a host.
				String embeddedHost = hostOf(value);
				// Allowed hosts keep the parameter as it was.
				if (null!=embeddedHost && !allowed.contains(embeddedHost.toLowerCase())) {
					// Read for every foreign parameter, so it reflects the current configuration.
					String publicDomain = publicDomain();
					// Without a public domain the parameter is dropped outright.
					if (null==publicDomain) {
						// No public host to put in its place - the parameter is dropped
						warnOnce(rule, embeddedHost, "redirect parameter '"+name+"' points at '"+embeddedHost
								+"', which is not an allowed redirect host, and front-cache.default-domain"
								+" names no public host to put there instead - dropping the parameter."
								+" See docs/release-notes/2.9.0.md");
						// Skipping the append leaves first unchanged, so a dropped first parameter
						// never leaves a leading '&'.
						continue;
					}
					// Warned once per rule and host.
					warnOnce(rule, embeddedHost, "redirect parameter '"+name+"' points at '"+embeddedHost
							+"', which is not an allowed redirect host - rewriting it onto '"+publicDomain
							+"'. See docs/release-notes/2.9.0.md");
					value = replaceHost(value,embeddedHost,publicDomain);
					// Re-encoded, so the value becomes "https%3A%2F%2Fshop.example.com%2Fx".
					replaced = name+"="+encode(value);
				}
			}

			// A separator before every kept parameter except the first.
			if (!first) sb.append('&');
			sb.append(replaced);
			first = false;
		}
		return sb.toString();
	}

	/** @return the host part of an absolute http(s) URL, or null when it has none. */
	static String hostOf(String url) {
		// Null input gives null.
		if (null==url) return null;
		String lower = url.toLowerCase();
		int start;
		// The scheme is matched case-insensitively; anything else is hostless.
		if (lower.startsWith("http://")) start = 7;
		else if (lower.startsWith("https://")) start = 8;
		else return null;

		// With no '/', '?' or '#' the authority runs to the end of the string.
		int end = url.length();
		// The scan stops at the first of those characters.
		for (int i=start; i<url.length(); i++) {
			char c = url.charAt(i);
			if ('/'==c || '?'==c || '#'==c) {
				end = i;
				break;
			}
		}
		// The original case is kept; callers lowercase it themselves.
		String authority = url.substring(start,end);
		// Strip userinfo and port - they are not part of the host
		int at = authority.lastIndexOf('@');
		if (-1<at) authority = authority.substring(at+1);
		// The last colon marks a port unless the authority has a ']'.
		int colon = authority.lastIndexOf(':');
		// "example.com:8443" becomes "example.com".
		if (-1<colon && -1==authority.indexOf(']')) authority = authority.substring(0,colon);
		return (0<authority.length()) ? authority : null;
	}

	private static String replaceHost(String url, String host, String replacement) {
		// Case-insensitive; the first occurrence from where hostOf read the host, past the scheme
		// and any userinfo, is replaced.
		int from = url.indexOf("//")+2;
		int end = from;
		while (end<url.length() && -1=="/?#".indexOf(url.charAt(end))) end++;
		int idx = url.toLowerCase().indexOf(host.toLowerCase(), Math.max(from, url.lastIndexOf('@',end-1)+1));
		// Not found: the URL is returned unchanged.
		if (-1==idx) return url;
		return url.substring(0,idx)+replacement+url.substring(idx+host.length());
	}

	private static String decode(String s) {
		try {
			// '+' decodes to a space, as in form encoding.
			return URLDecoder.decode(s,"UTF-8");
		}
		catch (Exception e) {
			// A malformed escape such as "%zz" leaves the raw text as it was.
			return s;
		}
	}

	/**
	 * Form encoding: spaces become '+', and '/', ':' and '?' are escaped.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s,"UTF-8");
		}
		catch (Exception e) {
			// Failure returns the input unencoded.
			return s;
		}
	}

	private void warnOnce(GuardRule rule, String host, String message) {
		// Keyed by rule and lowercased host, so the same host warns once per rule.
		String key = rule.getName()+"#"+host.toLowerCase();
		// add returns false for a known key, which ends the call before anything is logged.
		if (!warnedRedirectHosts.add(key)) return;
		// The set must not grow without bound
		if (MAX_REMEMBERED_WARNINGS<warnedRedirectHosts.size()) warnedRedirectHosts.clear();
		// Logged after the set was possibly cleared; the current key is logged whether or not the
		// clear happened.
		logger.warn("Guard rule '"+rule.getName()+"': "+message);
	}

	/**
	 * Null closeables are ignored and close failures are swallowed, so cleanup never throws.
	 */
	private void close(Closeable closeable) {
		if (null==closeable) return;
		try {
			closeable.close();
		}
		catch (IOException ignore) {
		}
	}
}
