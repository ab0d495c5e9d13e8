/*
 * Carries a banner request: subscriber, service name, transport type, charset and largest banner
 * length, plus banner, owner and rotator IDs. write emits the transaction ID and then each field
 * as a tagged parameter. The inherited read walks the tagged parameters and hands each one to
 * readProtocolParam, so fields may arrive in any order. The two string fields travel as ASCII
 * arrays through FastEncoder.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.FastEncoder;

public class BannerReq extends AProtocolCmd {

    /**
     * Stays -1 until set, and write sends it as is; BannerResp.toShortString treats -1 as no
     * banner.
     */
    private int bannerID = -1;
    private int ownerId = 0;
    private int rotatorId = 0;

    private String abonent;
    private String serviceName;
    private int transportType;
    private int bannerMaxLength;
    private int charSet;

    public BannerReq() {
        super();
    }

    /**
     * Decodes the byte arrays with new String, which uses the platform default charset, then
     * delegates to the String constructor.
     */
    public BannerReq(
            int aTransactionID,
            byte[] aAbonent,
            byte[] aServiceName,
            int aTransportType,
            int aMaxBannerLength,
            int aCharSet) {
        this(aTransactionID, new String(aAbonent), new String(aServiceName), aTransportType, aMaxBannerLength, aCharSet);
    }

    public BannerReq(
            int aTransactionID,
            String aAbonent,
            String aServiceName,
            int aTransportType,
            int aMaxBannerLength,
            int aCharSet) {
        // Sets the transaction ID directly because there is no request to copy it from; banner,
        // owner and rotator IDs keep their defaults.
        this();
        setTransactionID(aTransactionID);
        abonent = aAbonent;
        serviceName = aServiceName;
        transportType = aTransportType;
        bannerMaxLength = aMaxBannerLength;
        charSet = aCharSet;
    }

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

    public String getAbonent() {
        return abonent;
    }

    public void setAbonent(String abonent) {
        this.abonent = abonent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getTransportType() {
        return transportType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public int getBannerMaxLength() {
        return bannerMaxLength;
    }

    public void setBannerMaxLength(int bannerMaxLength) {
        this.bannerMaxLength = bannerMaxLength;
    }

    public int getCharSet() {
        return charSet;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    public int getCmdType() {
        return ProtocolConsts.CMD_BANNER_REQ;
    }

    public boolean isRequest() {
        return true;
    }

    /**
     * Returns a fixed 512; each command type shown returns its own constant.
     */
    public int getMaxBufferSize() {
        return 512;
    }

    /**
     * Writes the transaction ID first, then the three IDs, subscriber, maximum length, charset,
     * service name and transport type; both strings go through getASCIIBytes, and the byte count
     * of the result becomes the parameter length.
     */
    public void write(DataOutBuffer out) {
        super.write(out);

        Protocol.writeIntParam(ProtocolConsts.FLD_BANNERID, bannerID, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_OWNERID, ownerId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_ROTATORID, rotatorId, out);

        byte[] buf = FastEncoder.getASCIIBytes(abonent);
        Protocol.writeArrayParam(ProtocolConsts.FLD_ABONENT, buf, buf.length, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_BANNERMAXLENGTH, bannerMaxLength, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_CHARSET, charSet, out);
        buf = FastEncoder.getASCIIBytes(serviceName);
        Protocol.writeArrayParam(ProtocolConsts.FLD_SERVICENAME, buf, buf.length, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_TRANSPORTTYPE, transportType, out);
    }

    /**
     * Called by AProtocolCmd.read after the type and length are consumed; int fields use readInt
     * and ignore paramLength, while the two string fields use it to size the array. Returning
     * false for an unknown type makes read throw.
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
            case ProtocolConsts.FLD_ABONENT:
                abonent = FastEncoder.getASCIIString(Protocol.readArrayParam(in, paramLength));
                break;
            case ProtocolConsts.FLD_SERVICENAME:
                serviceName = FastEncoder.getASCIIString(Protocol.readArrayParam(in, paramLength));
                break;
            case ProtocolConsts.FLD_TRANSPORTTYPE:
                transportType = in.readInt();
                break;
            case ProtocolConsts.FLD_BANNERMAXLENGTH:
                bannerMaxLength = in.readInt();
                break;
            case ProtocolConsts.FLD_CHARSET:
                charSet = in.readInt();
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Full dump of every field, including the three IDs that toShortString leaves out.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("BannerReq: [");
        buf.append(" transactionId=" + getTransactionID());
        buf.append(", bannerId=" + getBannerID());
        buf.append(", ownerId=" + getOwnerId());
        buf.append(", rotatorId=" + getRotatorId());
        buf.append(", abonent=" + getAbonent());
        buf.append(", service=" + getServiceName());
        buf.append(", charset=" + getCharSet());
        buf.append(", bannerMaxLength=" + getBannerMaxLength());
        buf.append(", transportType=" + getTransportType());
        buf.append(", cmdType=" + getCmdType());
        buf.append("]");

        return buf.toString();
    }

    /**
     * Pipe-separated compact form: transaction 7, subscriber A, service S, charset 1, maximum
     * length 160 and transport 2 give BReq|7|A|S|1|160|2, followed by the command type.
     */
    public String toShortString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append("BReq|" + getTransactionID());
        buf.append("|" + getAbonent());
        buf.append("|" + getServiceName());
        buf.append("|" + getCharSet());
        buf.append("|" + getBannerMaxLength());
        buf.append("|" + getTransportType());
        buf.append("|" + getCmdType());
        return buf.toString();
    }
} //BannerReq
