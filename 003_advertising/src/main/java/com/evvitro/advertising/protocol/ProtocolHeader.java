/*
 * Holds a message's command type and body length, and checks a raw header against the command
 * table.
 */
package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.Bits;

public class ProtocolHeader {
  private int commandType;
  private int commandLength;

  public static int checkHeader(byte[] buffer)
  {
    // Returns the body length when the first COMMANDS row with this type allows it, else
    // WRONG_HEADER. A null or too-short buffer also gives WRONG_HEADER.
    int result = ProtocolConsts.WRONG_HEADER;
    int cmdtype = 0;
    int cmdLength = 0;
    if (null != buffer && buffer.length >= ProtocolConsts.SIZE_HEADER) {
      cmdtype = Bits.getInt(buffer, 0);
      cmdLength = Bits.getInt(buffer, 4);
      for (int i = 0; i < ProtocolConsts.COMMANDS.length; i++) {

        if (ProtocolConsts.COMMANDS[i][0] == cmdtype) {
          //simple check by length
          if (ProtocolConsts.COMMANDS[i][1] >= cmdLength
              && ProtocolConsts.COMMANDS[i][2] <= cmdLength) {
            result = cmdLength;
          }
          break;
        }

      }
    }

    return result;
  }

  public int getCommandLength() {
    return commandLength;
  }

  public void setCommandLength(int commandLength) {
    this.commandLength = commandLength;
  }

  public int getCommandType() {
    return commandType;
  }

  public void setCommandType(int commandType) {
    this.commandType = commandType;
  }

}
