/*
 * Carries what the node knows about one request while it passes through: the servlet request,
 * its URI and query, the hosts and protocols it was asked under, how the client was classified,
 * and what the guard decided for it. A plain bean - a field, getter and setter per property.
 */
package org.lanvaren.core;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The context of one request.
 */
public class RequestContext {

	private HttpServletRequest request;
	private String requestURI;
	/** The query string WITH its leading {@code ?}, or empty. */
	private String requestQueryString;
	private String lanvaRenHost;
	private String lanvaRenProtocol;
	private String publicHost;
	private String publicProtocol;
	private String lanvaRenHttpPort;
	private String lanvaRenHttpsPort;
	/** {@code toplevel} for a request of a client. */
	private String requestType;
	/** Who the rate limits and holds count the request for - the client's address. */
	private String rateLimitKey;
	private String requestId;
	private String clientType;
	private String clientTypeRule;
	private String visitorType;
	private String userAgent;
	private boolean fallbackUsed;
	private String fallbackReason;
	/** The {@code Retry-After} a guard refusal is sent with, 0 for none. */
	private int guardRetryAfterSeconds;
	/** Set on the guard's own start-up probes, which are not traffic. */
	private boolean guardProbe;

	public RequestContext() {
	}

	public HttpServletRequest getRequest() { return request; }

	public void setRequest(HttpServletRequest request) { this.request = request; }

	public String getRequestURI() { return requestURI; }

	public void setRequestURI(String requestURI) { this.requestURI = requestURI; }

	public String getRequestQueryString() { return requestQueryString; }

	public void setRequestQueryString(String requestQueryString) { this.requestQueryString = requestQueryString; }

	public String getLanvaRenHost() { return lanvaRenHost; }

	public void setLanvaRenHost(String lanvaRenHost) { this.lanvaRenHost = lanvaRenHost; }

	public String getLanvaRenProtocol() { return lanvaRenProtocol; }

	public void setLanvaRenProtocol(String lanvaRenProtocol) { this.lanvaRenProtocol = lanvaRenProtocol; }

	public String getPublicHost() { return publicHost; }

	public void setPublicHost(String publicHost) { this.publicHost = publicHost; }

	public String getPublicProtocol() { return publicProtocol; }

	public void setPublicProtocol(String publicProtocol) { this.publicProtocol = publicProtocol; }

	public String getLanvaRenHttpPort() { return lanvaRenHttpPort; }

	public void setLanvaRenHttpPort(String lanvaRenHttpPort) { this.lanvaRenHttpPort = lanvaRenHttpPort; }

	public String getLanvaRenHttpsPort() { return lanvaRenHttpsPort; }

	public void setLanvaRenHttpsPort(String lanvaRenHttpsPort) { this.lanvaRenHttpsPort = lanvaRenHttpsPort; }

	public String getRequestType() { return requestType; }

	public void setRequestType(String requestType) { this.requestType = requestType; }

	public String getRateLimitKey() { return rateLimitKey; }

	public void setRateLimitKey(String rateLimitKey) { this.rateLimitKey = rateLimitKey; }

	public String getRequestId() { return requestId; }

	public void setRequestId(String requestId) { this.requestId = requestId; }

	public String getClientType() { return clientType; }

	public void setClientType(String clientType) { this.clientType = clientType; }

	public String getClientTypeRule() { return clientTypeRule; }

	public void setClientTypeRule(String clientTypeRule) { this.clientTypeRule = clientTypeRule; }

	public String getVisitorType() { return visitorType; }

	public void setVisitorType(String visitorType) { this.visitorType = visitorType; }

	public String getUserAgent() { return userAgent; }

	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

	public boolean isFallbackUsed() { return fallbackUsed; }

	public void setFallbackUsed(boolean fallbackUsed) { this.fallbackUsed = fallbackUsed; }

	public String getFallbackReason() { return fallbackReason; }

	public void setFallbackReason(String fallbackReason) { this.fallbackReason = fallbackReason; }

	public int getGuardRetryAfterSeconds() { return guardRetryAfterSeconds; }

	public void setGuardRetryAfterSeconds(int guardRetryAfterSeconds) { this.guardRetryAfterSeconds = guardRetryAfterSeconds; }

	public boolean isGuardProbe() { return guardProbe; }

	/** Marks the context as one of the guard's start-up probes. */
	public void setGuardProbe() { this.guardProbe = true; }
}
