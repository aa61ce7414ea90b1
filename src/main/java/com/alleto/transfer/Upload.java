/*
 * Tracks one file's upload as a state machine, advanced by repeated onRun calls and by HTTP
 * replies. resume either asks the server for a target through createData or, when a url and id are
 * already known, builds the FTP transfer, opens the file and initiates it. Each HTTP request is
 * submitted on its own thread, and onHttpResponse reads the reply and sets mState. After
 * setUploaded, the next onRun sends the size report, and the reply to that report marks the upload
 * completed or in error.
 */
package com.alleto.transfer;

import com.alleto.ApplicationInfo;
import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Drives one file upload. createData asks the server for the target url and id, the FTP transfer
 * sends the bytes, and updateSize reports the final size. RunState and the HTTP replies move it
 * between steps.
 */
public class Upload implements HttpRequestListener {
	/**
	 * Number of re-initiations onRun allows before setting rsError; resume resets the count to
	 * zero.
	 */
	static final int MAX_RETRY_TIMES = 5;

	/**
	 * Milliseconds onRun waits after the last retry, stored in mRetry, before it tries again.
	 */
	static final int RETRY_DELAY = 5000;

	public String mServerName = null;

	public int mServerPort = 0;

	/**
	 * Stays SIZE_UNKNOWN until openFile reads the file size; until then the progress getters
	 * return 0 or -1.
	 */
	public int mSize = Transfer.SIZE_UNKNOWN;
	public int mComplete = 0;
	public TransferFile mFile = null;
	private RunState mState = null;

	enum RunState {
		rsStarted, rsPaused, rsUploaded, rsSubmitData, rsCompleted, rsError,reUpdateSize
	}
	enum InterFaceState{
		getData,updateData
	}

	private int mRetryTimes = 0;
	/**
	 * Time of the last retry in milliseconds; because it starts at 0, the first retry can happen
	 * at once.
	 */
	private long mRetry = 0;

	private UploadTransfer mTransfer = null;
	private String mURL;
	private String mPath;
	private String mId;
	private String mSubmitData;

	public void setURL(String url) {
		this.mURL = url;
	}

