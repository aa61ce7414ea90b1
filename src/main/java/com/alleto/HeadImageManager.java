package com.alleto;

import android.content.Context;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps one avatar per uid as a file under the sdcard path, asks the server whether it changed,
 * and downloads and resizes it when told to.
 */
public class HeadImageManager implements HttpRequestListener
{

	private ExecutorService mExecutorService;
	private HeadImageDataBaseHelper mHeadImageHelper;
	
	private ConcurrentHashMap<String, HeadImageInfo> mImageCache;
	/**
	 * Maps each outstanding request to its uid, because onHttpResponse only receives the request
	 * and needs it to find which user the reply is for.
	 */
	private ConcurrentHashMap<HttpRequest, String> mRequestUids;

	public HeadImageManager(Context context)
	{
		mHeadImageHelper = new HeadImageDataBaseHelper(context);
		setExecutorService(Executors.newFixedThreadPool(5));
		mImageCache = new ConcurrentHashMap<String, HeadImageInfo>();
		mRequestUids = new ConcurrentHashMap<HttpRequest, String>();
	}

	public void setExecutorService(ExecutorService executorService)
	{
		this.mExecutorService = executorService;
	}

	public ExecutorService getExecutorService()
	{
		return mExecutorService;
	}

	/**
	 * If the file on disk decodes, the resized bitmap is returned at once. Otherwise this returns
	 * null and imageCallback gets the bitmap later on the thread that called this.
	 */
	public Bitmap loadDrawable(final String uid,
			final ImageCallback imageCallback)
	{

		String fileName = getFilePath(uid);
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		if (bitmap != null)
		{
			//如果原来文件已经存在且条件没有变化
			return resizeBitmap(bitmap);
		}

		// The no-argument Handler binds to the calling thread's Looper, so this method must be
		// called from a thread that has one.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				imageCallback.imageLoaded((Bitmap) message.obj);
			}

		};

		mExecutorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// One ask per uid at a time: a row drawn again asks again, and its answer must
				// come after the first one's, which it reads back from the cache.
				synchronized (uid.intern())
				{
				getHeadInfo(uid);
				// This reads the entry that readJson put into the cache for this uid while
				// handling the server reply; with no reply there is none, and no image.
				HeadImageInfo imageInfo = mImageCache.get(uid);
			    Bitmap headImage = imageInfo == null ? null : imageInfo.getHeadImage();
				Message message = handler.obtainMessage(0, headImage);
				handler.sendMessage(message);
				}
			}

		});
		return null;

	}
	
	/**
	 * A uid with no stored time gets a row with an empty time, and the request is sent as e.g.
	 * host + "/ws/user/avatar?uid=42&time=".
	 */
	public void getHeadInfo(String uid)
	{
		HttpRequest request = new HttpRequest(this);
		mRequestUids.put(request,uid);

		String time = mHeadImageHelper.getUpdateTime(uid);
		if (time == null)
		{
			time = "";
			mHeadImageHelper.insertHeadImage(uid,time );
		}
		String host = ApplicationInfo.getUrl();
		request.setUrl(host + "/ws/user/avatar?uid=" + uid + "&time="
				+ time);
		try
		{
			request.submit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates the per-uid directory as a side effect. For uid "42" this gives the relative path
	 * "sdcard/Alleto/headImage/42/42".
	 */
	private String getFilePath(String uid)
	{
		String path = "sdcard/Alleto/headImage/" + uid + "/";
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdirs();
		}
		return path + uid;
	}
	
	/**
	 * Scales to fit inside 30x30 with the aspect ratio kept, using the smaller of the two ratios.
	 * For 60x120 the ratios are 0.5 and 0.25, so the scale is 0.25 and the result is 15x30.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap)
	{

		int Bitmap_Width = 30, Bitmap_Height = 30;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Bitmap resized = null;
		if ((float) Bitmap_Width / width < (float) Bitmap_Height / height)
		{
			Matrix matrix = new Matrix();
			float scaleWidth = (float) Bitmap_Width / width;
			float scaleHeight = (float) Bitmap_Width / width;
			matrix.postScale(scaleWidth, scaleHeight);
			resized = Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);

			// The source is recycled only in this branch, and only when the scale made a new bitmap.
			if (resized != bitmap)
				bitmap.recycle();
		}
		else
		{
			Matrix matrix = new Matrix();
			float scaleWidth = (float) Bitmap_Height / height;
			float scaleHeight = (float) Bitmap_Height / height;
			matrix.postScale(scaleWidth, scaleHeight);
			resized = Bitmap.createBitmap(bitmap, 0, 0, width, height,
					matrix, true);
		}
		return resized;
	}
	
	public interface ImageCallback
	{
		public void imageLoaded(Bitmap imageBitmap);
	}

	/**
	 * The reply "0" means nothing is to be done and "1" means download the avatar. Any exception
	 * is swallowed, and the stream is closed in finally.
	 */
	@Override
	public void onHttpResponse(HttpRequest request)
	{
		InputStream is = null;
		if (request.getStatusSuccess())
		{
			try
			{
				is = request.getResponseInputStream();
				//1，先获取对应的用户id
				String uid = null;
				if(mRequestUids.containsKey(request))
				{
					uid = mRequestUids.get(request);
				}
				//2,进行json解析
				String message = readJson(is,uid);
				if(message != null && !message.equals("0"))
				{
					if(message.equals("1"))
					{
						//下载头像
						Bitmap b = loadImageFromUrl(uid);
						// A failed download forgets the time, so the next ask downloads again.
						if (b == null)
							mHeadImageHelper.updateHeadImage(uid, "");
						HeadImageInfo imageInfo = mImageCache.get(uid);
						imageInfo.setHeadImage(b);
					}
				}
				
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (is != null)
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						return;
					}
				if (request != null)
				{
					request.cancel();
				}
			}

		}
	}
	
	/**
	 * Takes the URL from the cache entry that readJson stored. If there is none or the open fails,
	 * a null stream goes to saveAndDecode.
	 */
	public Bitmap loadImageFromUrl(String uid)
	{
		String url = null;
		if(mImageCache.containsKey(uid))
		{
			HeadImageInfo imageInfo = mImageCache.get(uid);
			url = imageInfo.getHeadUrl();
		}

		URL imageUrl;
		InputStream in = null;
		try
		{
			imageUrl = new URL(url);
			in = (InputStream) imageUrl.getContent();
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return saveAndDecode(in, uid);
	}
	
	/**
	 * The reply must hold "message", "url" and "time", because getString throws if any is missing.
	 * The stored time and the cache entry's url and time are replaced before message is returned,
	 * even when it is "0"; the entry keeps the image that an earlier answer saved.
	 */
	private String readJson(InputStream is,String uid) throws Exception
	{
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = reader.readLine();
		while (line != null)
		{
			builder.append(line);
			line = reader.readLine();
		}

		JSONObject jsonObject = new JSONObject(builder.toString());
		String message = jsonObject.getString("message");
		String url = jsonObject.getString("url");
		String time = jsonObject.getString("time");
		mHeadImageHelper.updateHeadImage(uid, time);
		HeadImageInfo imageInfo = mImageCache.containsKey(uid) ? mImageCache.get(uid) : new HeadImageInfo();
		imageInfo.setHeadUrl(url);
		imageInfo.setUpdateTime(time);
		imageInfo.setUid(uid);
		mImageCache.put(uid, imageInfo);
		return message;
		
	}
	
	/**
	 * Returns null whenever the file cannot be written or decoded, and exceptions are swallowed.
	 * The file is opened even when is is null.
	 */
	private Bitmap saveAndDecode(InputStream is, String uid)
	{
		
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		String fileName = null;
		File fileStore = null;
		FileOutputStream fos = null;
		try
		{
			
			if (uid != null)
			{
				fileName = getFilePath(uid);
				fileStore = new File(fileName);
			}

			fos = new FileOutputStream(fileStore);
			int ch = 0;
			if (is != null)
			{
				// Writes only ch bytes, because a read may fill less than the buffer.
				while ((ch = is.read(buffer)) != -1)
				{
					// 这个循环按照read的字节，因为尺寸变动
					fos.write(buffer, 0, ch);
				}
			}

			Bitmap b = BitmapFactory.decodeFile(fileName);
			if(b != null)
			{
				return resizeBitmap(b);
			}

		}
		catch (Exception e)
		{
			
		}

		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					return null;
				}

			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					return null;
				}
			}
		}
		return null;
	}

}
