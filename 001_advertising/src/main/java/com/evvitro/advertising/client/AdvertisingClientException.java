/*
 * Checked exception raised for bad configuration, invalid or overloaded requests, and connection
 * failures, optionally wrapping a cause.
 */
package com.evvitro.advertising.client;

public class AdvertisingClientException extends Exception {

	public AdvertisingClientException(String message) {
		super(message);
	}

	public AdvertisingClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public AdvertisingClientException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = -619667477943410691L;

}
