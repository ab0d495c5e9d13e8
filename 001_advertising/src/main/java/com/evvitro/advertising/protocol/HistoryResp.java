/*
 * Carries a list of object indexes as a response command. write packs each entry's owner, rotator
 * and object ids into one flat byte array and sends it as the FLD_HISTORY_ARRAY field after the
 * header written by the superclass. readProtocolParam rebuilds the entries from that array.
 * historyLength must match the array: setHistory and readProtocolParam keep the two in step, and
 * both getMaxBufferSize and write depend on it.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

import java.util.Arrays;

public class HistoryResp extends AProtocolCmd {

  private Protocol.ObjectIndex[] history;

  /**
   * Stays zero until setHistory or a read sets it, so a fresh response writes an empty array.
   */
  private int historyLength = 0;

  public HistoryResp() {
    super();
  }

  public HistoryResp(HistoryReq request) {
    super(request);
  }

  public int getCmdType() {
    return ProtocolConsts.CMD_HISTORY_RSP;
  }

  /**
   * Grows with the entry count; for 2 entries it gives (2*3*4)*3 + 6*4 = 96 bytes.
   */
  public int getMaxBufferSize() {
    return (historyLength * 3 * ProtocolConsts.INTEGER_LENGHT) * 3 + 6 * ProtocolConsts.INTEGER_LENGHT;
  }

  public void write(DataOutBuffer out) {
    super.write(out);
    byte[] buf;
    if(historyLength > 0) {
      buf = new byte[historyLength * 3 * ProtocolConsts.INTEGER_LENGHT];
      // A null entry keeps its 12-byte slot filled with the EMPTY byte, so each later entry still
      // lands at offset i*12.
      Arrays.fill(buf, (byte) ProtocolConsts.EMPTY);
      for (int i = 0; i < historyLength; i++) {
        if (history[i] != null) {
          byte[] item = new byte[3 * ProtocolConsts.INTEGER_LENGHT];
          DataOutBuffer sout = new DataOutBuffer(item);
          Protocol.ObjectIndex oidx = history[i];
          sout.write(oidx.getOwnerId());
          sout.write(oidx.getRotatorId());
          sout.write(oidx.getObjectId());
          System.arraycopy(item, 0, buf, i * item.length, item.length);
        }
      }
    } else {
      buf = new byte[0];
    }
    Protocol.writeArrayParam(ProtocolConsts.FLD_HISTORY_ARRAY, buf, buf.length, out);
  }

  /**
   * @return the history
   */
  public Protocol.ObjectIndex[] getHistory() {
    return history;
  }

  /**
   * @param statHistory the history to set
   */
  public void setHistory(Protocol.ObjectIndex[] statHistory) {
    // Rejects null up front. The array reference itself is stored, so later changes to its
    // elements show up in write, but its length is fixed here.
    if (statHistory == null) {
      throw new NullPointerException();
    }
    this.history = statHistory;
    historyLength = history.length;
  }

  protected boolean readProtocolParam(DataInBuffer in, int paramType, int paramLength) {
    boolean res = true;
    switch (paramType) {
      case ProtocolConsts.FLD_HISTORY_ARRAY:
        byte[] buf = Protocol.readArrayParam(in, paramLength);
        DataInBuffer sin = new DataInBuffer(buf);
        // Integer division drops any trailing partial entry; with three ints per entry, as write
        // lays them out, 28 bytes give 28/12 = 2 entries.
        historyLength = buf.length / (ProtocolConsts.INTEGER_LENGHT * Protocol.ObjectIndex.OBJECT_IDEX_FIELDS_COUNT);
        if (historyLength > 0) {
          history = new Protocol.ObjectIndex[historyLength];
          for (int i = 0; i < history.length; i++) {
            Protocol.ObjectIndex oidx = new Protocol.ObjectIndex();
            oidx.setOwnerId(sin.readInt());
            oidx.setRotatorId(sin.readInt());
            oidx.setObjectId(sin.readInt());
            history[i] = oidx;
          }
        } else {
          // An empty field yields an empty array rather than null.
          history = new Protocol.ObjectIndex[0];
        }
        break;
      default:
        res = false;
    }
    return res;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("HistoryResp transactionID=" + getTransactionID());
    // Before any history is set or read, this prints null.
    buf.append(" history=" + Arrays.toString(history));
    return buf.toString();
  }

  public String toShortString() {
    StringBuffer buf = new StringBuffer(256);
    buf.append("HRsp|" + getTransactionID());
    buf.append("|" + Arrays.toString(history));
    return buf.toString();
  }

  public boolean isRequest() {
    return false;
  }
}
