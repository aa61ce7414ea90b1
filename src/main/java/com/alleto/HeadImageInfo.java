/*
 * Holds one user's avatar state and loads it in two stages. loadDrawable first tries the saved
 * file for the uid; failing that, it submits a task to the executor that calls getHeadInfo, which
 * sends the stored update time to the avatar endpoint. In onHttpResponse, readJson records the new
 * time and url, and a message of "1" downloads the image, saves it under the uid and decodes it
 * into mHeadImage. The task then posts whatever mHeadImage holds to the caller's ImageCallback
 * through a Handler. setUid and setExecutorService must be called before loading.
 */
package com.alleto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.alleto.net.HttpRequest;
import com.alleto.net.HttpRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class HeadImageInfo implements HttpRequestListener{

	private String mUid;
	private String mUrl;
	private String mUpdateTime;
	private String mPath;
	private	int mRetryTimes = 0;
	private Bitmap mHeadImage;
	private Boolean mIsGetting;
	private HeadImageDataBaseHelper mHeadImageHelper;
	private ExecutorService mExecutorService;
    public static final int MAX_RETRY_TIMES = 5;
    
	public void setHeadUrl(String url){
		mUrl = url;
	}
	public String getHeadUrl(){
		return mUrl;
	}
	public void getHeadInfo(){
		HttpRequest request = new HttpRequest(this);
		// A uid with no row gets one with an empty time, and the request then sends an empty time,
		// as in host/ws/user/avatar?uid=42&time=.
		String time = mHeadImageHelper.getUpdateTime(mUid);
		if(time == null){
			time = "";
			mHeadImageHelper.insertHeadImage(mUid, time);
		}
		String host = ApplicationInfo.getUrl();
		request.setUrl(host+"/ws/user/avatar"
				+"?uid="+mUid+"&time="+time);
		try {
			request.submit();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
		
	public void setUpdateTime(String time){
		mUpdateTime = time;
	}
	public String getUpdateTime(){
		return mUpdateTime;
	}
	public void setUid(String uid){
		mUid = uid;
	}
	public String getUid(){
		return mUid;
	}
	public void setSavePath(String path){
		mPath = path;
	}
	public String getSavePath(String path){
		return mPath;
	}
	public void setHeadImage(Bitmap image){
		mHeadImage = image;
	}
	public Bitmap getHeadImage(){
		return mHeadImage;
	}
	public void setGetting(boolean isGetting){
		mIsGetting = isGetting;
	}
	public boolean isGetting(){
		return mIsGetting;
	}
	
	public int getRetryTimes(){
		return mRetryTimes;
	}
	public void setRetryTimes(int retrytime)
	{
		mRetryTimes = retrytime;
	}
	public void setExecutorService(ExecutorService executorService){
		mExecutorService = executorService;
	}
	public ExecutorService getExecutorService(){
		return mExecutorService;

	}
	/**
	 * Returns the resized saved bitmap at once when the file decodes; otherwise it returns null,
	 * and the image arrives later through imageCallback, possibly as null.
	 */
	public  Bitmap loadDrawable( final ImageCallback imageCallback) {


		String fileName = getFilePath(mUid);
		Bitmap b = BitmapFactory.decodeFile(fileName); 
		if(b!=null) 
		{
		 return resizeBitmap(b);
		}
		else{
			// The Handler binds to the calling thread's Looper, so this must run on a thread that
			// has one, such as the UI thread; the callback runs there.
			final Handler handler = new Handler() { 
				public void handleMessage(Message message) { 
					imageCallback.imageLoaded((Bitmap)message.obj); 
					}
				};
	        mExecutorService.submit( 
	        		new Runnable() { 
	        			public void run() { 	        
	        				getHeadInfo();
	        				// Posts mHeadImage as it stands when getHeadInfo returns, which may be
	        				// the earlier value or null.
	        				Message message = handler.obtainMessage(0, mHeadImage); 
	        		        handler.sendMessage(message);
	        				}
	        			} );
			return null;
			
		}
	}
	/**
	 * Opens the url set by readJson and passes the stream to saveAndDecode; on a bad url or a read
	 * failure the stream is null and the result is null.
	 */
	public Bitmap loadImageFromUrl(){
		
		URL url;
		InputStream in=null;
		try {
			url = new URL(mUrl);
			in = (InputStream) url.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saveAndDecode(in);
	}
	/**
	 * Only a message of "1" triggers a download; "0" or any other value keeps the current image.
	 * Failures clear the getting flag, and the stream and request are released in every case.
	 */
	public void onHttpResponse(HttpRequest request) {
		if (request.getStatusSuccess()) {

			InputStream is = null;

			try {
				//得到输入流
				is = request.getResponseInputStream();
				//得到message，解析json
				String m = readJson(is);
				//判断头像是否更新
				if((m!=null)&&(!m.equals("0")))
				{
					if(m.equals("1"))
					{
						//重新下载头像图片
						 Bitmap b = loadImageFromUrl();
						setHeadImage(b);
					}
				}
			}

			catch (Exception e) {
				
				setGetting(false);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (request != null)
					request.cancel();
			}
		} else {
			setGetting(false);
		}

	}
	
	private String readJson(InputStream is) throws Exception   
	{  

		StringBuilder sb = new StringBuilder();  
		BufferedReader br = new BufferedReader(new InputStreamReader(is)); 

		String rl = br.readLine();  
		while(rl != null)  
		{  
			sb.append(rl);  
			rl = br.readLine();  
		}  
		JSONObject data = new JSONObject(sb.toString());  

		// All three keys must be present or getString throws, which onHttpResponse catches; the
		// time is stored before returning so the next request sends it.
		String message = data.getString("message");  
		String url = data.getString("url");
		String time = data.getString("time");
		mHeadImageHelper.updateHeadImage(getUid(), time);
		setHeadUrl(url);
		setUpdateTime(time);
	    
		return message;  

	}
	/**
	 * The path is relative: sdcard/Alleto/headImage/<uid>/<uid>, so uid 42 gives
	 * sdcard/Alleto/headImage/42/42. The directory is created as a side effect.
	 */
	private String getFilePath(String uid){
		String headPath = "sdcard/Alleto/headImage/"+uid+"/";
		File headImage = new File(headPath);
		if(!headImage.exists())
	    {
			headImage.mkdirs();
	    }
		return headPath+uid;

	}
	/**
	 * Scales uniformly by the smaller ratio so the larger side becomes 30 px. For example, 120x60
	 * gives ratios 0.25 and 0.5, and 0.25 produces 30x15. The source bitmap is recycled only when
	 * width is the limiting side and the scale made a new bitmap.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap)
	{

		int newHeight = 30;
		int newWidth = 30;
		int picWidth = bitmap.getWidth();
		int picHeight = bitmap.getHeight();
		float dValueWidth = (float)newWidth/picWidth;
		float dValueHeight = (float)newHeight/picHeight;
		
		Bitmap newbitmap;
		if(dValueWidth<dValueHeight)
		{

			Matrix matrix=new Matrix();
			matrix.postScale((float)newWidth/picWidth, (float)newWidth/picWidth);

			newbitmap= Bitmap.createBitmap(bitmap, 0, 0,picWidth ,picHeight, matrix,true);
			if(newbitmap != bitmap)
				bitmap.recycle();
		 
		 
		}
		else{
			
			// Equal ratios, as for a square source, take this branch and keep the source bitmap.
			Matrix matrix=new Matrix();
			matrix.postScale((float)newHeight/picHeight, (float)newHeight/picHeight);

			newbitmap= Bitmap.createBitmap(bitmap, 0, 0,picWidth ,picHeight, matrix,true);
		
		 
		}
		
		return newbitmap;
		
	}
	/**
	 * Copies the stream to the uid's file, then decodes and resizes it from disk; a null uid, a
	 * null stream or any exception yields null.
	 */
	private Bitmap saveAndDecode(InputStream is)
	{
		File fout = null; 
	
		boolean useFile = mUid != null; 
		FileOutputStream out = null; 
		String fileName = null;
		try 
		{ 
			if(useFile) 
			{			
					fileName = getFilePath(mUid);
					fout = new File(fileName);
				
				
			} 
			
			out = new FileOutputStream(fout); 
			byte[] buf = new byte[1024];
			int bread; 
			
			if(is != null) 
			{ 
				
				while ((bread = is.read(buf)) != -1) { 
					out.write(buf, 0, bread); 
				} 
			} 
			
			Bitmap b = BitmapFactory.decodeFile(fileName); 
			

			
			 if(b!=null) 
				 {
				  
				 return resizeBitmap(b);
				 }
				 
		   
			else {
				return null;
			}
		}catch (Exception ioe){
			
		} finally{ 
			if(is != null) 
			{ 
				try {
					is.close();
				} catch (IOException e) {
					return null;
				} 
			} 
			if(out != null) { 
				try {
					out.close();
				} catch (IOException e) {
					return null;
				}
			} 
		} 
		
		return null;
	}
	/**
	 * Receives the bitmap posted by loadDrawable's task on the Handler's thread; the value may be
	 * null.
	 */
	public interface ImageCallback { 
		public void imageLoaded(Bitmap imageDrawable); 
		}
	}
