/*
 * Runs the real server in its own JVM on a temporary folder and checks where the statistics of
 * served banners end up. Each test registers a banner, serves it over the socket protocol, then
 * reads the stat file, the console's getStatistic answer or server.log. Every test assigns server
 * before starting it, so the @After hook can stop the process even when an assertion fails.
 */
package com.evvitro.advertising.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvitro.advertising.control.IServerControl;
import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.server.ServerProcess;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The statistics manager writes the cyclic statistics into the configured folder, and the
 * control interface reads them back after a restart.
 */
public class StatisticFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServerProcess server;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Registers service "sport" with banner "Goal" (maxCount -1), then requests it times times on
	 * one connection, with transaction ids 1..times and a distinct abonent per request, e.g.
	 * 79160000001 and 79160000002 for times 2.
	 */
	Banner serve(int times) throws Exception {
		ClientWebDataAPI api = ServerProcess.admin();
		Banner b = ServerProcess.addBanner(api, ServerProcess.addService(api, "sport"), "Goal", -1);
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		for (int i = 1; i <= times; i++)
			assertEquals("Goal", ServerProcess.requestBanner(socket, i, "7916000000" + i, "sport"));
		socket.close();
		return b;
	}

	String statFile() throws Exception {
		return file("stat/xmlStat.xml");
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void bannerStatisticsAreWrittenEachPeriodAndReadBackAfterRestart() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		// The config text ONE_MINUTE becomes ONE_SECOND in both written files, so that a flush can
		// happen within the 2500 ms sleep below.
		File conf = server.writeConfig(new String[] { "ONE_MINUTE", "ONE_SECOND" });
		server.start(conf);
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// from starts 2 s back so the served events fall inside the span asked of the console
		// after the restart.
		String from = f.format(new Date(System.currentTimeMillis() - 2000));
		Banner b = serve(2);
		Thread.sleep(2500);
		String id = String.valueOf(b.getBannerId());
		// (?s) lets .* cross line breaks; the file must hold a periodic flush record with counter
		// 2 for this banner's id.
		assertTrue(statFile(), statFile().matches("(?s)<RECORD time=.*event=\"FLUSH_ALL_STATISTIC\".*counter=\"2\" name=\"" + id + "\".*"));
		server.stop();
		// The restarted server is asked for the counts the first run wrote.
		server.start(conf);
		String to = f.format(new Date(System.currentTimeMillis() + 60000));
		assertEquals("2", ServerProcess.counter(ServerProcess.statistic(ServerProcess.console(), IServerControl.BANNERS, from, to, -1), id));
	}

	@Test
	public void lastStatisticsAreWrittenWhenTheServerStops() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		server.start(server.writeConfig(null));
		Banner b = serve(1);
		server.stop();
		assertTrue(statFile(), statFile().matches("(?s).*event=\"SERVER_STOPED\".*counter=\"1\" name=\"" + b.getBannerId() + "\".*"));
	}

	@Test
	public void statisticsGoToTheServerLogWhenTheirFolderCannotBeMade() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		// A plain file named stat takes the place of the statistics folder the config points to,
		// so that folder cannot be created.
		tmp.newFile("stat");
		server.start(server.writeConfig(null));
		Banner b = serve(1);
		server.stop();
		// The stop record, with the one serve, is expected in the server's own log instead.
		assertTrue(file("server.log"), file("server.log").matches("(?s).*event=\"SERVER_STOPED\".*counter=\"1\" name=\"" + b.getBannerId() + "\".*"));
	}
}
