/*
 * Manages one TCP connection to an advertising server. Each request gets a transaction id and is
 * kept in processingReqs under that id. It is encoded and then written by a single-thread
 * background executor, and the Reader thread decodes replies carrying the same id. Whichever of
 * reader, writer or error path first removes a context from the map completes it and passes it to
 * the subclass's requestProcessed hook. Late banner answers are rolled back, and lost connections
 * are retried by a watchdog task on the same executor. init must precede connect, and a closed
 * client cannot be reused.
 */
package com.evvitro.advertising.client;

import com.evvitro.advertising.configs.ConfigurationUtils;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.IProtocolCmd;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.RollBackReq;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.apache.log4j.Logger;

public abstract class AbstractAdvertisingClient implements IAdvertisingClient, AdvClientConst {

    /**
     * Property keys read by init: the ip must be non-empty, and each numeric value must be present
     * and non-negative, or init throws.
     */
    public static final String CLIENTTIMEOUT_PARAM_NAME = "advclient.clientTimeOut";
    public static final String IP_PARAM_NAME = "advclient.ip";
    public static final String MAXREQUESTPOOL_PARAM_NAME = "advclient.maxRequestInMemory";
    public static final String PORT_PARAM_NAME = "advclient.port";
    public static final String WATCHDOGSLEEP_PARAM_NAME = "advclient.watchDogSleep";

    protected static final Logger logger = Logger.getLogger(AbstractAdvertisingClient.class);

    /**
     * Static, so transaction ids are shared by every client instance in the JVM; the first id
     * issued is 1.
     */
    private static int nextTransactionId = 0;

    /**
     * Synchronized so two threads never receive the same id; the pre-increment means 0 is never
     * handed out until the counter wraps.
     */
    public static synchronized int getNextTransactionId() {
        return ++nextTransactionId;
    }

    /**
     * Milliseconds after which a writer task may drop a context that is no longer waiting for a
     * response; see isCanSend.
     */
    protected int clientTimeOut = 100;
    /**
     * Volatile because the caller, Reader, writer tasks and watchdog all read these flags on
     * different threads.
     */
    protected volatile boolean closed = false;
    protected volatile boolean connected = false;
    protected boolean initialised = false;
    protected AdvClientCounts counts;
    protected InputStream in;
    protected boolean inWatch = false;
    protected String ip = "";
    /**
     * Threshold used by isUploaded for both pending contexts and queued writes.
     */
    protected int maxRequestInMemory = 100;
    protected OutputStream out;
    protected int port = -1;
    /**
     * Contexts awaiting completion, keyed by request id; concurrent because callers, the reader
     * thread and the executor thread all add or remove entries.
     */
    protected Map<Integer, RequestContext> processingReqs;
    protected Thread reader;
    /**
     * Rollback tasks created but not yet finished; changed only through ROLLBACK_COUNTER_UPDATER.
     */
    protected volatile int rollBackCounter;
    protected Socket sc;
    /**
     * Writer tasks queued or running, counted from construction to the end of run; isUploaded
     * compares it against maxRequestInMemory.
     */
    protected volatile int socketWriterTasksCounter;
    protected int watchDogSleep = 1000;
    /**
     * One thread runs writes, rollbacks and reconnect attempts in turn, so two writes never
     * interleave on the output stream.
     */
    protected ScheduledExecutorService backgroundExecutor;
    /**
     * Field updaters give atomic increments on the volatile int fields named here; renaming or
     * retyping those fields breaks them at class load.
     */
    private static final AtomicIntegerFieldUpdater<AbstractAdvertisingClient> ROLLBACK_COUNTER_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(AbstractAdvertisingClient.class, "rollBackCounter");
    private static final AtomicIntegerFieldUpdater<AbstractAdvertisingClient> WRITER_COUNTER_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(AbstractAdvertisingClient.class, "socketWriterTasksCounter");

