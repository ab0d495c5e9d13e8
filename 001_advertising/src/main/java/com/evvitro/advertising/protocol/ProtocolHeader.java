package com.evvitro.advertising.protocol;

import com.evvitro.advertising.util.Bits;

/**
 * Command type plus body length, which excludes the header itself.
 */
public class ProtocolHeader {

	private int commandType;
	private int commandLength;

	/**
	 * 
	 * Check command header 
	 * @param header
	 * @return the command length if the header is valid, otherwise WRONG_HEADER
	 *          (byte[] is null or shorter than SIZE_HEADER, commandType not supported
	 *          or command length out of the allowed range)
	 */
	public static int checkHeader(byte[] header){
		int res = ProtocolConsts.WRONG_HEADER;
		
        if (null != header && header.length >= ProtocolConsts.SIZE_HEADER){
            // Type at offset 0, length at offset 4.
            int cmdType = Bits.getInt(header, 0);
            int cmdLength = Bits.getInt(header, 4);
            // The first row with a matching type decides; an out-of-range length returns
            // WRONG_HEADER without looking further.
            for (int i = 0; i < ProtocolConsts.COMMANDS.length; i++) {               
                if (ProtocolConsts.COMMANDS[i][0] == cmdType) {
                    if (ProtocolConsts.COMMANDS[i][1] >= cmdLength && ProtocolConsts.COMMANDS[i][2] <= cmdLength) {
                        res = cmdLength;
                    }
                    return res;
                }
            }
        }
        return res;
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
