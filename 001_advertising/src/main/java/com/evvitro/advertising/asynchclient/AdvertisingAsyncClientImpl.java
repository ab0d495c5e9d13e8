/*
 * Sends banner requests to the advertising server without waiting for replies, and hands each
 * reply or timeout to a registered listener. sendRequest wraps a request, stores it in the
 * synchronized waitingMessages map keyed by transaction id, and writes it through one shared
 * Protocol under that object's lock. A SocketReader thread reads framed replies, removes the
 * matching entry, fills in the BannerRequest and calls back. A TimeOuter thread regularly removes
 * entries older than the client timeout and reports them with ERR_TIMEOUTED. init must come before
 * start, and since each stored entry is removed only once, it yields at most one callback.
 */
package com.evvitro.advertising.asynchclient;

import com.evvitro.advertising.client.AbstractAdvertisingClient;
import com.evvitro.advertising.client.AdvertisingClientException;
import com.evvitro.advertising.configs.ConfigurationUtils;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolHeader;
import com.evvitro.advertising.util.FastEncoder;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 *   Class implement IBEAsyncClient interface for fast asynch connection
 * to AdvertisingServer. IBEAsyncClient sending multiple
 * BannerRequests to Adevertising Server without waiting answer. If some
 * user want to recive answer he can register callback listner,
 * which is invoked when:
 *   1. Recive new banner and other info from Advertising Server.
 *   2. Request timed out.
 * 
 *   Using:
 *   
 *   1. Implements IBEListner
 *   2. Register IBEListner
 *   3. Init method with some property
 *   4. Start method.
 */

public class AdvertisingAsyncClientImpl extends AbstractAdvertisingClient implements IBEAsyncClient  {

	protected final static Logger logger = Logger.getLogger(AdvertisingAsyncClientImpl.class);
	/**
	 * Property keys read by init; the current field values below are passed to
	 * ConfigurationUtils.getIntProperty as the defaults.
	 */
	private final String MAX_QUERIES_IN_WORK_PARAM_NAME = "MaxQueriesInWork";
	private final String QUEUE_CLEAN_PERIOD = "QueueCleanPeriod";
	/**
	 * Upper bound on pending entries in waitingMessages: canProcessNewRequest accepts only while
	 * the size is below it, so with 1000 the 1001st pending request is refused.
	 */
	private int _MAX_QUERIES_IN_WORK = 1000;
	/**
	 * Sleep in milliseconds between TimeOuter sweeps, so a request can outlive the client timeout
	 * by up to about one period before it is reported.
	 */
	private int _QUEUE_CLEAN_PERIOD = 100;
	protected boolean inited = false;
	protected boolean running = false;
	protected boolean haveListener = false;
	private Thread readerThread;
	private IBEListner listner;
	/**
	 * Pending requests, with Integer transaction ids as keys and BannerRequestWrapper values;
	 * sendRequest, SocketReader and TimeOuter all share it, and it also serves as the monitor for
	 * notifyAll after each send.
	 */
	private Map waitingMessages;
	/**
	 * Reused encoder for every sendRequest; senders lock on it so one command is encoded and sent
	 * before the next overwrites it.
	 */
	protected Protocol sharedprotocol = new Protocol();
	/**
	 * Guards the totalLost and totalTimeouted counters, which caller threads, the reader and the
	 * TimeOuter all update.
	 */
	private final Object statsLock = new Object();

