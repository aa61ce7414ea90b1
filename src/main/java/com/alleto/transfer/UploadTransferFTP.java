/*
 * Uploads a file to an FTP server using a control connection, driven by reply codes, and an inner
 * data connection that streams the bytes. After the 220 greeting it logs in with USER and PASS. It
 * then either asks SIZE to resume a partial upload, or takes a fragment and sends TYPE I, PASV, an
 * optional REST, and STOR. onHeaderLine advances mFtpState on each reply and queues the next
 * command through sendCommand, while FTPSTOR.onWrite feeds file data to the data connection. onRun
 * keeps the control connection alive and restarts a fragment when the data connection drops.
 */
package com.alleto.transfer;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.MatchResult;

public class UploadTransferFTP extends UploadTransfer {
	private FTPSTOR mSTOR = null;
	/**
	 * Milliseconds without a queued command after which onRun sends NOOP during an upload.
	 */
	static final int ACTIVE_TIME = 60 * 1000;

	public UploadTransferFTP(Upload upload) {
		super();
		mUpload = upload;
		mProtocol = Transfer.TransferProtocol.tpFTP;
		mSTOR = new FTPSTOR(this);
	}

	/**
	 * In ftpNULL, sendCommand sends its literal text; in ftpConnecting and ftpUploading it queues
	 * nothing.
	 */
	enum FTPState {
		ftpNULL, ftpConnecting, ftpUSER, ftpPASS, ftpSIZE_TYPE, ftpSIZE, ftpUploading, ftpSTOR_TYPE, ftpSTOR_PASVPORT, ftpSTOR_REST, ftpSTOR, ftpABOR, ftpQUIT
	};

	private FTPState mFtpState;
	private long mRequest;
	/**
	 * Set once a SIZE reply has fixed mComplete, so startNextFragment stores directly; close
	 * clears it so a new connection asks again.
	 */
	private boolean mSizeChecked;

