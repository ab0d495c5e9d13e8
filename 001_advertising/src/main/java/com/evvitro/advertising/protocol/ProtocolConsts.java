/*
 * Holds the numeric codes shared by the protocol commands: command types returned by getCmdType,
 * one-byte field codes that tag each parameter, result and error codes, and the byte sizes used to
 * lay out buffers. The command classes compute their getMaxBufferSize values and array layouts
 * from INTEGER_LENGHT.
 */
package com.evvitro.advertising.protocol;

public interface ProtocolConsts {

  public static final int SIZE_HEADER = 8;

  /**
   * HistoryResp and HistoryUpd use this, cast to a byte, as the fill for object index slots that
   * have no value.
   */
  public static final int EMPTY = -1;

  // charsets
  public static final int UTF16BE = 1;
  public static final int GSMSMS = 2;
  public static final int GSMUSSD = 3;
  public static final int ASCII_TRANSLIT = 4;

  /**
   * Transport kinds are a separate code set from the charsets, even though both start at 1.
   */
  public static final int SMS_TRANSPORT = 1;
  public static final int SMPP_TRANSPORT = 2;
  public static final int WAP_TRANSPORT = 3;
  public static final int MMS_TRANSPORT = 4;
  public static final int MASK_SHORTTEXT_REQ = 0x01;
  public static final int MASK_FULLTEXT_REQ = 0x02;
  /**
   * Sets both the short and full text bits, and every other bit of the low byte as well.
   */
  public static final int MASK_ALLTEXT_REQ = 0xFF;

  // Commands
  public static final int CMD_BANNER_REQ = 1;
  public static final int CMD_BANNER_RSP = 2;
  public static final int CMD_BANNER_EXT_INFO_RSP = 3;
  public static final int CMD_BANNER_EXT_INFO_REQ = 4;
  public static final int CMD_HISTORY_REQ = 5;
  public static final int CMD_HISTORY_RSP = 6;
  public static final int CMD_HISTORY_UPD = 7;

  /**
   * The roll-back and server reply codes start at 0x0101 (257), clear of the 1 to 7 range used
   * above.
   */
  public static final int CMD_ROLL_BACK_BANNER = 0x0101;
  public static final int CMD_SERVER_RSP = 0x0102;
  public static final int CMD_ROLL_BACK_BANNER_RSP = 0x0103;

  // Fields
  public static final byte FLD_TRANSACTIONID = 1;
  public static final byte FLD_ABONENT = 2;
  public static final byte FLD_SERVICENAME = 3;
  public static final byte FLD_TRANSPORTTYPE = 4;
  public static final byte FLD_BANNERMAXLENGTH = 5;
  public static final byte FLD_CHARSET = 6;
  public static final byte FLD_BANNERID = 7;
  public static final byte FLD_BANNERBODY = 9;
  public static final byte FLD_EXTINFOBODY = 10;
  public static final byte FLD_CLICKPRICE = 11;
  public static final byte FLD_FLAGS = 12;
  public static final byte FLD_ERRORCODE = 13;
  public static final byte FLD_ROTATORID = 14;
  public static final byte FLD_OWNERID = 15;
  /**
   * The same field code can carry different layouts per command: HistoryResp puts any number of
   * 12-byte entries here, while HistoryUpd sends exactly one.
   */
  public static final byte FLD_HISTORY_ARRAY = 16;
  public static final byte FLD_REQUEST_TYPE = 17;
  public static final byte FLD_HISTINDEX = 18;

  /**
   * OK is the only positive result code; every error code below is negative.
   */
  public static final int OK = 1;
  // Protocol errors
  public static final int WRONG_HEADER = -256;
  // Banner errors
  public static final int ERROR_CODE_TIMEOUT = -100;
  public static final int ERROR_CODE_ROLL_BACK = -101;
  public static final int ERROR_CODE_UPLOADED = -102;
  // parse field from incoming command
  public static final int WRONG_PARAM = -257;
  public static final int WRONG_PARAMS_LIST = -258;
  public static final int WRONG_COMMAND_ENCODING = -259;
  public static final int WRONG_ARRAY_OPERATION = -260;
  public static final int WRONG_PROTOCOL_LENGTH = -261;
  public static final int WRONG_PARAMS_COUNTER = -262;
  public static final int WRONG_READING_FROM_STREAM = -263;
  // general exeptions
  public static final int ERROR_ON_SERVER_SIDE = -264;
  public static final int ERROR_SERVICE_DISABLED = -265;

  // Positional protocol: {command type, largest body length, smallest body length};
  // the body follows the 8-byte header
  public static final int[][] COMMANDS = {
      {CMD_BANNER_REQ, 192, 40},     // banner request: the server's AdvMsg holds 200 bytes with the header
      {CMD_BANNER_RSP, 1036, 12},    // banner response: a banner of up to 1024 bytes
      {256, 16, 16}};   // error info

  /**
   * Width of one serialized int, so a history entry of three ints takes 3*4 = 12 bytes.
   */
  public static final int INTEGER_LENGHT = 4;
  public static final int LONG_LENGTH = 8;
  public static final int BYTE_LENGTH = 4;
  public static final int FLOAT_LENGTH = 4;

}
