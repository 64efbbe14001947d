/*
 * Reads one line of guard-rules.conf into a GuardRule:
 * NAME | CONDITIONS | ACTION [| dry-run] [| on-error=allow] [| trap]. Conditions and actions are
 * read in the very form their describe() and toString() print, so a rule's toString() reads back
 * as the same rule - but for a reject's own body, which toString() leaves out. Anything wrong with
 * a line is a GuardConfigException naming what is wrong; a redirect may only leave the site for a
 * host on the allowlist the parser was made with, or for a ${...} placeholder host.
 */
package org.lanvaren.guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ratelimit.PaceSpec;
import org.lanvaren.guard.ratelimit.RateLimitPredicate;

/**
 * Parses guard rule lines.
 */
public class GuardRuleParser {

	/** An {@code else} word between white space, or ending the text. */
	private static final Pattern ELSE = Pattern.compile("\\s+else(?:\\s+|$)");

	/** The lower-cased hosts a redirect may point at. */
	private final Set<String> redirectHostAllowlist;

	/**
	 * @param redirectHostAllowlist the lower-cased hosts an absolute redirect target may name.
	 */
	public GuardRuleParser(Set<String> redirectHostAllowlist) {
		this.redirectHostAllowlist = redirectHostAllowlist;
	}

	/**
	 * @param line one rule line, neither blank nor a comment.
	 *
	 * @return the rule the line describes.
	 *
	 * @throws GuardConfigException naming what is wrong with the line.
	 */
	public GuardRule parse(String line) {
		String[] fields = line.split("\\|", -1);
		if (3>fields.length) throw new GuardConfigException("a rule is NAME | CONDITIONS | ACTION, got '"+line+"'");
		for (int i=0; i<fields.length; i++) fields[i] = fields[i].trim();
		String name = fields[0];
		if (0==name.length()) throw new GuardConfigException("a rule needs a name: '"+line+"'");
		try {
			List<GuardPredicate> predicates = conditions(name, fields[1]);
			GuardAction action = action(name, fields[2]);
			boolean dryRun = false;
			boolean onErrorAllow = false;
			boolean trap = false;
			for (int i=3; i<fields.length; i++) {
				if ("dry-run".equals(fields[i])) dryRun = true;
				else if ("on-error=allow".equals(fields[i])) onErrorAllow = true;
				else if ("trap".equals(fields[i])) trap = true;
				else throw new GuardConfigException("rule '"+name+"': unknown flag '"+fields[i]+"' - dry-run, on-error=allow or trap");
			}
			return new GuardRule(name, predicates, action, dryRun, onErrorAllow, trap);
		}
		catch (GuardConfigException e) {
			throw e;
		}
		catch (IllegalArgumentException e) {
			// A GuardAction factory refused its arguments
			throw new GuardConfigException("rule '"+name+"': "+e.getMessage());
		}
	}

	/** @return the predicates of the ';'-separated conditions - none for an empty field. */
	private static List<GuardPredicate> conditions(String rule, String field) {
		List<GuardPredicate> predicates = new ArrayList<GuardPredicate>();
		if (0==field.length()) return predicates;
		for (String condition : field.split(";", -1)) {
			condition = condition.trim();
			if (0==condition.length()) throw new GuardConfigException("rule '"+rule+"': empty condition in '"+field+"'");
			predicates.add(condition(rule, condition));
		}
		return predicates;
	}

	private static GuardPredicate condition(String rule, String condition) {
		if (condition.startsWith("path=")) {
			String path = nonEmpty(rule, condition, condition.substring(5));
			return new PathPredicate(path);
		}
		if (condition.startsWith("host=")) {
			return new HostPredicate(nonEmpty(rule, condition, condition.substring(5)));
		}
		if (condition.startsWith("rate>")) {
			// rate>N/D[@bucket]
			String[] rate = perPeriod(rule, condition, condition.substring(5));
			return new RateLimitPredicate(rule, rate[2], positiveCount(rule, condition, rate[0]), positiveDuration(rule, condition, rate[1]));
		}
		if (condition.startsWith("ext:")) {
			// ext:plugin.name
			String ext = condition.substring(4);
			int dot = ext.indexOf('.');
			if (0>=dot || ext.length()-1==dot) throw new GuardConfigException("rule '"+rule+"': '"+condition+"' is not ext:plugin.name");
			return new ExtPredicate(ext.substring(0, dot), ext.substring(dot+1));
		}
		throw new GuardConfigException("rule '"+rule+"': unknown condition '"+condition+"' - path=, host=, rate> or ext:");
	}

