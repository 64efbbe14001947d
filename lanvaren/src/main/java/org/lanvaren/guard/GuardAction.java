/*
 * Describes how a denied request is answered, as an object built only through static factories
 * that check their arguments. withDelay copies a reject or redirect with a hold added, and pace
 * wraps a PaceSpec with an optional immediate else. A pace action gets its schedule only when
 * bindPaceSchedule is called; until then getPaceSchedule returns null. When a redirect is carried
 * out, resolveTarget expands placeholders from a RequestContext through requestURL, port and
 * replace, and toString renders the action in a compact form.
 */
package org.lanvaren.guard;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ThreadLocalRandom;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.GuardPaceRegistry;
import org.lanvaren.guard.ratelimit.PaceSchedule;
import org.lanvaren.guard.ratelimit.PaceSpec;

/**
 * What to do about a denied request.
 * <p>
 * {@link #reject(int, String) Reject} answers with a status and body, {@link #redirect(int, String)
 * redirect} sends the client to a target, {@link #delay(long, long) delay} holds the request a random
 * span, {@link #challenge(String, GuardAction) challenge} names a provider and an alternative,
 * {@link #pace(PaceSpec, GuardAction) pace} follows a schedule and {@link #allow() allow} lets the
 * request through.
 *
 */
public class GuardAction {

	public enum Type {
		/** Answer with a status and body. */
		REJECT,
		/** Redirect to {@link #getTarget() target}. */
		REDIRECT,
		/** Let the request through. */
		ALLOW,
		/** Challenge the client through a provider; {@link #getOtherwise() otherwise} is the alternative. */
		CHALLENGE,
		/** Hold the request a random span. */
		DELAY,
		/** Follow a {@link org.lanvaren.guard.ratelimit.PaceSpec PaceSpec} schedule, {@link #getPaceElse() else} answers the rest. */
		PACE
		;
	}

	/**
	 * What answers for a {@link #pace(PaceSpec, GuardAction) pace} without an {@code else}.
	 */
	public static final GuardAction PACE_DEFAULT_ELSE =
			GuardAction.reject(429, "429 Too Many Requests");

	/**
	 * These are the labels getDisposition reports per type; allow reports none.
	 */
	public static final String DISPOSITION_REJECTED = "rejected";
	
	public static final String DISPOSITION_REDIRECTED = "redirected";
	
	public static final String DISPOSITION_DRY_RUN = "dry-run";
	
	public static final String DISPOSITION_CHALLENGED = "challenged";
	
	public static final String DISPOSITION_DELAYED = "delayed";
	
	public static final String DISPOSITION_PACED = "paced";

	/** Upper bound of a delay. */
	public static final long MAX_DELAY_MILLIS = 20 * 1000;
	
	/**
	 * This shared instance is returned by every allow() call; all its answer fields are null or
	 * zero, so hasDelay is false.
	 */
	private static final GuardAction ALLOW = new GuardAction(
			Type.ALLOW, 0, null, null, null, null, 0, 0, null);

	private final Type type;
	
	/**
	 * Holds the HTTP status of a reject or redirect; a challenge always uses 302, and the other
	 * types use 0.
	 */
	private final int status;
	
	private final String body;
	
	private final String target;
	
	private final String provider;
	
	/**
	 * This is the alternative answer of a challenge or the else of a pace; withDelay copies it
	 * unchanged.
	 */
	private final GuardAction otherwise;

	/** The inclusive span a delay is picked from; zero when there is no delay. */
	private final long delayMinMillis;
	
	/**
	 * A non-zero max is what marks a held action, because hasDelay tests only this end.
	 */
	private final long delayMaxMillis;

	/** The spec of a {@link #pace(PaceSpec, GuardAction) pace}. */
	private final PaceSpec pace;

	/** Set by {@link #bindPaceSchedule()}. */
	private volatile PaceSchedule paceSchedule;

	/**
	 * The constructor is private so every instance comes from a factory or from withDelay.
	 */
	private GuardAction(
			Type type, int status, String body, String target, String provider,
			GuardAction otherwise, long delayMinMillis, long delayMaxMillis, PaceSpec pace) {
		this.type = type;
		this.status = status;
		this.body = body;
		this.target = target;
		this.provider = provider;
		this.otherwise = otherwise;
		this.delayMinMillis = delayMinMillis;
		this.delayMaxMillis = delayMaxMillis;
		this.pace = pace;
	}

