package com.evvitro.advertising.server;

import org.apache.log4j.Logger;

/**
 * Класс-трэд для корректного завершения работы сервера.
 * 
 */
public class AdvShutDown extends Thread
{
	/**
	 * Журнал работы сервера
	 */
	public static Logger logger = Logger.getLogger(AdvShutDown.class);
	
	/**
	 * Ссылка на сервер, завершение которого надо проследить
	 */
	private AdvServer server = null;

	/**
	 * Установить сервер рекламы, для корректного завершения при выходе из демона
	 * 
	 * @param aServer
	 *            сервер рекламы
	 */
	public void setServer(AdvServer aServer) 
	{
		// Must be set before the JVM runs this hook; main sets it before registering.
		server = aServer;
	}

	/**
	 * Закрывает сервер
	 */
	public void run() 
	{
		logger.info("Server shutting down...");
		// Runs in the hook thread when the JVM exits.
		server.stop();
		logger.info("Server stoped");
	}
}