	/** @return the action as GuardAction.toString prints it. */
	private GuardAction action(String rule, String text) {
		if ("allow".equals(text)) return GuardAction.allow();
		if (text.startsWith("reject:")) {
			// reject:STATUS [BODY]
			String[] parts = text.substring(7).trim().split("\\s+", 2);
			int status = positiveCount(rule, text, parts[0]);
			return GuardAction.reject(status, (2==parts.length) ? parts[1] : String.valueOf(status));
		}
		if (text.startsWith("redirect:")) {
			// redirect:STATUS TARGET
			String[] parts = text.substring(9).trim().split("\\s+", 2);
			if (2>parts.length) throw new GuardConfigException("rule '"+rule+"': '"+text+"' is not redirect:STATUS TARGET");
			int status = positiveCount(rule, text, parts[0]);
			checkRedirectTarget(rule, parts[1]);
			return GuardAction.redirect(status, parts[1]);
		}
		if (text.startsWith("delay:")) {
			// delay:D[..D] [=> reject:...|redirect:...]
			int arrow = text.indexOf("=>");
			String span = ((-1<arrow) ? text.substring(6, arrow) : text.substring(6)).trim();
			String[] ends = span.split("\\.\\.", -1);
			if (2<ends.length) throw new GuardConfigException("rule '"+rule+"': '"+text+"' is not delay:D[..D]");
			long min = duration(rule, text, ends[0]);
			long max = (2==ends.length) ? duration(rule, text, ends[1]) : min;
			if (-1==arrow) return GuardAction.delay(min, max);
			return action(rule, text.substring(arrow+2).trim()).withDelay(min, max);
		}
		if ("challenge".equals(text) || text.startsWith("challenge ")) {
			// challenge PROVIDER [else ACTION]
			String[] split = splitElse(rule, text);
			String provider = split[0].substring(9).trim();
			if (0==provider.length() || provider.matches(".*\\s.*")) {
				throw new GuardConfigException("rule '"+rule+"': '"+text+"' is not challenge PROVIDER [else ACTION]");
			}
			GuardAction otherwise = (null!=split[1]) ? action(rule, split[1]) : null;
			// The else answers in the challenge's place
			if (null!=otherwise && GuardAction.Type.REJECT!=otherwise.getType() && GuardAction.Type.REDIRECT!=otherwise.getType()) {
				throw new GuardConfigException("rule '"+rule+"': a challenge's else is a reject or a redirect, not "+otherwise);
			}
			return GuardAction.challenge(provider, otherwise);
		}
		if (text.startsWith("pace:")) {
			return pace(rule, text);
		}
		throw new GuardConfigException("rule '"+rule+"': unknown action '"+text+"' - allow, reject:, redirect:, delay:, challenge or pace:");
	}

	/** pace:N/D[@bucket] [max-wait=D] [tolerance=D] [else reject:...|redirect:...] */
	private GuardAction pace(String rule, String text) {
		String[] split = splitElse(rule, text);
		String[] words = split[0].split("\\s+");
		String[] rate = perPeriod(rule, text, words[0].substring(5));
		int turns = positiveCount(rule, text, rate[0]);
		long periodMillis = positiveDuration(rule, text, rate[1]);
		long maxWaitMillis = PaceSpec.DEFAULT_MAX_WAIT_MILLIS;
		long toleranceMillis = 0;
		for (int i=1; i<words.length; i++) {
			if (words[i].startsWith("max-wait=")) maxWaitMillis = duration(rule, text, words[i].substring(9));
			else if (words[i].startsWith("tolerance=")) toleranceMillis = duration(rule, text, words[i].substring(10));
			else throw new GuardConfigException("rule '"+rule+"': unknown pace option '"+words[i]+"' - max-wait=D or tolerance=D");
		}
		PaceSpec spec = new PaceSpec(rule, rate[2], turns, periodMillis, toleranceMillis, maxWaitMillis);
		return GuardAction.pace(spec, (null!=split[1]) ? action(rule, split[1]) : null);
	}

	/** @return N, D and the bucket (by default the rule's name) of {@code N/D[@bucket]}. */
	private static String[] perPeriod(String rule, String text, String form) {
		int at = form.indexOf('@');
		String bucket = (-1<at) ? nonEmpty(rule, text, form.substring(at+1)) : rule;
		String rate = (-1<at) ? form.substring(0, at) : form;
		int slash = rate.indexOf('/');
		if (-1==slash) throw new GuardConfigException("rule '"+rule+"': '"+text+"' has no N/D[@bucket]");
		return new String[] { rate.substring(0, slash), rate.substring(slash+1), bucket };
	}

