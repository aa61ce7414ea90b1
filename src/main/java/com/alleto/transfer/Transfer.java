/*
 * Base for a single transfer that adds protocol, length, offset and position fields; SIZE_UNKNOWN,
 * the largest int, marks a size not yet known.
 */
package com.alleto.transfer;

public class Transfer extends Connection{
	enum TransferProtocol{tpHTTP, tpFTP};
	
	public static int SIZE_UNKNOWN = Integer.MAX_VALUE;
    
	public TransferProtocol mProtocol; //传输协议
	
	public int mLength; //长度
    public int mOffset; //偏移
    public int mPosition; //位置
    public int mRunCookie = 0;
    
    public boolean initiate() {
        return true;
    }
    
    public int getCurrentSpeed() {
        return getMeasuredSpeed();
    }

    public int getMeasuredSpeed() {
        measure();

        return 0;
    }

}
