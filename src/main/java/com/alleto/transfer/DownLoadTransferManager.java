package com.alleto.transfer;

import java.util.ArrayList;

/**
 * One background thread drives all transfers and download tasks every 50 ms.
 */
public class DownLoadTransferManager {
	public static int mBufferSize = 2048;
	public static byte[] mBuffer = new byte[mBufferSize];
	// Changed only under the class's lock, by callers and by the worker's passes.
	private static ArrayList<Transfer> mList = new ArrayList<Transfer>();
	private static Thread mThread = null;
	private static int mRunCookie = 0;
	private static int mIdlePasses = 0; 
	
	
	static public synchronized void startThread() {
		if (mList == null)
			mList = new ArrayList<Transfer>();
		// A worker that ended, also by an exception, is replaced: a thread starts only once.
		if (mThread == null || mThread.getState() == Thread.State.TERMINATED)
			mThread = new Thread() {
				public void run() {
					try {
						onRun();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		if (!mThread.isAlive())
			mThread.start();
		// Resets the idle count so the idle timeout restarts.
		mIdlePasses = 0;	
	}
	
	/**
	 * Thread.stop is unsupported on Android: the worker is interrupted, which ends it at its next
	 * sleep, and waited for, so that startThread makes a new one.
	 */
	static public void stopThread() {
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
	
	static public synchronized int getActiveCount() {
		return mList.size();
	}
	
	static public synchronized void add(Transfer transfer) {
		if (mList == null)
			mList = new ArrayList<Transfer>();
		if (!mList.contains(transfer)) {
			mList.add(transfer);
		    startThread();
		}
	}
	
	static public synchronized void remove(Transfer transfer) {
		mList.remove(transfer);
	}
	
	/**
	 * 600 idle passes of at least 50 ms each means about 30 s with no transfers. mThread is then
	 * cleared, so the next startThread creates a new thread.
	 */
	static public void onRun() throws InterruptedException {
		Thread thread  = mThread;		
		while (thread.isAlive()) {
			Thread.sleep(50);
			onRunTransfers();
			if (!thread.isAlive())
				break;
			DownLoadTaskManager.onRun();
			// Under the lock, so that a transfer added meanwhile either keeps this worker or finds
			// it gone and starts a new one.
			synchronized (DownLoadTransferManager.class) {
				if (mList.size() == 0) {
					mIdlePasses++;
					if (mIdlePasses >= 600) {
						mThread = null;
						break;
					}
				}
			}
		}				
	}
	
	 /**
	  * Runs each transfer once per pass. Each transfer is rotated to the tail and stamped with
	  * this pass's cookie, and the pass ends when the head is already stamped.
	  */
	 static public void onRunTransfers() {
		    ArrayList<Transfer> list = mList;
			mRunCookie++;
			while(true) {
				Transfer transfer;
				// The transfer runs outside the lock, so that its connect doesn't hold up callers.
				synchronized (DownLoadTransferManager.class) {
					if (list.isEmpty())
						break;
					if (list.get(0).mRunCookie == mRunCookie)
						break;
					transfer = list.remove(0);
					list.add(transfer);
					transfer.mRunCookie = mRunCookie;
				}
				transfer.doRun();							
			}	
	 }
		


}
