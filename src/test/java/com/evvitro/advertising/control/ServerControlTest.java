/*
 * Starts one server for the class in a temporary folder, on the shipped config with ONE_MINUTE
 * replaced by ONE_SECOND. The first test drives the server through the console the way a web
 * console does: it reads statistics after real banner requests, suspends and resumes the server,
 * and reads and sets logger levels. The second test calls ServerControlImpl in-process, with a
 * counter put straight into AdvCore.bannerstat. Every statistic query uses a time window from
 * shortly before the requests to a minute ahead.
 */
package com.evvitro.advertising.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvitro.advertising.core.AdvCore;
import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.server.ServerProcess;
import com.evvitro.advertising.statistic.StatCount;
import com.evvitro.advertising.statistic.StatisticManager;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server controlled through //localhost/advertising as a web console does it
 * (WebServerControlImpl); shipped config with statistics unloaded every second.
 */
public class ServerControlTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerProcess server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		// writeConfig takes replacements in pairs, here ONE_MINUTE to ONE_SECOND.
		server.start(server.writeConfig(new String[] { "ONE_MINUTE", "ONE_SECOND" }));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void consoleReadsStatisticsSuspendsResumesAndSetsLoggers() throws Exception {
		WebServerControlImpl console = ServerProcess.console();
		assertEquals(IServerControl.UNKNOWN, console.getServerStatus());

		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// The window opens 2 seconds before the requests and closes a minute after the reads, so
		// every counter written in between falls inside it.
		String from = f.format(new Date(System.currentTimeMillis() - 2000));
		ClientWebDataAPI api = ServerProcess.admin();
		Service s = ServerProcess.addService(api, "news");
		Banner b = ServerProcess.addBanner(api, s, "Read more", -1);
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		for (int i = 1; i <= 3; i++)
			assertEquals("Read more", ServerProcess.requestBanner(socket, i, "7916123456" + i, "news"));
		// A request for an unknown service is answered with empty text and is left out of the
		// three non-empty packages counted below.
		assertEquals("", ServerProcess.requestBanner(socket, 4, "79161234567", "nosuchservice"));
		// 2.5 seconds is longer than the one-second unload period, so at least one unload has
		// happened before the reads.
		Thread.sleep(2500); // the per-banner counters reach the statistics file

		String to = f.format(new Date(System.currentTimeMillis() + 60000));
		String id = String.valueOf(b.getBannerId());
		// The three served requests show up in every view. The server statistic shows one client
		// and three non-null packages, the core statistic three transaction infos, the banner
		// statistic 3 under the banner's id, and the graphic statistic 3 at point 0.
		String adv = ServerProcess.statistic(console, IServerControl.SERVER, from, to, -1);
		assertEquals("1", ServerProcess.counter(adv, "AdvServer CLIENTS"));
		assertEquals("3", ServerProcess.counter(adv, "Client_1 All not null pkg send"));
		String core = ServerProcess.statistic(console, IServerControl.CORE, from, to, -1);
		assertEquals("3", ServerProcess.counter(core, "AdvCore cntTotalTrunsactionInfoPut"));
		String banners = ServerProcess.statistic(console, IServerControl.BANNERS, from, to, -1);
		assertEquals(banners, "3", ServerProcess.counter(banners, id));
		String graphic = ServerProcess.statistic(console, IServerControl.GRAPHIC, from, to, b.getBannerId());
		assertEquals(graphic, "3", ServerProcess.counter(graphic, "0"));

		// suspendServer and resumeServer both return 1. While suspended, a request for a known
		// service gets empty text, and after resume it is served again.
		assertEquals(1, console.suspendServer());
		assertEquals("", ServerProcess.requestBanner(socket, 5, "79161234567", "news"));
		assertEquals(1, console.resumeServer());
		assertEquals("Read more", ServerProcess.requestBanner(socket, 6, "79161234567", "news"));
		socket.close();

		// getLoggers returns LOGGER elements as text. AdvServer is listed with level null until
		// setLoggers gives it ERROR, and the statistic package is not listed at all.
		assertTrue(console.getLoggers().contains("<LOGGER name=\"com.evvitro.advertising.server.AdvServer\" level=\"null\"/>"));
		assertFalse(console.getLoggers().contains("\"com.evvitro.advertising.statistic\""));
		Properties levels = new Properties();
		levels.setProperty("com.evvitro.advertising.server.AdvServer", "ERROR");
		console.setLoggers(levels);
		assertTrue(console.getLoggers().contains("<LOGGER name=\"com.evvitro.advertising.server.AdvServer\" level=\"ERROR\"/>"));
	}

	@Test
	public void graphicPointsIncludeTheBannerCountersNotYetUnloaded() throws Exception {
		// A fresh statistic folder means no unloaded file can add to the result. The count of 5
		// for banner 77 therefore comes only from the in-memory counter in AdvCore.bannerstat. A
		// graphic query for id 77 over 2 points must show it at point 0.
		StatisticManager.getInstance().setStatisticDir(tmp.newFolder().getPath());
		StatCount shown = new StatCount("77", "Banner", "getLikelyBanner", "comment");
		shown.setCounter(5);
		AdvCore.bannerstat.putStatCounter(shown);
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Properties p = new Properties();
		p.setProperty(IServerControl.STATISTIC_NAME, IServerControl.GRAPHIC);
		p.setProperty(IServerControl.BEGIN_TIME, f.format(new Date(System.currentTimeMillis() - 10000)));
		p.setProperty(IServerControl.END_TIME, f.format(new Date(System.currentTimeMillis() + 60000)));
		p.setProperty("points", "2");
		p.setProperty("id", "77");
		assertEquals("5", ServerProcess.counter(new ServerControlImpl().getStatistic(p), "0"));
	}
}
