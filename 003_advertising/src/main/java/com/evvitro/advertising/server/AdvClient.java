package com.evvitro.advertising.server;

import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.ProtocolHeader;
import com.evvitro.advertising.statistic.StatCount;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Клиент сервера рекламы
 *
 */
public class AdvClient implements Runnable
{ // клиентское соединение

	/**
	 * Идентификатор клиента
	 */
	private int id = -1;

	/**
	 * Клиентский сокет
	 */
	private Socket client = null;

	/**
	 * Трэд для чтения сообщений от клиента
	 */
	private Thread reader = null;

    /**
     * Флаг для работы трэда чтения из сокета клиента
     */
	private boolean runFlag = true;

    /**
     * Поток ввода данных из сокета
     */
    private InputStream in = null;

    /**
     * Поток вывода данных в сокет
     */
    private OutputStream out = null;

    /**
     * Ссылка на сервер
     */
    private AdvServer server = null;

	/**
	 * Закрыт ли клиент
	 */
	private volatile boolean isClosed = false;

	/**
	 * Монитор для проверки и установки флага закрытия
	 */
	private final Object closeLock = new Object();

	/**
	 * Буфер для чтения сообщений
	 */
	private byte inBuf[] = new byte[1024];
	/**
	 * Длина считанного пакета
	 */
	private int bufLen = 0;	

	/**
	 * Время последней конфликтной ситуации клиента
	 */
	public static long errLastTime = 0;

	/**
	 * Количество конфликтных ситуаций клиента
	 */
	public static short errCounter = 0;

	/**
	 * Таймаут для определения обширноты конфликтов
	 */
	public static long errTimeout = ServSettings.ERRINFTIMEOUT;
	/**
	 * Допустимое количество конфликтных ситуаций
	 */
	public static int errCounterSize = ServSettings.ERRINFSIZE;

	
	/**
	 * Сообщение сервера рекламы
	 */
	AdvMsg msg = new AdvMsg();	

/* Статистика */
	/**
	 * Количество записанных сообщений в сокет клиента
	 */
	private StatCount cntWrite;
	/**
	 * Количество считанных сообщений из сокета клиента
	 */
	private StatCount cntRead;
	/**
	 * Количество сообщений, отданных исполнителю по умолчанию
	 * (не нашлось свободного исполнителя)
	 */
	private StatCount cntLostPackage;
	/**
	 * Количество зарегистрированных сообщений об ошибке
	 */
	private StatCount errInfoCount;
	/**
	 * Количество отправленных ответов с баннером
	 */
	public StatCount cntNotNullWrite; 
/* /Статистика */	

	  	
	
	/**
	 * Constructor AdvClient
	 *
	 * @param id ID
	 * @param client Client
	 * @param server Server
	 */	
	public AdvClient( int id, Socket client, AdvServer server )
	{
		// Registers five per-client counters, then starts the reader thread last so run() sees the
		// streams and counters already set.
		this.id = id;
		this.client = client;
		this.server = server;
		
		// Инициализация и регистрация счетчиков
		cntWrite = new StatCount("Client_" + this.id + " All pkg write", "AdvClient","write()","increase when write message to client");
		// Counter names carry the client id, which the server takes from an increasing counter, so
		// each client's counters get distinct names.
		server.statistic.putStatCounter(cntWrite);
		cntRead = new StatCount("Client_" + this.id + " All pkg readed", "AdvClient","sendProtocolPackageToExecuter()","increase when client send protocol to executer");
		server.statistic.putStatCounter(cntRead);
		cntLostPackage = new StatCount("Client_" + this.id + " Lost pkg","AdvClient","sendProtocolPackageToExecuter()", "increase when protocol package can't be put to executer");
		server.statistic.putStatCounter(cntLostPackage);
		errInfoCount = new StatCount("Client_" + this.id + " All errInf pkg","AdvClient","errInfRegister()", "increase when registr errInfo message");
		server.statistic.putStatCounter(errInfoCount);
		cntNotNullWrite = new StatCount("Client_" + this.id + " All not null pkg send","AdvClient","in AdvExecuter executeBannerREQ()", "increase when write not null message" );
		server.statistic.putStatCounter(cntNotNullWrite);
				 
		
		try
	    {
	      in = this.client.getInputStream ();
	      out = this.client.getOutputStream ();
	    }
	    catch (java.io.IOException ee)
	    {
	      AdvServer.logger.error("Can't get Socket streams", ee);
	    }				
		
		reader = new  Thread(this, "Client" + this.id );
        // The reader runs two steps above normal priority, higher than the executer threads, which
        // use NORM_PRIORITY.
        reader.setPriority( Thread.NORM_PRIORITY + 2);
		reader.start();
	}

