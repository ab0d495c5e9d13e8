package com.evvitro.advertising.server;

import com.evvitro.advertising.core.AdvCore;

/**
 * Fallback executer used when every regular queue is full; its loop handles only command 256 and
 * drops other command codes without a reply.
 */
public class AdvDefaultExecuter extends AdvExecuter
{
	public AdvDefaultExecuter(int uid, AdvCore advCore, int lineSize ) 
	{
		super( uid, advCore, lineSize );
	}
	
	/**
	 * Исполнитель по умолчанию обрабатывает только сообщения об ошибке
	 */
	@Override
	public void run() 
	{

		while ( !executer.isInterrupted() ) 
		{
			// заснул... ждёт пакет...
	        synchronized( this )
	        {
	           try 
	           {
		           if( execline.getMsgCount() == 0 )          	
		           {	// если очередь пуста засыпаем до возникновения события... т.е. поступления пакета
		        	   // Waits on this, the same monitor addToExecLine() notifies after storing a
		        	   // message.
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
			
				switch( protocol.getCmdCode() ) 
				{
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
