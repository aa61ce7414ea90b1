/*
 * Tracks one file download: its URL, target path, total size and bytes written so far. resume
 * builds an HTTP transfer and opens the file, then starts a connection. That transfer asks
 * getFragment for the byte range still missing and passes received bytes to submitData, which
 * writes them at their offset. Each onRun call detects completion, or reconnects a dropped
 * transfer after RETRY_DELAY, up to MAX_RETRY_TIMES times, and then sets the error flag.
 */
package com.alleto.transfer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Download
{
	final static int MAX_RETRY_TIMES = 5;
	final static int RETRY_DELAY = 5000;	// in ms
	public String mURL;
	public String mServerName = null;
	public int mServerPort = 0;
	/**
	 * Stays SIZE_UNKNOWN until the transfer learns the total from a Content-Length or
	 * Content-Range header.
	 */
	public int mSize = Transfer.SIZE_UNKNOWN;
	/**
	 * Bytes written so far; getFragment also uses it as the offset the next request starts from.
	 */
	public int mComplete = 0;
	private String mPath;
	private boolean mPaused = false;
	private int mRetryTimes = 0;
	/**
	 * Time in ms of the last connect attempt; onRun waits RETRY_DELAY after it before trying
	 * again.
	 */
	private long mRetry = 0;
	private boolean mError = false;
	private boolean mIsCompleted = false;
	private DownloadTransfer mTransfer = null;
	private TransferFile mFile = null;

	public void setURL(final String url)
	{
		mURL = url;
	}
	public String getURL()
	{
		return mURL;
	}
	public void setPath(final String path)
	{
		mPath = path;
	}
	public String getPath()
	{
		return mPath;
	}
	public void setCompleted(boolean isCompleted)
	{
		mIsCompleted = isCompleted;
	}
	public boolean getCompleted()
	{
		return mIsCompleted;
	}
	public void setRetryTimes(int times)
	{
		mRetryTimes = times;
	}
	public int getRetryTimes()
	{
		return mRetryTimes;
	}
	public void pause()
	{
		if (!mIsCompleted && !mPaused)
		{
			stopTrying();
			mPaused = true;
		}
	}
	/**
	 * The retry count and timer are reset, so a resumed download gets a full set of retries. The
	 * file must open before initiate is called; mError is set only when no transfer can be built.
	 */
	public void resume()
	{
		if (!mIsCompleted)
		{
			mPaused = false;
			mRetryTimes = 0;
			mRetry = System.currentTimeMillis();
			mError = !createTransfer();
			if (!mError && prepareFile())
			{
				mTransfer.initiate();
			}
		}
	}
	public void stopTrying()
	{
		if (!mIsCompleted)
		{
			if (mTransfer != null)
			{
				mTransfer.close(true);
			}
			closeFile();
		}
	}
	/**
	 * stopTrying runs first so the file is closed before it is deleted.
	 */
	public void remove(boolean deleteFile)
	{
		stopTrying();
		if (deleteFile)
		{
			File file = new File(mPath);
			if (file.exists())
			{
				file.delete();
			}
		}
	}
	public boolean rename(final String name)
	{
		return true;
	}
	public boolean isPaused()
	{
		return mPaused;
	}
	public boolean isCompleted()
	{
		return mIsCompleted;
	}
	public boolean isError()
	{
		return mError;
	}
	public int getPercentComplete()
	{
		// The float cast avoids integer division: with mSize 2000 and 500 bytes done, 500/2000*100
		// gives 25, not 0.
		return (mSize == 0 || mSize == Transfer.SIZE_UNKNOWN) ? 0 : (int) ((float) getVolumeComplete() / mSize * 100.0f);
	}
	public int getVolumeComplete()
	{
		return mComplete;
	}
	public int getVolumeRemaining()
	{
		return (mSize == Transfer.SIZE_UNKNOWN || mFile == null) ? 0 : mSize - mComplete;
	}
	public int getTimeRemaining()
	{
		if ((mSize == Transfer.SIZE_UNKNOWN) || (mFile == null)) return -1;
		int remaining = getVolumeRemaining();
		int speed = getCurrentSpeed();
		// -1 stands for unknown; the result is integer division, so 3000 bytes left at speed 1000
		// gives 3.
		return (speed == 0) ? -1 : remaining / speed;
	}
	public int getCurrentSpeed()
	{
		if (mIsCompleted || mPaused || (mTransfer == null)) return 0;

		return mTransfer.getCurrentSpeed();
	}

	public void onRun()
	{
		// Completion is found here, not in submitData; the non-zero check keeps a fresh download
		// with mSize 0 from counting as done.
		if (!mIsCompleted && mComplete != 0 && mComplete == mSize) {
			mIsCompleted = true;
			closeFile();
			return;
		}
		if (mIsCompleted || mPaused || (mTransfer == null) || mTransfer.isConnected() || mTransfer.isConnecting()) return;

		// Example: the last attempt was at time t; a call at t+5001 retries, a call at t+5000 does
		// not.
		if ((System.currentTimeMillis() - mRetry) > RETRY_DELAY)
		{
			if (mRetryTimes < MAX_RETRY_TIMES) {
				mTransfer.initiate();
				mRetry = System.currentTimeMillis();
				mRetryTimes++;
				System.out.printf("Retry Download Times:%d", mRetryTimes);
			} else {
				mError = true;
			}
		}
	}

	/**
	 * Sets the transfer's range to the bytes still missing; fails only when the file can't be
	 * opened.
	 */
	boolean getFragment(DownloadTransfer transfer)
	{
		if (!prepareFile())
		{
			return false;
		}
		transfer.mOffset = mComplete;
		transfer.mLength = getVolumeRemaining();
		return true;
	}
	/**
	 * Returns true at once if a transfer already exists, so repeated resumes reuse it and its
	 * file.
	 */
	public boolean createTransfer()
	{
		if (mTransfer != null)
		{
			return true;
		}
		if (mURL == null)
		{
			return false;
		}
		URL url;
		try {
			url = new URL(mURL);
			// only plain HTTP downloads are supported
			if (url.getProtocol().compareToIgnoreCase("http") != 0) return false;
			mTransfer = new DownloadTransferHTTP(this);
			mFile = new TransferFile(mPath);
			mServerName = url.getHost();
			mServerPort = url.getPort();
			// URL.getPort returns -1 when the URL names no port.
			if (mServerPort <= 0) mServerPort = 80;
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean openFile()
	{
		if (mFile == null)
		{
			return false;
		}
		else if (mFile.isOpened())
		{
			return true;
		}
		else
		{
			try {
				if (mFile.open(true, true)) return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	public void closeFile()
	{
		if (mFile != null)
		{
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public boolean prepareFile()
	{
		return openFile();
	}
	/**
	 * Expects createTransfer to have set mFile. mComplete grows by count whatever the offset, so
	 * writes are assumed to arrive in order without overlap; on IOException it stays unchanged.
	 */
	public boolean submitData(int offset, byte[] data, int count)
	{
		try {
			mFile.write(offset, data, count);
			mComplete += count;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
