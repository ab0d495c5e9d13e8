/*
 * Answers a FullTextReq with the banner's IDs, a banner body and an extended-info body as raw
 * bytes in a given charset, plus an optional service name. When built from the request it copies
 * the transaction ID and charset. write then encodes the fields and skips any that are null, and
 * the inherited read refills them through readProtocolParam. toString decodes the two bodies for
 * display only when the charset is UTF16BE.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.FastEncoder;

public class FullTextResp extends AProtocolCmd {

    private byte[] bannerBody;
    private byte[] extInfoBody;
    private String serviceName;
    /**
     * Defaults to 1, the same as BannerResp's 0x01, until copied from the request or read.
     */
    private int charSet = 1;

    /**
     * Unset IDs are written as -1 and 0.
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

    public FullTextResp() {
        super();
    }

    /**
     * super(request) rejects null before getCharSet is reached; the banner, owner and rotator IDs
     * are not copied and must be set separately.
     */
    public FullTextResp(FullTextReq request) {
        super(request);
        setCharSet(request.getCharSet());
    }

    public int getCmdType() {
        return ProtocolConsts.CMD_BANNER_EXT_INFO_RSP;
    }

    public boolean isRequest() {
        return false;
    }

    /**
     * 3072 is the largest value among these commands and the same limit Header.isValid applies to
     * commandLength.
     */
    public int getMaxBufferSize() {
        return 3072;
    }

    public byte[] getBannerBody() {
        return bannerBody;
    }

    public void setBannerBody(byte[] bannerBody) {
        this.bannerBody = bannerBody;
    }

    public byte[] getExtInfoBody() {
        return extInfoBody;
    }

    public void setExtInfoBody(byte[] extInfoBody) {
        this.extInfoBody = extInfoBody;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    public int getCharSet() {
        return charSet;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * IDs and charset are always sent; bannerBody, extInfoBody and serviceName are written only
     * when non-null, so a reader leaves any missing one null.
     */
    public void write(DataOutBuffer out) {
        super.write(out);
        // Write fields
        Protocol.writeIntParam(ProtocolConsts.FLD_BANNERID, bannerID, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_OWNERID, ownerId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_ROTATORID, rotatorId, out);

        Protocol.writeIntParam(ProtocolConsts.FLD_CHARSET, charSet, out);
        byte[] buf = bannerBody;
        if (buf != null)
            Protocol.writeArrayParam(ProtocolConsts.FLD_BANNERBODY, buf, buf.length, out);
        buf = extInfoBody;
        if (buf != null)
            Protocol.writeArrayParam(ProtocolConsts.FLD_EXTINFOBODY, buf, buf.length, out);
        // serviceName travels as ASCII bytes, matching how readProtocolParam decodes it.
        if (serviceName != null) {
            buf = FastEncoder.getASCIIBytes(serviceName);
            Protocol.writeArrayParam(ProtocolConsts.FLD_SERVICENAME, buf, buf.length, out);
        }
    }

    /**
     * Array fields take their size from paramLength, and int fields use readInt; unknown types
     * return false, which makes AProtocolCmd.read throw IllegalArgumentException.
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
            case ProtocolConsts.FLD_CHARSET:
                charSet = in.readInt();
                break;
            case ProtocolConsts.FLD_BANNERBODY:
                bannerBody = Protocol.readArrayParam(in, paramLength);
                break;
            case ProtocolConsts.FLD_EXTINFOBODY:
                extInfoBody = Protocol.readArrayParam(in, paramLength);
                break;
            case ProtocolConsts.FLD_SERVICENAME:
                serviceName = FastEncoder.getASCIIString(Protocol.readArrayParam(in, paramLength));
                break;
            default:
                res = false;
        }
        return res;
    }

    public String toString() {
        //to decode banner & extinfo text
        String bantext = "";
        // Both texts start empty, so under UTF16BE a null body shows as nothing while the other
        // body can still be decoded.
        String exttext = bantext;
        // GSM and unknown charsets get a placeholder for both bodies instead of decoded text.
        switch (getCharSet()) {
            case ProtocolConsts.UTF16BE:
                byte[] fldval = getBannerBody();
                if (fldval != null)
                    bantext = FastEncoder.getUTFString(fldval);
                fldval = getExtInfoBody();
                if (fldval != null)
                    exttext = FastEncoder.getUTFString(fldval);
                break;
            case ProtocolConsts.GSMSMS:
                bantext = "???? Can't decode GSMSMS";
                exttext = bantext;
                break;
            case ProtocolConsts.GSMUSSD:
                bantext = "???? Can't decode GSMUSSD";
                exttext = bantext;
                break;
            default:
                bantext = "????";
                exttext = bantext;
        }

        StringBuffer buf = new StringBuffer(1024);
        buf.append("FullTextResp: [");
        buf.append(" transactionId=" + getTransactionID());
        buf.append(", bannerId=" + getBannerID());
        buf.append(", ownerId=" + getOwnerId());
        buf.append(", rotatorId=" + getRotatorId());
        buf.append(", charset=" + getCharSet());
        buf.append(", service=" + getServiceName());
        buf.append(", bannerBody=" + bantext);
        buf.append(", extInfoBody=" + exttext);
        buf.append(", cmdType=" + getCmdType());
        buf.append("]");
        return buf.toString();
    }

    /**
     * Leaves out both bodies and the service name: transaction 9, banner 12, owner 3, rotator 4
     * and charset 1 give BFRs|9|12|3|4|1, followed by the command type.
     */
    public String toShortString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append("BFRs|" + getTransactionID());
        buf.append("|" + getBannerID());
        buf.append("|" + getOwnerId());
        buf.append("|" + getRotatorId());
        buf.append("|" + getCharSet());
        buf.append("|" + getCmdType());
        return buf.toString();
    }
} //FullTextResp
