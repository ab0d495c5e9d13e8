/*
 * Stores fixed-size records in an open-addressed hash table held in a memory-mapped file. Each
 * slot is a flag block (status, stored hash and end-of-life time) followed by the record body.
 * insert, lookup and delete walk the same probe sequence given by getHashCode(j) and calcHashPos;
 * they stop on an empty slot and pass over deleted ones, so later entries stay reachable. insert
 * reuses slots whose end-of-life time has passed, and after more than 100 failed probes it calls
 * rehash, which copies live slots into a temporary file sized by reallocPercent and swaps it in.
 * count, autoincrement, size, filebuffer and inrehash are shared by the methods and the iterator.
 */
package com.evvitro.advertising.hashfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/** Хеш-файл, отображаемый в память, записи которого имеют время жизни.
 *  Запись в файле может быть в одном из трех статусов, определяемых флагом:
 *  0 - пусто, 1 - занято, 3 - удалено
 */
public class MLifeTimeHashFile extends MappedHashFile{

  /**
   * Logs rehash start and end and insert probe failures, all at error level.
   */
  Logger dlogger = Logger.getLogger(MLifeTimeHashFile.class);
  
  
  protected int getMagic(){return 0x48415348;} //Hash Magic
  protected int getVersion(){return 262148;}
  /**
   * Each slot is a WideRecFlag followed by one record, so recsize is the sum of both sizes; tmprec
   * is the reusable buffer that scans read into.
   */
  protected void setTemplate(HashRecord tmprec){
    this.recsize = WideRecFlag.getSize()+tmprec.getSize();
    this.tmprec = tmprec;
  }

  /** Конструктор по умолчанию */
  public MLifeTimeHashFile(){
    super();
  }

  public MLifeTimeHashFile(HashRecord tmprec){
    super(tmprec);
  }

  /** Конструктор */
  public MLifeTimeHashFile(String filename, int creatsize, HashRecord tmprec) throws IOException{
    super(filename, creatsize, tmprec);
  }

  /** Функция делает rehash файла */
  public void rehash() throws HashFileException, IOException{
    // Only one rehash runs at a time: a second caller returns at once instead of waiting, and
    // inserts that see inrehash set wait for the notifyAll in the finally block.
    synchronized(this){
      if(inrehash>0) return; //кто-то другой уже делает rehash
      inrehash=1;
    }
    dlogger.error("REHASH starting....");
    File rehashfile = new File(filename + ".tmp");
    File newfile = new File(filename + fileext);
    RandomAccessFile rehashkeyfile = null;
    boolean tmpcreated = false;
    try{
    // An existing .tmp file stops the rehash before anything is created, so tmpcreated stays false
    // and finally does not delete that file.
    if(rehashfile.exists()) throw new HashFileException("Can't crete temp file. File " + filename + ".tmp exists.");
    tmpcreated = rehashfile.createNewFile();
    rehashkeyfile = new RandomAccessFile(filename + ".tmp","rw");
    DiskHashHeader newhead = new DiskHashHeader();
    newhead.magic = getMagic();
    newhead.ver = getVersion();
    newhead.count = count;
    newhead.autoinc = autoincrement;
    // The new slot count is scaled by reallocPercent; for example, size 1000 with reallocPercent
    // 200 gives 2000 slots. count and autoincrement carry over unchanged.
    newhead.size = size * reallocPercent/100;

    newhead.writeToFile(rehashkeyfile);

    byte[] fill = new byte[25600];
    java.util.Arrays.fill(fill,(byte)0);
    
    // Zero-fills the slot area after the header in 25600-byte blocks; with recsize 40 and 1000
    // slots, need is 40000, written as one full block and a 14400-byte tail.
    int need = recsize * newhead.size;
    int wholecount = need/25600;
    int tailcount = need % 25600;
    for(int i=0;i<wholecount;i++) rehashkeyfile.write(fill);
    rehashkeyfile.write(fill,0,tailcount);

    java.nio.MappedByteBuffer mb = null;
    filebuffer.position(DiskHashHeader.getSize());
    WideRecFlag readflag = new WideRecFlag();
    WideRecFlag readflag2 = new WideRecFlag();
    // Walks the old slots in file order. Only flag 1 slots are copied, so deleted and empty slots
    // are dropped, while expired ones are still carried over because no lifetime check is made
    // here.
    for(int i=0,j,rpos,k;i<size;i++){
      readflag.readFromFile(filebuffer);
      if(readflag.flag != 1){
        filebuffer.position(filebuffer.position()+recsize - WideRecFlag.getSize());
        continue;
      }
      tmprec.readFromFile(filebuffer);
      j=k=0;
      // Probes the new table with the record's own sequence until a slot not holding flag 1 is
      // found; the stored idrec is the hash of the step that placed it, which is what lookup and
      // delete compare against.
      do{
        int hashCode = tmprec.getHashCode(j);
        rpos = calcHashPos(hashCode,newhead.size) * recsize;
        rehashkeyfile.seek(DiskHashHeader.getSize() + rpos);
        readflag2.readFromFile(rehashkeyfile);
        if(readflag2.flag != 1){
          rehashkeyfile.seek(DiskHashHeader.getSize() + rpos);
          readflag2.flag = 1;
          readflag2.idrec = hashCode;
          readflag2.endLifeTime = readflag.endLifeTime;
          readflag2.writeToFile(rehashkeyfile);
          tmprec.writeToFile(rehashkeyfile);
          k++;
          break;
        }
        j++;
      } while(true);
    }
    rehashkeyfile.close();
    // The old mapping is closed before the old file is deleted and the temp file renamed over it;
    // size is set before openFile so the reopened table uses the new slot count.
    closeFile();

    // Clearing tmpcreated here keeps finally from deleting the file after it has been renamed into
    // place.
    tmpcreated = false;
    newfile.delete(); //удаляем старый файл, в любом случае
    size = newhead.size;
    rehashfile.renameTo(newfile);
    rehashfile.delete();
    openFile(filename);
    dlogger.error("REHASH end.");
    }finally{
      // Runs on success or failure: closes the temp file handle, removes a half-written temp file
      // and wakes threads waiting in insert.
      if(rehashkeyfile != null) try{rehashkeyfile.close();}catch(IOException e){}
      if(tmpcreated) rehashfile.delete();
      synchronized(this){
        inrehash=0;
        notifyAll();
      }
    }
  }

