/*
 * Connects the abstract socket client's completion hook to one pluggable listener. It also offers
 * a demo that connects, sends ten banner requests and rolls back every banner that is answered.
 * Completed contexts reach the listener on whichever background thread finished them.
 */
package com.evvitro.advertising.asynchclient;

import com.evvitro.advertising.client.AbstractAdvertisingClient;
import com.evvitro.advertising.client.AdvClientConst;
import com.evvitro.advertising.client.AdvertisingClientException;
import com.evvitro.advertising.client.RequestContext;
import com.evvitro.advertising.protocol.BannerReq;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.RollBackReq;

import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class AsyncClientImpl extends AbstractAdvertisingClient implements IBEAsyncClient {

    /**
     * Only one listener is held: registering again replaces it, and with none set, completed
     * requests are not reported anywhere.
     */
    private IBEListener listener;

    public void registerListener(IBEListener listener) {
        this.listener = listener;
    }

    public IBEListener getListener() {
        return listener;
    }

    /**
     * The base class calls this on the reader thread or on the executor thread; the null check
     * lets the client run before any listener is registered.
     */
    @Override
    protected void requestProcessed(RequestContext rc) {
        if (listener != null) {
            listener.requestPerformed(rc);
        }
    }

    /**
     * Sends ten banner requests to the address of the system property advclient.ip (by default a
     * fixed address), rolls back each banner that comes, then blocks forever.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        Properties props = new Properties();
        // The address can be overridden with the system property; the other settings are fixed:
        // 100 ms send timeout, 1000 ms between reconnect attempts, and a limit of 1000 pending
        // requests or queued writes.
        props.put(AbstractAdvertisingClient.IP_PARAM_NAME, System.getProperty(AbstractAdvertisingClient.IP_PARAM_NAME, "10.0.0.20"));
        props.put(AbstractAdvertisingClient.PORT_PARAM_NAME, "25000");
        props.put(AbstractAdvertisingClient.CLIENTTIMEOUT_PARAM_NAME, "100");
        props.put(AbstractAdvertisingClient.WATCHDOGSLEEP_PARAM_NAME, "1000");
        props.put(AbstractAdvertisingClient.MAXREQUESTPOOL_PARAM_NAME, "1000");

        AsyncClientImpl cli = new AsyncClientImpl();
        // A banner answer triggers a rollback sent through the same client. When that rollback is
        // written, its context comes back here with no response, so it is printed but not rolled
        // back again.
        cli.registerListener(new IBEListener() {
            public void requestPerformed(RequestContext rc) {
                System.out.println("transaction:" + rc.getRequestId() + " " + rc.getResponse());
                if (rc.getResponse() != null && (rc.getResponse() instanceof BannerResp)) {
                    BannerResp rsp = (BannerResp) rc.getResponse();
                    RollBackReq rbr = new RollBackReq(rsp, ProtocolConsts.ERROR_CODE_ROLL_BACK);
                    try {
                        cli.sendRequest(RequestContext.buildContext(rbr));
                    } catch (AdvertisingClientException e) {
                        e.printStackTrace();
                    }
                }

            }

        });
        // If connect fails after a successful init, the loop still runs: each sendRequest stores
        // the error in its context instead of throwing, while a reconnect is retried in the
        // background.
        try {
            cli.init(props);
            cli.connect();
        } catch (AdvertisingClientException e1) {
            e1.printStackTrace();
        }
        for (int i = 0; i < 10; i++) {

            String abonent = "7900000000" + i;
            String service = "101";
            int aTransportType = AdvClientConst.SMS_TRANSPORT;
            int aCharSet = AdvClientConst.UTF16BE;
            int aMaxBannerLength = 256;
            BannerReq req = new BannerReq(0, abonent, service, aTransportType, aMaxBannerLength, aCharSet);
            RequestContext rc = RequestContext.buildContext(req);
            try {
                cli.sendRequest(rc);
            } catch (AdvertisingClientException e) {
                e.printStackTrace();
            }
        }

        try {
            // Joining its own thread never returns, so main stays alive; the reader thread is a
            // daemon.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
