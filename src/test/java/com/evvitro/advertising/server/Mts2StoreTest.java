/*
 * Runs config-MTS2.xml with its properties once with the cache on and once with it off. The admin
 * interface adds two services and banners, and both services are served. Deleting one service
 * stops its banners at once. After a restart the remaining service is still served and the deleted
 * one is not. Finally the lists show which banners stayed and which were archived.
 */
package com.evvitro.advertising.server;

import static org.junit.Assert.assertEquals;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Service;

import java.io.File;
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
 * Schema MTS2 (config/config-MTS2.xml): the hashfile2 engine keeps what the admin interface adds and
 * deletes, across a restart; with the cache on (as shipped) and off (the algorithm reads the files).
 */
@RunWith(Parameterized.class)
public class Mts2StoreTest {
	@Parameters(name = "cache {0}")
	public static Collection cache() {
		return Arrays.asList(new Object[][] { { "true" }, { "false" } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String cache;

	public Mts2StoreTest(String cache) {
		this.cache = cache;
	}

	@Test
	public void servesAddedBannersDropsADeletedServiceAndKeepsDataOverRestart() throws Exception {
		ServerProcess server = new ServerProcess(tmp.getRoot());
		// With the parameter true the replacement changes nothing. With false the cache is turned
		// off and the algorithm reads the files.
		File conf = server.writeConfig("config/config-MTS2.xml", "config/DataAPI-MTS2.properties", new String[] { "enable=\"true\"", "enable=\"" + cache + "\"" });
		server.start(conf);
		try {
			ClientWebDataAPI api = ServerProcess.admin();
			Service gone = ServerProcess.addService(api, "gone");
			Service stay = ServerProcess.addService(api, "stay");
			ServerProcess.addBanner(api, gone, "Gone soon", -1);
			ServerProcess.addBanner(api, stay, "Here to stay", -1);
			ServerProcess.addBanner(api, gone, "Gone too", -1);
			Socket socket = open();
			assertEquals("Here to stay", ServerProcess.requestBanner(socket, 1, "79161234567", "stay"));
			String text = ServerProcess.requestBanner(socket, 2, "79161234567", "gone");
			// Service gone has two banners and either may be chosen, so only the shared prefix is
			// checked.
			assertEquals(text, true, text.startsWith("Gone"));

			Properties p = new Properties();
			p.setProperty("name", "gone");
			// The service is deleted by name, and the next request for it already gets empty text.
			api.deleteObject("SERVICES", p);
			assertEquals("", ServerProcess.requestBanner(socket, 3, "79161234567", "gone"));
			socket.close();

			// Stop and start on the same file, so the restarted server reads the same data folder.
			server.stop();
			server.start(conf);
			socket = open();
			assertEquals("Here to stay", ServerProcess.requestBanner(socket, 4, "79161234567", "stay"));
			assertEquals("", ServerProcess.requestBanner(socket, 5, "79161234567", "gone"));
			socket.close();
			// the delete moved exactly the deleted service's banners to the archive
			assertEquals("Here to stay", texts(api, "BANNERS"));
			assertEquals("Gone soon;Gone too", texts(api, "DELBANNERS"));
		} finally {
			server.stop();
		}
	}

	private static Socket open() throws Exception {
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		socket.setSoTimeout(10000);
		return socket;
	}

	/** The texts of a table's banners, sorted, joined by ';'. */
	private static String texts(ClientWebDataAPI api, String table) throws Exception {
		// The TreeSet sorts the texts and keeps each only once. Its toString gives "[Gone soon,
		// Gone too]", and stripping the brackets and replacing ", " yields "Gone soon;Gone too".
		// An empty list gives "".
		List list = api.getObjectsList(table, new Properties(), 100);
		java.util.TreeSet set = new java.util.TreeSet();
		for (int i = 0; i < list.size(); i++)
			set.add(((Banner) list.get(i)).getText());
		String s = set.toString();
		return s.substring(1, s.length() - 1).replace(", ", ";");
	}
}
