package com.evvitro.advertising.client;

import com.evvitro.advertising.protocol.BannerReq;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ClientLogHelper implements AdvClientConst {

	/**
	 * Short Description: Substitute <code>arg1</code> and <code>arg2</code>
	 * for the {0} and {1} masks of source string.
	 * 
	 * @param source
	 *            Source string.
	 * @param arg1
	 *            Value for the {0} mask.
	 * @param arg2
	 *            Value for the {1} mask.
	 * @return String, that created from source and arguments by previos rule.
	 */
	public static String getMessage(String source, String arg1, String arg2) {
		// Single quotes in source are MessageFormat quoting, so write '' for a literal apostrophe,
		// as in "Can''t" below.
		return MessageFormat.format(source, arg1, arg2);

	}

	/**
	 * Short Description: Substitute <code>arg1</code>, <code>arg2</code> and
	 * <code>arg3</code> for the {0}, {1} and {2} masks of source string.
	 * 
	 * @param source
	 *            Source string.
	 * @param arg1
	 *            Value for the {0} mask.
	 * @param arg2
	 *            Value for the {1} mask.
	 * @param arg3
	 *            Value for the {2} mask.
	 * @return String, that created from source and arguments by previos rule.
	 */
	public static String getMessage(String source, String arg1, String arg2,
			String arg3) {
		return MessageFormat.format(source, arg1, arg2, arg3);

	}

	/**
	 * Return string for byte array, that coded by USASCII.
	 * 
	 * @param array
	 * @return String
	 */
	public static String decodeASCII(byte[] array) {
		// Each byte becomes one char by a plain cast with no charset lookup, so the result has
		// exactly array.length chars.
		char[] buffer = new char[array.length];
		for (int i = 0; i < array.length; i++)
			buffer[i] = (char) array[i];
		return new String(buffer, 0, buffer.length);
	}

	/**
	 * The event code selects the message. Codes 0 to 10 are handled and any other value logs
	 * nothing. pContext must be non-null for every handled code.
	 */
	public static void logEvent(Logger logger, int event, RequestContext pContext) {
		long currentTime;
		switch (event) {
		case 0:
			// Times go through String.valueOf so MessageFormat prints them raw, for example 1500
			// rather than 1,500.
			logger.debug(getMessage("Start id={0} time:{1}", String
					.valueOf(pContext.getRequestId()), String.valueOf(pContext
					.getStartRequestTime())));
			break;

		case 1:
			logger.debug(getMessage("Params id={0} abonent={1} service={2}",
					String.valueOf(pContext.getRequestId()),
					((BannerReq) pContext.getRequest()).getAbonent(),
					((BannerReq) pContext.getRequest()).getAbonent()));
			break;

		case 2:
			int length = 0;

			// The end time is stamped before logging, so process time is end minus start in
			// milliseconds.
			pContext.setEndRequestTime(System.currentTimeMillis());
			logger.debug(getMessage(
					"End id={0} process time:{1} answer length={2}", String
							.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getEndRequestTime()
									- pContext.getStartRequestTime()), String
							.valueOf(length)));

			break;
		case 3:
			pContext.setEndRequestTime(System.currentTimeMillis());
			logger.debug(getMessage(
					"Request id={0} timeouted, process time:{1}", String
							.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getEndRequestTime()
									- pContext.getStartRequestTime())));

			break;
		case 4:
			pContext.setEndRequestTime(System.currentTimeMillis());

			// Logged at error level with the context's exception attached. Case 6 does the same.
			logger.error(getMessage(
					"Request id={0}. Client disconnected. Process time:{1}",
					String.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getEndRequestTime()
									- pContext.getStartRequestTime())),
					pContext.getException());
			break;

		case 5:
			pContext.setEndRequestTime(System.currentTimeMillis());
			logger
					.debug(getMessage(
							"Request id={0}. Client disconnected. Can''t process request. Process time:{1}",
							String.valueOf(pContext.getRequestId()), String
									.valueOf(pContext.getEndRequestTime()
											- pContext.getStartRequestTime())));
			break;

		case 6:

			pContext.setEndRequestTime(System.currentTimeMillis());

			logger.error(getMessage(
					"Request id={0}. Client disconnected. Can''t send errInfo Process time:{1}",
					String.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getEndRequestTime()
									- pContext.getStartRequestTime())),
					pContext.getException());
			break;

		case 7:
			// This overwrites the start time, so case 8 measures only the errInfo send, not the
			// whole request.
			pContext.setStartRequestTime(System.currentTimeMillis());
			logger.debug(getMessage(
					"Start send errInfo for request id={0}. Start time:{1}",
					String.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getStartRequestTime())));
			break;

		case 8:
			pContext.setEndRequestTime(System.currentTimeMillis());
			logger.debug(getMessage(
					"errInfo for request id={0} send. Process time:{1}",
					String.valueOf(pContext.getRequestId()), String
							.valueOf(pContext.getEndRequestTime()
									- pContext.getStartRequestTime())));
			break;
		case 9:
			// Only reads the clock. The context's times are left unchanged.
			currentTime = System.currentTimeMillis();
			logger.debug(getMessage("Waiting response id={0} time:{1}",
					String.valueOf(pContext.getRequestId()), String
							.valueOf(currentTime)));
			break;

		case 10:
			pContext.setEndRequestTime(System.currentTimeMillis());
			logger
					.debug(getMessage(
							"Banner request throttled id={0}. Process time:{1}",
							String.valueOf(pContext.getRequestId()), String
									.valueOf(pContext.getEndRequestTime()
											- pContext.getStartRequestTime())));
			break;
		}
	}
}
