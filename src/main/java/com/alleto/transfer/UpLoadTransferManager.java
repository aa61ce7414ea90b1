package com.alleto.transfer;

import java.util.ArrayList;

public class UpLoadTransferManager {
    	public static int mBufferSize = 2048;	
    	public static byte[] mBuffer = new byte[mBufferSize];
    	// Changed only under the class's lock, by callers and by the worker's passes.
    	private static ArrayList<Transfer> mList = new ArrayList<Transfer>();
    	private static Thread mThread = null;
    	
    	private static int mRunCookie = 0;	
    	private static int mIdlePasses = 0;	
    	
    	public static synchronized void startThread() {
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
    		mIdlePasses = 0;
    	}
    	
    	/**
    	 * Thread.stop is unsupported on Android: the worker is interrupted, which ends it at its
    	 * next sleep, and waited for, so that startThread makes a new one.
    	 */
    	public static void stopThread() {
    		Thread thread = mThread;
    		if (thread != null && thread.isAlive()) {
    			thread.interrupt();
    			try {
    				thread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	public static synchronized int getActiveCount() {
    		return mList.size();
    	}
    	
    	public static synchronized void add(Transfer t) {
			if (mList == null) {	
				mList = new ArrayList<Transfer>();
			} 
			if (!mList.contains(t)) {
				mList.add(t);
				startThread();
			}
		}    	
    	
    	public static synchronized void remove(Transfer t) { 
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
				// Under the lock, so that a transfer added meanwhile either keeps this worker or
				// finds it gone and starts a new one.
				synchronized (UpLoadTransferManager.class) {
					if (mList.size() != 0) {	
						continue;
					}				
					// Stop the worker after about 600 idle passes with no transfers
					mIdlePasses ++; 
					if (mIdlePasses < 600) {
						continue;
					}					
					// A finished thread cannot be started again, so clearing it lets startThread
					// build a fresh one on the next add.
					mThread = null;	
					break;
				}
			}
		}
		
		public static void onRunTransfers() { 
			ArrayList<Transfer> list = mList; 
			mRunCookie ++;	
			// Rotate through the list, running each transfer once per pass
			while (true) { 
				Transfer transfer;
				// The transfer runs outside the lock, so that its connect doesn't hold up callers.
				synchronized (UpLoadTransferManager.class) {
					if (list.isEmpty() || list.get(0).mRunCookie == mRunCookie) {
						break;
					}
					transfer = list.remove(0);	
					list.add(transfer);	
					// Stamp before doRun so the loop stops once this transfer comes back to the
					// head; without the stamp the loop would never end.
					transfer.mRunCookie = mRunCookie;	
				}
				transfer.doRun();  
			} 
		} 
}