  /** Функция вставляет запись rec. Занятая запись с истекшим временем жизни перезаписывается.
   */
  public synchronized void insert(HashRecord rec) throws HashFileException,IOException{
    if(!isFileOpen) throw new HashFileException("hash file not opened!");

    if(isHeaderSyncMode) reReadHeader();
    int j = 0;
    boolean gorunrehash=true;
    int maxhit=100; //порог срабатывания, если дошли(или), то будем спасать файл
    long ct_lifetime = System.currentTimeMillis();
    long end_lifetime = rec.getEndPeriod();
    WideRecFlag msgrecord = new WideRecFlag();
    int tmphaved=0,tmpfpos=0;

    if(count >= size*3/4) gorunrehash=true;
    // insert holds the monitor, so wait releases it until rehash's finally calls notifyAll; an
    // interrupt becomes InterruptedIOException with the interrupt status restored.
    if(inrehash>0){
      synchronized(this){
        while(inrehash>0){
          try{wait();}
          catch(InterruptedException ie){Thread.currentThread().interrupt(); throw new java.io.InterruptedIOException("interrupted while waiting for rehash");}
        }
      }
    }
    do{
      // Once j passes 100, the table is rehashed once and probing restarts at step 0. A rehash
      // called from here runs in this thread because the monitor is reentrant, so the wait below
      // only applies when another thread's rehash was already under way.
      if(j>maxhit){
        dlogger.error("Can't insert by "+maxhit+" attempts! RecCount="+count+" Size="+size+" File="+getFilename());
        if(gorunrehash){
          rehash();
          if(inrehash>0){
            synchronized(this){
              if(inrehash>0){
                try{wait();}
                catch(InterruptedException ie){}
              }
            }
          }
          gorunrehash=false;
          j=0;
        }
      }
      tmphaved = rec.getHashCode(j);
      tmpfpos = calcHashPos(tmphaved,size) * recsize;
      filebuffer.position(DiskHashHeader.getSize() + tmpfpos);
      msgrecord.readFromFile(filebuffer);
      // An occupied slot whose endLifeTime is at or before the current time is overwritten, so
      // endLifeTime 1000 at current time 1500 counts as expired. count is decremented here and
      // incremented after the write, so it stays the same.
      if(msgrecord.flag == 1){
        if(msgrecord.endLifeTime <= ct_lifetime){ //Если просрочено время у записи
          count--;
          break;
        }
        // After the single rehash has been used, a live occupied slot beyond step 100 ends the
        // insert with an exception.
        if(j>maxhit && !gorunrehash)
          throw new HashFileException("Duplicate hash!! Can't insert!");
      }else{
        // Both empty (0) and deleted (3) slots are taken; no search is made for an existing record
        // with the same key.
        break; //запись свободна?!
      }
      j++;
    }while(true);

    // The flag block is written at the slot start found by the probe loop, then the record body.
    // autoincrement rises on each insert, including overwrites of expired slots.
    filebuffer.position(DiskHashHeader.getSize() + tmpfpos);
    msgrecord.flag = 1;
    msgrecord.idrec = tmphaved;
    msgrecord.endLifeTime = end_lifetime;
    msgrecord.writeToFile(filebuffer); //пишем каждый раз, хедер только в режиме синхронизации
    rec.writeToFile(filebuffer);
    count++;
    autoincrement++;
    hPermanentHeader.count = count;
    hPermanentHeader.autoinc = autoincrement;
    // The channel lock is taken even when the header is not written, and it is released in
    // finally.
    java.nio.channels.FileLock lock = file.getChannel().lock();
    try{
      if(isHeaderSyncMode){
        filebuffer.position(0);
        hPermanentHeader.writeToFile(filebuffer);
      }
    }finally{
      lock.release();
    }
  }

