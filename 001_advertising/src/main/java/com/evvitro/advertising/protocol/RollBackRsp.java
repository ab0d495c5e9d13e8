/*
 * Answers a roll-back request with an empty body: write sends nothing, getMaxBufferSize is 0 and
 * any incoming field is accepted. The text forms take the banner, owner, rotator and error values
 * from the wrapped request.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

public class RollBackRsp extends AProtocolCmd {

  private RollBackReq request;

  public RollBackRsp(RollBackReq request) {
    super();
    // The request is required because toString and toShortString read its fields.
    if (request == null) {
      throw new NullPointerException("RollBackReq request can't be null");
    }
    this.request = request;
  }

  protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
    // Returns true for every field type without reading anything from in.
    return true;
  }

  public int getCmdType() {
    return ProtocolConsts.CMD_ROLL_BACK_BANNER_RSP;
  }

  public int getMaxBufferSize() {
    return 0;
  }

  /**
   * Writes nothing, not even the superclass header.
   */
  public void write(DataOutBuffer out) {
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(1024);
    buf.append("RollBackRsp: [");
    buf.append(" transactionId=" + request.getTransactionID());
    buf.append(", bannerId=" + request.getBannerID());
    buf.append(", ownerId=" + request.getOwnerId());
    buf.append(", rotatorId=" + request.getRotatorId());
    buf.append(", errorCode=" + request.getErrorCode());
    buf.append(", cmdType=" + getCmdType());
    buf.append("]");
    return buf.toString();
  }

  public String toShortString() {
    StringBuffer buf = new StringBuffer(256);
    // Takes the transaction id from this command, whereas toString takes it from the request.
    buf.append("RBrp|" + getTransactionID());
    buf.append("|" + request.getBannerID());
    buf.append("|" + request.getOwnerId());
    buf.append("|" + request.getRotatorId());
    buf.append("|" + request.getErrorCode());
    buf.append("|" + getCmdType());
    return buf.toString();
  }

  public boolean isRequest() {
    return false;
  }

}
