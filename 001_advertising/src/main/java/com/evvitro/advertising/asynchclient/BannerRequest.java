/*
 * Holds one banner request and, after processing, its result. The constructor fills the fields
 * that sendRequest encodes, and the reader thread later writes bannerId, bannerText, clickPrice
 * and advertiserId before the listener receives the object. errorCode starts at 0 and is set to
 * ERR_TIMEOUTED when the client reports a timeout.
 */
package com.evvitro.advertising.asynchclient;

public class BannerRequest {
	/**
	 * Set on a request reported as timed out, whether by the sweep thread or by a reply that
	 * arrived too late.
	 */
	public static final int ERR_TIMEOUTED = -100;
	private byte[] abonent;
	/**
	 * Stored with abonent, but sendRequest does not pass it to the encoder.
	 */
	private int abonentLen;
	private byte[] serviceName;
	private int transportType;
	private int maxBannerLength;
	private int charSet;
	/**
	 * Stored, but sendRequest does not encode it.
	 */
	private int clientId;
	/**
	 * Matches the server's reply to this request, so it must differ from every pending request's
	 * id, or sendRequest rejects it as a duplicate.
	 */
	private int transactionId;
	private float clickPrice;
	private int advertiserId;
	// return variables
	private int bannerId;
	private byte[] bannerText;
	private int errorCode;
	
	/**
	 * Leaves every field at its Java default, so errorCode is 0 and bannerText is null until set.
	 */
	public BannerRequest() {

	}

	public BannerRequest(
		byte[] abonent, int abonentLen, byte[] serviceName, int transportType, 
			int maxBannerLength, int charSet, int clientId, int transactionId) {
		this();
		this.abonent = abonent;
		this.abonentLen = abonentLen;
		this.serviceName = serviceName;
		this.transportType = transportType;
		this.maxBannerLength = maxBannerLength;
		this.charSet = charSet;
		this.clientId = clientId;
		this.transactionId = transactionId;
	}

	public byte[] getAbonent() {
		return abonent;
	}

	public void setAbonent(byte[] abonent) {
		this.abonent = abonent;
	}

	public int getAbonentLen() {
		return abonentLen;
	}

	public void setAbonentLen(int abonentLen) {
		this.abonentLen = abonentLen;
	}

	public byte[] getServiceName() {
		return serviceName;
	}

	public void setServiceName(byte[] serviceName) {
		this.serviceName = serviceName;
	}

	public int getTransportType() {
		return transportType;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public int getMaxBannerLength() {
		return maxBannerLength;
	}

	public void setMaxBannerLength(int maxBannerLength) {
		this.maxBannerLength = maxBannerLength;
	}

	public int getCharSet() {
		return charSet;
	}

	public void setCharSet(int charSet) {
		this.charSet = charSet;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getTransactionId() {
		return transactionId;
	}

	/**
	 * Changing the id while the request is pending does not rekey the client's map, which still
	 * holds it under the id used at send time.
	 */
	public void setTransactionId(int replyId) {
		this.transactionId = replyId;
	}

	/**
	 * @return Returns the bannerId.
	 */
	public int getBannerId() {
		return bannerId;
	}
	/**
	 * @param bannerId The bannerId to set.
	 */
	public void setBannerId(int bannerId) {
		this.bannerId = bannerId;
	}
	/**
	 * @return Returns the bannerText.
	 */
	public byte[] getBannerText() {
		// Null until a reply is delivered, so a listener handling a timeout may receive null here.
		return bannerText;
	}
	/**
	 * @param bannerText The bannerText to set.
	 */
	public void setBannerText(byte[] bannerText) {
		this.bannerText = bannerText;
	}
	/**
	 * @return Returns the errorCode.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * @param errorCode The errorCode to set.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return Returns the clickPrice.
	 */
	public float getClickPrice() {
		return clickPrice;
	}

	/**
	 * @param clickPrice The clickPrice to set.
	 */
	public void setClickPrice(float clickPrice) {
		this.clickPrice = clickPrice;
	}

	/**
	 * @return Returns the advertiserId.
	 */
	public int getAdvertiserId() {
		return advertiserId;
	}

	/**
	 * @param advertiserId The advertiserId to set.
	 */
	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}
}