	public String getURL() {
		return mURL;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setUploaded() {
		this.mState = RunState.rsUploaded;
	}
	public void setErrored(){
		mState = RunState.rsError;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setSubmitData(String data) {
		mSubmitData = data;
	}

	public String getSubmitData() {
		return mSubmitData;
	}

	public void setRetryTimes(int t) {
		mRetryTimes = t;
	}

	public int getRetryTimes() {
		return mRetryTimes;
	}

	/**
	 * Only a running upload can pause. stopTrying closes the connection and the file, and resume
	 * reopens them.
	 */
	public void pause() {
		if (mState == RunState.rsStarted) {
			stopTrying();
			mState = RunState.rsPaused;
		}
	}

	/**
	 * Does nothing while the upload is running or completed. Without a url or id it first asks the
	 * server for them, and the reply then starts the transfer.
	 */
	public void resume() {
		if (mState != RunState.rsStarted && !isCompleted()) {
			mState = RunState.rsStarted;
			mRetryTimes = 0;
			if (mURL == null || mId == null) {
				createData();
			} else {
				if (createTransfer() && prepareFile()) {
					mTransfer.initiate();
				}
			}
		}
	}

	/**
	 * Does nothing once the upload is completed. close(true) also takes the transfer off the
	 * manager's list.
	 */
	public void stopTrying() {
		if (!isCompleted()) {
			if (mTransfer != null) {
				mTransfer.close(true);
			}
			closeFile();
		}
	}

	public void remove(boolean delete) {
		stopTrying();
		if (delete) {
			File file = new File(mPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public boolean rename(String file) {
		return true;
	}

	public boolean isPaused() {
		return mState == RunState.rsPaused;
	}

	public boolean isCompleted() {
		return mState == RunState.rsCompleted;
	}

	public boolean isError() {
		return mState == RunState.rsError;
	}

	/**
	 * For example, 512 of 2048 bytes gives 0.25 * 100 = 25; the float division keeps the fraction
	 * until the final cast truncates it.
	 */
	public int getPercentComplete() {
		if (mSize == 0 || mSize == Transfer.SIZE_UNKNOWN) {
			return 0;
		}
		return (int) (((float) getVolumeComplete() / mSize) * 100f);
	}

	public int getVolumeComplete() {
		return mComplete;
	}

	public int getVolumeRemaining() {
		if (mFile == null || mSize == Transfer.SIZE_UNKNOWN) {
			return 0;
		}
		return mSize - mComplete;
	}

	/**
	 * Integer division of the remaining volume by the current speed, so 4000 remaining at 1000
	 * gives 4; -1 means the size is unknown or the speed is zero.
	 */
	public int getTimeRemaining() {
		if (mFile == null || mSize == Transfer.SIZE_UNKNOWN) {
			return -1;
		}
		int size = getVolumeRemaining();
		int speed = getCurrentSpeed();
		if (speed == 0) {
			return -1;
		}
		return (size / speed);
	}

	/**
	 * Reports zero before the first byte is counted, while paused, or with no transfer yet.
	 */
	public int getCurrentSpeed() {
		if (mComplete == 0 || isPaused() || mTransfer == null) {
			return 0;
		} else {
			return mTransfer.getCurrentSpeed();
		}
	}

	/**
	 * In rsStarted, re-initiates a transfer that is neither connected nor connecting, at most once
	 * per RETRY_DELAY; after MAX_RETRY_TIMES such retries it gives up with rsError.
	 */
	public void onRun() {
		// updateSize moves the state to reUpdateSize, so this branch sends the size report only
		// once.
		if (mState == RunState.rsUploaded) {
			updateSize();			
			// The connection and file are closed right away, while the size report continues on
			// its own thread.
			mTransfer.close(true);
			closeFile();
		} else if (mState == RunState.rsStarted) {
			if (mTransfer != null && !mTransfer.isConnected() &&
					!mTransfer.isConnecting() &&
					System.currentTimeMillis() - mRetry > RETRY_DELAY) {
				if (mRetryTimes < Upload.MAX_RETRY_TIMES) {
					mTransfer.initiate();
					mRetry = System.currentTimeMillis();
					mRetryTimes++;
					System.out.printf("Retry Upload Times:%d", mRetryTimes);
				} else {
					mState = RunState.rsError;
				}
			}
		}
	}

	/**
	 * Points the next fragment at the bytes not yet counted: with 2048 bytes and 512 complete, the
	 * offset is 512 and the length 1536.
	 */
	boolean getFragment(UploadTransfer transfer) {
		if (!prepareFile()) {
			return false;
		}
		mTransfer.mOffset = mComplete;
		mTransfer.mLength = getVolumeRemaining();
		return true;
	}

	/**
	 * Builds the transfer only once; later calls return true. Only ftp urls are accepted, and the
	 * port defaults to 21 when the url has none, because getPort then gives -1. Other protocols
	 * and malformed urls return false.
	 */
	public boolean createTransfer() {
		if (mTransfer != null) {
			return true;
		}

		if (mURL == null) {
			return false;
		}
		try {
			URL url = new URL(mURL); 
			mServerName = url.getHost(); 
			mServerPort = url.getPort();
			if (url.getProtocol().compareToIgnoreCase("ftp") == 0) {
				mTransfer = new UploadTransferFTP(this);
				if (mServerPort <= 0) {
					mServerPort = 21;
				}
			} else {
				return false;
			}
			mFile = new TransferFile(mPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Opening the file stores its size in mSize; a file that is already open returns true without
	 * reading the size again.
	 */
	public boolean openFile() {
		if (mFile == null) {
			return false;
		} else {
			if (mFile.isOpened()) {
				return true;
			}
		}
		try {
			if (mFile.open(false, false)) {
				this.mSize = (int) mFile.fileSize();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void closeFile() {
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean prepareFile() {
		return openFile();
	}

	/**
	 * Sends mSubmitData as the query string on a separate thread and sets rsSubmitData, a state
	 * that onRun's branches do not handle.
	 */
	public void submitData() {
		final HttpRequest request = new HttpRequest(this);
		request.setUrl("http://updates.example/update.xhtml?" + mSubmitData);

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					request.submit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

		mState = RunState.rsSubmitData;
	}

	@Override
	public void onHttpResponse(HttpRequest request) {
		// A single field records which request this reply answers: getData comes from createData,
		// updateData from updateSize.
		if (mInterFaceState == InterFaceState.getData){
			if (request.getStatusSuccess())
			{
				InputStream is = null;
				try {
					is = request.getResponseInputStream();
					String resultMessage = readJson(is);
					// readJson has already stored the url and id for this message, so the transfer
					// can be built and initiated here.
					if (resultMessage.equals("0")) {
						if (createTransfer() && prepareFile()) {
							mTransfer.initiate();
						}
					} 
					// The server reports the file as already present, so the local file's size
					// counts as both the total and the completed volume.
					if (resultMessage.equals("-1"))
					{
						File file = new File(mPath);
						mSize = fileSize(file);
						mComplete = mSize;
						mState = RunState.rsCompleted;
					}
					if (resultMessage.equals("-2"))
					{
						mState = RunState.rsError;						
					}
				} catch (Exception e) {
					e.printStackTrace();
					mState = RunState.rsError;
				}finally{
					if (is != null)
					{
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}				
			}else{
				mState = RunState.rsError;
			}
		}else if(mInterFaceState == InterFaceState.updateData){
			if (request.getStatusSuccess())
			{
									
				InputStream is = null;
				try {
					is = request.getResponseInputStream(); 
					String resultMessage = readData(is);
					// The reply is compared as raw text, so only a body of exactly "0" or "-1"
					// changes the state; any other body leaves reUpdateSize in place.
					if (resultMessage.equals("-1"))
					{
						mState = RunState.rsError;
					}
					if (resultMessage.equals("0"))
					{
						mState = RunState.rsCompleted;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mState = RunState.rsError;
				}finally{
					if (is != null)
					{
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
							mState = RunState.rsError;
						}
					}
				}				
			}else{
				mState = RunState.rsError;
			}			
		}
	}
		/**
		 * Asks the server for an upload target, with mSubmitData as the query. mInterFaceState is
		 * set before the thread starts, so the reply is read as getData.
		 */
		public void createData()
		{
			final HttpRequest request = new HttpRequest(this); 
			String baseUrl = ApplicationInfo.getUrl();
			request.setUrl(baseUrl+"/ws/upload/create?" + mSubmitData);
			mInterFaceState = InterFaceState.getData;
			
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try {
						request.submit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
		
	/**
	 * Joins the reply's lines into one JSON text. getString throws when "message" is missing, and
	 * onHttpResponse turns that into rsError. A url or id that is already set is kept.
	 */
	private String readJson(InputStream in) throws Exception{
		StringBuilder strBuilder = new StringBuilder();
		BufferedReader rd = 
			new BufferedReader(new InputStreamReader(in));
		String line = rd.readLine();
		while (line != null)
		{
			strBuilder.append(line);
			line = rd.readLine();
		}
		JSONObject json = new JSONObject(strBuilder.toString());
		String str = json.getString("message");		
		// "0" means the upload may proceed; take the target url and id from the reply
		if (str!=null && str.equals("0") )
		{	
			if (mURL == null)
			mURL = json.getString("url");
			if (mId == null)
			mId = json.getString("id");
		}
		return str;
	}
	/**
	 * The line breaks are dropped when the lines are joined, so a one-line reply compares exactly.
	 */
	private String readData(InputStream in) throws Exception{
		StringBuilder strBuilder = new StringBuilder();
		BufferedReader rd = 
			new BufferedReader(new InputStreamReader(in));
		String line = rd.readLine();
		while (line != null)
		{
			strBuilder.append(line);
			line = rd.readLine();
		}
		return strBuilder.toString();
	}	
	
	private InterFaceState mInterFaceState = null;
	/**
	 * Reports mSize for mId so the server can record the final size.
	 */
	public void updateSize()
	{		
		final HttpRequest request = new HttpRequest(this);
		String baseUrl = ApplicationInfo.getUrl();
		request.setUrl(baseUrl +"/ws/upload/updatesize?"+ "id="+mId
				+"&size="+mSize);
		
		mInterFaceState = InterFaceState.updateData;
		// While the size report is pending, reUpdateSize keeps onRun from taking either branch.
		// Set before the request starts, so that its answer is not overwritten.
		mState = RunState.reUpdateSize;
		Thread thread = new Thread()
		{
			public void run()
			{						
				try{
					request.submit();
				}catch (Exception e){
					e.printStackTrace();
				}					
			}
		};
		thread.start();
		
	}
	/**
	 * Returns 0 when the file is missing or cannot be read; otherwise returns what available()
	 * reports for a fresh stream, as an int.
	 */
	private int fileSize(File file)
	{
		int size = 0;
		if (file.exists())
		{
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				size = fis.available(); 
				fis.close();
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		return size;
	}
}