	public static GuardAction reject(int status, String body) {
		return new GuardAction(Type.REJECT, status, body, null, null, null, 0, 0, null);
	}

	/**
	 * Redirect a denied request to {@code target}.
	 * <p>
	 * The {@code ${url}} (bare), {@code ${url:enc}} (percent-encoded), {@code ${uri}}, {@code ${query}}
	 * and {@code ${host}} placeholders expand to the denied request, see {@link #resolveTarget(RequestContext)}.
	 */
	public static GuardAction redirect(int status, String target) {
		return new GuardAction(Type.REDIRECT, status, null, target, null, null, 0, 0, null);
	}

	/**
	 * Hold the request {@code minMillis..maxMillis}, picked uniformly.
	 */
	public static GuardAction delay(long minMillis, long maxMillis) {
		checkDelay(minMillis, maxMillis);
		return new GuardAction(Type.DELAY, 0, null, null, null, null, minMillis, maxMillis, null);
	}

	private static void checkDelay(long minMillis, long maxMillis) {
		// Rejects a zero or negative min, reversed bounds and a max above 20000 ms. For example,
		// delay(0, 500) throws because min must be positive, while delay(500, 500) passes.
		if ((0 >= minMillis) || (minMillis > maxMillis) || (MAX_DELAY_MILLIS < maxMillis)) {
			throw new IllegalArgumentException(
					"a delay is 0 < min <= max <= " + MAX_DELAY_MILLIS + " ms, got " +
							minMillis + ".." + maxMillis);
		}
	}

	/**
	 * A copy of this {@link #reject(int, String) reject} or {@link #redirect(int, String) redirect}
	 * held {@code minMillis..maxMillis} first; any other type is refused.
	 */
	public GuardAction withDelay(long minMillis, long maxMillis) {
		// Delay, challenge, pace and allow all refuse a hold, so an existing DELAY cannot be held
		// again.
		if ((Type.REJECT != type) && (Type.REDIRECT != type)) {
			throw new IllegalArgumentException("only a reject or a redirect may be held, not " + this);
		}
		checkDelay(minMillis, maxMillis);
		// The copy keeps every answer field but passes null for the spec, which only a PACE
		// carries and PACE is refused above.
		return new GuardAction(type, status, body, target, provider, otherwise, minMillis, maxMillis, null);
	}

	/**
	 * Challenge the client through {@code provider}, with {@code otherwise} as the alternative answer.
	 */
	public static GuardAction challenge(String provider, GuardAction otherwise) {
		// otherwise may be null, and answerString then leaves the else part out.
		return new GuardAction(Type.CHALLENGE, 302, null, null, provider, otherwise, 0, 0, null);
	}

	/**
	 * Pace requests by {@code pace}; {@code otherwise}, if given, must be an undelayed reject or redirect.
	 */
	public static GuardAction pace(PaceSpec pace, GuardAction otherwise) {
		if (null == pace) { throw new IllegalArgumentException("a pace needs its spec"); }
		// An else must answer at once, so a delayed reject or redirect, or any other type, is
		// refused. A null else is kept as null, and getPaceElse supplies PACE_DEFAULT_ELSE later.
		if ((null != otherwise) &&
				(((Type.REJECT != otherwise.type) && (Type.REDIRECT != otherwise.type)) || otherwise.hasDelay())) {
			throw new IllegalArgumentException(
					"a pace's else is a reject or a redirect, answered at once, not " + otherwise);
		}
		return new GuardAction(Type.PACE, 0, null, null, null, otherwise, 0, 0, pace);
	}

	public PaceSpec getPace() {
		return pace;
	}

	/** The else of a {@link #pace(PaceSpec, GuardAction) pace}, else {@link #PACE_DEFAULT_ELSE}; {@code null} for other types. */
	public GuardAction getPaceElse() {
		if (Type.PACE != type) { return null; }
		// The fallback happens here rather than in pace, so otherwise stays null and toString
		// prints no else part.
		return (null != otherwise) ? otherwise : PACE_DEFAULT_ELSE;
	}

