package com.evvitro.advertising.server;

import com.evvitro.advertising.core.AdvCore;
import com.evvitro.advertising.statistic.StatCount;
import com.evvitro.advertising.statistic.Statistic;
import com.evvitro.advertising.statistic.StatisticManager;
import com.evvitro.advertising.util.JDBCUtils;
import com.evvitro.advertising.util.Times;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Single server instance: accepts sockets, creates one AdvClient per connection and owns the
 * regular and default executers.
 */
public class AdvServer implements Runnable
{
	// Рабочее состояние сервера
	/**
	 * Сервер в рабочем состоянии
	 */
	public static final int SERVER_STARTED = 1;
	/**
	 * Сервер в нерабочем состоянии
	 */
	public static final int SERVER_STOPED = 0;	
	
	/**
	 * Журнал работы сервера
	 */
	public static Logger logger = Logger.getLogger(AdvServer.class);
	/**
	 * Состояние сервера
	 */
	private int state = SERVER_STOPED;
	
	/**
	 * Статический менеджер - слушатель статистика - выгружает собранную статистику
	 */
	private static com.evvitro.advertising.statistic.StatisticManager statisticManager = com.evvitro.advertising.statistic.StatisticManager.getInstance();
	
	/**
	 * Статистика сервера
	 */
	public static Statistic statistic = new Statistic("AdvServer");
	
	/**
	 * Статистический счетчик
	 * количество клиентов
	 */
	private StatCount cntClients = null;	
	
	/**
	 * Кол-во первоначальных соединений
	 */
	protected static int defaultConnectionsCount = 20;	

	/**
	 *  Список исполнителей
	 */
	protected ArrayList executers = new ArrayList(ServSettings.THREADCOUNT);

	/**
	 * массив соединений
	 */
	protected static ArrayList connections = new ArrayList(AdvServer.defaultConnectionsCount);
	
	private static AdvServer self = null;
	private Thread thread = null;
	
	/**
	 * Адрес привязки по умолчанию
	 */
	private static String bind = "localhost";	
	/**
	 * Идентификатор следующего клиента
	 */
	private int cid = 0;
	
	/**
	 * Ядро сервера рекламы
	 */
	private AdvCore core = AdvCore.getInstance();

	/**
	 * выполнять ли прием соединений в вызывающем потоке (true) или в отдельной нити (false)
	 */
	private boolean inMain = true; 
	
	/**
	 * Рабочий статус сервака
	 */
	private boolean isWork = false; 
	
	/**
	 * Серверный сокет для приема соединений
	 */
	private ServerSocket server = null;
	
 	
	/* объект исполнителя для запросов, для которых не нашлось свободного исполнителя
	 */
	private AdvDefaultExecuter defaultExecuter = null;

	/**
	 * Получить управляющий класс сервера
	 * @return статический класс для работы с сервисом
	 */
	public static synchronized AdvServer getInstance() 
	{
		// Synchronized so only one instance is created; the constructor also sets self.
		if (self == null) 
		{
			self = new AdvServer();
		} 
		return self;
	}	
	
	
	/**
	 * @param args параметры запуска
	 */
	public static void main( String args[] )
	{
		// парамерты инициирования из параметров запуска
		int result = ServSettings.loadfromARGS( args );
		
		// Exits before any server object exists when argument parsing fails.
		if( result != 0 ) System.exit(-1);
		
		AdvServer serv = AdvServer.getInstance();
		
		AdvShutDown shutDown = new AdvShutDown();
		
		/* 	связь объекта shutdown для завершения работы с сервером...
		 *  для завершения по ^C 
		 *  */
		shutDown.setServer( serv );
		
		// The hook calls stop() when the JVM exits, such as on Ctrl+C.
		Runtime.getRuntime().addShutdownHook( shutDown );
		
		// With inMain true, start() does not return while connections are being accepted.
		serv.start();		
	}
	
	/**
	 * Constructor AdvServer
	 * 
	 */	
	private AdvServer()
	{		
		/* Инициализация статистики сервера */
		cntClients = new StatCount("AdvServer CLIENTS", "AdvServer", "addClientSocket()", "Clients count connected to server");
		statistic.putStatCounter(cntClients);
		
		// Проинитили себя
		self = this;
		// Обозначим наше состояние как нерабочее
		state = SERVER_STOPED;
	}

