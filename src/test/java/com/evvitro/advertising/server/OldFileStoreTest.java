/*
 * Runs the server on the 002 store, whose classes the config names after its package names are
 * changed, once with the cache on and once with it off. The admin interface adds a service and a
 * banner, and the list shows exactly that banner. Two abonents are served, an unknown service gets
 * empty text, and an error report for the first request brings the banner's count from 2 to 1.
 */
package com.evvitro.advertising.server;

import static org.junit.Assert.assertEquals;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The 002 store (hashfile.HashFileDataAPI and hashfile.WebFileDataAPI, named in the config): the
 * admin interface adds and lists, the server serves, an error report rolls the counters back; with
 * the cache on and off.
 */
@RunWith(Parameterized.class)
public class OldFileStoreTest {
	@Parameters(name = "cache {0}")
	public static Collection cache() {
		return Arrays.asList(new Object[][] { { "true" }, { "false" } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String cache;

	public OldFileStoreTest(String cache) {
		this.cache = cache;
	}

	@Test
	public void adminAddsServerServesAndErrorReportRollsBack() throws Exception {
		ServerProcess server = new ServerProcess(tmp.getRoot());
		// Two replacement pairs: the package hashfile.dataapi. becomes hashfile., which switches
		// to the 002 classes, and the cache flag takes the parameter.
		server.start(server.writeConfig(new String[] { "hashfile.dataapi.", "hashfile.", "enable=\"true\"", "enable=\"" + cache + "\"" }));
		try {
			ClientWebDataAPI api = ServerProcess.admin();
			Service s = ServerProcess.addService(api, "old");
			Banner b = ServerProcess.addBanner(api, s, "From the old store", -1);
			List banners = api.getObjectsList("BANNERS", new Properties(), 100);
			// Each run has a fresh temporary folder, so the one banner added is the only one
			// listed.
			assertEquals(1, banners.size());
			assertEquals("From the old store", ((Banner) banners.get(0)).getText());
			Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
			socket.setSoTimeout(10000);
			assertEquals("From the old store", ServerProcess.requestBanner(socket, 1, "79161234567", "old"));
			assertEquals("From the old store", ServerProcess.requestBanner(socket, 2, "79161234568", "old"));
			assertEquals("", ServerProcess.requestBanner(socket, 3, "79161234567", "nosuchservice"));
			assertEquals(2, ServerProcess.currentCount(api, b));
			ServerProcess.reportError(socket, 1);
			// The error report gets no answer, so the test waits half a second before reading the
			// rolled-back count.
			Thread.sleep(500);
			assertEquals(1, ServerProcess.currentCount(api, b));
			socket.close();
		} finally {
			server.stop();
		}
	}
}