	/** Binds the registry's schedule for this action's spec, for a pace only. */
	public void bindPaceSchedule() {
		// Other types leave the schedule null. Because the field is volatile, a schedule bound on
		// one thread is visible to threads calling getPaceSchedule.
		if (Type.PACE == type) { paceSchedule = GuardPaceRegistry.schedule(pace); }
	}

	public PaceSchedule getPaceSchedule() {
		return paceSchedule;
	}

	/**
	 * Whether this action holds requests: a delay or a pace.
	 */
	public boolean holdsRequests() {
		// A PACE holds requests through its schedule even though its delay fields are zero.
		return hasDelay() || (Type.PACE == type);
	}

	public static GuardAction allow() {
		return ALLOW;
	}

	public Type getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public String getBody() {
		return body;
	}

	public String getTarget() {
		return target;
	}

	public String getProvider() {
		return provider;
	}

	public GuardAction getOtherwise() {
		return otherwise;
	}

	public boolean hasDelay() {
		// Testing max alone is enough, since the factories either set both ends to zero or pass
		// them through checkDelay, where max above zero implies a valid span.
		return (0 < delayMaxMillis);
	}

	public long getDelayMinMillis() {
		return delayMinMillis;
	}

	public long getDelayMaxMillis() {
		return delayMaxMillis;
	}

	/**
	 * A random delay within min..max, both ends included.
	 */
	public long pickDelayMillis() {
		// The guard handles equal ends, because nextLong(origin, bound) needs origin below bound:
		// min 200 with max 200 returns 200, and an undelayed action returns 0. For 100..300 the
		// exclusive bound 301 makes 300 reachable.
		if (delayMinMillis >= delayMaxMillis) { return delayMaxMillis; }
		return ThreadLocalRandom.current().nextLong(delayMinMillis, delayMaxMillis + 1);
	}

	/**
	 * What was done to the request, {@code null} for allow.
	 */
	public String getDisposition() {
		// A delayed reject or redirect still reports rejected or redirected by its type; ALLOW
		// falls to default and gives null.
		switch (type) {
			case REJECT:
				return DISPOSITION_REJECTED;
			case REDIRECT:
				return DISPOSITION_REDIRECTED;
			case CHALLENGE:
				return DISPOSITION_CHALLENGED;
			case DELAY:
				return DISPOSITION_DELAYED;
			case PACE:
				return DISPOSITION_PACED;
			default:
				return null;
		}
	}

	/**
	 * The redirect {@link #getTarget()} with its placeholders expanded for the request. A target without
	 * a {@code ${} placeholder is returned as it is.
	 */
	public String resolveTarget(RequestContext context) {
		// The early return skips building the URL when there is nothing to expand and keeps a null
		// target null.
		if ((null == target) || (-1 == target.indexOf("${"))) { return target; }

		String url = requestURL(context);
		String resolved = target;
		resolved = replace(resolved, "${url:enc}", urlEncode(url));
		resolved = replace(resolved, "${url}", url);
		// The URI and query come straight from the context, unencoded, with null turned into an
		// empty string.
		resolved = replace(resolved, "${uri}", nullToEmpty(context.getRequestURI()));
		resolved = replace(resolved, "${query}", nullToEmpty(context.getRequestQueryString()));
		resolved = replace(resolved, "${host}", publicHost(context));
		return resolved;
	}

	/** The public host, else the LanvaRen host. */
	private static String publicHost(RequestContext context) {
		String publicHost = context.getPublicHost();
		// An empty public host counts as unset, the same test requestURL uses.
		if ((null != publicHost) && (0 < publicHost.length())) { return publicHost; }
		return nullToEmpty(context.getLanvaRenHost());
	}