  /** Функция выгружает записи в список
  */
  public java.util.List toList() throws HashFileException,IOException{
    if(!isFileOpen) throw new HashFileException("hash file not opened!");

    java.nio.MappedByteBuffer mb = null;
    filebuffer.position(DiskHashHeader.getSize());
    WideRecFlag readflag = new WideRecFlag();
    java.util.List result = new java.util.ArrayList();
    // Scans every slot in file order without holding the monitor and returns clones of flag 1
    // records, expired ones included; cloning is needed because tmprec is reused for each read.
    for(int i=0;i<size;i++){
      readflag.readFromFile(filebuffer);
      if(readflag.flag != 1){
        filebuffer.position(filebuffer.position()+recsize - WideRecFlag.getSize());
      }else{
        tmprec.readFromFile(filebuffer);
        result.add(tmprec.clone());
      }
    }
    return result;
  }
  
  /** Функция возвращает позицию в файле по ключу или -1 если не найдена<br>
   */
  public synchronized long lookup(HashRecord rec,boolean updateendtime) throws HashFileException,IOException{
    long foundkey=-1;
    if(!isFileOpen) throw new HashFileException("hash file not opened!");

    int j = 0;
    WideRecFlag msgrecord = new WideRecFlag();
    do{
      // At most 102 probe steps are tried, as insert can place a record at step 101.
      if(j > 101) return -1; //не найден
      // Matching compares only the stored hash for this probe step with idrec, not the record
      // contents.
      int hashCode = rec.getHashCode(j);
      int fpos = calcHashPos(hashCode,size) * recsize;

      filebuffer.position(DiskHashHeader.getSize() + fpos);
      msgrecord.readFromFile(filebuffer);
      if(msgrecord.flag == 0) return -1; //не найден, запись больше не имеет смысла
      if((msgrecord.flag == 3) || (msgrecord.idrec != hashCode)){ //запись удалена или не та
        j++;
        continue;
      }
      //найден
      if(!updateendtime){
        rec.readFromFile(filebuffer);
        rec.setEndPeriod(msgrecord.endLifeTime);
      }else{
        filebuffer.position(DiskHashHeader.getSize() + fpos);
        msgrecord.endLifeTime = rec.getEndPeriod();
        msgrecord.writeToFile(filebuffer);
        rec.writeToFile(filebuffer);
      }
      // Either branch leaves the position just past the record body, so subtracting recsize gives
      // the absolute offset of the slot's flag block, header included; expired records are found
      // too.
      foundkey=filebuffer.position() - recsize;
      break;
    }while(true);
    return foundkey;
  }

