/*
 * Sends banner requests to a server over one nonblocking socket and blocks each caller until the
 * reply with its transaction id arrives or the timeout passes. A caller of getLikelyBanner queues
 * a PendingRequest in writeClientQueue and waits on its monitor. The background thread in run
 * takes the earliest queued request, moves it to readClientQueue, writes its bytes, then reads one
 * reply packet and notifies the matching request. init must run first: it sets the address,
 * connects and starts the thread. close shuts the channel and interrupts that thread; after any
 * lost connection the thread sleeps WATCHDOGSLEEP ms and reconnects.
 */
package com.evvitro.advertising.syncclient;

import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.ProtocolHeader;
import com.evvitro.advertising.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Synchronous client implementation
 */
public class AdvertisingClientNonblockImpl implements IAdvertisingClient, Runnable{
  /**
   * Loop thread created by init; close interrupts it, and run checks its flag before reconnecting.
   */
  private Thread selfThread;
  protected static Category logger = Category.getInstance(AdvertisingClientNonblockImpl.class);
  private String log4j = null;
  protected Protocol clientProtocol =  new Protocol();
  /**
   * Milliseconds getLikelyBanner waits for a reply; init replaces it with CLIENTTIMEOUT, or 1000
   * when that key is absent.
   */
  protected long timeout = 100;
  protected long WATCHDOGSLEEP = 1000;
  /**
   * Static, so transaction ids come from one counter shared by every instance in the class loader.
   */
  protected static int clientTreadId;
  private long totalWrite;
  private long totalErrInfo;
  private long totalWritePack;
  private long totalReadPack;
  private long totalRead;
  private long totalReconnect;
  /**
   * Counted through the synchronized addLost, from caller threads and from the loop thread.
   */
  private volatile long totalLost;

  /**
   * Used only by the loop thread: readProtocol decodes replies and writeProtocol encodes
   * error-info packets.
   */
  private Protocol readProtocol = new Protocol();
  private Protocol writeProtocol = new Protocol();

  /**
   * Both maps key a PendingRequest by its boxed transaction id and are guarded by their own
   * monitors; writeClientQueue keeps insertion order so the earliest request is written first.
   * When both are held, writeClientQueue is locked first.
   */
  private LinkedHashMap readClientQueue = new LinkedHashMap(50);
  private LinkedHashMap writeClientQueue = new LinkedHashMap(50);

  private Selector selector = null;
  private SelectionKey clientKey = null;
  private InetSocketAddress address = null;

  private String ip = "127.0.0.1";
  private int port = 8555;

  /**
   * Read without locks by caller threads; only connectToServer sets it and only shutdown clears
   * it.
   */
  private volatile boolean isConnected = false;
  /**
   * Holds one packet, header plus body, across selector passes; its 2048 capacity caps an accepted
   * body at 2048 minus the header size.
   */
  private ByteBuffer readBuffer = ByteBuffer.allocate(2048);

  /**
   * Init client properties.
   * Available properties:
   * ip - server ip address, default value = "127.0.0.1"
   * port - server listening port, default value = 8555
   * CLIENTTIMEOUT - request timeout in milliseconds, default value = 1000
   * log4j - log4j config file path, default value = null
   * @return 0 is properties set success. If client is in run state return -1
   */
  public int init(Properties props){
    if(isConnected){
      logger.info("Client in run. Can't set new init properties.");
      return -1;
    }
    if(props != null){
      ip = PropertiesUtil.getStringProperty(props, "ip", ip);
      port = PropertiesUtil.getIntProperty(props, "port", port);
      // The fallback is 1000, not the current timeout, so props without CLIENTTIMEOUT reset it to
      // 1000.
      timeout = PropertiesUtil.getLongProperty(props, "CLIENTTIMEOUT", 1000);
      log4j = PropertiesUtil.getStringProperty(props, "log4j", null);
      WATCHDOGSLEEP = PropertiesUtil.getLongProperty(props, "WATCHDOGSLEEP", 1000);
    }
    address = new InetSocketAddress(ip, port);
    configureLog4j();
    try{
      connectToServer();
    }catch(Exception ex){
      logger.error("Can't connect", ex);
    }
    // A thread is started even if the connect failed; run then retries connectToServer every
    // WATCHDOGSLEEP ms.
    selfThread = new Thread(this);
    selfThread.start();
    return 0;
  }

