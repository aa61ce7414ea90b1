/*
 * Fetches a Download's missing bytes with an HTTP/1.1 GET that carries a Range header. Each new
 * connection sends the request; onRead then moves through dtsRequesting, dtsHeaders and
 * dtsDownloading, parsing the status line, checking the headers against the range and total size
 * the download expects, and writing the body through submitData. A 301 or 302 reply updates the
 * download's URL and host and reconnects. Every failure closes the connection with isError true;
 * Download.onRun then decides whether to retry.
 */
package com.alleto.transfer;

import android.util.Log;

import com.alleto.UserData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.MatchResult;

public class DownloadTransferHTTP extends DownloadTransfer {
	public int mRequests = 0;
	public long mRequest = 0;

	/**
	 * True once a Content-Range header has been accepted; without one, the body is taken as the
	 * whole file from offset 0.
	 */
	public boolean mGotRange = false;
	public boolean mRedirect = false;
	public int mContentLength = 0;
	public String mRedirectionURL;

	public DownloadTransferHTTP(Download download)
	{
		mDownload = download;
	}

	// initiation
	public boolean initiate()
	{
		// Set before connecting: connectTo hands the transfer to the worker thread, which may run
		// it at once when a screen (the manager's 重试 button) resumes the download.
		setState(DownloadTransfer.DownloadState.dtsConnecting);
		if (connectTo(mDownload.mServerName, mDownload.mServerPort)) {
			return true;
		}
		return false;
	}
	public void close(boolean isError)
	{
		super.close(isError);
	}
	// notifications
	public boolean onConnected()
	{
		return startNextFragment();
	}