    /**
     * The executor thread is created here, so even a client that never connects owns a thread
     * until close.
     */
    public AbstractAdvertisingClient() {
        this.closed = false;
        this.processingReqs = new ConcurrentHashMap<Integer, RequestContext>(50);
        this.counts = new AdvClientCounts();
        backgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Only banner answers can need a rollback, and only when their banner id is not -1, which is
     * logged as an empty banner; every other command type gives false.
     */
    protected boolean checkRollBack(IProtocolCmd answer) {
        boolean result = false;
        // command type 2 is a banner answer
        if (answer.getCmdType() == ProtocolConsts.CMD_BANNER_RSP) {
            BannerResp buf = (BannerResp) answer;
            result = (buf.getBannerID() != -1);
            if (logger.isDebugEnabled()) {
                if (!result) {
                    logger.debug("Rollback internall EMPTY bid=" + answer.getTransactionID());
                }
            }

        }
        return result;
    }

    /**
     * closed is set first so the Reader, on the IOException from the closed socket, exits without
     * scheduling a reconnect, and the watchdog skips reconnecting. shutdown still lets already
     * queued tasks run.
     */
    public synchronized void close() {
        this.closed = true;
        if (reader != null && reader.isAlive()) {
            reader.interrupt();
        }
        backgroundExecutor.shutdown();

        if (this.connected)
            this.internalCloseSocket(false);
    }

    /**
     * Checks run in order: initialised, not closed, not already connected (a quiet return). On
     * failure, internalConnect has already scheduled a watchdog retry, so the client keeps trying
     * in the background even though this throws.
     */
    public void connect() throws AdvertisingClientException {
        if (!this.initialised) {
            throw new AdvertisingClientException("Not initialised");
        }
        if (this.closed) {
            throw new AdvertisingClientException("Can't reuse closed client.");
        }
        if (this.connected) {
            logger.debug("Client is running. Can't set new init properties.");
            return;
        }
        try {
            this.internalConnect();
        } catch (Exception e) {
            throw new AdvertisingClientException("Can't connect to server ", e);
        }
    }

    public int getClientTimeOut() {
        return clientTimeOut;
    }

    public long getCount(int countIndex) {
        return this.counts.getCount(countIndex);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getWatchDogSleep() {
        return watchDogSleep;
    }

    /**
     * Parameters are checked one by one and the first bad one throws; initialised becomes true
     * only after all five pass. A port of 0 is accepted.
     */
    public void init(Properties props) throws AdvertisingClientException {
        this.ip = ConfigurationUtils.getStringProperty(props, AbstractAdvertisingClient.IP_PARAM_NAME, "");
        if (this.ip.equals("")) {
            throw new AdvertisingClientException("Absent parameter " + AbstractAdvertisingClient.IP_PARAM_NAME + " ");
        }
        this.port = ConfigurationUtils.getIntProperty(props, AbstractAdvertisingClient.PORT_PARAM_NAME, -1);
        if (this.port < 0) {
            throw new AdvertisingClientException("Absent or incorrect parameter " + AbstractAdvertisingClient.PORT_PARAM_NAME + " ");
        }
        this.clientTimeOut = ConfigurationUtils.getIntProperty(props, AbstractAdvertisingClient.CLIENTTIMEOUT_PARAM_NAME, -1);
        if (this.clientTimeOut < 0) {
            throw new AdvertisingClientException("Absent or incorrect parameter " + AbstractAdvertisingClient.CLIENTTIMEOUT_PARAM_NAME + " ");
        }
        this.watchDogSleep = ConfigurationUtils.getIntProperty(props, AbstractAdvertisingClient.WATCHDOGSLEEP_PARAM_NAME, -1);
        if (this.watchDogSleep < 0) {
            throw new AdvertisingClientException("Absent or incorrect parameter " + AbstractAdvertisingClient.WATCHDOGSLEEP_PARAM_NAME + " ");
        }
        this.maxRequestInMemory = ConfigurationUtils.getIntProperty(props, AbstractAdvertisingClient.MAXREQUESTPOOL_PARAM_NAME, -1);
        if (this.maxRequestInMemory < 0) {
            throw new AdvertisingClientException("Absent or incorrect parameter " + AbstractAdvertisingClient.MAXREQUESTPOOL_PARAM_NAME + " ");
        }
        this.initialised = true;
    }

    /**
     * Synchronized and guarded by connected, so when the reader and a writer fail at once the
     * socket is closed once and only one reconnect is scheduled. The reconnect sits in finally, so
     * it is scheduled even if closing throws.
     */
    protected synchronized void internalCloseSocket(boolean reconnect) {
        if (!this.connected) {
            return;
        }
        this.connected = false;
        try {
            if (this.sc != null && !this.sc.isClosed()) {
                this.in.close();
                this.out.close();
                this.sc.close();
            }
            this.sc = null;
            this.in = null;
            this.out = null;
        } catch (IOException e) {
            logger.error("Can't release client socket", e);
        } finally {
            if (reconnect) {
                backgroundExecutor.schedule(new WathDogTask(), watchDogSleep, TimeUnit.MILLISECONDS);
            }
        }

    }

    /**
     * connected is set before startReader because the Reader loop exits at once while connected is
     * false. If the socket or its streams cannot be obtained, the finally schedules a retry and
     * the exception still propagates to the caller.
     */
    protected void internalConnect() throws UnknownHostException, IOException {
        logger.debug("Start SOCKET....");
        if (!this.connected) {
            try {
                this.sc = new Socket(this.ip, this.port);
                this.in = this.sc.getInputStream();
                this.out = this.sc.getOutputStream();
                this.connected = true;
                startReader();
                logger.debug("SOCKET connected to " + ip + ":" + port + ".");
            } finally {
                if (!this.connected) {
                    backgroundExecutor.schedule(new WathDogTask(), watchDogSleep, TimeUnit.MILLISECONDS);
                }
            }

        }

    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Either count must exceed the limit, strictly. With a limit of 100, a call made while 100
     * contexts are pending is accepted and brings the map to 101; the next call is refused.
     */
    public boolean isUploaded() {
        return (this.socketWriterTasksCounter > this.maxRequestInMemory || this.processingReqs.size() > this.maxRequestInMemory);
    }

    /**
     * Runs on the reader thread. A null context means the id is no longer pending, for example
     * because it was completed as timed out. A banner answer still counts as issued then, so a
     * rollback is queued on the executor instead of writing from the reader.
     */
    protected void processAnswer(IProtocolCmd answer) {
        this.counts.incCount(AdvClientCounts.TOTAL_READPACK);
        RequestContext rc = this.prepareRequestProcessed(answer.getTransactionID(),answer, RequestContext.STATE_PROCESSED, null);
        if (rc != null) {
            if (logger.isDebugEnabled()) {
                long time = System.currentTimeMillis() - rc.getStartRequestTime();
                logger.debug("Answer " + time + "ms :" + answer);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Timeouted " + answer);
            }
            if (checkRollBack(answer)) {
            	RollBackTask task = new RollBackTask((BannerResp)answer);
            	backgroundExecutor.execute(task);
            }
        }
    }

    /**
     * Called once for each context removed from processingReqs, on the reader thread or the
     * executor thread. A slow implementation stalls reading, or stalls writes and reconnects.
     */
    protected abstract void requestProcessed(RequestContext rc);

    /**
     * Only marks the context and logs the elapsed time; it neither removes it from processingReqs
     * nor calls requestProcessed.
     */
    protected void requestTimeouted(RequestContext rc) {
        try {
            rc.setState(RequestContext.STATE_TIMEOUTED);
            if (logger.isDebugEnabled()) {
                long time = System.currentTimeMillis() - rc.getStartRequestTime();
                logger.debug("Timer drop " + time + "ms :" + rc.getRequest());
            }

        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Encoding happens on the calling thread and writing is deferred to the executor. The
     * connected check is only a snapshot, which is why the writer task checks again before
     * writing.
     */
    protected void sendProtocolCommand(IProtocolCmd cmd, RequestContext rc) throws AdvertisingClientException {
        if (this.connected) {
            byte[] data = Protocol.encodeCommand(cmd);
            this.backgroundExecutor.execute(new SocketWriterTask(data, rc));
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("sendProtocolCommand drop :" + cmd);
            }
            String msg = "Client disconnected or not inited.";
            logger.error(msg);
            throw new AdvertisingClientException(msg);
        }
    }

    /**
     * Validation failures throw, but any failure after the context is registered, including a lost
     * connection, is caught and stored in the context. Callers must therefore read the context's
     * state. The request id and the command's transaction id are equal, so the reader finds the
     * context by the answer's transaction id.
     */
    public void sendRequest(RequestContext rc) throws AdvertisingClientException {
        this.checkRequestContext(rc);

        int tid = getNextTransactionId();
        rc.setRequestId(tid);
        rc.getRequest().setTransactionID(tid);
        rc.setStartRequestTime(System.currentTimeMillis());
        rc.setEndRequestTime(System.currentTimeMillis());

        if (logger.isDebugEnabled()) {
            logger.debug("Request :" + rc.getRequest());
        }
        try {
            // Registered before the write is queued, so a reply read by the Reader can always find
            // its context.
            this.processingReqs.put(rc.getRequestId(), rc);
            // state 1: waiting for response
            rc.setState(RequestContext.STATE_WAITRESPONSE);

            this.sendProtocolCommand(rc.getRequest(), rc);
        } catch (Exception e) {
            this.processingReqs.remove(rc.getRequestId());
            // state 4: dropped by exception
            rc.setState(RequestContext.STATE_SYSERROR);
            rc.setException(e);
        }
    }

    public void setClientTimeOut(int clientTimeOut) {
        this.clientTimeOut = clientTimeOut;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setWatchDogSleep(int watchDogSleep) {
        this.watchDogSleep = watchDogSleep;
    }

    /**
     * A new Reader is started for each connection; the previous one leaves its loop once connected
     * turns false or its stream fails.
     */
    private void startReader() {
        this.reader = new Reader();
        this.reader.start();
    }

    public String toString() {
        return this.counts.toString();
    }

    /**
     * Runs on the executor and does nothing if the client has reconnected or closed in the
     * meantime. A failed internalConnect schedules the next attempt from its own finally, so
     * attempts repeat every watchDogSleep ms until one succeeds or the client closes.
     */
    class WathDogTask implements Runnable {
        public void run() {
            try {
                if (!connected && !closed) {
                    inWatch = true;
                    try {
                        internalConnect();
                    } catch (UnknownHostException e) {
                        logger.error("Can't find server " + ip + ":" + port + ".", e);
                        connected = false;
                    } catch (IOException e) {
                        logger.error("Can't connect to " + ip + ":" + port + ".", e);
                        connected = false;
                    }
                }
            } finally {
                if (connected) {
                    inWatch = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug("AdvClient: RECONNECT TO SERVER.");
                    }
                    counts.incCount(AdvClientCounts.TOTAL_RECONNECT);
                }
            }
        }
    }

    /**
     * Checks run in order: null context or request, overload, state, request type. Requiring
     * STATE_READYTOSEND stops a context that was already sent from being sent again.
     */
    private void checkRequestContext(RequestContext rc) throws AdvertisingClientException {
        if (rc == null || rc.getRequest() == null) {
            throw new AdvertisingClientException("Incorrect request context " + ((rc == null) ? " context is null" : " context.request is null"));
        }

        if (this.isUploaded()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Uploaded drop :" + rc.getRequest());
            }
            throw new AdvertisingClientException("Client connection uploaded.");
        }

        if (rc.getState() != RequestContext.STATE_READYTOSEND) {
            throw new AdvertisingClientException(
                    "Incorrect request state " + rc.getState() + " must be RequestContext.STATE_READYTOSEND = " + RequestContext.STATE_READYTOSEND);
        }

        if (!rc.getRequest().isRequest()) {
            throw new AdvertisingClientException("Incorrect request command can't be" + rc.getRequest().getClass().getCanonicalName());
        }
    }

    /**
     * Removal from the concurrent map is atomic, so only one of the competing paths gets a given
     * context. The state changes only if it is still STATE_WAITRESPONSE, but requestProcessed is
     * called either way. The method returns null when the id is not pending.
     */
    RequestContext prepareRequestProcessed(int requestId, IProtocolCmd response, int state, Exception exception) {
        RequestContext rc = this.processingReqs.remove(requestId);
        if (rc != null) {
            synchronized (rc) {
                if (rc.getState() == RequestContext.STATE_WAITRESPONSE) {
                    rc.setState(state);
                    rc.setResponse(response);
                    rc.setException(exception);
                }
            }
            this.requestProcessed(rc);
        }
        return rc;
    }

    protected int getMaxRequestInMemory() {
        return maxRequestInMemory;
    }

    /**
     * The counter rises at construction and falls in finally, so it covers queued and running
     * rollbacks. The rollback gets a fresh transaction id and is sent without a context, so no
     * listener hears of it; failures are only logged at debug level.
     */
    public class RollBackTask implements Runnable {
        BannerResp answer;

        public RollBackTask(BannerResp answer) {
            ROLLBACK_COUNTER_UPDATER.incrementAndGet(AbstractAdvertisingClient.this);
            this.answer = answer;
        }

        public void run() {
            RollBackReq rb = null;
            try {
                rb = new RollBackReq(answer, ProtocolConsts.ERROR_CODE_TIMEOUT);
                rb.setTransactionID(getNextTransactionId());
                sendProtocolCommand(rb, null);
                if (logger.isDebugEnabled()) {
                    logger.debug("Rollback internall [BannerReq tid="+ answer.getTransactionID()+"] " + rb);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Can't send internal roll back. " + rb);
                }
            } finally {
                ROLLBACK_COUNTER_UPDATER.decrementAndGet(AbstractAdvertisingClient.this);
            }
        }
    }

    /**
     * A daemon thread, so it does not keep the JVM alive. It loops until the connection flag
     * drops, the thread is interrupted or a read fails. After a failed read it reconnects only
     * when the client is not closed.
     */
    class Reader extends Thread {

        public Reader() {
            super("Reader");
            setDaemon(true);
        }

        public void run() {
            while (connected && !this.isInterrupted()) {
                try {
                    long start = System.currentTimeMillis();
                    IProtocolCmd answer = Protocol.readProtocolPackage(in);
                    if (logger.isTraceEnabled()) {
                        logger.trace("read " + (System.currentTimeMillis() - start) + "ms " + answer.getTransactionID());
                    }
                    start = System.currentTimeMillis();
                    processAnswer(answer);
                    if (logger.isTraceEnabled()) {
                        logger.trace("answer processed " + (System.currentTimeMillis() - start) + "ms " + answer.getTransactionID());
                    }
                } catch (IOException e) {

                    if (!closed) {
                        logger.error("Connection lost.", e);

                        internalCloseSocket(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The counter is incremented at construction, so isUploaded counts writes still waiting in the
     * executor queue. With a null context, requestId stays 0, which no pending context uses, and
     * cmdType defaults to rollback.
     */
    public class SocketWriterTask implements Runnable {
        RequestContext rc = null;
        byte[] data = null;
        private int requestId = 0;
        private int cmdType = ProtocolConsts.CMD_ROLL_BACK_BANNER;

        public SocketWriterTask(byte[] data, RequestContext rc) {
            this.data = data;
            this.rc = rc;
            if (rc != null) {
                this.requestId = rc.getRequestId();
                this.cmdType = rc.getRequest().getCmdType();
            }
            WRITER_COUNTER_UPDATER.incrementAndGet(AbstractAdvertisingClient.this);
        }

        public void run() {
            try {
                // With a null context, isCanSend is always true. With a context, the write is
                // skipped only when the context has left STATE_WAITRESPONSE and is older than
                // clientTimeOut. For example, with 100 ms, a context already completed 150 ms
                // after its start is dropped.
                if (isCanSend(rc) && connected) {
                    out.write(data, 0, data.length);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Writer: request sent :" + ((rc != null) ? System.currentTimeMillis() - rc.getStartRequestTime() : 0) + "ms  "
                                + ((rc != null) ? rc.getRequest() : cmdType));
                    }
                    // Rollback commands sent with a context are completed as processed as soon as
                    // they are written, instead of waiting for a reply.
                    if (cmdType == ProtocolConsts.CMD_ROLL_BACK_BANNER && rc != null) {
                        prepareRequestProcessed(requestId, null, RequestContext.STATE_PROCESSED, null);
                    }

                    counts.incCount(AdvClientCounts.TOTAL_WRITE);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Writer: timeouted :" + cmdType + " rid: " + requestId);
                    }
                    // Reached when disconnected or too late; completing as timed out does nothing
                    // if the context was already removed.
                    prepareRequestProcessed(requestId, null, RequestContext.STATE_TIMEOUTED, null);
                }
            } catch (Exception e) {
                // A failed write completes the context with the error and drops the connection,
                // scheduling a reconnect.
                prepareRequestProcessed(requestId, null, RequestContext.STATE_SYSERROR, e);
                internalCloseSocket(true);
                if (logger.isDebugEnabled()) {
                    logger.debug("Writer: drop :" + cmdType + " rid: " + requestId);
                }
                logger.error(e);
            } finally {
                WRITER_COUNTER_UPDATER.decrementAndGet(AbstractAdvertisingClient.this);
            }
        }
    }
 
    /**
     * Locks the context like prepareRequestProcessed does, so the state is not read while another
     * thread is changing it.
     */
    private boolean isCanSend(RequestContext rc) {
        boolean result = true;
        if (rc != null) {
            synchronized (rc) {
                if (rc.getState() != RequestContext.STATE_WAITRESPONSE) {
                    if ((System.currentTimeMillis() - rc.getStartRequestTime()) > this.clientTimeOut) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
