package com.evvitro.advertising.syncclient;

import com.evvitro.advertising.client.AbstractAdvertisingClient;
import com.evvitro.advertising.commons.RequestResult;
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
 * Synchronous client: each caller blocks in sendSyncCommand while the "Reader" thread (run) reads
 * answers and wakes the matching caller by transaction id.
 */
public class AdvertisingClientImpl extends AbstractAdvertisingClient implements ISyncClient, Runnable
{

    protected static Logger logger = Logger.getLogger(AdvertisingClientImpl.class);

	private Thread workThread = null;
	/**
	 * Pending requests keyed by request id; its size is what canProcessRequest compares with
	 * procLimit.
	 */
	protected Map clientThreads = Collections.synchronizedMap(new HashMap(50));

	private final Object statsLock = new Object();

	/**
	 * Set by close() so run() skips startSocketWatch on exit; run() clears it again afterwards.
	 */
	private volatile boolean isClosed = false;

	protected static final int GETANSWER_CODE = 0;
	// Время ожидания ответа вышло
	protected static final int TIMEOUT_CODE = -1;
	// Ошибка записи в сокет
	protected static final int WRITEERROR_CODE = -2;

	// Кол-во потоков одновременно обрабатывающих запрос (получают баннер)
	private int procLimit = 100;

	// Счетчик идентификаторов запросов
	private static int clientTreadId = 0;

	/**
	 * The request id is also the transaction id that processAnswerProtocol matches. After
	 * Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
	 */
	protected synchronized int getNextThreadId()
	{
		return clientTreadId++;
	}

	/**
	 * Returns an empty RequestResult (id -1, text null) when disconnected, over procLimit, timed
	 * out or after a write error; only a received answer fills id and text.
	 */
	public RequestResult getLikelyBannerWithId(byte[] abonent, int abonentLength, byte[] service,
	                                                    int clientid, int showid, int reqid, int substid, int clickprice)
	{
		// The context is built before the limit check, so refused requests also consume an id.
		SyncRequestContext requesta = new SyncRequestContext();
		requesta.abonent = abonent;
		requesta.service = service;

        RequestResult returnN = new RequestResult();

		if (logger.isDebugEnabled())
		{
			requesta.strAbonent = decodeASCII(abonent);
			requesta.strService = decodeASCII(service);
			logEvent(0, requesta);
			logEvent(1, requesta);
		}

		if (!canProcessRequest(requesta))
		{
			return returnN;
		}
		else
		{
			Protocol protocol = new Protocol();
			protocol.encodeCMDBannerREQWithId(requesta.getRequestId(), abonent,
					service, clientid, showid, reqid);
			// WRITEERROR_CODE matches no case and leaves returnN empty.
			switch (sendSyncCommand(protocol, requesta))
			{
				// Timeout error
				case TIMEOUT_CODE:
					if (logger.isDebugEnabled())
					{
						logEvent(3, requesta);
						logEvent(7, requesta);
					}
					// The id is already out of clientThreads, so a late answer for it is dropped
					// by processAnswerProtocol.
					synchronized (statsLock)
					{
						totalTimeouted++;
					}

					// Упреждающее сообщение серверу что клиент не принял пакет
					sendErrInfo(requesta.getRequestId(), -100);

					if (logger.isDebugEnabled())
					{
						logEvent(8, requesta);
					}
					break;
				// answer is non-null here: processAnswerProtocol sets it before setting
				// receivepack.
				case GETANSWER_CODE:
					returnN.setBannerText(requesta.answer.getBannerBody());
					returnN.setBannerId(requesta.answer.getBannerID());
					if (logger.isDebugEnabled())
					{
						logEvent(2, requesta);
					}
			}
			return returnN;
		}
	}



	/**
	 * Отправляет серверу команду отката баннера
	 *
	 * @param requestID идентификатор запроса
	 * @param errorType код ошибки
	 */
	public void rollBackBanner(int requestID, int errorType)
	{
		Protocol protocol = new Protocol();
		protocol.encodeRollBackBanner(requestID, errorType);

		try
		{
			sendProtocolCommand(protocol);
		}
		catch (IOException e)
		{
			logger.error("rollBackBanner: " + e.getMessage(), e);
			internalClose();
		}
		// Counted even when the write failed.
		totalRollBack++;
	}