  /** Функция удаляет запись в файле<br>
   *  Возвращаемые значения:<br>
   *  -1 -  не найден <br>
   *   1 -  удален <br>
   */
  public synchronized int delete(HashRecord rec) throws HashFileException,IOException{
    if(!isFileOpen) throw new HashFileException("hash file not opened!");
    if(isHeaderSyncMode) reReadHeader();
    int j = 0;
    WideRecFlag msgrecord = new WideRecFlag();
    do{
      // The probe is capped at size steps rather than lookup's 102, so a table with no empty slots
      // still ends the search.
      if(j == size) return -1; //просмотрели весь файл
      int hashCode = rec.getHashCode(j);
      int fpos = calcHashPos(hashCode,size) * recsize;

      filebuffer.position(DiskHashHeader.getSize() + fpos);
      msgrecord.readFromFile(filebuffer);
      // An empty slot ends the search here. Deleted slots are skipped, as in lookup.
      if(msgrecord.flag == 0) return -1; //не найден, запись больше не имеет смысла
      if((msgrecord.flag == 3) || (msgrecord.idrec != hashCode)){ //запись удалена или не та
        j++;
        continue;
      }
      // The slot is marked deleted rather than emptied so that records placed past it on the same
      // probe sequence stay reachable.
      msgrecord.flag = 3;
      filebuffer.position(DiskHashHeader.getSize() + fpos);
      msgrecord.writeToFile(filebuffer);
      count--;
      hPermanentHeader.count = count;
      hPermanentHeader.autoinc = autoincrement;
      java.nio.channels.FileLock lock = file.getChannel().lock();
      try{
        if(isHeaderSyncMode){
          filebuffer.position(0);
          hPermanentHeader.writeToFile(filebuffer);
        }
      }finally{
        lock.release();
      }
      return 1;
    }while(true);
  }

  public java.util.Iterator getIterator(){
    return new LHashFileIterator();
  }

  /**
   * Walks slots by index from 0; notemptycount counts returned records, so hasNext stops once
   * count records have been seen, even before reaching size.
   */
  private class LHashFileIterator implements java.util.Iterator{
    int fileindex,notemptycount,currentpos=0,expectedModCount;
    public LHashFileIterator(){
      notemptycount = 0;
    }
    public boolean hasNext(){
      return (isFileOpen && (notemptycount<count) && (currentpos<size));
    }
    /**
     * Skips slots whose flag is not 1 and returns a clone of the next live record; it returns
     * null, not an exception, when the file is closed or no slot remains.
     */
    public Object next(){
      while(currentpos<size){
        fileindex = DiskHashHeader.getSize() + recsize * currentpos;
        currentpos++;
        if(isFileOpen){
          filebuffer.position(fileindex);
          WideRecFlag tmpwrecflag = new WideRecFlag();
          tmpwrecflag.readFromFile(filebuffer);
          if(tmpwrecflag.flag == 1){
            tmprec.readFromFile(filebuffer);
            notemptycount++;
            return tmprec.clone();
          }
        }else{
          return null;
        }
      }
      return null;
    }
    public void remove(){
      // Targets the slot of the last next() call, currentpos-1, and acts only if it still holds
      // flag 1; count and notemptycount both drop, which keeps hasNext's comparison aligned.
      fileindex = DiskHashHeader.getSize() + recsize * (currentpos-1);
      if(isFileOpen){
        filebuffer.position(fileindex);
        WideRecFlag tmpwrecflag = new WideRecFlag();
        tmpwrecflag.readFromFile(filebuffer);
        if(tmpwrecflag.flag == 1)
        try{
          filebuffer.position(fileindex);
          tmpwrecflag.flag = 3;
          java.nio.channels.FileLock lock = file.getChannel().lock();
          try{
            tmpwrecflag.writeToFile(filebuffer);
            count--;
            notemptycount--;
            hPermanentHeader.count = count;
            if(isHeaderSyncMode){
              filebuffer.position(0);
              hPermanentHeader.writeToFile(filebuffer);
            }
          }finally{
            lock.release();
          }
        }catch(java.io.IOException ioex){return;}
      }
    }
  }
}
