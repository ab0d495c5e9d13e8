package com.evvitro.advertising.server;

import com.evvitro.advertising.core.AdvCore;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.statistic.StatCount;

/**
 * Worker with its own thread and bounded queue; each message is decoded into the shared protocol
 * field and answered to the client it came from.
 */
public class AdvExecuter implements Runnable {

	protected AdvClient client = null;

	protected Protocol protocol = null;

	protected Thread executer = null;

	private AdvCore advCore = null;

	protected AdvMsgLine execline = null;

	public AdvMsg msg = null;

	public int uid = -1;

	private StatCount cntErrInfo = null;

	private StatCount cntReq = null;

	private StatCount cntTotalRead = null;

	private byte[] banner;

	public AdvExecuter(int uid, AdvCore advCore, int lineSize) 
	{
		this.uid = uid;
		protocol = new Protocol();
		execline = new AdvMsgLine(lineSize);
		msg = new AdvMsg();

		this.advCore = advCore;
		// The thread starts at the end of the constructor, after the queue, protocol and counters
		// exist.
		executer = new Thread(this, "Exec" + this.uid);
		executer.setPriority(Thread.NORM_PRIORITY);

		// Инициализация и регистрация статистики по исполнителю
		cntErrInfo = new StatCount("Exec_" + this.uid + " errMsg",
				"AdvExecuter", "executeErrInfo()",
				"Increase when execute errorMsg");
		(AdvServer.statistic).putStatCounter(cntErrInfo);
		cntReq = new StatCount("Exec_" + this.uid + " REQ processed",
				"AdvExecuter", "executeBannerREQ()",
				"increase when send REQ");
		(AdvServer.statistic).putStatCounter(cntReq);
		cntTotalRead = new StatCount("Exec_" + this.uid + " MSG added to Line", 
				"AdvExecuter", "addToExecLine()", 
				"increment when msg add to line");
		(AdvServer.statistic).putStatCounter(cntTotalRead);
		
		// запускаем нить
		executer.start();
	}

	/**
	 * Установка входного буфера протокола
	 * 
	 * @param buffer -
	 *            Буфер сообщения
	 * @param length -
	 *            длина сообщения
	 */
	public void setInBuffer(byte[] buffer, int length) 
	{
		protocol.setInBuffer(buffer, length);
	}

	/**
	 * Тест свободно ли место в буфере сообщений для я добавления сообщения
	 * 
	 * @return есть свободное место
	 */
	public boolean canWriteToLine() 
	{
		return execline.hasFree();
	}

	/**
	 * Добавление сообщения в буфер сообщений для обработки
	 * 
	 * @param msg -
	 *            сообщение для обработки
	 */
	public void addToExecLine(AdvMsg msg) 
	{
		cntTotalRead.increment();
		// storeMsg copies the message into a queue slot, so the caller may reuse its AdvMsg.
		execline.storeMsg(msg);
		synchronized (this) 
		{ // заснул... жду пакет...
			// Notifying under the same monitor as run()'s empty check and wait means a store made
			// before the wait is seen through the count, and one made during the wait wakes it.
			notify(); //а вот теперь можно рабдудить...
		}
	}

	/**
	 * Старт исполнителя...
	 * 
	 */
	public void start( AdvClient client ) 
	{
		this.client = client;
		
		synchronized ( this ) 
		{ 
			// заснул... жду пакет...
			notify();
		}
	}	

	/**
	 * Остановка нити исполнителя
	 * 
	 */
	public void stop() 
	{
		AdvServer.statistic.removeStatCounter(cntErrInfo);
		AdvServer.statistic.removeStatCounter(cntReq);
		AdvServer.statistic.removeStatCounter(cntTotalRead);
		
		// Interrupting ends run(): either wait() throws, or the loop conditions see the
		// interrupted flag.
		executer.interrupt();
	}

	/**
	 * обработка события запроса на баннер: запрос баннера у ядра и отправка ответа клиенту
	 */
	private void executeBannerREQ() 
	{
		// The transaction id is taken before the core call and echoed back in the response.
		int locReqID = protocol.getTransactionID();

		// запрашиваем масив у ядра
		this.banner = this.advCore.getLikelyBanner(
				protocol.getAbonent(), protocol.getAbonentLength(), 
				protocol.getServiceName(), protocol.getTransportType(), 
				protocol.getBannerMaxLength(), protocol.getCharSet(), 
				client.getId(), locReqID);

		// A null banner is still encoded and sent; only non-null results count in the client's
		// cntNotNullWrite.
		if( banner != null)
			client.cntNotNullWrite.increment();
		
		if( ProtocolConsts.OK == protocol.encodeCMDBannerRSP( locReqID , banner ) )
		{
			client.write( this.protocol );
			
			// ответ отправлен
			cntReq.increment();
			// client is cleared only after a successful encode and send.
			client = null;
		}
		
		banner = null;
	}

	/**
	 * Обработка сообщения об ошибке от клиента
	 */
	protected void executeErrInfo() 
	{
		this.advCore.analyzeErrInfo(protocol.getErrorCode(), protocol.getTransactionID(), this.client.getId() );

		// комплексно обрабатываем состояние клиента
		client.errInfRegister();
		// запишем в статистику
		cntErrInfo.increment();
	}

	/**
	 * Тело нити : постоянный обработчик
	 * 
	 */
	public void run() 
	{
		while ( !executer.isInterrupted() ) 
		{
			// заснул... ждёт пакет...
	        synchronized(this)
	        {
	           try 
	           {
		           // The empty check and wait share the monitor used by addToExecLine(); see
		           // there.
		           if( execline.getMsgCount() == 0 )          	
		           {	// если очередь пуста засыпаем до возникновения события... т.е. поступления пакета
		        	   wait();
	           		}
	           }
	           catch (InterruptedException e) 
	           {
	        	   AdvServer.logger.error( executer.getName() + " interapted" );
	        	   break;
	           }
	        }
			
			// проснулся работаем....
	        while( ( execline.getMsgCount() > 0 ) && ( !executer.isInterrupted() ) )
			{
		   	    // Достаем сообщение из очереди протокольных пакетов
		        execline.getFirstMsg(msg);
		        // получаем клиента
		        client = msg.client;
		        // и кладем в протокол для декодирования
		        protocol.setInBuffer( msg.msg, msg.msgLen );
			
		        protocol.decodeCommand();
		        // The message copy is cleared only after decodeCommand has run on it.
		        msg.clear();
			
				switch( protocol.getCmdCode() ) 
				{
					case ProtocolConsts.CMD_BANNER_REQ:
						// выполнить обработку события запроса на баннер client уже получен 
						executeBannerREQ();
						break;
					case 256:
						// выполнить обработку события пришедшего с ошибкой client уже получен				
						executeErrInfo();
						break;								
					default:
					break;
				}
	        }	
	        Thread.yield();        
		}		
	}
}
