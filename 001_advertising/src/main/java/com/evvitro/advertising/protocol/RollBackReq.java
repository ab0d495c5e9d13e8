/*
 * Asks for a banner to be rolled back. It carries the banner, owner and rotator ids plus an error
 * code, writes them as four int fields after the superclass header, and reads them back in any
 * order. It can be built from a transaction id, a banner id and an error code, or from a
 * BannerResp whose ids it copies.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class RollBackReq extends AProtocolCmd {

  private int errorCode;
  /**
   * Stays -1 until a banner id is given; owner and rotator default to 0, and the error code also
   * starts at 0.
   */
  private int bannerID = -1;
  private int ownerId = 0;
  private int rotatorId = 0;

  /**
   * @return the bannerID
   */
  public int getBannerID() {
    return bannerID;
  }

  /**
   * @param bannerID the bannerID to set
   */
  public void setBannerID(int bannerID) {
    this.bannerID = bannerID;
  }

  /**
   * @return the ownerId
   */
  public int getOwnerId() {
    return ownerId;
  }

  /**
   * @param ownerId the ownerId to set
   */
  public void setOwnerId(int ownerId) {
    this.ownerId = ownerId;
  }

  /**
   * @return the rotatorId
   */
  public int getRotatorId() {
    return rotatorId;
  }

  /**
   * @param rotatorId the rotatorId to set
   */
  public void setRotatorId(int rotatorId) {
    this.rotatorId = rotatorId;
  }

  public RollBackReq() {
  }

  public RollBackReq(int aTransactionId, int aBannerId, int aErrorCode) {
    this();
    // With this constructor the owner and rotator ids stay 0.
    this.bannerID = aBannerId;
    this.errorCode = aErrorCode;
    // The transaction id goes through the superclass setter, since this class keeps no field for
    // it.
    setTransactionID(aTransactionId);
  }

  public int getCmdType() {
    return ProtocolConsts.CMD_ROLL_BACK_BANNER;
  }

  public int getMaxBufferSize() {
    // A fixed size that does not depend on the field values.
    return 512;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public void write(DataOutBuffer out) {
    super.write(out);
    // Fields go out in the order banner, owner, rotator, error code; readProtocolParam does not
    // rely on that order.
    Protocol.writeIntParam(ProtocolConsts.FLD_BANNERID, bannerID, out);
    Protocol.writeIntParam(ProtocolConsts.FLD_OWNERID, ownerId, out);
    Protocol.writeIntParam(ProtocolConsts.FLD_ROTATORID, rotatorId, out);
    Protocol.writeIntParam(ProtocolConsts.FLD_ERRORCODE, errorCode, out);
  }

  protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
    boolean res = true;
    switch (paramType) {
      case ProtocolConsts.FLD_ERRORCODE:
        errorCode = in.readInt();
        break;
      case ProtocolConsts.FLD_BANNERID:
        bannerID = in.readInt();
        break;
      case ProtocolConsts.FLD_ROTATORID:
        rotatorId = in.readInt();
        break;
      case ProtocolConsts.FLD_OWNERID:
        ownerId = in.readInt();
        break;
      // An unknown field type returns false and leaves every field as it was.
      default:
        res = false;
    }
    return res;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(1024);
    buf.append("RollBackReq: [");
    buf.append(" transactionId=" + getTransactionID());
    buf.append(", bannerId=" + getBannerID());
    buf.append(", ownerId=" + getOwnerId());
    buf.append(", rotatorId=" + getRotatorId());
    buf.append(", errorCode=" + getErrorCode());
    buf.append(", cmdType=" + getCmdType());
    buf.append("]");
    return buf.toString();
  }

  public String toShortString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("RBck|" + getTransactionID());
    buf.append("|" + getBannerID());
    buf.append("|" + getOwnerId());
    buf.append("|" + getRotatorId());
    buf.append("|" + getErrorCode());
    buf.append("|" + getCmdType());
    return buf.toString();
  }

  /**
   * Holds only the transaction id, unlike toShortString.
   */
  public String toIdString() {
    StringBuffer buf = new StringBuffer(64);
    buf.append("RBck|" + getTransactionID());
    return buf.toString();
  }

  /**
   * Copies the banner, rotator and owner ids from the response but sets no transaction id, so the
   * command keeps whatever the superclass constructor leaves.
   */
  public RollBackReq(BannerResp rsp, int errorCode) {
    this();
    this.bannerID = rsp.getBannerID();
    this.rotatorId = rsp.getRotatorId();
    this.ownerId = rsp.getOwnerId();
    this.errorCode = errorCode;
  }

  public boolean isRequest() {
    return true;
  }
}