	/** @return the text before the first {@code else} and the action after it (null without one). */
	private static String[] splitElse(String rule, String text) {
		Matcher m = ELSE.matcher(text);
		if (!m.find()) return new String[] { text, null };
		String otherwise = text.substring(m.end()).trim();
		if (0==otherwise.length()) throw new GuardConfigException("rule '"+rule+"': 'else' needs an action in '"+text+"'");
		return new String[] { text.substring(0, m.start()), otherwise };
	}

	/**
	 * Refuses a target that could send clients off-site: it must be a relative path (not
	 * protocol-relative) or an http(s) URL whose host is allowed or a placeholder.
	 */
	private void checkRedirectTarget(String rule, String target) {
		if (target.startsWith("/") && !target.startsWith("//")) return;
		String host = GuardRuleEngine.hostOf(target);
		if (null!=host && (redirectHostAllowlist.contains(host.toLowerCase()) || (host.startsWith("${") && host.endsWith("}")))) return;
		throw new GuardConfigException("rule '"+rule+"': redirect target '"+target+"' is neither a relative path nor an http(s) URL"
				+" on an allowed host - add its host to front-cache.guard-rules.allowed-redirect-hosts");
	}

	private static String nonEmpty(String rule, String text, String value) {
		if (0==value.length()) throw new GuardConfigException("rule '"+rule+"': '"+text+"' leaves a value empty");
		return value;
	}

	/** @return a whole number above 0 that fits an int. */
	private static int positiveCount(String rule, String text, String digits) {
		long n = number(rule, text, digits);
		if (0>=n || Integer.MAX_VALUE<n) throw new GuardConfigException("rule '"+rule+"': '"+digits+"' in '"+text+"' is not a whole number from 1 to "+Integer.MAX_VALUE);
		return (int)n;
	}

	/** @return a duration above 0. */
	private static long positiveDuration(String rule, String text, String duration) {
		long millis = duration(rule, text, duration);
		if (0>=millis) throw new GuardConfigException("rule '"+rule+"': the duration '"+duration+"' in '"+text+"' must be longer than 0");
		return millis;
	}

	/** @return the milliseconds of {@code Nms} or {@code Ns}. */
	private static long duration(String rule, String text, String duration) {
		boolean ms = duration.endsWith("ms");
		if (!ms && !duration.endsWith("s")) {
			throw new GuardConfigException("rule '"+rule+"': '"+duration+"' in '"+text+"' is not a duration - Nms or Ns");
		}
		return number(rule, text, duration.substring(0, duration.length()-(ms ? 2 : 1)))*(ms ? 1L : 1000L);
	}

	/** @return the value of a string of decimal digits. */
	private static long number(String rule, String text, String digits) {
		boolean valid = 0<digits.length();
		for (int i=0; valid && i<digits.length(); i++) valid = '0'<=digits.charAt(i) && '9'>=digits.charAt(i);
		try {
			if (valid) return Long.parseLong(digits);
		}
		catch (NumberFormatException e) {
			// too many digits for a long
		}
		throw new GuardConfigException("rule '"+rule+"': '"+digits+"' in '"+text+"' is not a whole number");
	}

	/** {@code path=/p} (the URI is /p) or {@code path=/p*} (the URI starts with /p). */
	private static final class PathPredicate implements GuardPredicate {
		private final String written;
		private final String path;
		private final boolean prefix;

		PathPredicate(String written) {
			this.written = written;
			this.prefix = written.endsWith("*");
			this.path = prefix ? written.substring(0, written.length()-1) : written;
		}

		@Override
		public boolean test(RequestContext ctx) {
			String uri = ctx.getRequestURI();
			return null!=uri && (prefix ? uri.startsWith(path) : uri.equals(path));
		}

		@Override
		public String describe() {
			return "path="+written;
		}
	}

	/** {@code host=h}: the request's host is h, ignoring case. */
	private static final class HostPredicate implements GuardPredicate {
		private final String host;

		HostPredicate(String host) {
			this.host = host;
		}

		@Override
		public boolean test(RequestContext ctx) {
			return host.equalsIgnoreCase(ctx.getLanvaRenHost());
		}

		@Override
		public String describe() {
			return "host="+host;
		}
	}
}
