package com.alleto.transfer;

import java.util.ArrayList;

public class UpLoadTransferManager {
    	public static int mBufferSize = 2048;	
    	public static byte[] mBuffer = new byte[mBufferSize];
    	private static ArrayList<Transfer> mList = new ArrayList<Transfer>();
    	private static Thread mThread = null;
    	
    	private static int mRunCookie = 0;	
    	private static int mIdleCookie = 0;	
    	
    	public static void startThread() {
    		if (mList == null) {	
    			mList = new ArrayList<Transfer>();
    		}
    		if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
    			mThread = new Thread() { 
    				public void run() { 
    					try {
							onRun();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
    				} 
    			};
    		} 
    		if (!mThread.isAlive()) {
    			mThread.start(); 
    		}	
    		// Restart the idle countdown whenever work arrives.
    		mIdleCookie = 0;
    	}
    	
    	public static void stopThread() {
    		if (mThread != null && mThread.isAlive()) {
    			mThread.stop();
    		}
    	}
    	
    	public static int getActiveCount() {
    		return mList.size();
    	}
    	
    	public static void add(Transfer t) {
			if (mList == null) {	
				mList = new ArrayList<Transfer>();
			} 
			if (!mList.contains(t)) {
				mList.add(t);
				startThread();
			}
		}    	
    	
    	public static void remove(Transfer t) { 
    		mList.remove(t);	
    	}
    	
		/**
		 * With the 50 ms sleep, 600 idle passes means at least 30 seconds with no transfers before
		 * the worker stops.
		 */
		public static void onRun() throws InterruptedException { 
			Thread thread = mThread;
			while (thread.isAlive()) {
				
				Thread.sleep(50);
				
				onRunTransfers();
				if (!thread.isAlive()) {
					break;
				}
 
				UpLoadTaskManager.onRun(); 
				if (mList.size() != 0) {	
					continue;
				}				
				// Stop the worker after about 600 idle passes with no transfers
				mIdleCookie ++; 
				if (mIdleCookie < 600) {
					continue;
				}					
				// A finished thread cannot be started again, so clearing it lets startThread build
				// a fresh one on the next add.
				mThread = null;	
				break;
			}
		}
		
		public static void onRunTransfers() { 
			ArrayList<Transfer> list = mList; 
			mRunCookie ++;	
			// Rotate through the list, running each transfer once per pass
			while (!list.isEmpty() && list.get(0).mRunCookie != mRunCookie) { 
				Transfer transfer = list.remove(0);	
				list.add(transfer);	
				// Stamp before doRun so the loop stops once this transfer comes back to the head;
				// without the stamp the loop would never end.
				transfer.mRunCookie = mRunCookie;	
				transfer.doRun();  
			} 
		} 
}