	// Parses the "h1,h2,h3,h4,p1,p2" address of a PASV reply
	public static InetSocketAddress parsePASVArgs(String line) {
		InetSocketAddress result = null;
		Scanner scanner = new Scanner(line);
		
		scanner.findInLine("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
		MatchResult tempResult = scanner.match();

		if (tempResult.groupCount() != 6)
			result = null;
		else {
			String host = tempResult.group(1) + "."
					+ tempResult.group(2) + "." + tempResult.group(3) + "."
					+ tempResult.group(4);
			int port = Integer.parseInt(tempResult.group(5)) * 256
					+ Integer.parseInt(tempResult.group(6));
			result = new InetSocketAddress(host, port);

		}
		return result;
	}

	// Data connection that streams the file fragment to the server
	class FTPSTOR extends UploadTransfer {

		public boolean mUploading = false;

		private UploadTransferFTP mOwner = null;

		FTPSTOR(UploadTransferFTP owner) {
			mOwner = owner;
		}

		public void setOwner(UploadTransferFTP owner) {
			mOwner = owner;
		}

		public void setUpload(boolean up) {
			mUploading = up;
		}

		@Override
		public boolean connectTo(InetSocketAddress address) {
			return super.connectTo(address);
		}

		@Override
		public boolean onWrite() {
			// New file data is read only after the previous chunk has left the output buffer, so
			// data is queued one chunk at a time.
			if (mUploading && mOutput.length() == 0) {

				// Once every byte of the file is counted as sent, the rest is flushed and the data
				// connection closed, which ends the STOR.
				if (mOwner.mUpload.mComplete == mOwner.mUpload.mSize) {
					mUploading = false;

					super.onWrite();
					super.close(true);

					return true;
				}

				// The chunk is capped by what remains of the fragment and by the shared buffer
				// size: with 10000 bytes left and a 32768-byte buffer, 10000 bytes are read.
				int count = mOwner.mLength - mOwner.mPosition;

				byte[] buffer = UpLoadTransferManager.mBuffer;
				
				if ( count > UpLoadTransferManager.mBufferSize )
					count = UpLoadTransferManager.mBufferSize;
				
				try {
					// Reading starts at the fragment offset plus the bytes already sent from it,
					// and both counters advance by the count actually read.
					int read = mOwner.mUpload.mFile.read(mOwner.mOffset
							+ mOwner.mPosition, buffer, count);

					mOutput.add(buffer, read);

					mOwner.mPosition += read;
					mOwner.mUpload.mComplete += read;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			super.onWrite();
			return true;
		}
	};

	@Override
	public boolean initiate() {
		mFtpState = FTPState.ftpConnecting;
		// Set before connectTo hands this transfer to the worker thread, whose onRun reads it.
		setState(UploadState.upsConnecting);
		if (connectTo(mUpload.mServerName, mUpload.mServerPort)) {
			return true;
		} else
			return false;
	}

	@Override
	public void close(boolean success) {
		// Resetting to ftpConnecting makes a new connection wait for the 220 greeting, and
		// clearing mSizeChecked makes it re-check the server's size.
		mSTOR.close(true);
		mSTOR.mUploading = false;
		mFtpState = FTPState.ftpConnecting;
		mSizeChecked = false;
		super.close(success);
	}

	@Override
	public int getCurrentSpeed() {
		return getMeasuredSpeed();
	}

	@Override
	public int getMeasuredSpeed() {
		measure();
		mSTOR.measure();
		return mOutputMeter.mMeasure + mSTOR.mOutputMeter.mMeasure;
	}

	@Override
	public boolean onConnected() {
		super.onConnected();
		// While mFtpState is still ftpConnecting, this only stamps mRequest; login begins with the
		// 220 greeting in onHeaderLine.
		return startNextFragment();
	}

	public boolean startNextFragment() {
		mOffset = SIZE_UNKNOWN;
		mPosition = 0;
		if (mInput == null || mOutput == null) {
			close(true);
			return false;
		}
		if (mFtpState == FTPState.ftpConnecting) {
			mRequest = System.currentTimeMillis();
			return true;

		}

		// Bytes already counted but not yet confirmed by SIZE go through the resume check first;
		// otherwise a fragment is taken and storing begins with TYPE I.
		if (mUpload.mComplete == 0 || mSizeChecked) {
			if (mUpload.getFragment(this)) {
				mFtpState = FTPState.ftpSTOR_TYPE;
				return sendCommand("");
			} else {
				close(true);
				return false;
			}
		} else {
			mFtpState = FTPState.ftpSIZE_TYPE;
			return sendCommand("");
		}

	}

	// Sends the given text, or the command of the current state when text is empty
	boolean sendCommand(String text) {
		String command = "";
		URL url;
		try {
			url = new URL(mUpload.getURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		FTPState ftpState = mFtpState;
		// Non-empty text such as NOOP is sent as given, whatever the state.
		if (text.length() > 0) {
			ftpState = FTPState.ftpNULL;
		}
		switch (ftpState) {
		case ftpNULL:
			command = text;
			break;
		case ftpUSER:
			// The URL's user info is split at its first colon: the part before goes with USER, the
			// part after with PASS.
			command = "USER " + url.getUserInfo().substring(0, url.getUserInfo().indexOf(":"));
			break;
		case ftpPASS:
			String userInfo = url.getUserInfo();
			command = "PASS " + userInfo.substring(userInfo.indexOf(":") + 1);
			break;
		case ftpSIZE_TYPE:
		case ftpSTOR_TYPE:
			command = "TYPE I";
			break;
		case ftpSIZE:
			command = "SIZE " + url.getPath();
			break;
		case ftpSTOR_PASVPORT:
			command = "PASV";
			break;
		case ftpSTOR_REST:
			command = "REST " + String.valueOf(mOffset);
			break;
		case ftpSTOR:
			command = "STOR " + url.getPath();
			break;
		case ftpABOR:
			command = "ABOR";
			break;
		case ftpQUIT:
			command = "QUIT";
			break;
		default:
			return true;
		}
		command += "\r\n";
		mRequest = System.currentTimeMillis();
		
		// Clearing the output drops anything still queued, so only the new command is pending.
		mOutput.clear();
		mOutput.add(command);
		String logged = ftpState == FTPState.ftpPASS ? "PASS ****\r\n" : command;
		Log.i("Upload FTP", 
				mUpload.mServerName + ":" + mUpload.mServerPort + " >> CMD: " + logged);
		return true;
	}

	@Override
	public boolean onRun() {
		super.onRun();
		long time = System.currentTimeMillis();
		switch (mState) {
		case upsUploading:
			// A dropped data connection during an upload moves on to the next fragment over the
			// same control connection. One still connecting (the 150 can come first) is not dropped.
			if (mSTOR.mUploading && !mSTOR.isConnected() && !mSTOR.isConnecting()) {
				mSTOR.close(true);
				mSTOR.mUploading = false;
				setState(UploadState.upsRequesting); 
				startNextFragment();
				return true;
			}
			// Keep the control connection alive while the data connection works
			if (time - mRequest > ACTIVE_TIME)
				return sendCommand("NOOP");
			break;
		}
		return true;
	}

	@Override
	public boolean onRead() {
		super.onRead();
		StringBuffer line = new StringBuffer();
		// Each line longer than three characters splits into its code and the text after the
		// separator at index 4; a handler returning false stops reading.
		while (mInput.readLine(line)) {
			if (line.length() > 3) {
				mLastHeader = line.substring(0, 3);
				if (!onHeaderLine(mLastHeader, line.substring(4)))
					return false;
			}
		}
		return true;
	}

	public static boolean ftpIsOK(String text) {
		// Any 2xx code counts as positive; handlers use this to accept extra positive lines
		// without changing state.
		return text.length() == 3 && text.charAt(0) == '2';
	}

	@Override
	public boolean onHeaderLine(String header, String text) {
		Log.i("Upload FTP", 
				mUpload.mServerName + ":" + mUpload.mServerPort + " >> " + header + ": " + text);
		
		// Each state waits for the code that moves it on; replies a state does not handle fall
		// through to the close at the end.
		switch (mFtpState) {
		case ftpConnecting:
			if (header.equals("220")) {
				mFtpState = FTPState.ftpUSER;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			}
			break;
		case ftpUSER:
			if (header.equals("331")) {
				mFtpState = FTPState.ftpPASS;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			} else if (ftpIsOK(header))
				return true;
			break;
		case ftpPASS:
			if (header.equals("230")) {
				mFtpState = FTPState.ftpUploading;
				setState(UploadState.upsRequesting);
				return startNextFragment();
			} else if (ftpIsOK(header))
				return true;
			break;
		case ftpSIZE_TYPE:
			if (header.equals("200")) {
				mFtpState = FTPState.ftpSIZE;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			} else if (ftpIsOK(header))
				return true;
			break;
		case ftpSIZE:
			if (header.equals("213")) {
				// 213 carries the size the server already holds: equal to the local size means
				// done, otherwise, for example, 40000 of 100000 bytes resumes with mComplete at
				// 40000.
				int size = Integer.parseInt(text);
				if (size < 0) {
					close();
					return false;
				} else if (mUpload.mSize == size) {
					mUpload.setUploaded();
					return false;
				}
				mOffset = mUpload.mComplete = size;
				mSizeChecked = true;
				mFtpState = FTPState.ftpUploading;
				setState(UploadState.upsRequesting);
				return startNextFragment();
			} else if (ftpIsOK(header))
				return true;
			else if (header.equals("550")) {
				// The server has no such file, so the next attempt starts over from byte 0.
				mUpload.mComplete = 0;
				close(true);
				return false;

			}
			break;

		case ftpSTOR_TYPE:
			if (header.equals("200")) {
				mFtpState = FTPState.ftpSTOR_PASVPORT;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			} else if (ftpIsOK(header))
				return true;
			break;
		case ftpSTOR_PASVPORT:
			if (header.equals("227") || header.equals("200")) {

				InetSocketAddress address = parsePASVArgs(text);
				if (address != null) {
					// The data connection goes to the host of the control connection
					address = new InetSocketAddress(mUpload.mServerName, address.getPort());
				}
				if (address == null) {
					close(true);
					return false;
				} else if (!mSTOR.connectTo(address)) {
					close(true);
					return false;
				} else {
					// REST is sent only when the fragment does not start at byte 0.
					mFtpState = mOffset != 0 ? FTPState.ftpSTOR_REST
							: FTPState.ftpSTOR;
					setState(UploadState.upsRequesting);
					return sendCommand("");
				}

			} else if (ftpIsOK(header))
				return true;
			break;
		case ftpSTOR_REST:
			if (header.equals("350")) {
				mFtpState = FTPState.ftpSTOR;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			}
			break;
		case ftpSTOR:
			// 125 or 150 lets FTPSTOR start pushing file data; 226 reports that the whole file is
			// stored.
			if (header.equals("125") || header.equals("150")) {
				mSTOR.mUploading = true;
				setState( UploadState.upsUploading );
				return true;
			} else if (header.equals("226")) {
				mUpload.setUploaded();
				close(true);
				return false;
			} else if (header.equals("426")) {
				mSTOR.close(true);
				mFtpState = FTPState.ftpABOR;
				setState(UploadState.upsRequesting);
				return sendCommand("");
			} else if (header.equals("550")) {
				mUpload.mComplete = 0;
				close(true);
				return false;
			} else if (header.equals( "200" ))
				return true;
			break;

		case ftpABOR:
			mFtpState = FTPState.ftpUploading;
			setState(UploadState.upsRequesting);
			return startNextFragment();
		}
		close(true);
		return false;
	}

	@Override
	public boolean onDropped(boolean error) {
		// A dropped control connection ends the whole transfer, including the data connection.
		close(true);
		setState( UploadState.upsClosed );
		return true;
	}

}