	/**
	 * Возвращает id клиента
	 * 
	 * @return  id клиента
	 */
	public int getId()
	{
		return id;
	}
	
	/**
	 * Запись протокольно сообщения, сервису запросившему рекламу
	 * 
	 * @param protocol - протокольное сообщение с параметрами
	 */
	synchronized void write( Protocol protocol )
	{
		try
		{
			// Synchronized so responses from several executers never interleave on one socket;
			// once closed, nothing is written.
			if( !isClosed )
				out.write( protocol.getOutBuffer(), 0, protocol.getOutBufferLength() );
		    
			cntWrite.increment();
		}
		catch( IOException e )
		{
			// A failed write also stops the read loop and closes the client.
			AdvServer.logger.error("Can't write. Client socket closed");			
			runFlag = false;
			close();
		}
	}	
	
	/**
	 * Корретно закрывает клиента
	 */
	public void close()
	{
		// Only the first call does the work; later calls from write(), run() or errInfRegister()
		// return at once.
		boolean wasClosed;
		synchronized (closeLock)
		{
			wasClosed = isClosed;
			isClosed = true;
		}
		if (!wasClosed)
		{
			runFlag = false; // просто чтобы ясно было что нам больше не надо читать
			try
			{	
				in.close();
				out.close();
				client.close();
			}
			catch (IOException e)
			{ // если что-то пойдет не так ничего страшного все равно интересно будет только удалить строку из списка
				AdvServer.logger.error("Can't correct close AdvClient", e );
			}
			finally
			{
				// можно убирать клиента из списка.
				// удаляем его счетчики
				server.statistic.removeStatCounter( cntWrite );
				server.statistic.removeStatCounter( cntRead );
				server.statistic.removeStatCounter( cntLostPackage );
				server.statistic.removeStatCounter( errInfoCount );
				server.statistic.removeStatCounter( cntNotNullWrite );
				// счетчики можно напечатать.
				AdvServer.logger.info( printCounters() );				
								
				// Kept last so the client stays in the server's list until its streams are closed
				// and its counters removed.
				server.killClient( this ); // самое последнее действие
			}						
		}
	}
	
	/**
	 * Печатает статистику работы клиента
	 * 
	 * @return передаваемый отчет со статистикой
	 */
	public String printCounters()
	{
		StringBuffer tmpBuf = new StringBuffer(1024);
		
		tmpBuf.append("Client ");
		tmpBuf.append(this.id);
		tmpBuf.append(" counters:\n");
		tmpBuf.append(" cntWrite:");
		tmpBuf.append(this.cntWrite.getCounter());
		tmpBuf.append(" cntRead:");
		tmpBuf.append(this.cntRead.getCounter());
		tmpBuf.append(" cntLostPackage:");
		tmpBuf.append(this.cntLostPackage.getCounter());
		tmpBuf.append(" errInfoCount:");
		tmpBuf.append(this.errInfoCount.getCounter());
		tmpBuf.append(" cntNotNullWrite:");
		tmpBuf.append(this.cntNotNullWrite.getCounter());

		return tmpBuf.toString();		
	}	
	
	 /**
	  * Читает протоколную порцию из потока
	  * 
	  * @param in - поток для чтения данных сообщения
	  * @param buf - буфер для записи данных в буфера
	  * 
	  * @return - длина пакета с заголовком в байтах, -1 при ошибке
	  * @throws IOException
	  */
	private int readProtocolPackage(InputStream in, byte[] buf) throws IOException 
	{
	    int readed = 0;
	    int msgLen = 0;
	    int readed_step = 0;
	    int len_step = 4;
	    
	    /* Считываем данные заголовка (8 байт) */
	    if (readFully(in, buf, 0, ProtocolConsts.SIZE_HEADER) == ProtocolConsts.SIZE_HEADER)
	    {
	    	// checkHeader gives the body length after the 8-byte header; -256 and any other
	    	// negative value count as failure, and the body must fit in buf.length - 8 (1016 bytes
	    	// for inBuf).
	    	msgLen = ProtocolHeader.checkHeader( buf );
	    	if( msgLen == ProtocolConsts.WRONG_HEADER ) readed = -1;
	    	else if( ( msgLen < 0 ) || ( msgLen > buf.length - ProtocolConsts.SIZE_HEADER ) ) readed = -1;
	    	else
	    	{
	    		// The body is read in 4-byte steps, then the remainder: msgLen 10 gives two reads
	    		// of 4 and one of 2, and the method returns 18 (8 + 10).
	    		readed_step = msgLen / len_step;
	    		readed = ProtocolConsts.SIZE_HEADER;	    		
	    		for (int i = 0; i < readed_step; i++ ) 
	    		{
	    			if (readFully(in, buf, readed, len_step) < len_step) return -1;
	    			readed = readed + len_step;
	    		}
	    		readed_step = msgLen % len_step;
	    		if (readFully(in, buf, readed, readed_step) < readed_step) return -1;
	    		readed = readed + readed_step;
	    	}	    
	    }
	    else
	    {
	    	// A short header read, including end of stream, yields -1, which ends run().
	    	readed = -1;
	    }
		
		return readed;
	}	

