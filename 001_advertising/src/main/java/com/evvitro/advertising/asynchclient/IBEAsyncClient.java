/*
 * Lets an asynchronous client accept the listener that receives completed requests.
 */
package com.evvitro.advertising.asynchclient;

public interface IBEAsyncClient {
	public void registerListener(IBEListener listener);
}
