package com.evvitro.advertising.syncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvitro.advertising.client.RequestContext;
import com.evvitro.advertising.protocol.BannerReq;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.FullTextReq;
import com.evvitro.advertising.protocol.FullTextResp;
import com.evvitro.advertising.protocol.HistoryReq;
import com.evvitro.advertising.protocol.HistoryResp;
import com.evvitro.advertising.stubs.TaggedStandInServer;
import com.evvitro.advertising.util.Encode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SyncClientImpl's main and sendRequest against the tagged-protocol stand-in on 127.0.0.1:25000.
 */
public class SyncClientImplTest {
	static TaggedStandInServer standIn;

	@BeforeClass
	public static void start() throws Exception {
		// Binding happens on the test thread, so the port is listening before any client connects;
		// only the accept loop runs in the background.
		standIn = new TaggedStandInServer("stubs/banners.txt");
		standIn.bind(25000);
		new Thread() {
			public void run() {
				standIn.serve();
			}
		}.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		standIn.close();
	}

	@Test
	public void mainPrintsTenBannersRollsThemBackAndFullTextAndHistoryAreAnswered() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SyncClientImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Each printed banner carries " banlength=", so splitting on it yields one piece more than
		// the count; exactly 10 are expected.
		assertEquals(text, 10, text.split(" banlength=").length - 1);
		assertTrue(text, !text.contains("COME NULL"));

		Properties props = new Properties();
		props.put("advclient.ip", "127.0.0.1");
		props.put("advclient.port", "25000");
		props.put("advclient.clientTimeOut", "2000");
		props.put("advclient.watchDogSleep", "1000");
		props.put("advclient.maxRequestInMemory", "10");
		SyncClientImpl cli = new SyncClientImpl();
		// The advclient.* keys configure this client; the 300 ms pause after connect lets it come
		// up before the first request.
		cli.init(props);
		cli.connect();
		Thread.sleep(300);
		for (int i = 0; i < 10; i++)
			assertEquals(0, history(cli, "7900000000" + i).getHistory().length);

		RequestContext rc = RequestContext.buildContext(new BannerReq(0, "79001112233", "102", 1, 256, 1));
		cli.sendRequest(rc);
		BannerResp banner = (BannerResp) rc.getResponse();
		assertEquals("Taxi in 5 minutes: call 0123", Encode.decodeUTF16(banner.getBannerBody()));
		// Flags 0x02 ask for the full text only, which comes back in the ext info body.
		rc = RequestContext.buildContext(new FullTextReq(0, banner.getBannerID(), 1, 1, 0x02));
		cli.sendRequest(rc);
		assertTrue(Encode.decodeUTF16(((FullTextResp) rc.getResponse()).getExtInfoBody()).startsWith("Taxi service:"));
		HistoryResp h = history(cli, "79001112233");
		// Only the banner request added to this abonent's history; the full-text request leaves it
		// alone.
		assertEquals(1, h.getHistory().length);
		assertEquals(banner.getBannerID(), h.getHistory()[0].getObjectId());
		cli.close();
	}

	/**
	 * sendRequest fills the context's response before it returns, since callers read it right
	 * afterwards.
	 */
	static HistoryResp history(SyncClientImpl cli, String abonent) throws Exception {
		HistoryReq req = new HistoryReq();
		req.setAbonent(abonent);
		RequestContext rc = RequestContext.buildContext(req);
		cli.sendRequest(rc);
		return (HistoryResp) rc.getResponse();
	}
}