	// request and response
	public boolean startNextFragment()
	{
		// getFragment then sets mOffset to the download's mComplete and mLength to the bytes still
		// missing.
		mOffset = 0;
		mPosition = 0;
		if ((mInput == null) || (mOutput == null))
		{
			close(true);
			return false;
		}
		// Unread input left over from an earlier request on this connection is treated as a
		// failure.
		if ((mInput.length() > 0) && (mRequests > 0))
		{
			close(true);
			return false;
		}

		mDownload.getFragment(this);
		return sendRequest();
	}
	public boolean sendRequest()
	{
		Log.i("Download HTTP", "Request: " + mDownload.getURL());
		Buffer output = mOutput;
		URL url;
	    try {
			url = new URL(mDownload.getURL());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		output.add(String.format("GET %s HTTP/1.1\r\n", mDownload.getURL()));
		output.add(String.format("Host: %s\r\n", url.getHost()));
		int offset = mOffset;
		int length = mLength;
		if (offset == SIZE_UNKNOWN)
			output.add("Range: bytes=0-\r\n");
		else
		{
			String range;
			// Example: with mSize 1000 and offset 400, length 600 gives "bytes=400-" and length
			// 300 gives "bytes=400-699". Length 0 (size not yet known) also gives an open range.
			if ((offset + length == mDownload.mSize) || (length == 0))
				range = String.format("Range: bytes=%d-\r\n", offset);
			else
				range = String.format("Range: bytes=%d-%d\r\n", offset, offset + length - 1);
			output.add(range);
		}
		output.add("Version: 00000007300\r\n");
		output.add("IMEI: 0000000000\r\n");
		output.add("ScreenSize: 320x480\r\n");
		if (UserData.getLogin()) {
			output.add(String.format("X-UserID: %s\r\n", UserData.getUserID()));
			output.add(String.format("X-UserName: %s\r\n", UserData.getUserName()));
			output.add(String.format("X-Password: %s\r\n", UserData.getPassword()));
			output.add(String.format("X-CustomerID: %s\r\n", UserData.getCustomerID()));
		}
		mOutput.add("\r\n");
		setState(DownloadTransfer.DownloadState.dtsRequesting);
		mRequest = System.currentTimeMillis();
		// Flags for each response are cleared before the reply arrives, so a later redirect or
		// range never carries over.
		mGotRange = false;
		mRedirect = false;
		mContentLength = SIZE_UNKNOWN;
		mRequests++;

		super.onWrite();
		return true;
	}
	public boolean onRun()
	{
		return super.onRun();
	}
	public boolean onRead()
	{
		super.onRead();

		// The fall-throughs let one read that holds the status line, headers and the start of the
		// body be handled in a single call; a stage that needs more data breaks out.
		switch(mState) {
		case dtsRequesting:
			if (!readResponseLine()) return false;
			if (mState != DownloadTransfer.DownloadState.dtsHeaders) {
				break;
			}
			//$FALL-THROUGH$
		case dtsHeaders:
			if (!readHeaders()) return false;
			if (mState != DownloadTransfer.DownloadState.dtsDownloading) break;
			//$FALL-THROUGH$
		case dtsDownloading:
			return readContent();
		default:
			break;
		}
		return true;
	}
	public boolean readResponseLine()
	{
		StringBuffer line = new StringBuffer();
		// A partial line is not an error; it waits for more data.
		if (!mInput.readLine(line))  return true;
		if (line.length() == 0) return true;
		Log.i("Download HTTP", line.toString());
		
		String httpStatus;
		// Example: "HTTP/1.1 206 Partial Content" gives "206". The plain "HTTP" branch reads
		// characters 5 to 7, so "HTTP 200 OK" gives "200".
		if ((line.length() >= 12) && line.substring(0, 9).equalsIgnoreCase("HTTP/1.1 "))
		{
			httpStatus = line.substring(9, 12);
		} else if ((line.length() >= 12) && line.substring(0, 9).equalsIgnoreCase("HTTP/1.0 "))
		{
			httpStatus = line.substring(9, 12);
		} else if ((line.length() >= 8) && line.substring(0, 4).equalsIgnoreCase("HTTP"))
		{
			httpStatus = line.substring(5, 8);
		} else {
			close(true);
			return false;
		}

		// Only 200, 206, 301 and 302 go on to the headers; every other status ends the request
		// with an error.
		if (httpStatus.equals("200") || httpStatus.equals("206"))
		{
			// OK
		} else if (httpStatus.equals("301") || httpStatus.equals("302"))
		{
			// Moved Permanently or Moved Temporarily
			mRedirect = true;
		} else
		{
			close(true);
			return false;
		}
		setState(DownloadTransfer.DownloadState.dtsHeaders);
		return true;
	}

	public boolean onHeaderLine(final String name, final String value)
	{
		Log.i("Download HTTP", name + " : " + value);
		if (name.equalsIgnoreCase("Content-Length"))
			mContentLength = Integer.parseInt(value);
		else if (name.equalsIgnoreCase("Content-Range"))
		{
			int start = 0, stop = 0, size = 0;
			// substring(6) skips the unit prefix. Example: "bytes 400-999/1000" gives start 400,
			// stop 999 and size 1000.
			Scanner scanner = new Scanner(value.substring(6));
			// A range of unknown total size ("*"), or an unsatisfied one, can't be placed in the file.
			if (scanner.findInLine("(\\d+)-(\\d+)/(\\d+)") == null)
			{
				scanner.close();
				close(true);
				return false;
			}
			MatchResult result = scanner.match();
			if (result.groupCount() == 3)
			{
				start = Integer.parseInt(result.group(1));
				stop = Integer.parseInt(result.group(2));
				size = Integer.parseInt(result.group(3));
			}
			scanner.close();
			// The first reply fixes the total size, and getFragment runs again so mLength is based
			// on it. A later reply with a different total fails.
			if (mDownload.mSize == SIZE_UNKNOWN) {
				mDownload.mSize = size;
				mDownload.getFragment(this);
			} else if (mDownload.mSize != size) {
				close(true);
				return false;
			}
			
			// check if range changed
			if (mOffset == SIZE_UNKNOWN) {
				if (!mDownload.getFragment(this)) {
					close(true);
					return false;
				}
			}
			// A reply range inside the requested one is accepted when it starts within it.
			// Example: requested 400 with length 600, reply 500-799 gives mOffset 500 and mLength
			// 300; a reply starting at 300 fails.
			if ((start != mOffset) || (stop != (mOffset + mLength - 1))) {
				if ((start < mOffset) || (start >= (mOffset + mLength)))
				{
					close(true);
					return false;
				}
				mOffset = start;
				mLength = stop - start + 1;
			}
			
			// check if content length changed
			if (mContentLength == SIZE_UNKNOWN) mContentLength = mLength;
			mGotRange = true;
		} else if (name.compareToIgnoreCase("Location") == 0)
			mRedirectionURL = value;
		else if (!mRedirect && (name.equalsIgnoreCase("Content-Type") && (value.indexOf("wap.wml") >= 0)))
		{
			// The size is cleared, so the next attempt learns it again.
			mDownload.mSize = SIZE_UNKNOWN;
			close(true);
			return false;
		} else if (name.equalsIgnoreCase("x-sp-result"))
		{
			mDownload.mSize = SIZE_UNKNOWN;
			close(true);
			return false;
		}
		return super.onHeaderLine(name, value);
	}

	public boolean onHeadersComplete()
	{
		if (mRedirect)
		{
			// close(false) keeps the manager registration, and initiate connects to the new host.
			// The method returns false whether or not the reconnect started.
			close(false);
			
			URL url;
			try {
				// A relative location is taken from the current URL; a missing one fails the
				// request and leaves the URL as it was.
				url = new URL(new URL(mDownload.getURL()), mRedirectionURL);
				mDownload.setURL(url.toString());
				mRedirectionURL = null;
				mDownload.mServerName = url.getHost();
				mDownload.mServerPort = url.getPort();
				if (mDownload.mServerPort <= 0) mDownload.mServerPort = 80;
				initiate();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				close(true);
			}

			return false;
		}

		if (mContentLength == SIZE_UNKNOWN || mContentLength == 0) {
			close(true);
			return false;
		}
		
		// Example: size 1000 with 400 bytes done, and a 200 reply with Content-Length 1000 gives
		// mOffset 0, mLength 1000 and mComplete 0.
		if (!mGotRange) {
			if (mDownload.mSize == SIZE_UNKNOWN) {
				mDownload.mSize = mContentLength;
			} else if (mDownload.mSize != mContentLength) {
				close(true);
				return false;
			}
			if (mOffset == SIZE_UNKNOWN) {
				if (!mDownload.getFragment(this)) {
					close(true);
					return false;
				}
			}
			// The whole body comes from offset 0, so bytes counted before a resume are written again.
			mOffset = 0;
			mLength = mContentLength;
			mDownload.mComplete = 0;
		}
	
		// Example: a request for 400-999 expects 600 bytes, so a Content-Length of 500 fails.
		if (mContentLength != mLength) {
			close(true);
			return false;
		} else {
			setState(DownloadTransfer.DownloadState.dtsDownloading);
			mPosition = 0;
			// The speed meter starts timing at the body, and the retry count resets because this
			// connection got through.
			mInputMeter.mLast = System.currentTimeMillis();
			mDownload.setRetryTimes(0);
		}

		return true;
	}

	public boolean readContent() {
		Buffer input = mInput;
		if (input.length() > 0) {
			// Never writes past mLength. When submitData fails, the buffer and mPosition stay
			// unchanged.
			int count = mLength - mPosition;
			if (input.length() < count) count = input.length();
			if (mDownload.submitData(mOffset + mPosition, input.data(), count)) {
				input.clear();
				mPosition += count;
				mDownloaded += count;
			}
		}
		return true;
	}

	public boolean onDropped(boolean isRemote)
	{
		// The error close takes the transfer off the manager; a pending redirect then reconnects
		// at once.
		close(true);
		if (mRedirect)
			initiate();
		else
			setState(DownloadTransfer.DownloadState.dtsClosed);
		return true;
	}

}
