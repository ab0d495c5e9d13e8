/*
 * Callback that receives each request context once the client has completed it.
 */
package com.evvitro.advertising.asynchclient;

import com.evvitro.advertising.client.RequestContext;

public interface IBEListener {
	public void requestPerformed(RequestContext rc);
}
