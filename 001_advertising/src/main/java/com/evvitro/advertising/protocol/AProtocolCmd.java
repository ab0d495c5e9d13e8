/*
 * Base for the protocol commands: it holds the transaction ID and runs the tag-length-value read
 * loop, while subclasses decode their own fields in readProtocolParam and extend write after
 * calling it.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public abstract class AProtocolCmd implements IProtocolCmd {
    private int transactionID;

    public AProtocolCmd() {
    }

    /**
     * Copies only the transaction ID; a null request throws here before any subclass code runs.
     */
    public AProtocolCmd(AProtocolCmd request) {
        if (request == null)
            throw new NullPointerException("request can't be null");
        this.transactionID = request.getTransactionID();
    }

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    abstract protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength);

    public abstract String toShortString();

    public void read(DataInBuffer in) {
        // Each field is an int type, an int length, then the value; reading stops once the offset
        // reaches the buffer size, and an unknown type aborts with IllegalArgumentException.
        while (in.getOffset() < in.getSize()) // Read fields
        {
            int paramType = in.readInt();
            int paramLength = in.readInt();

            if (paramType == ProtocolConsts.FLD_TRANSACTIONID) // transaction id, common to all commands
            {
                transactionID = in.readInt();
                continue;
            }
            if (!readProtocolParam(in, paramType, paramLength))
                throw new IllegalArgumentException("Undefined protocol parameter: " + paramType + " for cmd:" + getCmdType());
        }
    }

    /**
     * Each subclass shown calls this first, so the transaction ID leads the encoded fields.
     */
    public void write(DataOutBuffer out) {
        // Write fields
        Protocol.writeIntParam(ProtocolConsts.FLD_TRANSACTIONID, transactionID, out);
    }

} //AProtocolCmd
