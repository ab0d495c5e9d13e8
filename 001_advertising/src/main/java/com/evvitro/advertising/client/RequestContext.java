/*
 * Holds the bookkeeping for one protocol request: the request command, the response, an id, start
 * and end times, a failure exception and a state code from the STATE_ constants. Instances come
 * only from buildContext, starting in STATE_READYTOSEND with id -1. The setters are protected, so
 * only code in this package or a subclass moves a context through its states.
 */
package com.evvitro.advertising.client;

import com.evvitro.advertising.protocol.IProtocolCmd;

public class RequestContext {
	public static final int STATE_READYTOSEND = 0;
	public static final int STATE_WAITRESPONSE = 1;
	public static final int STATE_PROCESSED = 2;
	public static final int STATE_TIMEOUTED = 3;
	public static final int STATE_SYSERROR = 4;
	private long endRequestTime;
	private Exception exception;
	private IProtocolCmd request;
	private int requestId;
	private IProtocolCmd response;
	private long startRequestTime;
	private int state;

	public static RequestContext buildContext(IProtocolCmd request) {
		RequestContext res = new RequestContext();
		res.setRequest(request);
		return res;
	}

	private RequestContext() {
		this.state = STATE_READYTOSEND;
		// -1 marks an id that has not been assigned yet; real ids are set later through
		// setRequestId.
		this.requestId = -1;
	}

	public long getEndRequestTime() {
		return this.endRequestTime;
	}

	public Exception getException() {
		return this.exception;
	}

	public IProtocolCmd getRequest() {
		return this.request;
	}

	public int getRequestId() {
		return this.requestId;
	}

	public IProtocolCmd getResponse() {
		return this.response;
	}

	public long getStartRequestTime() {
		return this.startRequestTime;
	}

	public int getState() {
		return this.state;
	}

	protected void setEndRequestTime(long time) {
		this.endRequestTime = time;
	}

	protected void setException(Exception exception) {
		this.exception = exception;
	}

	protected void setRequest(IProtocolCmd request) {
		this.request = request;
	}

	protected void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	protected void setResponse(IProtocolCmd response) {
		this.response = response;
	}

	protected void setStartRequestTime(long time) {
		this.startRequestTime = time;
	}

	protected void setState(int state) {
		this.state = state;
		// Every state change stamps the current time as the end time, including a move to
		// STATE_WAITRESPONSE. An earlier setEndRequestTime value is therefore overwritten by the
		// next setState.
		this.endRequestTime = System.currentTimeMillis();
	}
}
