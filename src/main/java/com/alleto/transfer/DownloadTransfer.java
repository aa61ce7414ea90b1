/*
 * Base for one download connection: it keeps the download's state, reports speed from the input
 * meter, and adds itself to DownLoadTransferManager on a successful connect.
 */
package com.alleto.transfer;

import java.net.InetSocketAddress;

public class DownloadTransfer extends Transfer {
	enum DownloadState
	{
		dtsConnecting, dtsPosting, dtsRequesting, dtsHeaders, dtsDownloading, dtsBusy, dtsClosed, dtsError,
	};

	public DownloadState mState = null;
	public Download mDownload = null;

	public int mDownloaded = 0;

	public int getCurrentSpeed()
	{
		return getMeasuredSpeed();
	}
	public int getMeasuredSpeed()
	{
		measure();
		return mInputMeter.mMeasure;
	}
	public void setState(DownloadState state)
	{
		mState = state;
	}

	public boolean connectTo(InetSocketAddress address)
	{
		close(false);
		if (super.connectTo(address))
		{
			DownLoadTransferManager.add(this);
			return true;
		}
		return false;
	}

	/**
	 * Only an error close removes the transfer from the manager; close(false) keeps it registered.
	 */
	public void close(boolean isError)
	{
		if (isError)
		{
			DownLoadTransferManager.remove(this);
		}
		super.close();
	}
}
