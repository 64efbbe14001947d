/*
 * Sets the node going in its servlet container: init starts the engine, the guard's traffic
 * counters and the metrics export; destroy stops the export, the holds and the engine. Each
 * request is guarded - the outcome is answered (reject, redirect, challenge), held (delay:, pace:)
 * or served - and serving is measured as the Cache-Input command. /fc-metrics answers the
 * Prometheus scrape, /fc-dashboard.stream and /hystrix.stream stream the dashboard frames. A
 * request a hold hands back is served at once.
 */
package org.lanvaren;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.lanvaren.core.ClientIpResolver;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.GuardAction;
import org.lanvaren.guard.GuardHold;
import org.lanvaren.guard.GuardOutcome;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.guard.GuardTraffic;
import org.lanvaren.metrics.FcMetricsExport;
import org.lanvaren.plugin.host.CoreEvents;
import org.lanvaren.resilience.FcCommandConfig;
import org.lanvaren.resilience.FcCommandKeys;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcEventType;
import org.lanvaren.resilience.FcResilienceConfig;
import org.lanvaren.resilience.stream.FcDashboardJson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's entry point, declared in web.xml.
 */
public class LanvaRenFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(LanvaRenFilter.class);

	/** How often the dashboard stream sends its frames. */
	private static final long STREAM_INTERVAL_MILLIS = 500;

	/** The dashboard streams open now. */
	private final AtomicInteger streams = new AtomicInteger();

	@Override
	public void init(FilterConfig filterConfig) {
		LanvaRenEngine.start();
		GuardTraffic.getInstance();
		FcMetricsExport.start();
	}

	@Override
	public void destroy() {
		FcMetricsExport.stop();
		GuardHold.shutdown();
		LanvaRenEngine.stop();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)resp;

		// A held request handed back: its hold has passed, it is served now
		if (null!=GuardHold.released(request)) {
			serve(request, response, chain);
			return;
		}
		// Any other async dispatch is the web application's own, and was guarded when it came in
		if (DispatcherType.ASYNC==request.getDispatcherType()) {
			chain.doFilter(request, response);
			return;
		}

		String path = request.getRequestURI().substring(request.getContextPath().length());
		if ("/fc-metrics".equals(path)) {
			scrape(response);
		} else if ("/fc-dashboard.stream".equals(path) || "/hystrix.stream".equals(path)) {
			stream(response);
		} else {
			guard(request, response, chain);
		}
	}

	/** Evaluates the guard rules for the request and carries out the outcome. */
	private void guard(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		GuardRuleEngine engine = LanvaRenEngine.existingInstance().getGuardRuleEngine();
		GuardTraffic traffic = GuardTraffic.getInstance();
		RequestContext ctx = contextOf(request);

		GuardOutcome outcome = engine.evaluate(ctx);
		report(outcome, ctx, traffic);

		if (outcome.isTerminal()) {
			answer(outcome, ctx, response, traffic);
			return;
		}

		if (0<outcome.getHoldMillis()) {
			GuardHold.Parking parking = GuardHold.getInstance().holdThenServe(ctx, outcome.getHoldRule().getName(),
					outcome.getHoldMillis(), traffic::held);
			if (GuardHold.Parking.PARKED==parking) {
				// the release dispatches the request back here, and it is served then
				traffic.count(GuardTraffic.Count.SLOWED);
				traffic.count(GuardTraffic.Count.PASSED);
				return;
			}
			// No room to hold it: a pacer refuses instead of serving at once
			GuardOutcome refusal = (GuardHold.Parking.FULL==parking) ? engine.paceRefusal(outcome, ctx) : null;
			if (null!=refusal) {
				logger.info(request.getMethod()+" "+ctx.getRequestURI()+" guard: "+refusal.logSummary());
				CoreEvents.guardMatched(ctx, refusal.getRule().getName(), refusal.getAction().getDisposition(), refusal.getAction().getStatus());
				answer(refusal, ctx, response, traffic);
				return;
			}
		}
		traffic.count(GuardTraffic.Count.PASSED);
		serve(request, response, chain);
	}

	/** The request's context, as the guard reads it. */
	private static RequestContext contextOf(HttpServletRequest request) {
		RequestContext ctx = new RequestContext();
		ctx.setRequest(request);
		ctx.setRequestType("toplevel");
		ctx.setRequestURI(request.getRequestURI());
		String query = request.getQueryString();
		ctx.setRequestQueryString((null!=query) ? "?"+query : "");
		ctx.setLanvaRenHost(request.getServerName());
		ctx.setLanvaRenProtocol(request.getScheme());
		ctx.setRateLimitKey(ClientIpResolver.getInstance().resolve(request));
		ctx.setUserAgent(request.getHeader("User-Agent"));
		return ctx;
	}

	/**
	 * Logs the outcome's summary, counts its dry runs and publishes a guard match for every rule
	 * the summary names.
	 */
	private static void report(GuardOutcome outcome, RequestContext ctx, GuardTraffic traffic) {
		String summary = outcome.logSummary();
		if (null==summary) return;
		logger.info(ctx.getRequest().getMethod()+" "+ctx.getRequestURI()+" guard: "+summary);

		for (GuardRule rule : outcome.getDryRunMatches()) {
			traffic.count(GuardTraffic.Count.DRY_RUN);
			CoreEvents.guardMatched(ctx, rule.getName(), GuardAction.DISPOSITION_DRY_RUN, 0, outcome.dryRunHoldMillis(rule, ctx));
		}
		for (GuardRule rule : outcome.getDelayedMatches()) {
			CoreEvents.guardMatched(ctx, rule.getName(), rule.getAction().getDisposition(), 0,
					(rule==outcome.getHoldRule()) ? outcome.getHoldMillis() : 0L);
		}
		if (null!=outcome.getAllowRule()) {
			CoreEvents.guardMatched(ctx, outcome.getAllowRule().getName(), GuardOutcome.DISPOSITION_ALLOWED, 0);
		} else if (outcome.isTerminal()) {
			CoreEvents.guardMatched(ctx, outcome.getRule().getName(), outcome.getAction().getDisposition(),
					outcome.getAction().getStatus(), outcome.getHoldMillis());
		}
	}

	/** Answers a terminal outcome - after its hold, when it has one. */
	private static void answer(GuardOutcome outcome, RequestContext ctx, HttpServletResponse response, GuardTraffic traffic) throws IOException {
		GuardAction action = outcome.getAction();
		traffic.count(GuardAction.Type.REJECT==action.getType() ? GuardTraffic.Count.REJECTED
				: GuardAction.Type.REDIRECT==action.getType() ? GuardTraffic.Count.REDIRECTED : GuardTraffic.Count.CHALLENGED);

		if (0<outcome.getHoldMillis() && GuardHold.getInstance().park(ctx, outcome.getRule().getName(), outcome.getHoldMillis(),
				heldMillis -> {
					traffic.held(heldMillis);
					try {
						write(action, outcome.getResolvedTarget(), ctx, response);
					}
					catch (IOException e) {
						logger.debug("Can't answer a held request: "+e);
					}
				})) {
			traffic.count(GuardTraffic.Count.SLOWED);
			return;
		}
		write(action, outcome.getResolvedTarget(), ctx, response);
	}

	/** Writes a reject (status, body), or a redirect or challenge (status, Location). */
	private static void write(GuardAction action, String target, RequestContext ctx, HttpServletResponse response) throws IOException {
		if (0<ctx.getGuardRetryAfterSeconds()) response.setHeader("Retry-After", String.valueOf(ctx.getGuardRetryAfterSeconds()));
		response.setStatus(action.getStatus());
		if (GuardAction.Type.REJECT==action.getType()) {
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().print(action.getBody());
		} else {
			response.setHeader("Location", target);
		}
	}

	/** Serves the request, measured as the Cache-Input command. */
	private static void serve(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		FcCommandConfig config = FcResilienceConfig.getInstance().forCommand(FcCommandKeys.CACHE_INPUT, FcCommandKeys.ORIGIN_POOL);
		FcCommandMetrics metrics = FcCommandMetrics.getInstance(FcCommandKeys.CACHE_INPUT, GuardTraffic.getInstance().getGroup(), config.getRollingStatsMs());
		long start = System.currentTimeMillis();
		var execution = metrics.markStart(config.getTimeoutMs(), request.getMethod()+" "+request.getRequestURI());
		boolean served = false;
		try {
			chain.doFilter(request, response);
			served = true;
		}
		finally {
			metrics.markEnd(execution);
			metrics.markEvent(served ? FcEventType.SUCCESS : FcEventType.FAILURE);
			metrics.recordLatency(System.currentTimeMillis()-start);
			// binds what appeared since (this command, a rate rule's bucket) for the OTLP push too
			FcMetricsExport.refresh();
		}
	}

	/** The Prometheus scrape - 404 while the export is off. */
	private static void scrape(HttpServletResponse response) throws IOException {
		FcMetricsExport.refresh();
		String scrape = FcMetricsExport.scrape();
		if (null==scrape) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/plain;version=0.0.4;charset=UTF-8");
		response.getWriter().write(scrape);
	}

	/** The dashboard frames, about twice a second until the client goes. */
	private void stream(HttpServletResponse response) throws IOException {
		try {
			if (FcResilienceConfig.getInstance().streamMaxConcurrentConnections()<streams.incrementAndGet()) {
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return;
			}
			response.setContentType("text/event-stream;charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			ServletOutputStream out = response.getOutputStream();
			while (true) {
				for (String frame : FcDashboardJson.frames()) {
					out.write(("data: "+frame+"\n\n").getBytes(StandardCharsets.UTF_8));
				}
				// throws once the client is gone
				out.flush();
				Thread.sleep(STREAM_INTERVAL_MILLIS);
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		finally {
			streams.decrementAndGet();
		}
	}
}
