package com.evvitro.advertising.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Класс реализует файл, в котором данные представлены в виде массива записей фиксированной длины.
 * ### Доступ к фалу реализован с использованием технологии MemoryMap
 */

public class MemoryMappedRecordFile 
{
    /**
     * Each record occupies bytes [index*recordLenght, (index+1)*recordLenght) of the file. For
     * example, with 8-byte records, record 2 starts at byte 16.
     */
    private final String fileName;
    
    private final int recordCount;
    private final int recordLenght;

    // Definitions

    private RandomAccessFile file; 
    private ByteBuffer filebuffer; 
    private static final int    PART_SIZE = 1000;
    private static byte         fillByte = (byte)0xff;
    
    // Constructors
    
    /**
     * Конструктор создаёт MemoryMap-устройство, соответствующее описаной структуре.
     * @param fileName - имя файла, с которым будет работать устройство
     * @param recordCount - количество записей в файле.
     * @param recordLenght - размер одной записи.
     * @throws IOException не удалось создать RandomAccessFile или же размер этого файла-файла не совпадает с
     * запрошеным
     */
    
    public MemoryMappedRecordFile(String fileName, int recordCount, int recordLenght) throws IOException 
    {
        super();
        this.recordCount = recordCount;
        this.recordLenght = recordLenght;
        this.fileName = fileName;
        file = getRandomAccessFile();
        FileChannel rwChannel = file.getChannel();
        // The whole file is mapped read/write. getRandomAccessFile has already required its size
        // to equal recordCount*recordLenght, so every record index below recordCount lies inside
        // the mapping.
        filebuffer = rwChannel.map(FileChannel.MapMode.READ_WRITE, 0, rwChannel.size());
    }   
    
    /**
     * Закрывает устройство.
     */
    
    public void close() throws IOException
    {
    	file.close();
    }
    
    /**
     * @return возвращает имя файла устройства.
     */
    
    public String getFileName()
    {
        return fileName;
    }
    
    /**
     * Возвращает дескриптор устройства-файла RandomAccessFile
     */
    
    private RandomAccessFile getRandomAccessFile() throws IOException
    {
        RandomAccessFile result = null;
        File file = new File(fileName);
        if(!file.exists())
        {
            File parent = file.getParentFile();
            if(parent != null)
                parent.mkdirs();
            file.createNewFile();
            
            result = new RandomAccessFile(file, "rw");
            // A new file is filled with 0xff in blocks of PART_SIZE records, then one smaller
            // block for the rest. For example, recordCount 2500 gives two blocks of 1000 records
            // and a residue of 500.
            int parts = recordCount/PART_SIZE;
            int residue = recordCount%PART_SIZE;
            byte[] buffArray = new byte[recordLenght*PART_SIZE];
            Arrays.fill(buffArray, fillByte);
            for (int i = 0; i < parts; i++)
            {
                result.write(buffArray);
            }
            if(residue > 0)
            {
                buffArray = new byte[recordLenght*residue];
                Arrays.fill(buffArray, fillByte);
                result.write(buffArray);
            }
        }
        else
        {
            result = new RandomAccessFile(file, "rw");
        }
        // This applies to new and existing files alike. An existing file of any other size is
        // rejected instead of being resized.
        if(result.length() != recordCount*recordLenght)
        {
            result.close();
            throw new IOException("File has bad size");
        }
        return result;
    }

    /**
     * @return возвращает устройство RandomAccessFile
     */
    
    public RandomAccessFile getRandomFile() 
    {
        return file;
    }

    /**
     * метод позволяет получить запись фиксированной длины из файла
     * @param index порядковый номер записи в массиве.
     * @return - содержимое требуемой записи в виде массива байт.
     */
    
    public synchronized byte[] getRecord(int index)
    {
        // The buffer has one shared position, so the position step and the read must not
        // interleave with another thread. That is why this method and setRecord are synchronized.
        filebuffer.position(index*recordLenght);
        byte[] buff = new byte[recordLenght];
        filebuffer.get(buff);
        return buff;
    }

    /**
     * метод возвращает количество записей в файле.
     */
    
    public int getRecordCount() 
    {
        return recordCount;
    }

    /**
     * метод возвращает размер одной записи.
     */
    
    public int getRecordLenght() 
    {
    	return recordLenght;
    }

    /**
     * метод производит запись фиксированной длины в файл
     * @param index    порядковый номер записи в массиве.
     * @param data  запись для сохранения в виде массива байт.
     */
      
    public synchronized void setRecord(int index, byte [] data) 
    {
        // Exactly data.length bytes are written from the start of the record. A shorter array
        // leaves the tail of the record unchanged.
        filebuffer.position(index*recordLenght);
        filebuffer.put(data);
    } 
}