  /**
   * Does nothing when already disconnected; the selector is left open and is closed later by run.
   */
  private synchronized int shutdown(){
    if(isConnected){
      isConnected = false;
      clientKey.cancel();
      try{
        clientKey.channel().close();
      }catch(Exception ex){
        logger.error("Can't release client", ex);
      }
      System.out.println("Closed channel");
    }
    return 0;
  }

  /**
   * Requires a prior init, since selfThread is created there. The interrupt makes the sleep in run
   * throw, which ends the thread.
   */
  public synchronized int close(){
    shutdown();
    selfThread.interrupt();
    return 0;
  }

  /**
   * Getting ads banner.
   * @param aAbonent byte array with abonent msisdn number
   * @param aAbonentLen length of abonent msisdn number
   * @param aServiceName byte array with ovner service name
   * @param aTransportType type of caller transport.
   * Valid values are SMS_TRANSPORT, SMPP_TRANSPORT, WAP_TRANSPORT, MMS_TRANSPORT
   * @param aMaxBannerLength max length of banner to be returned.
   * @param aCharSet character set of returned banner.
   * Valid values are UTF16BE, GSMSMS, GSMUSSD.
   * @param clientId your id.
   * @param transactionId client transaction id.
   * @return byte[] with banner or null
   */
  public byte[] getLikelyBanner(byte[] aAbonent, int aAbonentLen,
                                byte[] aServiceName, int aTransportType,
                                int aMaxBannerLength, int aCharSet,
                                int clientId, int transactionId){
    // Returns null at once without counting a loss.
    if(!isConnected){
      return null;
    }
    Protocol packet = new Protocol();
    // The id sent comes from the shared counter; the boxed key is used in both queues.
    int currentId = getNextTransactionId();
    Integer key = new Integer(currentId);
    packet.encodeCMDBannerREQ(currentId, aAbonent,
                                      aServiceName, aTransportType,
                                      aMaxBannerLength, aCharSet);
    PendingRequest ct = new PendingRequest(packet);
    byte[] body = null;
    // From here the loop thread may write the request at any time.
    synchronized(writeClientQueue){
      writeClientQueue.put(key, ct);
    }
    try{
      synchronized(ct){
        // Returns on the loop thread's notify or on timeout; in the second case receiveBody is
        // still null.
        ct.wait(timeout);
        body = ct.receiveBody;
      }
    }catch(InterruptedException ex){
      logger.error("Thread interrupted", ex);
      Thread.currentThread().interrupt();
    }finally{
      // Removing from both queues keeps an expired request from being written later or matched by
      // a late reply.
      synchronized(writeClientQueue){
        writeClientQueue.remove(key);
      }
      synchronized(readClientQueue){
        readClientQueue.remove(key);
      }
    }
    // Every null after queuing counts as lost, whether it came from a timeout or an interrupt.
    if(body == null){
      addLost();
    }
    return body;
  }

