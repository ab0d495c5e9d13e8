/*
 * Carries the outcome of one banner request: banner id, banner bytes, advertiser id and click
 * price. A default instance, with every field unset, is what the synchronous client returns when
 * the request is refused or times out.
 */
package com.evvitro.advertising.commons;

public class RequestResult
{

	/**
	 * Both ids stay at -1 unless an answer sets them.
	 */
	private int bannerId = -1;
	private int advertiserId = -1;

	public float getClickPrice()
	{
		return clickPrice;
	}

	public void setClickPrice(float clickPrice)
	{
		this.clickPrice = clickPrice;
	}

	/**
	 * Set only by the four-argument constructor or the setter; otherwise it stays -1f.
	 */
	private float clickPrice = -1f;
	/**
	 * Stays null without an answer, so getLikelyBanner then returns null.
	 */
	private byte bannerText[] = null;


	public RequestResult()
	{

	}

	public RequestResult(int bannerId, byte[] bannerText)
	{
		this.bannerId = bannerId;
		this.bannerText = bannerText;
	}

	public RequestResult(int bannerId, byte[] bannerText, int advertiserId, float clickPrice)
	{
		this(bannerId, bannerText);
		this.clickPrice = clickPrice;
		this.advertiserId = advertiserId;
	}

	public int getBannerId()
	{
		return bannerId;
	}

	public void setBannerId(int bannerId)
	{
		this.bannerId = bannerId;
	}

	public byte[] getBannerText()
	{
		return bannerText;
	}

	public void setBannerText(byte[] bannerText)
	{
		this.bannerText = bannerText;
	}

	public int getAdvertiserId() {
		return advertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}
}
