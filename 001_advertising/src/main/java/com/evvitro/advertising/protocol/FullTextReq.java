/*
 * Request paired with FullTextResp: it names a banner by banner, owner and rotator IDs, along with
 * a transport type, a charset and a 64-bit flags word. write sends the transaction ID and then
 * each field as a tagged parameter. The inherited read feeds each parameter to readProtocolParam.
 * FullTextResp copies this request's transaction ID and charset.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class FullTextReq extends AProtocolCmd {

    private int transportType;
    private int charSet;
    private long flags;
    /**
     * These defaults of -1 and 0 are written as is when not set.
     */
    private int bannerID = -1;
    private int ownerId = 0;
    private int rotatorId = 0;

    public int getBannerID() {
        return bannerID;
    }

    public void setBannerID(int bannerID) {
        this.bannerID = bannerID;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getRotatorId() {
        return rotatorId;
    }

    public void setRotatorId(int rotatorId) {
        this.rotatorId = rotatorId;
    }

    public FullTextReq() {
        super();
    }

    /**
     * Sets banner ID, transport, charset and flags; ownerId and rotatorId stay 0 unless set
     * afterwards.
     */
    public FullTextReq(int aTransactionID, int aBannerID, int aTransportType, int aCharSet, long flags) {
        this();
        setTransactionID(aTransactionID);
        this.bannerID = aBannerID;
        this.transportType = aTransportType;
        this.charSet = aCharSet;
        this.flags = flags;
    }

    public int getCmdType() {
        return ProtocolConsts.CMD_BANNER_EXT_INFO_REQ;
    }

    public boolean isRequest() {
        return true;
    }

    /**
     * Returns a fixed 512, the same as BannerReq.
     */
    public int getMaxBufferSize() {
        return 512;
    }

    public int getTransportType() {
        return transportType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public int getCharSet() {
        return charSet;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * All six fields are written unconditionally after the transaction ID; flags is the only long
     * and goes through writeLongParam.
     */
    public void write(DataOutBuffer out) {
        super.write(out);
        // Write fields
        Protocol.writeIntParam(ProtocolConsts.FLD_BANNERID, bannerID, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_OWNERID, ownerId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_ROTATORID, rotatorId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_CHARSET, charSet, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_TRANSPORTTYPE, transportType, out);
        Protocol.writeLongParam(ProtocolConsts.FLD_FLAGS, flags, out);
    }

    /**
     * Mirrors write: each known type reads its value with readInt or, for flags, readLong, and
     * ignores paramLength; any other type returns false, so AProtocolCmd.read throws.
     */
    protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
        boolean res = true;

        switch (paramType) {
            case ProtocolConsts.FLD_BANNERID:
                bannerID = in.readInt();
                break;
            case ProtocolConsts.FLD_OWNERID:
                ownerId = in.readInt();
                break;
            case ProtocolConsts.FLD_ROTATORID:
                rotatorId = in.readInt();
                break;
            case ProtocolConsts.FLD_TRANSPORTTYPE:
                transportType = in.readInt();
                break;
            case ProtocolConsts.FLD_CHARSET:
                charSet = in.readInt();
                break;
            case ProtocolConsts.FLD_FLAGS:
                flags = in.readLong();
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Lists every field, with flags shown as a signed decimal long.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("FullTextReq: [");
        buf.append(" transactionId=" + getTransactionID());
        buf.append(", bannerId=" + getBannerID());
        buf.append(", ownerId=" + getOwnerId());
        buf.append(", rotatorId=" + getRotatorId());
        buf.append(", charset=" + getCharSet());
        buf.append(", transportType=" + getTransportType());
        buf.append(", flags=" + getFlags());
        buf.append(", cmdType=" + getCmdType());
        buf.append("]");

        return buf.toString();
    }

    /**
     * Compact form: transaction 5, banner 12, owner 0, rotator 0, charset 1, transport 2 and flags
     * 0 give BFRq|5|12|0|0|1|2|0, followed by the command type.
     */
    public String toShortString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append("BFRq|" + getTransactionID());
        buf.append("|" + getBannerID());
        buf.append("|" + getOwnerId());
        buf.append("|" + getRotatorId());
        buf.append("|" + getCharSet());
        buf.append("|" + getTransportType());
        buf.append("|" + getFlags());
        buf.append("|" + getCmdType());
        return buf.toString();
    }
} //FullTextReq
