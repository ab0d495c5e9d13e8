/*
 * Adds to the synchronous client a request for a banner's extended info. The request gets a fresh
 * id from its context, then must pass the connection and concurrency-limit check. An encoded
 * command keyed by that id goes to sendSyncCommand, which blocks until the reader thread delivers
 * the matching answer or the timeout passes. On an answer, the limited info and short text are
 * packed into a BannerInfoText. Otherwise the result is null, and unlike banner requests a timeout
 * sends no error info to the server.
 */
package com.evvitro.advertising.syncclient;

import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.util.FastEncoder;

import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class AdvertisingUSSDClientImpl extends AdvertisingClientImpl implements IAdvertisingUSSDClient
{
	/**
	 * The placeholders {0} to {2} are filled by getMessage with request id, banner id and client
	 * id.
	 */
	final static String msgRequestParams = "getBannerExtInfo: Params id={0} bannerId={1} clientId={2}";

	public Object getBannerExtInfo(int clientid, int showid, int bannerId,
	                               int substid, int reqid, long extData)
	{
		SyncRequestContext requesta;
		requesta = new SyncRequestContext();

        BannerInfoText returnN = null;

		if (logger.isDebugEnabled())
		{
			logEvent(0, requesta);
			logger.debug(
					getMessage(msgRequestParams, String.valueOf(requesta.getRequestId()),
							String.valueOf(bannerId), String.valueOf(clientid))
			);
		}

		// Refused when not connected, or when the number of waiting requests has reached
		// procLimit, which also counts the request as lost.
		if (!canProcessRequest(requesta))
		{
			return returnN;
		}
		else
		{
			Protocol protocol = new Protocol();
			protocol.encodeCMDBannerExtInfoREQ(requesta.getRequestId(), bannerId, clientid,
					showid, extData);

			// Only GETANSWER_CODE builds a result; TIMEOUT_CODE and WRITEERROR_CODE leave returnN
			// null.
			switch (sendSyncCommand(protocol, requesta))
			{
				case GETANSWER_CODE:
					returnN = new BannerInfoText();

					returnN.setInfoText(
							(requesta.answer.getLimitedExtInfo())
					);
					returnN.setShortText(
							requesta.answer.getLimitedBanner()
					);
					if (logger.isDebugEnabled())
					{
						logEvent(2, requesta);
					}
			}
			return returnN;
		}
	}

	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		Properties propert = new Properties();
		propert.put("ip", "10.0.0.20");
		propert.put("port", "25000");
		propert.put("CLIENTTIMEOUT", "100");
		propert.put("WATCHDOGSLEEP", "1000");
		AdvertisingUSSDClientImpl clientes = new AdvertisingUSSDClientImpl();
		// init connects and starts the reader thread, or returns -1 if a connection already
		// exists.
		clientes.init(propert);
		for (int i = 0; i < 10; i++)
		{
			String abonent = "79000000" + "00" + i;
			String service = "101";
			int transact = 1 + i;
			byte[] abon = FastEncoder.getASCIIBytes(abonent);
			byte[] serv = FastEncoder.getASCIIBytes(service);
			int clientid = 1, showid = 1, reqid = 256, substid = 2;
			long exData = 3;

			BannerInfoText requestRes = (BannerInfoText)clientes.getBannerExtInfo(clientid, showid, substid, transact,
					1, exData);

			if (requestRes != null && requestRes.getInfoText() != null)
			{
				System.out.println(" banlength=" + requestRes.getInfoText().length +
						" tranzact=" + transact);
			}
			else
			{
				System.out.println(" COME NULL! tranzact=" + transact);
			}
		}
	}
}
