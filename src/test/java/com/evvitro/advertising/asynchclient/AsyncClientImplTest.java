/*
 * Checks that AsyncClientImpl answers every protocol command through its listener, against a
 * TaggedStandInServer on port 25000 that serves the banners of stubs/banners.txt from a background
 * thread. The listener puts each answered RequestContext on the blocking queue done, and send
 * waits on that queue. So commands go out strictly one at a time, and each must come back as the
 * same context, in state processed, within 2 seconds. The history checks rely on the order of
 * calls: an update adds an entry, then the rollback removes the served banner's entry.
 */
package com.evvitro.advertising.asynchclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvitro.advertising.client.AbstractAdvertisingClient;
import com.evvitro.advertising.client.RequestContext;
import com.evvitro.advertising.protocol.BannerReq;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.FullTextReq;
import com.evvitro.advertising.protocol.FullTextResp;
import com.evvitro.advertising.protocol.HistoryReq;
import com.evvitro.advertising.protocol.HistoryResp;
import com.evvitro.advertising.protocol.HistoryUpd;
import com.evvitro.advertising.protocol.IProtocolCmd;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.RollBackReq;
import com.evvitro.advertising.protocol.ServerResp;
import com.evvitro.advertising.stubs.TaggedStandInServer;
import com.evvitro.advertising.util.Encode;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Every command of AsyncClientImpl is answered through the registered IBEListener.
 */
public class AsyncClientImplTest {
	/**
	 * Filled on the listener's thread and drained by send on the test thread, which is why a
	 * blocking queue is used.
	 */
	final LinkedBlockingQueue<RequestContext> done = new LinkedBlockingQueue<RequestContext>();
	AsyncClientImpl cli = new AsyncClientImpl();

	@Test
	public void eachCommandIsAnsweredThroughTheListener() throws Exception {
		final TaggedStandInServer standIn = new TaggedStandInServer("stubs/banners.txt");
		// The port is bound before the serving thread starts and before connect, so the client
		// never meets a closed port.
		standIn.bind(25000);
		new Thread() {
			public void run() {
				standIn.serve();
			}
		}.start();
		Properties props = new Properties();
		props.put(AbstractAdvertisingClient.IP_PARAM_NAME, "127.0.0.1");
		props.put(AbstractAdvertisingClient.PORT_PARAM_NAME, "25000");
		props.put(AbstractAdvertisingClient.CLIENTTIMEOUT_PARAM_NAME, "100");
		props.put(AbstractAdvertisingClient.WATCHDOGSLEEP_PARAM_NAME, "1000");
		props.put(AbstractAdvertisingClient.MAXREQUESTPOOL_PARAM_NAME, "10");
		// The listener is registered before init and connect, so no answer can arrive with nobody
		// listening.
		cli.registerListener(new IBEListener() {
			public void requestPerformed(RequestContext rc) {
				done.add(rc);
			}
		});
		cli.init(props);
		cli.connect();

		// GSM for SMS: "Ok" is the one banner of 101 within 5 bytes
		BannerResp banner = (BannerResp) send(new BannerReq(0, "79005550000", "101", 1, 5, ProtocolConsts.GSMSMS));
		assertEquals("Ok", Encode.decodeGSM(banner.getBannerBody(), false));
		// The full text is fetched by the id the banner answer carried. The body and the extra
		// info both come back in UTF-16.
		FullTextResp full = (FullTextResp) send(new FullTextReq(0, banner.getBannerID(), 1, 1, 0xFF));
		assertEquals("Ok", Encode.decodeUTF16(full.getBannerBody()));
		assertEquals("The shortest banner of service 101.", Encode.decodeUTF16(full.getExtInfoBody()));

		// Adds object 4 to the abonent's history. Afterwards the history has two entries, the
		// banner served above and object 4.
		HistoryUpd upd = new HistoryUpd();
		upd.setAbonent("79005550000");
		upd.setCurrentIndex(1);
		upd.setObjectIndex(new Protocol.ObjectIndex(4, 10, 0));
		assertEquals(ProtocolConsts.OK, ((ServerResp) send(upd)).getErrCode());
		assertEquals(2, history("79005550000").length);

		// A rollback gets no response object but is still answered through the listener.
		// Afterwards only object 4 is left, so the rollback removed the served banner's history
		// entry.
		assertNull(send(new RollBackReq(banner, -101)));
		Protocol.ObjectIndex[] left = history("79005550000");
		assertEquals(1, left.length);
		assertEquals(4, left[0].getObjectId());
		cli.close();
		standIn.close();
	}

	Protocol.ObjectIndex[] history(String abonent) throws Exception {
		HistoryReq req = new HistoryReq();
		req.setAbonent(abonent);
		return ((HistoryResp) send(req)).getHistory();
	}

	IProtocolCmd send(IProtocolCmd cmd) throws Exception {
		RequestContext rc = RequestContext.buildContext(cmd);
		cli.sendRequest(rc);
		// After 2 seconds without an answer poll returns null, and the following assertEquals
		// fails instead of the test hanging.
		RequestContext answered = done.poll(2, TimeUnit.SECONDS);
		assertEquals(rc, answered);
		assertEquals(RequestContext.STATE_PROCESSED, rc.getState());
		return rc.getResponse();
	}
}
