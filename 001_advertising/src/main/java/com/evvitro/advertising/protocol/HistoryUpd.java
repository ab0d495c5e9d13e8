/*
 * Carries one history update request made of a subscriber string, a current index and a single
 * object index. These are written as three fields after the superclass header and read back field
 * by field in any order. readProtocolParam fills only the field named by paramType and returns
 * false for any other type, so fields that are absent keep their earlier values.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;
import com.evvitro.advertising.util.FastEncoder;

import java.util.Arrays;

public class HistoryUpd extends AProtocolCmd {

  private Protocol.ObjectIndex objectIndex;
  private String abonent;
  /**
   * Sent as FLD_HISTINDEX; it is 0 when never set or read.
   */
  private int currentIndex;

  protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
    boolean res = true;
    switch (paramType) {
      case ProtocolConsts.FLD_ABONENT:
        abonent = FastEncoder.getASCIIString(Protocol.readArrayParam(in, paramLength));
        break;
      case ProtocolConsts.FLD_HISTINDEX:
        currentIndex = in.readInt();
        break;
      case ProtocolConsts.FLD_HISTORY_ARRAY:
        byte[] buf = Protocol.readArrayParam(in, paramLength);
        DataInBuffer sin = new DataInBuffer(buf);
        // Reads only the first three ints of the array as owner, rotator and object id, the same
        // order that write uses.
        objectIndex = new Protocol.ObjectIndex();
        objectIndex.setOwnerId(sin.readInt());
        objectIndex.setRotatorId(sin.readInt());
        objectIndex.setObjectId(sin.readInt());
        break;
      default:
        res = false;
    }
    return res;
  }

  public void write(DataOutBuffer out) {
    super.write(out);
    Protocol.writeIntParam(ProtocolConsts.FLD_HISTINDEX, currentIndex, out);
    byte[] buf = FastEncoder.getASCIIBytes(abonent);
    Protocol.writeArrayParam(ProtocolConsts.FLD_ABONENT, buf, buf.length, out);
    // The field always carries 12 bytes; with no object index set, all of them stay the EMPTY
    // byte.
    buf = new byte[3 * ProtocolConsts.INTEGER_LENGHT];
    Arrays.fill(buf, (byte) ProtocolConsts.EMPTY);
    if (objectIndex != null) {
      DataOutBuffer sout = new DataOutBuffer(buf);
      sout.write(objectIndex.getOwnerId());
      sout.write(objectIndex.getRotatorId());
      sout.write(objectIndex.getObjectId());
    }
    Protocol.writeArrayParam(ProtocolConsts.FLD_HISTORY_ARRAY, buf, buf.length, out);
  }

  public int getCmdType() {
    return ProtocolConsts.CMD_HISTORY_UPD;
  }

  public int getMaxBufferSize() {
    // A fixed size of 9*4 + 3*3*4 = 72 bytes.
    return 9 * ProtocolConsts.INTEGER_LENGHT + 3 * 3 * ProtocolConsts.INTEGER_LENGHT;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int lastIndex) {
    this.currentIndex = lastIndex;
  }

  public Protocol.ObjectIndex getObjectIndex() {
    return objectIndex;
  }

  public void setObjectIndex(Protocol.ObjectIndex objectIndex) {
    this.objectIndex = objectIndex;
  }

  public String getAbonent() {
    return abonent;
  }

  public void setAbonent(String abonent) {
    this.abonent = abonent;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("HistoryUpd transactionID=" + getTransactionID());
    buf.append(" abonent=" + abonent);
    // The current index is printed under the label lastIndex.
    buf.append(" lastIndex=" + currentIndex);
    buf.append(" objectIndex=" + objectIndex);
    return buf.toString();
  }
  
  public String toShortString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("HUpd|" + getTransactionID());
    buf.append("|" + abonent);
    buf.append("|" + currentIndex);
    buf.append("|" + objectIndex);
    return buf.toString();
  }

  public boolean isRequest() {
    return true;
  }

}
