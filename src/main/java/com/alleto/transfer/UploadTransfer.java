/*
 * Upload side of a Transfer. It joins UpLoadTransferManager's list when a connect succeeds and
 * leaves it on close(true), so the manager's worker runs it only between those calls.
 */
package com.alleto.transfer;

import java.net.InetSocketAddress;

public class UploadTransfer extends Transfer {
	enum UploadState {
		upsReady,
		upsConnecting,
		upsRequesting,
		upsHeaders,
		upsQueued,
		upsUploading,
		upsResponse,
		upsClosed
	};

	public UploadState mState;
	public Upload mUpload;
	
	public int mUploaded = 0; 
	

	public int getCurrentSpeed() {
		return getMeasuredSpeed();
	}
	public int getMeasuredSpeed() {
		measure();
		return mOutputMeter.mMeasure;
	}
	public void setState(UploadState state) {
		mState = state;
	}
	
	public boolean connectTo(InetSocketAddress address) {
		close(false);
		if (super.connectTo(address)) {
			UpLoadTransferManager.add(this);
			return true;
		}
		return false;
	}
	
	public void close(boolean remove) {
		if (remove) {
			UpLoadTransferManager.remove(this);
		}
		super.close();
	}
	 
}
