package com.evvitro.advertising.server;

import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataapi.rmi.ClientWebDataAPI;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.util.Bits;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Test helper: the server started as its users start it (AdvServer.main in its own JVM) on a
 * config written into a folder, and the calls a gateway and an admin side make to it.
 */
public class ServerProcess {
	public static final int PORT = 25000;
	public final File dir;
	private Process process;

	public ServerProcess(File dir) {
		this.dir = dir;
	}

	/** Writes config.xml and the data API properties into dir; the replacements change them. */
	public File writeConfig(String[] replacements) throws IOException {
		return writeConfig("config/config.xml", "config/DataAPI.properties", replacements);
	}

	/** The same from another shipped config and the data API properties it names. */
	public File writeConfig(String configFile, String propsFile, String[] replacements) throws IOException {
		File conf = new File(dir, "config.xml");
		String xml = read(configFile).replace(propsFile, new File(dir, "DataAPI.properties").getPath())
				.replace("./stat/", new File(dir, "stat").getPath() + "/").replace("config/log4j.properties", new File("config/log4j.properties").getAbsolutePath());
		String props = read(propsFile).replace("./Data", new File(dir, "Data").getPath());
		for (int i = 0; replacements != null && i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
			props = props.replace(replacements[i], replacements[i + 1]);
		}
		write(conf, xml);
		write(new File(dir, "DataAPI.properties"), props);
		return conf;
	}

	public void start(File conf) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dadvertising.config=" + conf.getPath(), "-cp", System.getProperty("java.class.path"), AdvServer.class.getName() });
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.log")));
		process = pb.start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				new Socket("127.0.0.1", PORT).close();
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("server did not start: " + read(new File(dir, "server.log").getPath()));
				Thread.sleep(200);
			}
		}
	}

	/** Stops the server as Ctrl+C does (SIGTERM runs AdvShutDown) and waits for its end. */
	public int stop() throws Exception {
		if (process == null)
			return 0;
		process.destroy();
		int rc = process.waitFor();
		process = null;
		return rc;
	}

	public String log() throws IOException {
		return read(new File(dir, "server.log").getPath());
	}

	public static ClientWebDataAPI admin() {
		ClientWebDataAPI api = new ClientWebDataAPI();
		api.init(new Properties());
		return api;
	}

	public static Service addService(IWebDataAPI api, String name) throws Exception {
		Service s = new Service();
		s.setName(name);
		s.setShortName(name);
		s.setState(1);
		s.setRestriction(new Restriction());
		return (Service) api.addObject("SERVICES", s);
	}

	public static Banner addBanner(ClientWebDataAPI api, Service s, String text, int maxCount) throws Exception {
		Banner b = new Banner();
		b.setServiceId(s.getServiceId());
		b.setShortName(text);
		b.setText(text);
		b.setState(1);
		Restriction r = new Restriction();
		r.setMaxCount(maxCount);
		b.setRestriction(r);
		return (Banner) api.addObject("BANNERS", b);
	}

	/** The banner's current show count as the admin side reads it. */
	public static int currentCount(ClientWebDataAPI api, Banner b) throws Exception {
		Properties p = new Properties();
		p.setProperty("bannerId", String.valueOf(b.getBannerId()));
		return ((Banner) api.getObject("BANNERS", p)).getRestriction().getCurrentCount();
	}

	/** The web console's side of //localhost/advertising. */
	public static com.evvitro.advertising.control.WebServerControlImpl console() throws Exception {
		com.evvitro.advertising.control.WebServerControlImpl console = new com.evvitro.advertising.control.WebServerControlImpl();
		Properties p = new Properties();
		p.setProperty("controlInterfaceURL", "//localhost/advertising");
		if (console.init(p) != 1)
			throw new IllegalStateException("no //localhost/advertising");
		return console;
	}

	/** getStatistic through the console, over the span from..to (dd.MM.yyyy HH:mm:ss), two points. */
	public static String statistic(com.evvitro.advertising.control.WebServerControlImpl console, String name, String from, String to, int id)
			throws Exception {
		Properties p = new Properties();
		p.setProperty("statisticName", name);
		p.setProperty("startTime", from);
		p.setProperty("endTime", to);
		p.setProperty("points", "2");
		p.setProperty("id", String.valueOf(id));
		return console.getStatistic(p);
	}

	/** The value of the named COUNTER in a statistic answer, "" when it has none. */
	public static String counter(String xml, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("counter=\"(\\d+)\" name=\"" + name + "\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** Command 1 for the abonent and service, answered by command 2: returns its banner text. */
	public static String requestBanner(Socket socket, int transactionId, String abonent, String service) throws IOException {
		return requestBanner(socket, transactionId, abonent, service, 140);
	}

	/** The same, for banners of at most maxLen GSM 7-bit characters. */
	public static String requestBanner(Socket socket, int transactionId, String abonent, String service, int maxLen) throws IOException {
		return requestBanner(socket, transactionId, abonent, service, maxLen, 0);
	}

	/** The same, the request sent in two writes: its first split bytes, then after a pause the rest. */
	public static String requestBanner(Socket socket, int transactionId, String abonent, String service, int maxLen, int split)
			throws IOException {
		Protocol p = new Protocol();
		p.encodeCMDBannerREQ(transactionId, abonent.getBytes("US-ASCII"), service.getBytes("US-ASCII"), 1, maxLen, 2);
		OutputStream out = socket.getOutputStream();
		if (split > 0) {
			out.write(p.getOutBuffer(), 0, split);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.write(p.getOutBuffer(), split, p.getOutBufferLength() - split);
		Protocol answer = readAnswer(socket);
		if (answer.getCmdCode() != 2 || answer.getTransactionID() != transactionId)
			throw new IOException("unexpected answer " + answer.getCmdCode());
		byte[] text = new byte[answer.getBannerLength()];
		System.arraycopy(answer.getBannerBody(), 0, text, 0, text.length);
		return text.length == 0 ? "" : com.evvitro.advertising.util.Encode.decodeGSM(text, false);
	}

	/** Command 256: the banner of that transaction was not delivered. */
	public static void reportError(Socket socket, int transactionId) throws IOException {
		Protocol p = new Protocol();
		p.encodeCMDErrInfo(transactionId, ProtocolConsts.ERROR_CODE_TIMEOUT);
		socket.getOutputStream().write(p.getOutBuffer(), 0, p.getOutBufferLength());
	}

	private static Protocol readAnswer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] buf = new byte[2048];
		in.readFully(buf, 0, 8);
		int len = Bits.getInt(buf, 4);
		in.readFully(buf, 8, len);
		Protocol p = new Protocol();
		p.setInBuffer(buf, len + 8);
		p.decodeCommand();
		return p;
	}

	private static String read(String path) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private static void write(File f, String text) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