  /**
   * Runs until interrupted: the inner loop serves the connection, then the selector is closed, the
   * thread sleeps and reconnects.
   */
  public void run(){
    while(true){
    try{
      while(isConnected){
        // selectNow never blocks, so the inner loop keeps polling while connected.
        selector.selectNow();
        Iterator selectedKeys = selector.selectedKeys().iterator();
        while(selectedKeys.hasNext()){
          SelectionKey key = (SelectionKey)selectedKeys.next();
          selectedKeys.remove();
          SocketChannel channel = (SocketChannel)key.channel();
          try{
            // Each writable pass writes at most one request and then tries to read one packet,
            // whether or not anything was written.
            if(key.isWritable() ){
              totalWrite++;
              int writeQueueLength = 0;
              synchronized(writeClientQueue){
                writeQueueLength = writeClientQueue.size();
              }
              // Writing only
              if(writeQueueLength > 0){
                Map.Entry entry = null;
                synchronized(writeClientQueue){
                  Iterator writeIterator = writeClientQueue.entrySet().iterator();
                  // A caller that timed out may have removed its request meanwhile.
                  if(!writeIterator.hasNext()){
                    // Skips the read part of this pass as well.
                    continue;
                  }
                  entry = (Map.Entry)writeIterator.next();
                  writeIterator.remove();
                  synchronized(readClientQueue){
                    // The request waits for its reply from the moment it leaves the write queue.
                    readClientQueue.put(entry.getKey(), entry.getValue());
                  }
                }
                PendingRequest writeClient = (PendingRequest)entry.getValue();
                ByteBuffer buffer = null;
                synchronized(writeClient){
                  // wrap shares the Protocol's output array and covers only getOutBufferLength
                  // bytes.
                  buffer = ByteBuffer.wrap(writeClient.sendProtocol.getOutBuffer(),
                      0, writeClient.sendProtocol.getOutBufferLength());
                }
                // A nonblocking write may send part of the buffer, so this repeats until all bytes
                // are out.
                while (buffer.hasRemaining()){
                  channel.write(buffer);
                }
                totalWritePack++;
              }
              // Reading
              // Read only the 8-byte header first; a partly read packet is kept from the last pass.
              if(readBuffer.position() < ProtocolConsts.SIZE_HEADER){
                readBuffer.limit(ProtocolConsts.SIZE_HEADER);
              }
              totalRead++;
              int len = 0;
              // Check the header of the coming packet
              while((len = channel.read(readBuffer)) > 0){}
              // -1 means the server closed the socket; shutdown ends the inner loop and leads to a
              // reconnect.
              if(len < 0){
                System.out.println("mesto 1");
                shutdown();
                continue;
              }
              // The header or body is not complete yet; the bytes read so far stay for the next
              // pass.
              if(readBuffer.hasRemaining()){
                continue;
              }
              // A header announcing 100 body bytes gives limit 108; bodies from 0 up to capacity
              // minus header are accepted.
              int comingLen = ProtocolHeader.checkHeader(readBuffer.array());
              if( comingLen == ProtocolConsts.WRONG_HEADER || comingLen < 0
                  || comingLen > readBuffer.capacity() - ProtocolConsts.SIZE_HEADER ){
                // Unexpected header or body length
                readBuffer.clear();
                continue;
              }
              readBuffer.limit(comingLen + ProtocolConsts.SIZE_HEADER);
              while((len = channel.read(readBuffer)) > 0){}
              if(len < 0){
                System.out.println("mesto 2");
                shutdown();
                continue;
              }
              if(readBuffer.hasRemaining()){
                continue;
              }
              // Completed
              readProtocol.setInBuffer(readBuffer.array(), readBuffer.limit());
              readProtocol.decodeCommand();
              // Cleared before dispatch so the next pass starts with a fresh header.
              readBuffer.clear();
              Integer transInt = new Integer(readProtocol.getTransactionID());
              PendingRequest readClient = null;
              synchronized(readClientQueue){
                readClient = (PendingRequest)readClientQueue.remove(transInt);
              }
              // No caller waits for this id, because it timed out or is unknown, so the server
              // gets an error-info packet with the timeout code for the same id.
              if(readClient == null){
                System.out.println("readClient is null");
                addLost();
                writeProtocol.encodeCMDErrInfo(transInt, ProtocolConsts.ERROR_CODE_TIMEOUT);
                ByteBuffer buffer3 = ByteBuffer.wrap(writeProtocol.getOutBuffer(),
                    0, writeProtocol.getOutBufferLength());
                while (buffer3.hasRemaining()){
                  len = channel.write(buffer3);
                  // Counts write calls rather than packets.
                  totalErrInfo++;
                }
                continue;
              }
              // Copied into a new array because readProtocol's buffers are reused by the next
              // decode.
              ByteBuffer tempBody = ByteBuffer.allocate(readProtocol.getBannerLength());
              tempBody.put(readProtocol.getBannerBody(),
                  0, readProtocol.getBannerLength());
              // Setting the body and notifying under the caller's monitor makes the body visible
              // once the caller wakes.
              synchronized(readClient){
                readClient.receiveBody = tempBody.array();
                readClient.notify();
              }
              totalReadPack++;
            }else if(key.isConnectable()){
              System.out.println("Server found on "+address);
              if(channel.isConnectionPending()){
                System.out.println("Finish pendent: "+channel);
                channel.finishConnect();
              }
              // Only OP_WRITE is registered after the connect; replies are read inside the
              // writable branch.
              key.interestOps(SelectionKey.OP_WRITE);
            }
          }catch(Exception ex){
            ex.printStackTrace();
            key.cancel();
            try{
              key.channel().close();
            }catch(IOException cex){
              cex.printStackTrace();
            }
            shutdown();
          }
        }
      }
      // Release the selector of the finished connection
      if(selector != null){
        // connectToServer opens a new selector each time, so the old one is closed here.
        selector.close();
      }
      // Wait before reconnecting; close interrupts the wait.
      Thread.sleep(WATCHDOGSLEEP);
      // Locked so the interrupt check, shutdown and reconnect cannot interleave with close.
      synchronized(this){
        // Interrupted
        if(selfThread.isInterrupted()){
          return;
        }
        // Try to reconnect
        shutdown();
        connectToServer();
      }
    }catch(InterruptedException ex){
      return;
    }catch(Exception ex){
      ex.printStackTrace();
    }
    }

  }
  /**
   * Applies the log4j file if it exists, then adds a daily rolling appender named CLIENT to this
   * logger unless one is present. Additivity is turned off so these messages skip parent
   * appenders.
   */
  private void configureLog4j(){
    if(log4j != null){
      File propfile = new File(log4j);
      if(propfile.exists()){
        PropertyConfigurator.configure(log4j);
      }
    }
    if(logger.getAppender("CLIENT") == null){
      PatternLayout pl = new PatternLayout();
      pl.setConversionPattern("[%t] %d %5p  %c - %m%n");
      DailyRollingFileAppender da = null;
      try{
        da = new DailyRollingFileAppender(pl,"./logs/advclient.log","'.'yyyy-MM-dd");
        da.setName("CLIENT");
      }catch(IOException ex){
        logger.error("Can't create log file", ex);
      }
      if(da != null){
        logger.setAdditivity(false);
        logger.addAppender(da);
      }
    }
  }

