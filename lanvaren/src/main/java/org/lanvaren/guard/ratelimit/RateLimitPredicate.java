/*
 * The rate> condition of a guard rule: it matches a client that made more than the limit of
 * requests within the window, counted in the rule's bucket. The bucket's limiter is fetched from
 * the registry on each test, so parsing and validating a rule file create no limiter, and a
 * reload that changes the window gets a fresh one.
 */
package org.lanvaren.guard.ratelimit;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.GuardAction;
import org.lanvaren.guard.GuardPredicate;
import org.lanvaren.plugin.host.CoreEvents;

/**
 * {@code rate>LIMIT/WINDOW[@bucket]}: more than LIMIT requests of this client within WINDOW.
 */
public class RateLimitPredicate implements GuardPredicate {

	private final String rule;
	private final String bucket;
	private final int limit;
	private final long windowMillis;

	/**
	 * @param rule the name of the rule the condition belongs to.
	 * @param bucket where the requests are counted - the rule's name unless the line names one.
	 */
	public RateLimitPredicate(String rule, String bucket, int limit, long windowMillis) {
		this.rule = rule;
		this.bucket = bucket;
		this.limit = limit;
		this.windowMillis = windowMillis;
	}

	public String getBucket() {
		return bucket;
	}

	/**
	 * Counts the request in the client's window.
	 *
	 * @return whether the client is over the limit - never for a request without a rate-limit key.
	 */
	@Override
	public boolean test(RequestContext ctx) {
		// Without a key there is no client to count
		String key = ctx.getRateLimitKey();
		if (null==key) return false;
		int count = GuardRateLimiterRegistry.limiter(bucket, windowMillis)
				.hit(WindowLimiter.hash(bucket, key), System.currentTimeMillis());
		if (limit>=count) return false;
		CoreEvents.rateLimitExceeded(ctx, bucket, rule, limit, windowMillis, key);
		return true;
	}

	/** @return the condition as the rule line writes it; the bucket only when it is not the rule's name. */
	@Override
	public String describe() {
		return "rate>"+limit+"/"+GuardAction.formatDuration(windowMillis)+(bucket.equals(rule) ? "" : "@"+bucket);
	}
}