	/**
	 * Отправляем на сервер сообщение об ошибке обработки запроса
	 *
	 * @param id - идентификатор запроса
	 * @param errcode - код ошибки
	 */
	public void sendErrInfo(int id, int errcode)
	{
		Protocol protocol = new Protocol();
		protocol.encodeCMDErrInfo(id, errcode);
		try
		{
			sendProtocolCommand(protocol);
			// Counted only after a successful write.
			synchronized (statsLock)
			{
				totalErrInfo++;
			}
		}
		catch (IOException e)
		{
			logger.error("sendErrInfo: " + e.getMessage() + " id=" + id, e);
			internalClose();
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(getMessage("errInfo for request id={0} send. Process time:{1}",
					String.valueOf(id), String.valueOf(System.currentTimeMillis())));
		}
	}

	public byte[] getLikelyBanner(byte[] abonent, int abonentLength, byte[] service,
	                              int clientid, int showid, int reqid, int substid, int clickprice)
	{
		return getLikelyBannerWithId(abonent, abonentLength, service, clientid,
				showid, reqid, substid, clickprice).getBannerText();
	}

	public int getProcLimit()
	{
		return procLimit;
	}

	/**
	 * Refuses when disconnected or when pending requests reach procLimit; only the limit case adds
	 * to totalLost.
	 */
	protected boolean canProcessRequest(RequestContext requesta)
	{
		// Если соединения нет
		if (!connected)
		{
			// Если логгирование
			if (logger.isDebugEnabled())
			{
				logEvent(5, requesta);
			}
			return false;
		}
		// Запрос может обработать
		else
		{
			if (clientThreads.size() >= procLimit)
			{
				if (logger.isDebugEnabled())
				{
					logEvent(10, requesta);
				}
				synchronized (statsLock)
				{
					totalLost++;
				}
				// Потоки заняты
				return false;
			}
			// Лимит потоков не исчерпан
			else
			{
				return true;
			}
		}
	}

	/**
	 * Посылка синхронной команды: блокируется до получения ответа или таймаута
	 *
	 * @param protocol команда для отправки
	 * @param context контекст запроса
	 * @return GETANSWER_CODE, TIMEOUT_CODE или WRITEERROR_CODE
	 */
	protected int sendSyncCommand(Protocol protocol, SyncRequestContext context)
	{
		int rc = GETANSWER_CODE;

		// Сохраняем данные в сохранилище нитей
		Integer Key = new Integer(context.getRequestId());
		// Registered before the write so an answer arriving at once still finds its context.
		clientThreads.put(Key, context);
		try
		{
			// The lock is held from the write until wait releases it, so the reader's notifyAll
			// cannot run before this thread waits and a fast answer is not missed. A timeout of 0
			// makes wait block until an answer or a close.
			synchronized (context)
			{
				// Неизвестно чем может закончиться запись в сокет
				sendProtocolCommand(protocol);

				synchronized (statsLock)
				{
					totalWritePack++;
				}

				if (logger.isDebugEnabled())
				{
					logEvent(9, context);
				}

				// Здесь ожидать не более таймаута времени
				context.wait(_CLIENTTIMEOUT);
			}
		}
		catch (java.io.IOException e)
		{
			// Handle the exception raised by writing.
			context.setException(e);
			logEvent(4, context);
			// Нужно закрыть соединение
            internalClose();
			return WRITEERROR_CODE;
		}
		catch (java.lang.InterruptedException e)
		{
			clientThreads.remove(Key);
			Thread.currentThread().interrupt();
			return WRITEERROR_CODE;
		}

		// Reached after an answer, a timeout or a wake-up from afterInternalClose.
		clientThreads.remove(Key);

		// afterInternalClose resets receivepack to false before waking, so a closed connection
		// also reports TIMEOUT_CODE.
		if (!(context.receivepack))
		{
			rc = TIMEOUT_CODE;
		}
		return rc;
	}

