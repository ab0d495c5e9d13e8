package com.evvitro.advertising.server;

/**
 * Адрес привязки сервера: имя хоста и порт
 */
public class HostAddr
{
	private String hostName;
	private int port;

	public HostAddr( String hostName, int port )
	{
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}
}
