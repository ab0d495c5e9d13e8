/*
 * Contract for one file-backed hash table of HashRecord objects, with keyed insert, delete and
 * lookup. As HashFileDataAPI uses it, lookup's write flag chooses between filling the argument
 * from the stored record and storing the argument. It also offers whole-file iteration, open and
 * close by path, and size queries.
 */
package com.evvitro.advertising.hashfile;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public interface IHashFile {

    public void insert(HashRecord record) throws HashFileException, IOException;

    public long lookup(HashRecord record, boolean write) throws HashFileException, IOException;

    public int delete(HashRecord record) throws HashFileException, IOException;

    public Iterator getIterator();

    public boolean isFileOpen();

    public int getAutoIncrement();

    public int getRecCount();

    public int getCapacity();

    public int openFile(String supportPath) throws HashFileException;

    public void closeFile() throws HashFileException;

    public List toList() throws HashFileException, IOException;

    public String getFilename();
}
