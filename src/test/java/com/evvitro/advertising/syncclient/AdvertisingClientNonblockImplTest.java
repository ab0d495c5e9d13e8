/*
 * Drives AdvertisingClientNonblockImpl against one real server started for the whole class in a
 * temporary folder. Each test registers its own service and banner through the admin API, then
 * asks for the banner either directly or through a local relay that delays or cuts the server's
 * answers. The admin side's current count of the banner shows whether a serve was kept.
 */
package com.evvitro.advertising.syncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.server.ServerProcess;
import com.evvitro.advertising.util.Encode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AdvertisingClientNonblockImpl against the real server; a late answer goes back as command 256.
 */
public class AdvertisingClientNonblockImplTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		server.start(server.writeConfig(null));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void bannerComesAndALateAnswerIsReportedBack() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		Service s = ServerProcess.addService(api, "nonblock");
		Banner b = ServerProcess.addBanner(api, s, "Fresh bread", -1);

		AdvertisingClientNonblockImpl cli = client(ServerProcess.PORT, "2000");
		assertEquals("Fresh bread", Encode.decodeGSM(request(cli, "nonblock"), false));
		// The direct serve is counted once.
		assertEquals(1, ServerProcess.currentCount(api, b));
		cli.close();

		// the answers reach this client half a second late, after its 100 ms
		AdvertisingClientNonblockImpl late = client(relay(500, 0), "100");
		// The 100 ms timeout runs out before the relayed answer arrives, so the request returns
		// null.
		assertNull(request(late, "nonblock"));
		long end = System.currentTimeMillis() + 5000;
		// Polls up to 5 s for the client to record an error report for the answer that came late.
		while (late.getTotalErrInfo() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(late.getTotalErrInfo() > 0);
		// Gives the server time to handle command 256 before the count is read; it must still be
		// 1, the late serve not counted.
		Thread.sleep(500);
		assertEquals(1, ServerProcess.currentCount(api, b));
		late.close();
	}

	@Test
	public void anAnswerThatArrivesInTwoPiecesIsPutTogether() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		ServerProcess.addBanner(api, ServerProcess.addService(api, "split"), "Hot tea", -1);
		// each answer reaches the client cut after four bytes of its header
		AdvertisingClientNonblockImpl cli = client(relay(0, 4), "2000");
		assertEquals("Hot tea", Encode.decodeGSM(request(cli, "split"), false));
		// A second request checks that reassembling the first answer leaves the next one readable.
		assertEquals("Hot tea", Encode.decodeGSM(request(cli, "split"), false));
		cli.close();
	}

	/**
	 * Sets host, port and CLIENTTIMEOUT; the 200 ms pause after init gives the client time to get
	 * ready before the first request.
	 */
	static AdvertisingClientNonblockImpl client(int port, String timeout) throws Exception {
		Properties props = new Properties();
		props.setProperty("ip", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("CLIENTTIMEOUT", timeout);
		AdvertisingClientNonblockImpl cli = new AdvertisingClientNonblockImpl();
		cli.init(props);
		Thread.sleep(200);
		return cli;
	}

	/**
	 * Always abonent 79161112233, SMS transport, at most 140 characters, GSM SMS charset; returns
	 * the banner bytes, or null when none came in time.
	 */
	static byte[] request(AdvertisingClientNonblockImpl cli, String service) {
		byte[] abonent = "79161112233".getBytes();
		return cli.getLikelyBanner(abonent, abonent.length, service.getBytes(), IAdvertisingClient.SMS_TRANSPORT, 140,
				IAdvertisingClient.GSMSMS, 0, 0);
	}

	/**
	 * A relay to the server that holds each answer back for delay ms and, with split above 0, sends
	 * its first split bytes 100 ms ahead of the rest; returns its port.
	 */
	static int relay(final long delay, final int split) throws Exception {
		// Port 0 takes any free port; the relay accepts a single client and never accepts again.
		final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket client = relay.accept();
					Socket server = new Socket("127.0.0.1", ServerProcess.PORT);
					// Requests go to the server unchanged; only the answer direction is delayed or
					// split.
					copy(client.getInputStream(), server.getOutputStream(), 0, 0);
					copy(server.getInputStream(), client.getOutputStream(), delay, split);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		return relay.getLocalPort();
	}

	/**
	 * Pumps in to out on its own thread until end of stream or an error, which ends it silently.
	 * Each chunk waits delay ms; with 0 < split < n its first split bytes are flushed and the rest
	 * follows 100 ms later, e.g. split 4 and a 30-byte chunk send 4 then 26 bytes. Otherwise first
	 * is 0 and the chunk goes whole. A chunk is whatever one read returns, so the cut lands after
	 * four bytes of an answer only when that answer starts a read.
	 */
	static void copy(final InputStream in, final OutputStream out, final long delay, final int split) {
		new Thread() {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						Thread.sleep(delay);
						int first = split > 0 && split < n ? split : 0;
						out.write(buf, 0, first);
						out.flush();
						Thread.sleep(first > 0 ? 100 : 0);
						out.write(buf, first, n - first);
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
	}
}
