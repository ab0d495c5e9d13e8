/*
 * Carries the answer to a banner request: the chosen banner's IDs, its body bytes with their
 * charset, and a click price. It can be built from a BannerReq, taking that request's transaction
 * ID and charset, then filled by setters and encoded by write. On the receiving side, the
 * inherited read fills it through readProtocolParam.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.FastEncoder;

public class BannerResp extends AProtocolCmd {

    /**
     * Defaults are -1 for the banner and 0 for owner and rotator, and all three are written even
     * when unset.
     */
    private int bannerID = -1;
    private int ownerId = 0;
    private int rotatorId = 0;

    private float clickPrice;
    private byte[] bannerBody;
    /**
     * Stays 0x01 unless copied from a request or read from the wire; toString uses it to choose
     * how bannerBody is shown.
     */
    private int charSet = 0x01;

    /**
     * super(request) runs first, so a null request throws NullPointerException there rather than
     * at getCharSet.
     */
    public BannerResp(BannerReq request) {
        super(request);
        setCharSet(request.getCharSet());
    }

    public BannerResp() {
        super();
    }

    public int getCharSet() {
        return charSet;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    public int getCmdType() {
        return ProtocolConsts.CMD_BANNER_RSP;
    }

    public boolean isRequest() {
        return false;
    }

    public int getMaxBufferSize() {
        return 2048;
    }

    public float getClickPrice() {
        return clickPrice;
    }

    public void setClickPrice(float clickPrice) {
        this.clickPrice = clickPrice;
    }

    public byte[] getBannerBody() {
        return bannerBody;
    }

    public void setBannerBody(byte[] bannerBody) {
        this.bannerBody = bannerBody;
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

    /**
     * charSet is always written, but bannerBody only when non-null, so a receiver that gets no
     * body field keeps null; clickPrice goes last as a float parameter.
     */
    public void write(DataOutBuffer out) {
        super.write(out);

        Protocol.writeIntParam(ProtocolConsts.FLD_BANNERID, bannerID, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_OWNERID, ownerId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_ROTATORID, rotatorId, out);
        Protocol.writeIntParam(ProtocolConsts.FLD_CHARSET, charSet, out);

        byte[] buf = bannerBody;
        if (buf != null)
            Protocol.writeArrayParam(ProtocolConsts.FLD_BANNERBODY, buf, buf.length, out);

        Protocol.writeFloatParam(ProtocolConsts.FLD_CLICKPRICE, clickPrice, out);
    }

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
            // The body length is taken from paramLength; every other field ignores it.
            case ProtocolConsts.FLD_BANNERBODY:
                bannerBody = Protocol.readArrayParam(in, paramLength);
                break;
            case ProtocolConsts.FLD_CLICKPRICE:
                clickPrice = in.readFloat();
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
     * Only UTF16BE bodies are decoded, through FastEncoder.getUTFString; under UTF16BE a null body
     * shows as empty, and GSM or unknown charsets show a placeholder.
     */
    public String toString() {
        //to decode banner text
        String bantext = "";
        switch (getCharSet()) {
            case ProtocolConsts.UTF16BE:
                byte[] fldval = getBannerBody();
                if (fldval != null)
                    bantext = FastEncoder.getUTFString(fldval);
                break;
            case ProtocolConsts.GSMSMS:
                bantext = "???? Can't decode GSMSMS";
                break;
            case ProtocolConsts.GSMUSSD:
                bantext = "???? Can't decode GSMUSSD";
                break;
            default:
                bantext = "????";
        }

        StringBuffer buf = new StringBuffer(1024);
        buf.append("BannerResp: [");
        buf.append(" transactionId=" + getTransactionID());
        buf.append(", bannerId=" + getBannerID());
        buf.append(", ownerId=" + getOwnerId());
        buf.append(", rotatorId=" + getRotatorId());
        buf.append(", clickPrice=" + getClickPrice());
        buf.append(", charset=" + getCharSet());
        buf.append(", bannerBody=" + bantext);
        buf.append(", cmdType=" + getCmdType());
        buf.append("]");
        return buf.toString();
    }

    /**
     * Keeps the same number of separators whether or not a banner is set: transaction 7 with
     * banner 12, owner 3 and rotator 4 gives BRsp|7|12|3|4, while bannerID -1 gives BRsp|7|||.
     */
    public String toShortString() {
        StringBuffer buf = new StringBuffer(256);
        buf.append("BRsp|" + getTransactionID());
        if (getBannerID() != -1)
        {
            buf.append("|" + getBannerID());
            buf.append("|" + getOwnerId());
            buf.append("|" + getRotatorId());
        } else
            buf.append("|||");
        return buf.toString();
    }
} //BannerResp
