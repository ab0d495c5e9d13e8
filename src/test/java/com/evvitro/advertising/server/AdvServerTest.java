/*
 * Starts one server for the class on the shipped config unchanged (no replacements): hash-file
 * store, cache on. The tests share it, so each uses its own service name, and the list counts are
 * measured against their values before the test. The last test stops and restarts the shared
 * server, and stop in @AfterClass ends whichever run is current.
 */
package com.evvitro.advertising.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;

import java.net.Socket;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Banner requests, error reports, the admin interface and a restart on the shipped config:
 * hash-file store, cache on.
 */
public class AdvServerTest {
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
	public void adminAddsServiceAndBannersAndListsThem() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		// Taken first because other tests of the class may already have added services.
		int services = api.getObjectsCount("SERVICES", new Properties()).intValue();
		Service s = ServerProcess.addService(api, "listed");
		ServerProcess.addBanner(api, s, "first", -1);
		ServerProcess.addBanner(api, s, "second", -1);
		assertEquals(services + 1, api.getObjectsCount("SERVICES", new Properties()).intValue());
		Properties p = new Properties();
		p.setProperty("name", "listed");
		assertEquals("listed", ((Service) api.getObject("SERVICES", p)).getName());
		List banners = api.getObjectsList("BANNERS", new Properties(), 100);
		String texts = "";
		for (int i = 0; i < banners.size(); i++)
			texts += ((Banner) banners.get(i)).getText() + ";";
		assertTrue(texts, texts.contains("first;") && texts.contains("second;"));
		// The first listed banner is changed and then read back by its bannerId.
		Banner b = (Banner) banners.get(0);
		b.setText("updated");
		api.updateObject("BANNERS", b);
		Properties id = new Properties();
		id.setProperty("bannerId", String.valueOf(b.getBannerId()));
		assertEquals("updated", ((Banner) api.getObject("BANNERS", id)).getText());
		int count = api.getObjectsCount("BANNERS", new Properties()).intValue();
		// The deleted banner moves to DELBANNERS. The count of 1 there holds only while no other
		// test of the class deletes a banner.
		api.deleteObject("BANNERS", id);
		assertEquals(count - 1, api.getObjectsCount("BANNERS", new Properties()).intValue());
		assertEquals(1, api.getObjectsCount("DELBANNERS", new Properties()).intValue());
	}

	@Test
	public void bannerRequestGetsBannerOfTheService() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		Service s = ServerProcess.addService(api, "weather");
		ServerProcess.addBanner(api, s, "Buy tea", -1);
		ServerProcess.addBanner(api, s, "Buy milk", -1);
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		String text = ServerProcess.requestBanner(socket, 1, "79161234567", "weather");
		// Either banner may be served, so the check accepts both.
		assertTrue(text, text.equals("Buy tea") || text.equals("Buy milk"));
		assertEquals("", ServerProcess.requestBanner(socket, 2, "79161234567", "nosuchservice"));
		// a request that reaches the server in two pieces, cut inside its header
		text = ServerProcess.requestBanner(socket, 3, "79161234567", "weather", 140, 3);
		assertTrue(text, text.equals("Buy tea") || text.equals("Buy milk"));
		socket.close();
	}

	@Test
	public void errorReportRollsTheBannerCountersBack() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		Service s = ServerProcess.addService(api, "rollback");
		Banner b = ServerProcess.addBanner(api, s, "Counted", -1);
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		// Two abonents raise the banner's current count to 2. The error report for transaction 10
		// should bring it back to 1.
		assertEquals("Counted", ServerProcess.requestBanner(socket, 10, "79160000001", "rollback"));
		assertEquals("Counted", ServerProcess.requestBanner(socket, 11, "79160000002", "rollback"));
		assertEquals(2, ServerProcess.currentCount(api, b));
		ServerProcess.reportError(socket, 10);
		// The report gets no answer, so the test waits before reading the counter.
		Thread.sleep(500);
		assertEquals(1, ServerProcess.currentCount(api, b));
		socket.close();
	}

	@Test
	public void bannersSurviveShutdownAndRestart() throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		Service s = ServerProcess.addService(api, "kept");
		ServerProcess.addBanner(api, s, "Still here", -1);
		server.stop();
		// The text searched for is the server's own log message, spelled as it logs it.
		assertTrue(server.log(), server.log().contains("Server stoped"));
		server.start(server.writeConfig(null));
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		assertEquals("Still here", ServerProcess.requestBanner(socket, 1, "79161234567", "kept"));
		socket.close();
	}
}
