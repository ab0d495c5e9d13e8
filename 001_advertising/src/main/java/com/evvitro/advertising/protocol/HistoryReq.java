/*
 * Request command of type CMD_HISTORY_REQ whose only field besides the transaction ID is abonent,
 * sent as an ASCII array and read back through readProtocolParam.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.FastEncoder;

public class HistoryReq extends AProtocolCmd {
    private String abonent;

    public HistoryReq() {
        super();
    }

    public int getCmdType() {
        return ProtocolConsts.CMD_HISTORY_REQ;
    }

    public boolean isRequest() {
        return true;
    }

    /**
     * Fixed at 52, the smallest value among these commands.
     */
    public int getMaxBufferSize() {
        return 52;
    }

    /**
     * The parameter length is the byte count returned by getASCIIBytes.
     */
    public void write(DataOutBuffer out) {
        super.write(out);
        byte[] buf = FastEncoder.getASCIIBytes(abonent);
        Protocol.writeArrayParam(ProtocolConsts.FLD_ABONENT, buf, buf.length, out);
    }

    public String getAbonent() {
        return abonent;
    }

    public void setAbonent(String abonent) {
        this.abonent = abonent;
    }

    /**
     * Only FLD_ABONENT is accepted; any other type returns false, which makes AProtocolCmd.read
     * throw.
     */
    protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
        boolean res = true;

        switch (paramType) {
            case ProtocolConsts.FLD_ABONENT:
                abonent = FastEncoder.getASCIIString(Protocol.readArrayParam(in, paramLength));
                break;
            default:
                res = false;
        }
        return res;
    }

    public String toString() {
        return "HistoryReq: transactionId=" + getTransactionID() + " abonent=" + abonent;
    }

    /**
     * Compact form: transaction 3 with abonent A gives Hreq|3|A.
     */
    public String toShortString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append("Hreq|" + getTransactionID());
        buf.append("|" + abonent);
        return buf.toString();
    }
} //HistoryReq