	/**
	 * Returns 0 when started, -1 if already connected, -2 for null properties; proclimit defaults
	 * to 100.
	 */
	public int init(Properties request)
	{
		int rc = 0;
		if (connected)
		{
			// дисконекта и реинит только после остановки системы
			if (logger.isDebugEnabled())
			{
				logger.debug("Client is running. Disconnect and reinit.");
			}
			rc = -1;
		}
		else
		{
			if (request != null)
			{
				super.init(request);
				procLimit = ConfigurationUtils.getIntProperty(request,
						"proclimit", 100);
				// The reader starts even if connecting failed; run() then leaves its loop at once
				// because connected is false.
				connectToServer();
				startReader();
			}
			else
			{
				rc = -2;
			}
		}
		return rc;
	}


	/**
	 * Same as init but without connecting or starting the reader.
	 */
	public int setProperties(Properties request)
	{
		int rc = 0;
		if (connected)
		{
			// дисконекта и реинит только после остановки системы
			if (logger.isDebugEnabled())
			{
				logger.debug("Client is running. Can't set new init properties.");
			}
			rc = -1;
		}
		else
		{
			if (request != null)
			{
				super.init(request);
				procLimit = ConfigurationUtils.getIntProperty(request, "proclimit", 100);
			}
			else
			{
				rc = -2;
			}
		}
		return rc;
	}

	public int connect(String server, int port, int timeout)
	{
		int rc = 0;
		if (connected)
		{
			// дисконекта и реинит только после остановки системы
			if (logger.isDebugEnabled())
			{
				logger.debug("Client is running. Can't set new init properties.");
			}
			rc = -1;
		}
		else
		{
			_IP = server;
			_PORT = port;
			_CLIENTTIMEOUT = timeout;
			// The timeout is the per-request wait in milliseconds; the watchdog interval is fixed
			// at 1000 ms.
			_WATCHDOGSLEEP = 1000;
			connectToServer();
			startReader();
		}
		return rc;
	}

	public int connect()
	{
		int rc = 0;
		if (connected)
		{
			// дисконекта и реинит только после остановки системы
			if (logger.isDebugEnabled())
			{
				logger.debug("Client is running. Can't set new init properties.");
			}
			rc = -1;
		}
		else
		{
			connectToServer();
			startReader();
		}
		return rc;
	}

	/**
	 * Each call creates a new Reader thread; workThread refers only to the latest.
	 */
	private synchronized void startReader()
	{
		// Создание и запуск нити
		workThread = new Thread(this, "Reader");
		workThread.start();
	}

	/**
	 * isClosed is set before internalClose so the reader, on leaving its loop, does not start the
	 * socket watch. Always returns 0.
	 */
	public synchronized int close()
	{
		int ret = 0;

		isClosed = true;

		if (connected)
		{
			if (watchSocketThread != null)
			{
				watchSocketThread.interrupt();
			}

			internalClose();
		}

		return ret;
	}

	protected synchronized void startSocketWatch()
	{
		super.startSocketWatch();
	}

	public synchronized void connectToServer()
	{
		super.connectToServer();
	}

	/**
	 * Answers with an unknown or already removed transaction id are ignored. answer is written
	 * before the synchronized block, so the waiter sees it after reacquiring the lock.
	 */
	protected void processAnswerProtocol(Protocol answer)
	{
		SyncRequestContext context = null;
		int tranz = answer.getTransactionID();

		context = (SyncRequestContext) clientThreads.get(new Integer(tranz));
		if (context != null)
		{
			context.answer = answer;

			synchronized (context)
			{
				context.receivepack = true;
				totalReadPack++;
				context.notifyAll();
			}
		}
	}

