package com.evvitro.advertising.server;

import java.util.Arrays;

/**
 *  Класс для хранения и обработки элементов сообщений рекламы 
 */
public class AdvMsg 
{
	/**
	 * Upper bound for a stored message; setAdvMsg rejects longer lengths with -1 and keeps the
	 * previous contents.
	 */
	public static final int maxMsgLength = 200;	
		
	/**
	 * Буфер сообщения - протокольное сообщение
	 */
	protected byte[] msg = new byte[ maxMsgLength ];
	/**
	 * Длина сообщения
	 */
	protected int msgLen = 0; 
	 
	/**
	 * клиент, от которого пришло сообщение
	 */
	protected AdvClient client = null; 

	/**
	 * Конструктор объекта элемента буфера очереди
	 */
	public AdvMsg()
	{
	}
    
	/**
	 * Заполнить данные элемента буфера
	 * 
	 * @param client - клиент сообщения
	 * @param msg - буфер с сообщением
	 * @param msgLen - длина буфера
	 * @return 0 - если все нормально, -1 - если в полях что-то не так
	 */    
	public int setAdvMsg( AdvClient client, byte[] msg, int msgLen )
	{
		int res = 0;
		
		if( ( msgLen <= maxMsgLength ) & (msg != null) )
		{
			this.client = client;
			// Bytes are copied, not referenced, so the source buffer can be refilled after the
			// call.
			System.arraycopy( msg, 0, this.msg, 0, msgLen );
			this.msgLen = msgLen;
		}
		else
		{
			res = -1;
		}
		
		return res;
	}
	
	/**
	 * Копировать сообщение
	 * 
	 * @param msg - сообщение источник
	 */
	public void copyfrom( AdvMsg msg )
	{
		this.client = msg.client;
		System.arraycopy( msg.msg, 0, this.msg, 0, msg.msgLen );
		this.msgLen = msg.msgLen;			
	}

	/**
	 * Чистим сообщение из элемента буфера
	 * 
	 */
	public void clear()
	{
		client = null;
		Arrays.fill( msg, (byte) 0 );
		// -1 marks a cleared message.
		msgLen = -1;
	}
}
