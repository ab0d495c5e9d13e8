package com.evvitro.advertising.server;

import java.util.ArrayList;

/**
 * Кольцевая очередь сообщений сервера рекламы
 *
 */
public class AdvMsgLine
{
	/**
	 * Максимальный размер очереди
	 */
	protected int maxLineSize = 0;	
	
	/**
	 * Элементы очереди
	 */
	protected ArrayList line = null;
	/**
	 * Индекс 1-го элемента
	 */
	protected int firstIndex = 0;
	/**
	 * Индекс для записи следующего элемента
	 */
	protected int lastIndex = 0;
	/**
	 * Количество сообщений 
	 */
	private volatile int msgCount = 0;
	
	/**
	 * Создает очередь на 10 сообщений
	 */
	@SuppressWarnings("unchecked")
	public AdvMsgLine() 
	{
		this(10);
	}

	/**
	 * Создали массив и заполнили его пустыми сообщениями
	 * чтобы не переживать по поводу того, что сохранился какой-то элемент из 
	 * предыдущих стадий работы
	 * 
	 * @param maxLineSize максимальный размер очереди (не меньше 1)
	 */
	@SuppressWarnings("unchecked")
	public AdvMsgLine( int maxLineSize ) 
	{
		// Sizes below 1 become 1, so the queue always has at least one slot.
		if( maxLineSize < 1 )
			this.maxLineSize = 1;
		else
			this.maxLineSize = maxLineSize;
		
		// All slots are allocated up front; storeMsg and getFirstMsg copy into and out of them, so
		// no AdvMsg leaves the queue by reference.
		this.line = new ArrayList( this.maxLineSize );
		// Очередь чистая
		msgCount = 0;
		firstIndex = 0;
		lastIndex = 0;
		// заполнили очередь пустыми сообщениями
		for(int index = 0; index < this.maxLineSize;index++ )		 		
		{
			this.line.add( new AdvMsg() );
		}
	}
	
	/**
	 * Тест очереди на возможность записи
	 * 
	 * @return есть ли в очереди место для записи
	 */
	public synchronized boolean hasFree()
	{
		return (msgCount < maxLineSize);
	}
	
	/**
	 * Количество сообщений в очереди
	 * 
	 * @return количество сообщений в очереди
	 */
	public int getMsgCount()
	{
		// Unsynchronized read relying on the volatile count; executers poll it outside the queue
		// lock.
		return msgCount;
	}
	
	/**
	 * Возвращение первого сообщения из очереди
	 * 
	 * @param msg - буфер для сообщения
	 * 
	 * @return 1 - если все нормально -1 если нет
	 */
	public synchronized int getFirstMsg( AdvMsg msg )
	{
		int result = -1;
		
		// Returns -1 and leaves msg untouched when the queue is empty.
		if( ( msgCount != 0 ) && ( msg != null ) )
		{
			msgCount--;
			msg.copyfrom( (AdvMsg) this.line.get(firstIndex) );			
			result = 1;
			
			// firstIndex wraps at maxLineSize the same way lastIndex does.
			if( firstIndex < ( this.maxLineSize - 1 ) )
				firstIndex++;
			else
				firstIndex = 0;						
		}
		
		return result;
	}
	
	/**
	 * Запись сообщения в очередь
	 * 
	 * @param msg - сообщение
	 * 
	 * @return -1 сели не удалось добавить к очереди, 0 если все нормально
	 */
	public synchronized int storeMsg( AdvMsg msg )
	{
		int result = 0;
		
		if( ( msgCount < maxLineSize ) & ( msg != null ) )
		{	
			msgCount++;
			((AdvMsg) this.line.get(lastIndex)).copyfrom( msg );
			
			// Indices wrap: with size 3, after three stores lastIndex is back to 0 and the queue
			// is full until a read.
			if( lastIndex < ( this.maxLineSize - 1 ) )
				lastIndex++;
			else
				lastIndex = 0;			
			
		}
		else
		{
			result = -1;
		}
		
		return result;		
	}	
}
