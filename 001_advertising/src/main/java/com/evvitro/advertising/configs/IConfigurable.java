/*
 * Contract for objects that take their settings as a Properties set through init.
 */
package com.evvitro.advertising.configs;

import java.util.Properties;

public abstract interface IConfigurable {
	public abstract void init(Properties properties);
}
