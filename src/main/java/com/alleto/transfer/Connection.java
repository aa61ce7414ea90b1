/*
 * Drives one non-blocking TCP connection, optionally tunnelled through an HTTP proxy with a
 * CONNECT request. connectTo opens a selector and channel and starts the connect. The caller then
 * calls doRun repeatedly: it finishes the connect, and on later calls flushes mOutput and appends
 * received bytes to mInput, then runs the onRun hook. Subclasses override onRun, onHeaderLine and
 * onHeadersComplete, and can call readHeaders to parse header lines out of mInput. Two meters
 * count bytes in slots of about 100 ms, and measure turns the last three seconds into bytes per
 * second.
 */
package com.alleto.transfer;

import android.util.Log;

import com.alleto.net.ProxyConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class Connection {
	//读写缓冲区
	public Buffer mInput = null;
	public Buffer mOutput = null;
	/**
	 * Name of the last header seen, so that a continuation line starting with a space is reported
	 * under it; reset to "" once the headers end.
	 */
	public String mLastHeader = "";
	
	//连接信息
	private SocketChannel mSocketChannel = null;
	private Selector mSelector = null;
	private InetSocketAddress mAddress = null ;
	private String mServerName = "";
	private int mServerPort = 0;
	/**
	 * mProxyConnecting is true while the proxy's reply to CONNECT is still being read.
	 * mProxyReplied is set once its 2xx status line has arrived.
	 */
	private boolean mProxyConnecting = false;
	private boolean mProxyReplied = false;
	
	private ByteBuffer mReadBuffer = ByteBuffer.allocate(2048);
	
	//连接状态
	private boolean mConnected = false;
	private boolean mConnecting = false;
	
	//速率统计
	public static final int METER_LENGTH = 30;
	public static final int METER_SECOND = 1000;
	public static final int METER_MINIMUM = 100;
	public static final int METER_PERIOD = 3000;
	
	
	/**
	 * Ring of METER_LENGTH slots; mPosition is the current slot, and mTimes holds each slot's
	 * start time.
	 */
	public class TCPBandwidthMeter {
		public long[] mHistory = new long[METER_LENGTH];
		public long[] mTimes = new long[METER_LENGTH];
		public int mTotal;
		public int mMeasure;
		public int mPosition;
		public long mLast;
		public long mLastSlot;
		public long mLastAdd;
		
		
		/**
		 * Bytes arriving within 100 ms of the current slot's start join that slot; later bytes
		 * open the next slot, overwriting the oldest. Example: slot started at 1000, add at 1050
		 * joins it, add at 1100 opens a new slot.
		 */
		public void add(int bytes, long now) {
			if (now - mLastSlot < METER_MINIMUM) 
				mHistory[mPosition] += bytes;
			else {
				int position = (mPosition + 1) % METER_LENGTH;
				mTimes[position] = now;
				mHistory[position] = bytes;
				mLastSlot = now;
				mPosition = position;
			}
			mTotal += bytes;
			mLast = now;
		}
		
	}
	
	public TCPBandwidthMeter mInputMeter = new TCPBandwidthMeter();
	public TCPBandwidthMeter mOutputMeter = new TCPBandwidthMeter();
	
	
	/**
	 * With a proxy, the address stays unresolved so its host name goes unchanged into the CONNECT
	 * line; without one, the name is resolved here.
	 */
	public boolean connectTo(String serverName, int serverPort) {
		ProxyConfig.update();
		InetSocketAddress address;
		if (ProxyConfig.isValid())
			address = InetSocketAddress.createUnresolved(serverName, serverPort);
		else
		    address = new InetSocketAddress(serverName, serverPort);
		return connectTo(address);
	}
	
	/**
	 * Returns false only if opening, registering or a direct connect throws; the proxy connect
	 * runs on its own thread and reports failure only by clearing mConnecting.
	 */
	public boolean connectTo(InetSocketAddress address) {
		
		try {
			mSelector = Selector.open();
			mSocketChannel = SocketChannel.open();
			mSocketChannel.configureBlocking(false);
			mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);		
			mConnecting = true;
			if (ProxyConfig.isValid()) {
				 // Connects the channel to the proxy, not the target; mAddress keeps the target
				 // for the CONNECT request.
				 Thread thread = new Thread() {
					 public void run() {
						 		InetSocketAddress address = new InetSocketAddress(ProxyConfig.host(), ProxyConfig.port());
				        		try {
									mSocketChannel.socket().setSoTimeout(0);
									mSocketChannel.connect(address);
								
								} catch (SocketException e) {
									e.printStackTrace();
									mConnecting = false;
								} catch (IOException e) {
									e.printStackTrace();
									mConnecting = false;
								}
						
					 }					
				 };
				 thread.start();
			}
			else
			    mSocketChannel.connect(address);
		} catch (Exception e) {
			mConnecting = false;
			return false;
		}
		// Buffers exist only after a successful start, and onConnected writes into mOutput.
		mInput = new Buffer();
		mOutput = new Buffer();		
		mAddress = address;		
		mProxyConnecting = false;
		return true;
	}
	
	public void close() {
		if (mSocketChannel != null) { 
			try {
				mSocketChannel.close();	
				mSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mConnecting = false;
			mConnected = false;
		}		
	}
	
	public boolean isConnected() {
		return mConnected;
	}
	
	public boolean isConnecting() {
		return mConnecting;
	}	
	
	
	public boolean  doRun() {
		if (!mConnected) {
			try {
				// select blocks until the connect key is ready.
				if (mSocketChannel.isOpen() && mSelector.select() > 0) {
					Set<SelectionKey> keys = mSelector.selectedKeys();
				    Iterator<SelectionKey> it = keys.iterator();					    
				    while (it.hasNext()) {
						SelectionKey key = it.next();
						it.remove();
						// Once connected, later calls take the else branch and never select again.
						if (key.isConnectable() && mSocketChannel.isConnectionPending()) {
							mSocketChannel.finishConnect();
							mConnecting = false;
							mConnected = true;
							onConnected();										
						}						
				     }					
				}			
			} catch (IOException | ClosedSelectorException e) {
				// A refused or failed connect ends the attempt, so that the caller can retry; so does
				// a close from another thread.
				e.printStackTrace();
				close();
			}
		}
		else {
			onWrite();
			onRead();
		}
		return onRun();
	}
	
	/**
	 * Consumes the buffered lines of the proxy reply. An incomplete line keeps waiting, and so does
	 * an empty line before the status line. A line not starting with "HTTP/1.1 " or "HTTP/1.0 ", or
	 * a status other than 2xx, closes the connection. The empty line after the status line and the
	 * proxy's headers ends the CONNECT phase.
	 */
	boolean readProxyResponseLine() {
		StringBuffer strLine = new StringBuffer();
		boolean result =  true;
		// Stops on a rejected reply, at the end of the CONNECT phase, or when no complete line is
		// buffered; any bytes after the empty line stay in mInput for the caller.
		while (result && mProxyConnecting && mInput.readLine(strLine)) {
			if (strLine.length() == 0)
				mProxyConnecting = !mProxyReplied;
			else if (mProxyReplied)
				result = true;
			else if (strLine.length() < 12 ||
					(!strLine.substring(0, 9).equalsIgnoreCase("HTTP/1.1 ") &&
					!strLine.substring(0, 9).equalsIgnoreCase("HTTP/1.0 ")) || strLine.charAt(9) != '2') {
				close();
				result = false;
			}
			else {
				result = true;
				mProxyReplied = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true when it runs out of complete lines, to resume on a later call with more input,
	 * or with onHeadersComplete's result at the empty line; false as soon as onHeaderLine refuses.
	 */
	public boolean readHeaders() {
		StringBuffer strLine = new StringBuffer();
		Buffer input = mInput;
		
		boolean result;
		while (true) {		
			if (!input.readLine(strLine)) {
				onWrite();
				result = true;
				break;
			}
			// The line is still processed; the marker becomes part of its value.
			if (strLine.length() > 20480)
				strLine.append("#LINE_TOO_LONG#");
			int pos = strLine.indexOf(":");
			if (strLine.length() == 0) {
				mLastHeader = "";
				result = onHeadersComplete();
				break;
			}				
			else if (strLine.charAt(0) == ' ') {
				if (mLastHeader.length() > 0) {
					strLine.trimToSize();
					if (strLine.length() > 0)
						if (!onHeaderLine(mLastHeader, strLine.toString())) {
							result = false;
							break;
						}
				}
			}
			else if (pos > 1 && pos < 64) {
				mLastHeader = strLine.substring(0, pos);
				String value = strLine.substring(pos + 1);
				value = value.trim();
				if (!onHeaderLine(mLastHeader, value)) {
					result = false;
					break;
				}
			}									
		}
		return result;
	}
	
	public boolean onRun() {
		return true;
	}	
	
	public boolean onConnected() {
		if (ProxyConfig.isValid()) {
			mOutput.clear();
			mOutput.add("CONNECT ");
			mOutput.add(mAddress.getHostName() + ":" + mAddress.getPort());
			mOutput.add(" HTTP/1.1\r\n\r\n");
			mProxyConnecting = true;
			mProxyReplied = false;
			onWrite();
			Log.i("Connection", "CONNECT " +  mAddress.getHostName() + ":" + mAddress.getPort());
		}
		return true;
	}
	
	public boolean onRead() {
		if (!mConnected)
			return false;
		
		int total = 0;
		// Starts at 1 so that the loop runs; it ends when read returns 0, when there is no data or
		// the buffer has no room, or -1 at end of stream, after close.
		int length = 1;
		SocketChannel socketChannel = mSocketChannel;
		// The buffer's position is mInput's length, so reads append, and its length is advanced
		// once by the total afterwards.
		ByteBuffer buffer = mInput.byteBuffer();

		while (length > 0) {
			try {			
				length = socketChannel.read(buffer);
				if (length > 0) 
					total += length;
				else if (length < 0)
					close();
			} catch (IOException e) {
				e.printStackTrace();
				close();
				break;
			}		
		}
		
		if (total > 0) {
			mInput.length(mInput.length() + total);
			mInputMeter.add(total, System.currentTimeMillis());
			// During the proxy phase the reply is consumed here, and its result is returned
			// instead of true.
			if (mProxyConnecting)
			   return readProxyResponseLine();
		}
		return true;
	}
	
	public boolean onWrite() {
		if (!mConnected)
			return false;
		Buffer output = mOutput;
		if (output == null || output.length() == 0)
			return false;
		// One non-blocking write may send only part of the data; the rest stays in mOutput,
		// shifted to the front, for the next call.
		ByteBuffer buffer = ByteBuffer.wrap(output.data(), 0, output.length());
		int total = 0;
		try {
			total = mSocketChannel.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
		if (total > 0) {
		   output.remove(total);
		   mOutputMeter.add(total, System.currentTimeMillis());
		}
		return true;
	}
	
	public boolean onDropped(boolean error) {
		return true;
	}
	
	public boolean onHeaderLine(String header, String value) {
		return true;
	}
	
	public boolean onHeadersComplete() {
		return true;
	}
	
    /**
     * Sums the slots that started within the last METER_PERIOD ms and scales to bytes per second.
     * Example: 6000 bytes in that window gives 6000 * 1000 / 3000 = 2000.
     */
    public void measure() {
        long[] history =  mInputMeter.mHistory;
        long[] times =  mInputMeter.mTimes;
        long[] uhistory =  mOutputMeter.mHistory;
        long[] utimes =  mOutputMeter.mTimes;
        long min = System.currentTimeMillis() - METER_PERIOD;
        int total = 0;
        int utotal = 0;
        for (int i = 0; i < METER_LENGTH; i++) {
                if (times[i] >= min)
                        total += history[i];
                if (utimes[i] >= min)
                        utotal += uhistory[i];
        }      
        mInputMeter.mMeasure = total * METER_SECOND / METER_PERIOD;
        mOutputMeter.mMeasure = utotal * METER_SECOND / METER_PERIOD;
	}

}