	public AdvertisingAsyncClientImpl(){
		// Default map of capacity 100; init replaces it with one sized to MaxQueriesInWork.
		waitingMessages = Collections.synchronizedMap(
		new HashMap(100));
	}


	
	/***
	 * Enter some significant properties for async client.
	 * Reads MaxQueriesInWork and QueueCleanPeriod besides the base client properties.
	 */
	public int init(Properties prop) {
		// Returns 0 on success and -1 for null properties; when already connected it also returns
		// 0 but ignores the properties and leaves inited unchanged.
		int initSuccess = 0;
		if (!connected) {
			if (prop != null) {
				super.init(prop);
				_MAX_QUERIES_IN_WORK = ConfigurationUtils.getIntProperty(prop,
					MAX_QUERIES_IN_WORK_PARAM_NAME,
						_MAX_QUERIES_IN_WORK);
				_QUEUE_CLEAN_PERIOD = ConfigurationUtils.getIntProperty(prop,
					QUEUE_CLEAN_PERIOD, _QUEUE_CLEAN_PERIOD);
				// Recreated so its capacity matches the configured limit; any entries held in the
				// previous map are discarded.
				waitingMessages =
					Collections.synchronizedMap(
						new HashMap(_MAX_QUERIES_IN_WORK));
				inited = true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Can't set null properties.");
				}
				initSuccess = -1;
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Client is running. Can't set new init properties.");
			}
		}
		return initSuccess;
	}
	
	/**
	 * Start slave client. Make try connect to AdvertisingServer.
	 */ 
	public int start() {
		// start throws unless init succeeded; it then starts the timeout thread, tries to connect,
		// and starts the reader only if that connection succeeded.
		if (!inited) {
			throw new IllegalStateException("Can't start. Advertising client not inited!");
		}
		if(logger.isDebugEnabled()&& !haveListener){
			logger.debug("Warning: You not register callback listener.");
		}
		running = true;
		startServicesThread();
		connectToServer();
		if (connected) {
			startReader();
		}
		return 0;
	}

	/**
	 *  Stop slave client. 
	 */
	public int stop() {
		// Acts only while running; clearing running also ends the TimeOuter loop after its current
		// sleep.
		if (running) {
			if (inWatch) { 
				watchSocketThread.interrupt();
			}
			if (connected) {
				internalClose();
			}
			running = false;
		}
		return 0;
	}

	
	/**
	 * Register callback listener which is in duty to proceed slave client
	 * events.
	 */
	public void registerIBEListner(IBEListner _listner) {
		// A null listener is ignored, so an already registered listener stays in place.
		if (_listner != null) {
			haveListener = true;
			listner = _listner;
		}
	}

	public IBEListner getListner() {
		return listner;
	}

	public void startServicesThread() {
		// Daemon thread, so it does not keep the JVM alive; its loop depends on running, which
		// start sets just before.
		Thread timeouter =
			new TimeOuter("TimeOuter");
		timeouter.setDaemon(true);
		timeouter.start();
	}

	public int rollBackBanner(int banID, int errorViewCode)
		throws AdvertisingClientException {
		// Uses its own Protocol rather than sharedprotocol, so it takes no shared lock;
		// totalRollBack counts only sends that did not throw.
		if (connected) {
			Protocol rbc = new Protocol();
			rbc.encodeRollBackBanner(banID, errorViewCode);
			try {
				sendProtocolCommand(rbc);
			} catch (IOException e) {
				String eMessage =
					"Can't send rollBackBanner command bannerId="
						+ banID
						+ " errorCode="
						+ errorViewCode;
				if (logger.isDebugEnabled()) {
					logger.debug(eMessage, e);
				}
				throw new AdvertisingClientException(eMessage + " " + e.getMessage());
			}
			totalRollBack++;
		} else {
			throw new AdvertisingClientException("Client disconnected or not inited.");
		}
		return 0;
	}

	protected boolean canProcessNewRequest() {
		return waitingMessages.size() < _MAX_QUERIES_IN_WORK;
	}

	public int sendRequest(BannerRequest breq)
		throws AdvertisingClientException {
		// Checks run in order: null, capacity, connection, duplicate id; only the capacity
		// rejection is counted in totalLost.
		if (breq == null) {
			throw new AdvertisingClientException("Can't send null request.");
		}
		BannerRequestWrapper brw = new BannerRequestWrapper(breq);
		if (!canProcessNewRequest()) {
			if (logger.isDebugEnabled()) {
				logEvent(10, brw);
			}
			synchronized (statsLock) {
				totalLost++;
			}
			throw new AdvertisingClientException("Client overloded. Can't process new request.");
		}
		if (!connected) {
			if (logger.isDebugEnabled()) {
				logEvent(5, brw);
			}
			throw new AdvertisingClientException("Client disconnected!");
		}
		Integer transactionId = new Integer(breq.getTransactionId());
		// An id that is already pending is refused, because replies are matched to requests by
		// this id alone.
		if (!waitingMessages.containsKey(transactionId)) {
			if (logger.isDebugEnabled()) {
				logEvent(0, brw);
				logEvent(1, brw);
			}
			// Stored before sending so a fast reply from the reader thread finds the entry in the
			// map.
			waitingMessages.put(transactionId, brw);
			synchronized (sharedprotocol) {
				sharedprotocol.encodeCMDBannerREQWithPrice(
					breq.getTransactionId(),
					breq.getAbonent(),
					breq.getServiceName(),
					breq.getTransportType(),
					breq.getMaxBannerLength(),
					breq.getCharSet());
				try {
					sendProtocolCommand(sharedprotocol);
					brw.setState(BannerRequestWrapper.STATE_WAITRESULT);
				} catch (IOException e) {
					if (logger.isDebugEnabled()) {
						logEvent(5, brw);
					} else {
						logger.error("Connection loose.", e);
					}
					// The failed entry stays in waitingMessages in its ready state, so the
					// TimeOuter reports it as timed out once _CLIENTTIMEOUT passes.
					internalClose();
					startSocketWatch(); // try reconnect to server!
				}
				if (logger.isDebugEnabled()) {
					logEvent(9, brw);
				}
			}
			// Wakes any thread waiting on the map's monitor once a new entry has been added.
			synchronized (waitingMessages) {
				waitingMessages.notifyAll();
			}
		} else {
			throw new AdvertisingClientException("Duplicate in client queue.");
		}
		return 0;
	}

	private void startReader() {
		readerThread = new SocketReader("Reader");
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Interrupts the reader, which checks Thread.interrupted at the top of each loop pass.
	 */
	protected void afterInternalClose() {
		readerThread.interrupt();
	}

	/**
	 * Synchronized on the client, so listener calls from the reader and the TimeOuter never
	 * overlap; listener exceptions are caught so neither thread dies from them.
	 */
	protected synchronized void doCallBack(BannerRequest request) {
		if (haveListener) {
			try {
				listner.actionPerformed(request);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error in callback method.", e);
				}
			}
		}
	}

	protected void afterReconnect() {
		startReader();
	}
	
	/**
	 * Pairs a BannerRequest with its send time and a state that moves from STATE_REDYTOSEND to
	 * STATE_WAITRESULT, then to STATE_PROCESSED or STATE_TIMEOUTED; the start time drives both
	 * timeout checks.
	 */
	private class BannerRequestWrapper extends RequestContext{
		public static final int STATE_REDYTOSEND = 0;
		public static final int STATE_WAITRESULT = 1;
		public static final int STATE_PROCESSED = 2;
		public static final int STATE_TIMEOUTED = 3;
		protected BannerRequest request;
		protected int state;

		public BannerRequestWrapper(BannerRequest request) {
			this.request = request;
			setStartRequestTime(System.currentTimeMillis());
			state = STATE_REDYTOSEND;
		}

		public BannerRequest getBannerRequest() {
			return request;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
			// STATE_TIMEOUTED also stamps ERR_TIMEOUTED (-100) on the request, so the listener can
			// tell a timeout from a normal reply.
			if (this.state == STATE_TIMEOUTED) {
				request.setErrorCode(BannerRequest.ERR_TIMEOUTED);
			}
		}

		public byte[] getAbonent() {
			return request.getAbonent();
		}
		
		public byte[] getAnswerBanner(){
			return request.getBannerText();
		}
		
		public Exception getException(){
			return null;
		}
		
		public int getRequestId(){
			return request.getTransactionId();
		}
		
		public byte[] getService() {
			return request.getServiceName();
		}
		
		public void setException(Exception e) {
		}
	}

	class TimeOuter extends Thread {

		public TimeOuter(String name) {
			super(name);
		}

		public void run() {
			// Exits when running is cleared or the thread is interrupted, including an interrupt
			// during sleep.
			while (running && !Thread.interrupted()) {
				try {
					Thread.sleep(_QUEUE_CLEAN_PERIOD);
				} catch (InterruptedException ie) {
					break;
				}
				if (waitingMessages.size() > 0) {
					// Scans an array snapshot of the values so the map can change while the sweep
					// runs.
					Object[] messages = waitingMessages.values().toArray();
					int messagesCount = messages.length;
					long currentTime = System.currentTimeMillis();
					for (int i = 0; i < messagesCount; i++) {
						BannerRequestWrapper brw =
							(BannerRequestWrapper) messages[i];
						// Example: with _CLIENTTIMEOUT 100 and a request started at 5000 ms, a
						// sweep at 5101 ms reports it, but one at 5100 ms does not, since the test
						// is strictly greater.
						if (currentTime
							- brw.getStartRequestTime()
							> _CLIENTTIMEOUT) {
							Integer transactionId =
								new Integer(
									brw
										.getBannerRequest()
										.getTransactionId());
							// Only the thread whose remove returns the wrapper reports it; if the
							// reader already claimed the reply, nothing happens here.
							if (waitingMessages.remove(transactionId)
								!= null) {
								if (logger.isDebugEnabled()) {
									logEvent(3, brw);
								}
								brw.setState(
									BannerRequestWrapper.STATE_TIMEOUTED);
								synchronized (statsLock) {
									totalTimeouted++;
								}
								doCallBack(brw.getBannerRequest());
							}
						}
					}
				}
			}
		}

	}
	
	class SocketReader extends Thread {

		public SocketReader(String name) {
			super(name);
		}

		/**
		 * Loops because a single read may return fewer bytes than asked. It returns len when all
		 * bytes arrive, -1 if the stream ends before any byte, and otherwise the partial count;
		 * asking for 8 when the stream ends after 5 returns 5.
		 */
		private int readFully(byte[] b, int off, int len) throws IOException {
			int total = 0;
			while (total < len) {
				int n = in.read(b, off + total, len - total);
				if (n < 0) {
					return total == 0 ? -1 : total;
				}
				total += n;
			}
			return total;
		}

		public void run() {
			int transactionID;
			int bufLen;
			// Holds the 8-byte header plus a body of at most 1528 bytes; longer bodies are
			// rejected below.
			byte[] buf = new byte[1536];
			Protocol command = new Protocol();
			while (connected) {
				try {
					// Set to -1 each pass so a banner id left from the previous command cannot
					// trigger the rollback branch below.
					command.setBannerID(-1);
					if (Thread.interrupted()) {
						break;
					}
					// 8-byte protocol header
					bufLen = readFully(buf, 0, 8);
					// A header cut off by the end of the stream is treated as a lost connection and
					// ends the loop.
					if(bufLen == 8){
						// checkHeader yields the body length; -256 marks a bad header, and the
						// loop then reads the next 8 bytes as a fresh header.
						int commandLenWithHeader = ProtocolHeader.checkHeader(buf);
						if(commandLenWithHeader == -256){
							logger.error("WRONG_HEADER: Protocol come with wrong header.");
							continue;
						}
						// Example: a body length of 1528 just fits, since 8 + 1528 = 1536; 1529 or
						// any negative length ends the reader.
						if (commandLenWithHeader < 0
							|| commandLenWithHeader > buf.length - 8) {
							logger.error("WRONG_LENGTH: Protocol come with wrong command length "
								+ commandLenWithHeader);
							break;
						}
						bufLen = readFully(buf,8,commandLenWithHeader);
						totalRead++;
						// The body must arrive in full before the stream ends; a partial body
						// closes the connection.
						if ( bufLen != -1 && bufLen == commandLenWithHeader) {
							// Decodes header and body together, hence the length
							// commandLenWithHeader + 8.
							command.decodeCommand(buf, commandLenWithHeader + 8);
							transactionID = command.getTransactionID();
							Integer rid = new Integer(transactionID);
							// remove both fetches and claims the entry, so a TimeOuter sweep can
							// no longer report the same request.
							BannerRequestWrapper brw =
								(BannerRequestWrapper) waitingMessages
									.remove(rid);
							if (brw != null) {
								if (logger.isDebugEnabled()) {
									logEvent(2, brw);
								}
								long currentTime = System.currentTimeMillis();
								// A reply that arrives late but before the sweep removed it is
								// still delivered, with state TIMEOUTED and ERR_TIMEOUTED set
								// alongside the banner data.
								if (currentTime
									- brw.getStartRequestTime()
									> _CLIENTTIMEOUT) {
									// statistic
									brw.setState(
										BannerRequestWrapper.STATE_TIMEOUTED);
									synchronized (statsLock) {
										totalTimeouted++;
									}
									if (logger.isDebugEnabled()) {
										logEvent(3, brw);
									}
								} else {
									brw.setState(
										BannerRequestWrapper.STATE_PROCESSED);
								}
								brw.setEndRequestTime(currentTime);
								BannerRequest request =
									brw.getBannerRequest();
								// A new array of exactly getBannerLength bytes receives the banner
								// text, starting from the body's first byte.
								byte[] bannerText =
									new byte[command
										.getBannerLength()];
								System.arraycopy(
									command.getBannerBody(),
									0,
									bannerText,
									0,
									bannerText.length);
								request.setBannerId(
									command.getBannerID());
								request.setBannerText(bannerText);
								request.setClickPrice(command.getClickPrice());
								request.setAdvertiserId(command.getAdvertiserID());
								doCallBack(request);
							} else {
								try {
									// A reply with no pending entry, such as one already reported
									// as timed out, is rolled back with ERR_TIMEOUTED, but only
									// when a banner id of 0 or more was decoded; a failed rollback
									// ends the reader.
									if (command.getBannerID() >= 0) {
										if (logger.isDebugEnabled()) {
											logger.debug(getMessage("Rollback id={0} error_code:{1}",String.valueOf(command
											.getBannerID()),String.valueOf(BannerRequest.ERR_TIMEOUTED)));
										}
										rollBackBanner(
											command.getBannerID(),
											BannerRequest.ERR_TIMEOUTED);
									}
								} catch (AdvertisingClientException e) {
									logger.error(e.getMessage());
									break;
								}
							}
						} else {
							logger.error("BUFLEN:" + "Connection loose, broken packet" +
								" BUFLEN|COMING " + bufLen + "|" + commandLenWithHeader);
							break;
						}
					} else {
						logger.error("Broken HEADER. BUFLEN=" + bufLen);
						break;
					}
				} catch (IOException e) {
					logger.error("Connection loose.", e);
					break;
				}
			}
			// Every exit from the loop arrives here, so the connection is always closed before the
			// socket watch begins.
			internalClose();
			startSocketWatch(); // try reconnect to server!
		}
	}
	
	/**
	 * Demo that configures log4j, starts a client, registers a listener after start, sends ten
	 * requests with transaction ids 1 to 10, then blocks by joining its own thread.
	 */
	public static void main(String args[]){
		org.apache.log4j.BasicConfigurator.configure();
		Properties p = new Properties();
		p.put("ip","10.0.0.20");
		p.put("port","25000");
		p.put("CLIENTTIMEOUT","100");
		p.put("WATCHDOGSLEEP","1000");
		AdvertisingAsyncClientImpl acliest = new AdvertisingAsyncClientImpl();
		acliest.init(p);
		acliest.start();
		class MyHandler implements IBEListner{
			public void actionPerformed(BannerRequest info) {
				System.out.print("errcode="+info.getErrorCode());
				if(info.getBannerText() !=null){
					System.out.println(" banlength="+info.getBannerText().length);
				} else {
					System.out.println(" COME NULL!");
				}
			}
		}		
		acliest.registerIBEListner(new MyHandler());
		for(int i=0;i<10;i++){
			String abonent ="7000000000"+i;
			String serName = "101";
			int transactionID = 1 + i;
			byte[] ab = com.evvitro.advertising.util.FastEncoder.getASCIIBytes(abonent);
			byte[] sn = com.evvitro.advertising.util.FastEncoder.getASCIIBytes(serName);
			BannerRequest req = new BannerRequest(ab,ab.length,
						sn,1,256,1,1,transactionID);
			try {
				acliest.sendRequest(req);
			} catch (AdvertisingClientException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
