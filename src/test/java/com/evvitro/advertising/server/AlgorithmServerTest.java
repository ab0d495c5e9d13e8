/*
 * Runs once for each of six algorithm names. Each run starts a server whose config names that
 * algorithm, together with the store schema it needs. The service first has only a banner longer
 * than the 20 characters requested, and the answer must be empty. After a short banner is added,
 * that banner must be served.
 */
package com.evvitro.advertising.server;

import static org.junit.Assert.assertEquals;

import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * A server configured with each algorithm serves a banner that fits the requested length and
 * refuses one that does not.
 */
@RunWith(Parameterized.class)
public class AlgorithmServerTest {
	@Parameters(name = "{0}")
	public static Collection names() {
		// Each inner array holds the one argument passed to the constructor, and the name appears
		// in the test name through {0}.
		return Arrays.asList(new Object[][] { { "AlgorithmSingleEditionMTS" }, { "AlgorithmSingleEditionMTS2" },
				{ "AlgorithmSingleEditionMTS3" }, { "AlgorithmSingleEdition" }, { "AlgorithmSingleEdition2" }, { "AlgorithmPrototype" } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String algorithm;

	public AlgorithmServerTest(String algorithm) {
		this.algorithm = algorithm;
	}

	@Test
	public void servesTheBannerThatFitsAndRefusesTheLongOne() throws Exception {
		ServerProcess server = new ServerProcess(tmp.getRoot());
		// the 002 algorithms read abonents and their click counters, files the MTS schema leaves out
		String schema = algorithm.indexOf("MTS") > 0 ? "MTS" : "FULL";
		// Two replacement pairs: the shipped algorithm name becomes the one under test, and the
		// schema element becomes MTS or FULL.
		server.start(server.writeConfig(new String[] { "\"AlgorithmSingleEditionMTS\"", "\"" + algorithm + "\"", ">MTS<", ">" + schema + "<" }));
		try {
			ClientWebDataAPI api = ServerProcess.admin();
			Service s = ServerProcess.addService(api, "algo");
			addBanner(api, s, "A banner far too long for the twenty characters asked");
			Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
			// A ten-second read timeout makes a missing answer fail the test instead of blocking
			// it.
			socket.setSoTimeout(10000);
			// The only banner has more than 20 characters, so nothing fits and the answer is
			// empty.
			assertEquals("", ServerProcess.requestBanner(socket, 1, "79161234567", "algo", 20));
			addBanner(api, s, "Short one");
			assertEquals("Short one", ServerProcess.requestBanner(socket, 2, "79161234567", "algo", 20));
			socket.close();
		} finally {
			server.stop();
		}
	}

	/**
	 * Each banner gets priority 1, a cost of 1 and an empty Restriction.
	 */
	private static void addBanner(ClientWebDataAPI api, Service s, String text) throws Exception {
		Banner b = new Banner();
		b.setServiceId(s.getServiceId());
		b.setShortName(text);
		b.setText(text);
		b.setState(1);
		b.setPriority(1);
		b.setTotalCost(1);
		b.setRestriction(new Restriction());
		api.addObject("BANNERS", b);
	}
}
