package com.evvitro.advertising.asynchclient;

import com.evvitro.advertising.client.RequestContext;

/**
 * Implemented by callers to receive the request context once the banner service has answered.
 */
public interface IBEListner {
	/**
	 * Generade after you received responce from Banner Servise
	 * 
	 * @param context
	 *            Context of request. See RequestContext class.
	 */
	public void requestPerformed(RequestContext context);

}
