/*
 * Shared integer codes for banner character sets and delivery transports, plus log message
 * templates with numbered placeholders. Because interface fields are implicitly public static
 * final, AbstractAdvertisingClient, which implements this interface, uses these names unqualified.
 */
package com.evvitro.advertising.client;

public interface AdvClientConst {
	

	// Кодировка
	public static final int UTF16BE = 1;
	/**
	 * Character-set codes are passed as the charset argument of BannerReq, as the demo does with
	 * UTF16BE.
	 */
	public static final int GSMSMS = 2;
	public static final int GSMUSSD = 3;
	public static final int ASCII_TRANSLIT = 4;	//транслитерация в ASCII


	   // Каналы доставки
	public static final int SMS_TRANSPORT = 1;
	/**
	 * Transport codes are passed as the transport type of BannerReq, as the demo does with
	 * SMS_TRANSPORT.
	 */
	public static final int SMPP_TRANSPORT = 2;
	public static final int WAP_TRANSPORT = 3;
	public static final int MMS_TRANSPORT = 4;
	
	
	
	/**
	 * Templates take positional arguments; for example, msgRequestParams with 5, a subscriber and
	 * "101" yields "Params id=5 abonent=… service=101".
	 */
	String msgStartRequest = "Start id={0} time:{1}";
	String msgRequestParams = "Params id={0} abonent={1} service={2}";
	String msgRequestProcessed = "End id={0} process time:{1} answer length={2}";
	String msgRequestTimeouted = "Request id={0} timeouted, process time:{1}";
	String msgDisconnected = "Request id={0}. Client disconnected. Process time:{1}";
	/**
	 * In java.text.MessageFormat, the doubled apostrophe prints a single apostrophe; a lone one
	 * would start quoted text and hide the placeholders after it.
	 */
	String msgDisconnectedState = "Request id={0}. Client disconnected. Can''t process request. Process time:{1}";
	String msgDisconnectedErrInfo = "Request id={0}. Client disconnected. Can''t send errInfo Process time:{1}";
	String msgStartRequestErrInfo = "Start send errInfo for request id={0}. Start time:{1}";
	String msgSendRequestErrInfo = "errInfo for request id={0} send. Process time:{1}";
	String msgWaitingResponse = "Waiting response id={0} time:{1}";
	String msgRollBack = "Rollback id={0} error_code:{1}";
	String msgThrottled = "Banner request throttled id={0} now in process {1}. Process time:{2}";

}