	/**
	 * Добавляем сокет клиенту...
	 * 
	 * @param client	- Сокет клиента для использования
	 */
	public synchronized void addClientSocket(Socket client) 
	{
		// Synchronized so each client gets a distinct, increasing id; the AdvClient constructor
		// already starts its reader thread.
		connections.add( new AdvClient(cid, client, this) );
		cid++;
		cntClients.increment();
	}
	
	/**
	 * Количество клиентов
	 * 
	 * @return количество подключенных клиентов  
	 */
	public int getClientCount()
	{
		return connections.size();
	}	

	
	/**
	 * Найти исполнителя у которого свободен в очереди место на запись...
	 * 
	 * @return класс исполнителя с возможностью записи или null, если не нашли
	 */
	public synchronized AdvExecuter getFreeExecuter() 
	{
		AdvExecuter resultExec = null;
		// Returns the first executer with free space in list order, so earlier executers fill
		// first; null when all are full.
		int execcount = executers.size();
		AdvExecuter tmpCl = null;

		for (int index = 0; index < execcount; index++) 
		{ // ищем свободного исполнителя
			tmpCl = (AdvExecuter) executers.get(index);
			if (tmpCl.canWriteToLine() ) 
			{ // если в его очереди есть свободное место
				resultExec = tmpCl;
				break;
			}
			tmpCl = null;
		}

		return resultExec;
	}
    	
    /**
     * когда клиент закрывается - исправлыем счетчики и удаляем его из списка клиентов
     * 
     * @param aClient закрываемый клиент
     */
    public synchronized void killClient( AdvClient aClient )
    { 
    	// Called by AdvClient.close() as its last step.
    	connections.remove( aClient );
    	cntClients.decrement();
    }
    
  	/**
  	 * Главная функция сервера рекламы.
  	 * Ждет подсоединения сокета,
  	 * отдает сокет экзепляру AdvClient для дальнейшей обработки особняком.
  	 * 
  	 */
	public void run()
	{
		while (isWork) 
		{
			// проверяем на появление клиентов
			try 
			{
				// accept() blocks; closing the server socket in stop() makes it throw
				// SocketException, which ends the loop.
				addClientSocket(server.accept());
			} 
			catch (SocketException e) 
			{	
				logger.warn("Server socket stopped");
				isWork = false;
				return;
			}
			catch ( Exception e) 
			{
				// произошло ошибка закрытие принимающего сокета
				logger.warn("Can't accept socket!" + e );
				// Any other failure also stops accepting; the loop condition then ends run().
				isWork = false;
			}			
		}
	}	

	/**
	 * установить, где выполнять прием соединений после инициализации
	 * 
	 * @param aInMain
	 *            true - в вызывающем потоке, false - в отдельной нити
	 */
	public void setInMain( boolean aInMain ) 
	{
		inMain = aInMain;
	}
	
