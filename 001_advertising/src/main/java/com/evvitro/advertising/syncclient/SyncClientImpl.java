/*
 * Turns the inherited request send into a blocking call: sendRequest passes the context to the
 * superclass, then the calling thread waits on the RequestContext monitor until requestProcessed
 * wakes it or the client timeout runs out. The timeout is counted from the context's start time,
 * so time already spent before the wait is subtracted. If the context is still in
 * STATE_WAITRESPONSE when the wait ends, the inherited requestTimeouted handler is called. The
 * main method is a demo against a local address: ten banner requests, each followed by a rollback
 * request when a response object came back.
 */
package com.evvitro.advertising.syncclient;

import com.evvitro.advertising.client.AbstractAdvertisingClient;
import com.evvitro.advertising.client.AdvClientConst;
import com.evvitro.advertising.client.AdvertisingClientException;
import com.evvitro.advertising.client.IAdvertisingClient;
import com.evvitro.advertising.client.RequestContext;
import com.evvitro.advertising.protocol.BannerReq;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.RollBackReq;
import com.evvitro.advertising.util.Encode;

import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class SyncClientImpl extends AbstractAdvertisingClient {

	
	// ==================================================================================================
	// ========== Barrier ===============================================================================
	// ==================================================================================================

	private void waitResponse(RequestContext rc) {

		// The state check and the wait share one monitor block, so a notifyAll from
		// requestProcessed cannot land between them and be lost. If the state has already left
		// STATE_WAITRESPONSE, no wait happens.
		synchronized (rc) {
			// No barrier release was detected in sendRequest
			if (rc.getState() == RequestContext.STATE_WAITRESPONSE) {

				// Remaining budget is clientTimeOut minus the time elapsed since the request
				// started. Example: timeout 100 and 30 ms elapsed gives a 70 ms wait. At 100 ms or
				// more elapsed the value is zero or below, and the wait is skipped.
				long currentClientTimeOutTime = clientTimeOut
						- (System.currentTimeMillis() - rc
								.getStartRequestTime());

				if (logger.isDebugEnabled()) {
					logger.debug("Should wait " + currentClientTimeOutTime
							+ " ms for " + rc.getRequest());
				}
				// The guard also matters because wait(0) would block with no time limit.
				if (currentClientTimeOutTime > 0) {
					try {
						rc.wait(currentClientTimeOutTime);
					} catch (InterruptedException e) {
						// Restores the interrupt flag for the caller, then falls through to the
						// timeout check below.
						Thread.currentThread().interrupt();
					}
				}
			}
		}
		// A wakeup by timeout, interrupt or spuriously leaves the state at STATE_WAITRESPONSE, and
		// that case is treated as a timeout.
		synchronized (rc) {
			if (rc.getState() == RequestContext.STATE_WAITRESPONSE) {
				requestTimeouted(rc);
			}
		}

	}

	@Override
	protected void requestProcessed(RequestContext rc) {
		synchronized (rc) {
			// Wakes any thread blocked in waitResponse on this same context.
			rc.notifyAll();
		}
	}

	// ==================================================================================================
	// ========== Interface implementation ==============================================================
	// ==================================================================================================

	@Override
	public void sendRequest(RequestContext rc) throws AdvertisingClientException {
		super.sendRequest(rc);
		// Sending must come first; the wait measures its budget from the start time recorded on
		// the context.
		waitResponse(rc);
	}
	




	// ==================================================================================================
	// ========== Test ==================================================================================
	// ==================================================================================================

	public static void main(String[] args) {

		BasicConfigurator.configure();

		Properties props = new Properties();

		props.put(AbstractAdvertisingClient.IP_PARAM_NAME, "127.0.0.1");
		props.put(AbstractAdvertisingClient.PORT_PARAM_NAME, "25000");
		// Client timeout of 100, in milliseconds according to the debug message in waitResponse.
		props.put(AbstractAdvertisingClient.CLIENTTIMEOUT_PARAM_NAME, "100");
		props.put(AbstractAdvertisingClient.WATCHDOGSLEEP_PARAM_NAME, "1000");
		props.put(AbstractAdvertisingClient.MAXREQUESTPOOL_PARAM_NAME, "1000");

		IAdvertisingClient cli = new SyncClientImpl();
		try {
			cli.init(props);
		} catch (AdvertisingClientException e1) {
			e1.printStackTrace();
			System.exit(0);
		}

		try {
			cli.connect();
		} catch (AdvertisingClientException e1) {
			e1.printStackTrace();
			System.exit(0);
		}

		for (int i=0; i<10; i++) {
			String abonent = "7900000000"+i;
	
			String service = "101";
			int aTransportType = AdvClientConst.SMS_TRANSPORT;
			int aCharSet = AdvClientConst.UTF16BE;
			int aMaxBannerLength = 256;
		
			BannerReq req = new BannerReq(0, abonent, service, aTransportType, aMaxBannerLength, aCharSet);
			RequestContext rc = RequestContext.buildContext(req);
	
			try {
				cli.sendRequest(rc);
			} catch (AdvertisingClientException e) {
				e.printStackTrace();
			}
			
			// Can be null after a timeout or a failed send, hence the null checks below.
			BannerResp res = (BannerResp) rc.getResponse();
			if( res != null && res.getBannerBody() != null )
				System.out.println(" banlength=" + res.getBannerBody().length + " tranzact="
						+ rc.getRequestId() + " banner="
						+ Encode.decodeUTF16(res.getBannerBody()) );
			else
				System.out.println(" COME NULL! tranzact=" + rc.getRequestId());
	
			if (res != null) {
				// A rollback is sent for every non-null response, even one whose banner body was
				// null.
				RollBackReq rbr = new RollBackReq(res, ProtocolConsts.ERROR_CODE_ROLL_BACK);
				RequestContext rc2 = RequestContext.buildContext(rbr);
				try {
					cli.sendRequest(rc2);
				} catch (AdvertisingClientException e) {
					e.printStackTrace();
				}
			}
		}
		cli.close();

	}
}
