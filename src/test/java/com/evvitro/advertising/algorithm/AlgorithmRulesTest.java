/*
 * Runs the banner-selection algorithms, each loaded by class name, against a hash-file store kept
 * in a temporary folder for the whole class. The static fields are shared by every test: web
 * writes services and banners, data is what the algorithms read, and openStore must have filled
 * both before any helper is called. Every test that adds banners gives its service its own name,
 * so banners left by other tests never compete. serve sends the abonent and service name as
 * US-ASCII bytes and decodes the chosen banner from GSM 7-bit.
 */
package com.evvitro.advertising.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.hashfile.dataapi.HashFileDataAPI;
import com.evvitro.advertising.hashfile.dataapi.WebFileDataAPI;
import com.evvitro.advertising.server.ServerProcess;
import com.evvitro.advertising.util.Encode;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The selection rules of the algorithms, each run on the hash-file store in a temporary folder
 * (schema FULL keeps the abonents and click counters the 002 algorithms read).
 */
public class AlgorithmRulesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static WebFileDataAPI web;
	static HashFileDataAPI data;
	/**
	 * Raised by the two-argument serve, so each request without an explicit TransactionInfo gets a
	 * new transaction number.
	 */
	static int transaction;

	@BeforeClass
	public static void openStore() throws Exception {
		Properties p = new Properties();
		p.setProperty("fileBaseDir", tmp.getRoot().getPath());
		p.setProperty("schema", "FULL");
		p.setProperty("clickSize", "1000");
		web = new WebFileDataAPI();
		web.init(p);
		data = new HashFileDataAPI();
		data.init(p);
	}

	/**
	 * newInstance needs a public no-argument constructor. init ties the new algorithm to the read
	 * store, so banners added through web are what it chooses from.
	 */
	static Algorithm algorithm(String name) throws Exception {
		Algorithm a = (Algorithm) Class.forName("com.evvitro.advertising.algorithm." + name).newInstance();
		a.init(data);
		return a;
	}

	static Service service(String name) throws Exception {
		return ServerProcess.addService(web, name);
	}

	/**
	 * Each banner is active (state 1) with a total cost of 1. Only priority and the total limit
	 * maxCount vary; the tests pass -1 where no total limit is wanted. The returned object is what
	 * addObject gave back, and the tests later change its restriction and pass it to updateObject.
	 */
	static Banner banner(Service s, String text, int priority, int maxCount) throws Exception {
		Banner b = new Banner();
		b.setServiceId(s.getServiceId());
		b.setShortName(text);
		b.setText(text);
		b.setState(1);
		b.setPriority(priority);
		b.setTotalCost(1);
		Restriction r = new Restriction();
		r.setMaxCount(maxCount);
		b.setRestriction(r);
		return (Banner) web.addObject("BANNERS", b);
	}

	/** A request as AdvCore makes it: 140 GSM 7-bit characters at most; null when refused. */
	static String serve(IAlgorithm a, String abonent, Service s, TransactionInfo ti) throws Exception {
		// A null from the algorithm, meaning nothing was chosen, is passed on as null instead of
		// being decoded.
		byte[] text = a.getLikelyBanner(abonent.getBytes("US-ASCII"), 1, s.getName().getBytes("US-ASCII"), 0, 140, 2, ti);
		return text == null ? null : Encode.decodeGSM(text, false);
	}

	static String serve(IAlgorithm a, String abonent, Service s) throws Exception {
		return serve(a, abonent, s, new TransactionInfo(1, ++transaction, 2));
	}

	@Test
	public void mtsShowsTheHeaviestBannerFirstAndSkipsOneAtItsTotalLimit() throws Exception {
		// Heavy has priority 5 and a total limit of 1, Light has priority 0 and no limit. So the
		// first request gets Heavy and the second, with Heavy's one show spent, gets Light.
		Algorithm a = algorithm("AlgorithmSingleEditionMTS");
		Service s = service("heavy");
		banner(s, "Light", 0, -1);
		banner(s, "Heavy", 5, 1);
		assertEquals("Heavy", serve(a, "79160000001", s));
		// still the heavier by weight, but its one show is used up
		assertEquals("Light", serve(a, "79160000001", s));
	}

	@Test
	public void mts2RepeatsTheBannerWhoseDeliveryFailed() throws Exception {
		Algorithm a = algorithm("AlgorithmSingleEditionMTS2");
		Service s = service("repeat");
		banner(s, "One", 1, -1);
		banner(s, "Three", 3, -1);
		// Seven requests from seven different abonents move the rotation to where One comes next.
		// The next request keeps its TransactionInfo, so analyzeErrInfo can report that exact
		// transaction as failed.
		for (int i = 0; i < 7; i++)
			serve(a, "7916000000" + i, s);
		TransactionInfo ti = new TransactionInfo(1, ++transaction, 2);
		assertEquals("One", serve(a, "79160000009", s, ti));
		a.analyzeErrInfo(ti);
		// with its counter rolled back the rotation alone would go on to Three here
		assertEquals("One", serve(a, "79160000009", s));
	}

	@Test
	public void mts3SharesRequestsInProportionToPriority() throws Exception {
		Algorithm a = algorithm("AlgorithmSingleEditionMTS3");
		Service s = service("share");
		banner(s, "One", 1, -1);
		banner(s, "Two", 2, -1);
		String shown = "";
		for (int i = 0; i < 6; i++)
			shown += serve(a, "79160000001", s) + " ";
		// Priorities 1 and 2 over six requests give One twice and Two four times, the ratio 1:2,
		// in runs rather than alternating.
		assertEquals("One One Two Two Two Two ", shown);
	}

	@Test
	public void mts2AndMts3ServeBannersOfWeightZero() throws Exception {
		Service s2 = service("zero2");
		banner(s2, "Zero", 0, -1);
		banner(s2, "One", 1, -1);
		// Each service has at least one banner of priority 0, and the only check is that something
		// is served at all. In the second service every banner has weight zero.
		assertNotNull(serve(algorithm("AlgorithmSingleEditionMTS2"), "79160000001", s2));
		Service s3 = service("zero3");
		banner(s3, "Zero", 0, -1);
		banner(s3, "Nought", 0, -1);
		assertNotNull(serve(algorithm("AlgorithmSingleEditionMTS3"), "79160000001", s3));
	}

	@Test
	public void aServiceWithoutALimitPerPeriodIsServedAgain() throws Exception {
		Algorithm a = algorithm("AlgorithmSingleEditionMTS");
		Service s = service("unlimited");
		// Counters are on with a period of 24 and no maximum for the period (-1). updateObject has
		// to store the change before the banner is requested. Both requests come from the same
		// abonent and both must get the banner.
		s.getRestriction().setCountersRestriction(true);
		s.getRestriction().setMaxCountForPeriod(-1);
		s.getRestriction().setPeriod(24);
		web.updateObject("SERVICES", s);
		banner(s, "Again", 1, -1);
		assertEquals("Again", serve(a, "79160000001", s));
		assertEquals("Again", serve(a, "79160000001", s));
	}

	@Test
	public void theOlderAlgorithmsFindTheirOperatorByItsPrefix() throws Exception {
		// Prefix 75555 resolves to operator 10 and 79161 to none, both from what the store holds
		// after init.
		assertEquals(10, data.getOperator("75555").getOperatorId());
		assertNull(data.getOperator("79161"));
	}

	@Test
	public void olderAlgorithmsTakeTheLeastUsedBannerWithinTheAbonentsClickLimit() throws Exception {
		// The three algorithms run one after another, each with its own service (quota0, quota1,
		// quota2) so their counters stay apart.
		String[] names = { "AlgorithmSingleEdition", "AlgorithmSingleEdition2", "AlgorithmPrototype" };
		for (int i = 0; i < names.length; i++) {
			Algorithm a = algorithm(names[i]);
			Service s = service("quota" + i);
			// one show a day for each abonent
			Banner fresh = banner(s, "Fresh", 0, 10);
			// Fresh allows one show per abonent in 24 hours and has a total limit of 10. Used
			// starts at 5 of a total limit of 9. Abonent 79160000001 first gets Fresh, the less
			// used, then Used, because Fresh has reached its limit for that abonent. A new abonent
			// gets Fresh again.
			fresh.getRestriction().setCountersRestriction(true);
			fresh.getRestriction().setMaxCountForPeriod(1);
			fresh.getRestriction().setPeriod(24);
			web.updateObject("BANNERS", fresh);
			Banner used = banner(s, "Used", 0, 9);
			used.getRestriction().setCurrentCount(5);
			web.updateObject("BANNERS", used);
			assertEquals(names[i], "Fresh", serve(a, "79160000001", s));
			assertEquals(names[i], "Used", serve(a, "79160000001", s));
			assertEquals(names[i], "Fresh", serve(a, "79160000002", s));
		}
	}
}
