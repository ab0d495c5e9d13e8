/*
 * Reads and writes the fixed two-int prefix of a message, command type then command length, and
 * checks it against the set of known command types. It implements IProtocolCmd but has no
 * transaction ID: the getter returns -1 and the setter does nothing.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.util.HashSet;

public class Header implements IProtocolCmd {
    private int cmdType = 0;
    private int commandLength;

    public Header() {
        super();
    }

    /**
     * Wraps buf in a DataInBuffer and reads the command type and then the length from its start.
     */
    public Header(byte[] buf) {
        this();
        DataInBuffer in = new DataInBuffer(buf);
        readInternal(in);
    }

    public int getCommandLength() {
        return commandLength;
    }

    public void setCommandLength(int commandLength) {
        this.commandLength = commandLength;
    }

    public int getCmdType() {
        return cmdType;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public int getMaxBufferSize() {
        return ProtocolConsts.SIZE_HEADER;
    }

    private void readInternal(DataInBuffer in) {
        cmdType = in.readInt();
        commandLength = in.readInt();
    }

    public void read(DataInBuffer in) {
        readInternal(in);
    }

    public void write(DataOutBuffer out) {
        out.writeInt(cmdType);
        out.writeInt(commandLength);
    }

    /**
     * Filled once, by the static block below, with the nine command types that isValid accepts.
     */
    static public final HashSet<Integer> commands = new HashSet<Integer>();

    // known command types
    static {
        commands.add(ProtocolConsts.CMD_BANNER_REQ);
        commands.add(ProtocolConsts.CMD_BANNER_RSP);
        commands.add(ProtocolConsts.CMD_BANNER_EXT_INFO_REQ);
        commands.add(ProtocolConsts.CMD_BANNER_EXT_INFO_RSP);
        commands.add(ProtocolConsts.CMD_ROLL_BACK_BANNER);
        commands.add(ProtocolConsts.CMD_HISTORY_REQ);
        commands.add(ProtocolConsts.CMD_HISTORY_RSP);
        commands.add(ProtocolConsts.CMD_HISTORY_UPD);
        commands.add(ProtocolConsts.CMD_SERVER_RSP);
    }

    /**
     * True only for a listed type whose length is at most 3072, FullTextResp's buffer size; for
     * example, CMD_BANNER_REQ with length 4000 fails.
     */
    public boolean isValid() {
        return commands.contains(this.cmdType) && (commandLength <= 3072);
    }

    public int getTransactionID() {
        return -1;
    }

    public void setTransactionID(int id) {

    }

    public boolean isRequest() {
        return false;
    }
} //Header
