/*
 * Holds the two byte arrays of an extended-info answer: short banner text and longer info text,
 * each null until set.
 */
package com.evvitro.advertising.syncclient;

public class BannerInfoText {
	private byte[] shortText;
	private byte[] infoText;

	public byte[] getInfoText() {
		return infoText;
	}

	public void setInfoText(byte[] infoText) {
		this.infoText = infoText;
	}

	public byte[] getShortText() {
		return shortText;
	}

	public void setShortText(byte[] shortText) {
		this.shortText = shortText;
	}
}