	private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = in.read(buf, off + total, len - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}

	/**
	 * Поиск исполнителя и отправка ему протокольного сообщения Информация о баннере
	 * 
	 * @return Статус отправки: 1 - сообщение передано исполнителю
	 */
	private int sendProtocolPackageToExecuter() 
	{  // Подготовка протокольного пакета к запуску исполнителю
		// Always returns 1: when no executer has room, the message goes to the default executer
		// and is counted as lost.
		int retRes = 0;
		
		cntRead.increment();
		
		AdvExecuter freeExecuter = server.getFreeExecuter();		
		
		// msg is reused for every packet; the queue copies it into its own slot, so refilling it
		// on the next read leaves queued messages intact.
		this.msg.setAdvMsg(this, inBuf, bufLen);
		
		if( freeExecuter != null )
		{
			freeExecuter.addToExecLine(msg);				
			retRes = 1;
		}
		else
		{
			// Если не нашли исполнителя, тогда отдаем дефолтному. но это внештатная ситуация
			server.getDefaultExecuter().addToExecLine(msg);
			retRes = 1;
			cntLostPackage.increment();
		}
		return retRes;
	}
	
	/**
	 *  Основной цикл работы.... запуск чтения из сокета
	 * 
	 */
	public void run() 
	{
		AdvServer.logger.info("Read loop started");
		
		try 
		{
			// Основной цикл
			while (runFlag) 
			{
				// читаем пакет и кладем его в буфер
				this.bufLen = readProtocolPackage(in, inBuf);
				// A length of 0 or -1 ends the loop; an IOException ends it the same way.
				if (bufLen > 0)
				{
					// обрабатываем пакет
					// протокол с параметрами в исполнитель на разбор
					sendProtocolPackageToExecuter();
				}
				else
				{
					break;
				}
			}
		} 
		catch (IOException e) 
		{
		}
		
		AdvServer.logger.info("Closed on server Client");
		
		// May run after write() or errInfRegister() already closed the client; close() then does
		// nothing.
		close();

		inBuf = null;
		msg.clear();
		msg = null;
				
	}

	
	/**
	 * Обработка информирпования о системной ошибке
	 * 
	 * @return результат регистрации ошибки
	 */
	public boolean errInfRegister()
	{
		// Every report is counted, even one that arrives after close.
		errInfoCount.increment();
		if (! isClosed) 
		{
			// errCounter and errLastTime are static, so one error window is shared by all clients;
			// errLastTime is set only when the counter is 0 and elapsed time is measured from
			// there.
			long curTime = 0;
			long previos = 0;
			long timeOut = AdvClient.errTimeout;
			boolean result = false;

			synchronized (AdvClient.class)
			{
			curTime = System.currentTimeMillis();
			previos = curTime - errLastTime;
			// если это первая конфликтная ситуация то отмечаем время
			if (errCounter == 0) 
			{
				errLastTime = curTime;
				errCounter++;
			} 
			else 
			{
				// в заданом счетчиком окружении таймаута - следить за количеством конфликтных ситуаций
				if (errCounter < errCounterSize) 
				{
					errCounter++;
				} 
				else 
				{
					// если произошло слишком много ошибок не вышел из состояния ошибки за отведеное время
					if (previos <= timeOut) {
						// заблокировали клиента
						AdvServer.logger.warn(	client + " disconnected becouse condition ErrInf has executed ");
						// Reached when the counter already equals errCounterSize and the window
						// start is within timeOut: with errCounterSize 5, the sixth report inside
						// the timeout closes this client.
						result = true;
					} 
					else 
					{
						// Between timeOut and 5 * timeOut the count is halved (5 becomes 2) and
						// errLastTime is kept; beyond that it resets to 0, so the next report
						// starts a new window.
						if ( (previos > timeOut ) && ( previos <= 5 * timeOut ) )
						{
							// по прошешествию допустимого таймаута пошли на "убывание" на пол накопившихся оошибок
							errCounter = (short) (errCounter / 2);
						} 
						else 
						{
							// если превысили время для "убывания" то просто обнуляем
							errCounter = 0;
						}
					}
				}
			}

			}
			if (result)
				close();// закрываем клиента

			// true only when this call closed the client.
			return result;// для большей понятности клиент ли заблокировался или нет
		}
		return false;// если это и так был уже не наш клиент.. и он завершался по другому поводу чтобы туда не лезли
	}
	

}