  /**
   * Counts every call as a reconnect, even when already connected. The connect is nonblocking, so
   * the completed log only means it has started; run finishes it on OP_CONNECT. readBuffer is
   * cleared so a partial packet from the old connection is dropped, and isConnected is set last
   * because run reads the selector and key once it is true.
   */
  public synchronized void connectToServer() throws Exception{
    totalReconnect++;
    if(isConnected){
      return;
    }
    // Connecting
    logger.info("Connecting to " + address);
    SocketChannel socketChannel = SocketChannel.open();
    socketChannel.configureBlocking(false);
    socketChannel.connect(address);
    selector = Selector.open();
    clientKey = socketChannel.register(selector, SelectionKey.OP_CONNECT);
    logger.info("Connecting to " + address+" completed");
    readBuffer.clear();
    isConnected = true;
  }

  /**
   * Synchronized on the class, so ids stay unique across instances; after Integer.MAX_VALUE they
   * wrap to negative values.
   */
  private static synchronized int getNextTransactionId(){
    return clientTreadId++;
  }

  private synchronized void addLost(){
    totalLost++;
  }

  // Statistics

  public long getTotalErrInfo(){return totalErrInfo;}

  public long getTotalLost(){return totalLost;}

  public long getTotalRead(){return totalRead;}

  public long getTotalReadPack(){return totalReadPack;}

  public long getTotalReconnect(){return totalReconnect;}

  public long getTotalWrite(){return totalWrite;}

  public long getTotalWritePack(){return totalWritePack;}

  public boolean isConnected() { return isConnected; }

  /**
   * One counter per line, separated by CRLF, with no line break after the last.
   */
  public String toString(){
    String res = "";
    res += "totalWrite: "+totalWrite+"\r\n";
    res += "totalRead: "+totalRead+"\r\n";
    res += "totalWritePack: "+totalWritePack+"\r\n";
    res += "totalReadPack: "+totalReadPack+"\r\n";
    res += "totalLost: "+totalLost+"\r\n";
    res += "totalErrInfo: "+totalErrInfo+"\r\n";
    res += "totalReconnect: "+totalReconnect;
    return res;
  }

  /**
   * Per-request holder; its monitor carries the wait and notify for one response.
   */
  private class PendingRequest{
    long time;

    Protocol sendProtocol;
    /**
     * Null until the loop thread stores the reply; written and read under this object's monitor.
     */
    byte[] receiveBody;

    public PendingRequest(Protocol aProtocol){
      sendProtocol = aProtocol;
      time = System.currentTimeMillis();
    }
  }
}
