package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.DataInBuffer;
import com.evvitro.advertising.util.DataOutBuffer;

/**
 * Protocol command.
 */
public interface IProtocolCmd {

  /**
   * Return command type.
   */
  public abstract int getCmdType();

  /**
   * Return transaction id.
   */
  public abstract int getTransactionID();

  public abstract void setTransactionID(int tid);

  /**
   * Write protocol command to output buffer
   *
   * @param out output buffer
   */
  public abstract void write(DataOutBuffer out);


  /**
   * Read protocol command from input buffer.
   *
   * @param in input buffer
   */
  public abstract void read(DataInBuffer in);


  /**
   * Calculate maximum size for serialized command.
   *
   * @return maximum size of command
   */

  public abstract int getMaxBufferSize();

  public abstract boolean isRequest();

}
