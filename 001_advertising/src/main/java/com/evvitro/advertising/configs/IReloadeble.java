/*
 * Contract for components that can be stopped and started, start reporting success as a boolean.
 */
package com.evvitro.advertising.configs;

public abstract interface IReloadeble {
	public abstract void stop();

	public abstract boolean start();
}
