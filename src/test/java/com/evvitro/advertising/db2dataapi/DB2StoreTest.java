/*
 * Builds an H2 database in DB2 mode under Data/db2/advertising in a temporary folder from
 * config/db/schema.sql, then starts the server on config-db2.xml with the cache turned off.
 * Through the admin interface it adds a service limited to 5 shows in 24 hours and one banner, and
 * checks that an over-long service name is refused. Two abonents each get the banner, and an error
 * report for the first request rolls one show back. Once the server has stopped, the tables are
 * read directly.
 */
package com.evvitro.advertising.db2dataapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.server.ServerProcess;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server on config/config-db2.xml with the cache off, over an H2 database (DB2 mode)
 * made from config/db/schema.sql in a temporary folder.
 */
public class DB2StoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void addedBannerIsServedCountedAndRolledBack() throws Exception {
		String url = "jdbc:h2:" + new File(tmp.getRoot(), "Data/db2/advertising").getPath() + ";MODE=DB2";
		Connection db = DriverManager.getConnection(url, "sa", "");
		db.createStatement().execute("RUNSCRIPT FROM 'config/db/schema.sql'");
		// The connection is closed before the server starts, so the server opens the database file
		// on its own.
		db.close();
		ServerProcess server = new ServerProcess(tmp.getRoot());
		// The replacement pair turns the cache's enable="true" into enable="false", so every read
		// goes to the database.
		server.start(server.writeConfig("config/config-db2.xml", "config/DB2DataAPI.properties", new String[] { "enable=\"true\"", "enable=\"false\"" }));
		try {
			ClientWebDataAPI api = ServerProcess.admin();
			Service s = new Service();
			s.setName("news");
			s.setState(1);
			Restriction r = new Restriction();
			r.setCountersRestriction(true);
			r.setMaxCountForPeriod(5);
			r.setPeriod(24);
			s.setRestriction(r);
			s = (Service) api.addObject("SERVICES", s);
			Banner b = ServerProcess.addBanner(api, s, "Buy tea", -1);
			Service tooLong = new Service();
			// longer than SERVICE_NAME: the insert fails and nothing comes back
			tooLong.setName(new String(new char[256]).replace('\0', 'n'));
			assertNull(api.addObject("SERVICES", tooLong));
			Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
			assertEquals("Buy tea", ServerProcess.requestBanner(socket, 1, "79161234567", "news"));
			assertEquals("Buy tea", ServerProcess.requestBanner(socket, 2, "79161234568", "news"));
			// The error report is handled without an answer, so the test waits half a second
			// before reading the counter, which has gone from 2 to 1.
			ServerProcess.reportError(socket, 1);
			Thread.sleep(500);
			socket.close();
			assertEquals(1, ServerProcess.currentCount(api, b));
		} finally {
			server.stop();
		}
		// After the stop the restriction's current count and the click counter both read 1, one
		// show after the rollback. QUERIES still holds both requests as rows. The ids are 1
		// because the database was empty.
		db = DriverManager.getConnection(url, "sa", "");
		assertEquals("1", value(db, "SELECT R.CURRENT_COUNT FROM SERVICES S JOIN RESTRICTIONS R ON R.RESTRICTION_ID = S.RESTRICTION_ID"));
		assertEquals("1", value(db, "SELECT CLICK_COUNTER FROM SERVICE_CLICKS"));
		assertEquals("2", value(db, "SELECT COUNT(*) FROM QUERIES WHERE SERVICE_ID = 1 AND BANNER_ID = 1"));
		db.close();
	}

	/**
	 * Returns the first column of the first row as text, so every query passed here must return at
	 * least one row.
	 */
	private static String value(Connection db, String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}
}
