/*
 * Starts the server with the hash-file store and CACHE/@enable set to false. A banner is added
 * through the admin interface, and the console suspends and resumes the server before any request.
 * Two abonents are then served the banner. The server is stopped and started again on the same
 * config file, and the banner is still served, read back from the hash files.
 */
package com.evvitro.advertising.hashfile.dataapi;

import static org.junit.Assert.assertEquals;

import com.evvitro.advertising.control.WebServerControlImpl;
import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.server.ServerProcess;

import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hash-file store with CACHE/@enable false: the core reads the hash files through
 * HashFileDataAPI, the admin interface writes them through WebFileDataAPI.
 */
public class HashFileNoCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ServerProcess server;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void bannerAddedWithoutCacheIsServedAfterResumeAndAfterRestart() throws Exception {
		server = new ServerProcess(tmp.getRoot());
		File conf = server.writeConfig(new String[] { "enable=\"true\"", "enable=\"false\"" });
		server.start(conf);
		ClientWebDataAPI api = ServerProcess.admin();
		ServerProcess.addBanner(api, ServerProcess.addService(api, "plain"), "No cache", -1);
		WebServerControlImpl console = ServerProcess.console();
		// Requests are made only after a suspend and resume, to check that the core still finds
		// the banner afterwards.
		console.suspendServer();
		console.resumeServer();
		Socket socket = new Socket("127.0.0.1", ServerProcess.PORT);
		assertEquals("No cache", ServerProcess.requestBanner(socket, 1, "79161234567", "plain"));
		assertEquals("No cache", ServerProcess.requestBanner(socket, 2, "79161234568", "plain"));
		socket.close();
		server.stop();
		// The same file as the first start, so the restarted server uses the same store folder.
		server.start(conf);
		socket = new Socket("127.0.0.1", ServerProcess.PORT);
		assertEquals("No cache", ServerProcess.requestBanner(socket, 1, "79161234569", "plain"));
		socket.close();
	}
}