	/**
	 * The full URL of the request: the public protocol, else the LanvaRen one, else {@code http}; the
	 * public host, else the LanvaRen host; the port, the URI and the query string.
	 */
	public static String requestURL(RequestContext context) {
		String protocol = context.getPublicProtocol();
		if (null == protocol) { protocol = context.getLanvaRenProtocol(); }
		if (null == protocol) { protocol = "http"; }

		String configuredHost = context.getPublicHost();
		boolean isPublicHost = (null != configuredHost) && (0 < configuredHost.length());
		// isPublicHost also decides which port source port() reads.
		String host = isPublicHost ? configuredHost : nullToEmpty(context.getLanvaRenHost());

		return protocol + "://" + host + port(context, protocol, isPublicHost) +
				nullToEmpty(context.getRequestURI()) + nullToEmpty(context.getRequestQueryString());
	}

	/** The {@code :port} part of {@link #requestURL(RequestContext)}, empty for the scheme's default. */
	private static String port(RequestContext context, String protocol, boolean isPublicHost) {
		boolean secure = "https".equals(protocol);

		// With a public host, the port is the configured LanvaRen port for the protocol,
		// trimmed; a null or blank value gives no port part.
		if (isPublicHost) {
			String configured = secure ? context.getLanvaRenHttpsPort() : context.getLanvaRenHttpPort();
			if ((null == configured) || (0 == configured.trim().length())) { return ""; }

			configured = configured.trim();
			// default ports are omitted
			if ((secure && "443".equals(configured)) || (!secure && "80".equals(configured))) { return ""; }
			return ":" + configured;
		}

		// Otherwise the servlet request's server port is used, so 8080 over http gives :8080 while
		// 443 over https gives nothing.
		HttpServletRequest request = context.getRequest();
		if (null == request) { return ""; }

		// Any failure reading the port yields no port part instead of failing the whole URL.
		try {
			int port = request.getServerPort();
			// default ports are omitted
			if (((80 == port) && !secure) || ((443 == port) && secure)) { return ""; }
			return ":" + port;
		} catch (Exception e) {
			// no port available
			return "";
		}
	}

	/**
	 * The scan restarts just past each match, so a replacement that contains the placeholder is
	 * not expanded again. For example, replacing ${host} in a${host}b${host} with h gives ahbh.
	 */
	private static String replace(String value, String placeholder, String replacement) {
		int idx = value.indexOf(placeholder);
		if (-1 == idx) { return value; }
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (; (-1 < idx); idx = value.indexOf(placeholder, from)) {
			sb.append(value, from, idx).append(replacement);
			from = idx + placeholder.length();
		}
		return sb.append(value, from, value.length()).toString();
	}

	private static String urlEncode(String value) {
		try {
			// Every Java platform must support UTF-8, so the catch returns the raw value only in
			// theory.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String nullToEmpty(String value) {
		return (null != value) ? value : "";
	}

	/**
	 * A duration as {@code 60s} for a whole number of seconds, else in milliseconds.
	 */
	public static String formatDuration(long millis) {
		// For example, 2000 gives 2s, 1500 gives 1500ms and 0 gives 0s.
		return (0 == millis % 1000) ? (millis / 1000) + "s" : millis + "ms";
	}

	@Override
	public String toString() {
		// An undelayed action prints only its answer and a DELAY prints only its span, such as
		// delay:1s..2s; equal ends print one value, so a held reject reads delay:500ms =>
		// reject:429.
		if (!hasDelay()) { return answerString(); }
		String delay = "delay:" + formatDuration(delayMinMillis) +
				((delayMinMillis != delayMaxMillis) ? ".." + formatDuration(delayMaxMillis) : "");
		if (Type.DELAY == type) { return delay; }
		return delay + " => " + answerString();
	}

	private String answerString() {
		switch (type) {
			case REJECT:
				return "reject:" + status;
			case REDIRECT:
				return "redirect:" + status + " " + target;
			case CHALLENGE:
				// A nested otherwise prints through its own toString, so a chain reads challenge p
				// else reject:403.
				return "challenge " + provider + ((null != otherwise) ? " else " + otherwise : "");
			case PACE:
				// The spec prints through its own toString, and the default else is not shown
				// because otherwise stays null.
				return pace + ((null != otherwise) ? " else " + otherwise : "");
			default:
				// Only ALLOW reaches this branch from toString, since a DELAY always has a
				// positive max and returns earlier.
				return "allow";
		}
	}

}