	/**
	 * Запуск сервера: статистика, исполнители, ядро,
	 * привязка серверного сокета и прием соединений
	 */
	public void start() 
	{
		// Order: timezone, statistics, executers, core init, statistics unloading, then the
		// socket; accepting starts only after binding succeeds.
		state = SERVER_STARTED;
		
		AdvServer.logger.info("Set timezone....");
		
		Times.timezoneoffset_check_and_set();		
		Times.get_midnight();
		
		AdvServer.logger.warn("Set statistic....");
		
		statistic.setAfterUnload(0);
		statistic.setCycleUnload(false);
		statisticManager.putStatistic(statistic);
		
		JDBCUtils.init( logger );
		
		logger.warn("Starting executers....");
		for (int i = 0; i < ServSettings.THREADCOUNT; i++) 
		{
			// добавили нужное количество исполнителей
			executers.add( new AdvExecuter( i, core, ServSettings.LINESIZE));
		}
		
		// The default executer gets id 999 and a 500-message queue, separate from the THREADCOUNT
		// regular ones.
		defaultExecuter = new AdvDefaultExecuter( 999, core, 500);
		
		logger.warn("Bind server....");
		
		logger.warn("Init core....");
		// Тут происходит инициализация ядра...
		if ( core.init() == -1 ) 
		{
			// A failed core init ends the process with status -1.
			System.exit(-1);
		}
		
		logger.warn( 
				  "..... init server STATISTIC: statdir=" + ServSettings.STATISTIC_PATH 
				+ " unloadperiod=" + ServSettings.STATISTIC_UNLOAD_PERIOD );
		 
		// Запустить выгрузку статистики
		StatisticManager.getInstance( ServSettings.STATISTIC_UNLOAD_PERIOD ).start();		
		
		// привязываемся по всем адресам из настроек
		try 
		{
			server = new ServerSocket();
			
			for( int i = 0; i < ServSettings.getBINDScount(); i++ )
			{
				server.bind( new InetSocketAddress ( ServSettings.getBIND( i ).getHostName(), ServSettings.getBIND( i ).getPort() ) );
			}
		}
		catch (UnknownHostException e) 
		{
			// UnknownHostException is an IOException, so it has to be caught first.
			AdvServer.logger.error( e );
			AdvServer.logger.error("Can't find address");
			System.exit(-1);
		}
		catch (IOException e) 
		{
			AdvServer.logger.error( e );
			AdvServer.logger.error("Port is busy");
			System.exit(-1);
		}
		
		logger.warn( "AdvServer start on adr=" + server.getInetAddress() + " ,port=" + server.getLocalPort() );
		
		// Set just before accepting starts; stop() clears it.
		isWork = true;
		if (!inMain) 
		{
			thread = new Thread(this, "AdvServer");
			thread.start();
		} 
		else 
		{// если мы хотим бегать внтури запускалки....
			run(); // бежим
		}
	}

	/**
	 * "Тихое" завершение работы сервера. Уничтожение всех нитей клиентов
	 * 
	 */
	public void stop() 
	{
		try 
		{
			isWork = false;
			state = SERVER_STOPED;
			// Closing the socket unblocks a pending accept().
			if( server != null )
				server.close(); 
		} 
		catch (IOException e) 
		{
			AdvServer.logger.error("Can't close server.", e);
		}
		if (thread != null) 
		{
			thread.interrupt();
		}
		
		// закрытие клиента удаляет его из connections, поэтому обходим копию списка
		Object[] clients;
		synchronized( this )
		{
			clients = connections.toArray();
		}
		for( int i = 0; i < clients.length; i++ ) 
		{
			((AdvClient) clients[ i ]).close();
		}
		
		// Empties the list; close() above already removes each client through killClient.
		synchronized( this )
		{
			connections.removeAll( connections );
		}
		
		// Stops as many executers as start() created, THREADCOUNT.
		for( int i = 0; i < ServSettings.THREADCOUNT; i++ ) 
		{
			( (AdvExecuter) executers.get(i) ).stop();
		}
		
		executers.removeAll( executers );

		// закрываем ядро....
		if( core.getDataAPI() != null ) 
		{
			// Closes the core's data connections; an error closing the web data API is logged so
			// the statistics manager is still stopped.
			core.getDataAPI().deInit();// дабы закрыть соединение с базой...
		}
		try 
		{
			if( core.getWebDataAPI() != null ) 
				core.getWebDataAPI().deInit();
		}
		catch (Exception e) 
		{
			AdvServer.logger.error("Can't close server.", e);
		}
		
		statisticManager.stop();
	}
	
	public static String getBind() 
	{
		return bind;
	}	
	
	/**
	 * Количество исполнителей из настроек
	 * 
	 * @return количество исполнителей
	 */
	public static int getDefaultExecutersCount() 
	{
		return ServSettings.THREADCOUNT;
	}	
	
	/**
	 * Путь к файлу конфигурации из настроек
	 * 
	 * @return путь + файл конфигурации
	 */
	public static String getConfFileName() 
	{
		return ServSettings.CONFIGPATH;
	}

	/**
	 * Возвращает состояние сервера рекламы
	 * 
	 * @return Одно из состояний сервера
	 */
	public int getState() 
	{
		return state;
	}

	
	/**
	 * Только для Default
	 * 
	 * @return исполнитель по умолчанию
	 */
	public AdvDefaultExecuter getDefaultExecuter()
	{
		return this.defaultExecuter;
	}
	
}