	private int readFully(byte[] b, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = in.read(b, off + total, len - total);
			if (n < 0)
			{
				return total == 0 ? -1 : total;
			}
			total += n;
		}
		return total;
	}


	/**
	 * A packet is an 8-byte header plus a body of the length checkHeader returns; with the
	 * 2048-byte buffer a body may be at most 2048 - 8 = 2040 bytes. A packet cut off by the end of
	 * the stream, a bad length or an IOException ends the loop; a -256 result is only logged and
	 * the loop goes on.
	 */
	public void run()
	{
		int bufLen = 0;
		byte[] buffer;
		int countWhile = 0;
		int errcount = 0;
		buffer = new byte[2048];
		for (; connected; countWhile++)
		{
			try
			{
				if (Thread.interrupted())
				{
					break;
				}
				else
				{
					// All 8 header bytes must arrive before the stream ends; fewer ends the connection.
					bufLen = readFully(buffer, 0, 8);

					if (bufLen != 8)
					{
						logger.error("Broken HEADER. BUFLEN=" + bufLen);
						break;
					}
					else
					{
						bufLen = ProtocolHeader.checkHeader(buffer);

						if (bufLen != -256)
						{
							if (bufLen < 0 || bufLen > buffer.length - 8)
							{
								logger.error("BUFLEN: Packet length out of range BUFLEN=" + bufLen);
								break;
							}
							// The whole body must arrive before the stream ends; a partial body also
							// ends the connection.
							int comLen = readFully(buffer, 8, bufLen);
							totalRead++;
							/**
							 * Если длина прочитанного не равна -1 (это конец потока) и равна длине из заголовка
							 */
							if (comLen != -1 && comLen == bufLen)
							{
								//	Создаем протокол и разбираем в него прочитанные байты
								Protocol prot = new Protocol();
								prot.decodeCommand(buffer, bufLen + 8);
								/**
								 * Разбираем пока что только ответ на запрос баннера
								 * Здесь сразу ищем транзакцию и фиксируем.
								 */
								processAnswerProtocol(prot);
							}
							else
							{
								// Какого размера приходили пакеты
								logger.error("BUFLEN:Connection loose, broken packet BUFLEN|COMING "
										+ comLen + "|" + bufLen);
								break;
							}
						}
						else
						{
							// Неправильный Header
							logger.error("WRONG_HEADER: Protocol come with wrong header.");
						}
					}
				}
			}
			catch (IOException e)
			{
				/**
				 * Сетевые ошибки приводят к переподключению
				 */
				errcount++;
				logger.error("Connection loose.", e);
				break;
			}
		}
		// After any exit the connection is closed; unless close() requested it, the socket watch
		// is started.
		internalClose();
		if (!isClosed)
		{
			startSocketWatch();
		}
		isClosed = false;
	}

	public String getIp()
	{
		return _IP;
	}

	public void setIp(String _IP)
	{
		this._IP = _IP;
	}

	public int getPort()
	{
		return _PORT;
	}

	public void setPort(int PORT)
	{
		this._PORT = PORT;
	}

	public long getTimeout()
	{
		return _CLIENTTIMEOUT;
	}

	public void setTimeout(long timeout)
	{
		// Narrowed to int; values above Integer.MAX_VALUE wrap.
		this._CLIENTTIMEOUT = (int) timeout;
	}

	/**
	 * Per-request state shared between the caller blocked in sendSyncCommand and the Reader
	 * thread; its own monitor guards receivepack and the wait/notify.
	 */
	protected class SyncRequestContext extends RequestContext
	{

		Integer Key; // Идентификатор запроса как ключ к RequestContext
		long time;
		// пришел ли ответ
		boolean receivepack;
		// Тело ответного протокола
		Protocol answer;
		// Код события
		int eventCode;
		int currentId;
		// Номер телефона
		byte[] abonent;
		// Сервис
		byte[] service;
		// Номер телефона в строке для лога
		String strAbonent;
		// Сервис в строке для лога
		String strService;

		Exception exception;

		/**
		 * Each context takes a new request id when it is created.
		 */
		public SyncRequestContext()
		{
			// Получаем уникальный идентификатор запроса
			currentId = getNextThreadId();
			Key = new Integer(currentId);

			time = System.currentTimeMillis();

			this.setStartRequestTime(time);

			// Изначально пакет не загружен
			receivepack = false;

			// и протокол пуст
			answer = null;
		}

		public byte[] getAbonent()
		{
			return abonent;
		}

		/**
		 * Throws NullPointerException while answer is still null.
		 */
		public byte[] getAnswerBanner()
		{
			return answer.getBannerBody();
		}

		public Exception getException()
		{
			return exception;
		}

		public int getRequestId()
		{
			return currentId;
		}

		public byte[] getService()
		{
			return service;
		}

		public void setException(Exception exception)
		{
			this.exception = exception;
		}

		public Protocol getAnswerProtocol()
		{
			return answer;
		}
	}

	/**
	 * После закрытия интернал клоса будит потоки которые ожидают у
	 * sendSyncCommand
	 */
	protected void afterInternalClose()
	{
		if (workThread != null)
		{
			workThread.interrupt();
		}

		// Works on a copy of the values so entries can be removed inside the loop.
		Object reqContexts[] = clientThreads.values().toArray();

		for (int i = 0; i < reqContexts.length; i++)
		{
			SyncRequestContext requesta = (SyncRequestContext) reqContexts[i];
			requesta.receivepack = false;

			synchronized (requesta)
			{
				requesta.notifyAll();
			}

			clientThreads.remove(new Integer(requesta.getRequestId()));
		}


	}

	/**
	 * Starts a new Reader only if the reconnect left the client connected.
	 */
	protected void afterReconnect()
	{
		if (isConnected())
			startReader();
	}


	/**
	 * Manual test: ten banner requests, printing the banner length or COME NULL for each.
	 */
	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		Properties propert = new Properties();
		propert.put("ip", "10.0.0.20");
		propert.put("port", "25000");
		propert.put("CLIENTTIMEOUT", "100");
		propert.put("WATCHDOGSLEEP", "1000");
		AdvertisingClientImpl clientes = new AdvertisingClientImpl();
		clientes.init(propert);
		for (int i = 0; i < 10; i++)
		{
			String abonent = "79000000" + "00" + i;
			String service = "101";
			int transact = 1 + i;
			byte[] abon = FastEncoder.getASCIIBytes(abonent);
			byte[] serv = FastEncoder.getASCIIBytes(service);
			int clientid = 1, showid = 256, reqid = 1, substid = 1;

			RequestResult requestRes = clientes.getLikelyBannerWithId(abon,
					abon.length, serv, clientid, showid, reqid, substid, transact);

			if (requestRes.getBannerText() != null)
			{
				System.out.println(" banlength=" + requestRes.getBannerText().length +
						" tranzact=" + transact);
			}
			else
			{
				System.out.println(" COME NULL! tranzact=" + transact);
			}
		}
	}

	/**
	 * Same flow as getLikelyBannerWithId, but an answer also fills the click price and advertiser
	 * id.
	 */
	@Override
	public RequestResult getLikelyBannerWithPrice(byte[] abonent, int abonentLength, byte[] service,
	                                              int clientid, int showid, int reqid, int substid, int clickprice)
	{
		SyncRequestContext requesta = new SyncRequestContext();
		requesta.abonent = abonent;
		requesta.service = service;

        RequestResult returnN = new RequestResult();

		if (logger.isDebugEnabled())
		{
			requesta.strAbonent = decodeASCII(abonent);
			requesta.strService = decodeASCII(service);
			logEvent(0, requesta);
			logEvent(1, requesta);
		}

		if (!canProcessRequest(requesta))
		{
			return returnN;
		}
		else
		{
			Protocol protocol = new Protocol();
			protocol.encodeCMDBannerREQWithPrice(requesta.getRequestId(), abonent,
					service, clientid, showid, reqid);
			switch (sendSyncCommand(protocol, requesta))
			{
				// Timeout error
				case TIMEOUT_CODE:
					if (logger.isDebugEnabled())
					{
						logEvent(3, requesta);
						logEvent(7, requesta);
					}
					synchronized (statsLock)
					{
						totalTimeouted++;
					}

					// Упреждающее сообщение серверу что клиент не принял пакет
					sendErrInfo(requesta.getRequestId(), -100);

					if (logger.isDebugEnabled())
					{
						logEvent(8, requesta);
					}
					break;
				case GETANSWER_CODE:
					returnN.setBannerText(requesta.answer.getBannerBody());
					returnN.setBannerId(requesta.answer.getBannerID());
					returnN.setClickPrice(requesta.answer.getClickPrice());
					returnN.setAdvertiserId(requesta.answer.getAdvertiserID());
					if (logger.isDebugEnabled())
					{
						logEvent(2, requesta);
					}
			}
			return returnN;
		}
	}

}
