/*
 * Takes a photo with the system camera, previews it, and queues it for upload with a text
 * description. onCreate hides the preview, then startCamera picks a timestamped file under
 * external storage and asks the camera app to write there. onActivityResult either shows a
 * 200-pixel preview or closes on cancel. Tapping the preview opens ImageDetailActivity, which may
 * send back another image path that replaces mSrcImgPath. The upload button reads that path,
 * builds a form-style submitData string with the file's size and MD5, and hands it to
 * UpLoadTaskManager before closing.
 */
package com.alleto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alleto.transfer.UpLoadTaskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {

	private static final int REQUEST_CAPTURE_IMAGE = 1;
	private static final int IMAGE_DETAIL = 2;
	/**
	 * startCamera sets mFile and mSrcImgPath to the same capture target. The upload handler
	 * rebuilds mFile from mSrcImgPath, which by then may point at an image chosen in
	 * ImageDetailActivity.
	 */
	private File mFile;
	private EditText mDetail;
	private ImageView mImage;
	private String mSrcImgPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("即拍即发");
		
		mImage = (ImageView) findViewById(R.id.image);
		mDetail = (EditText) findViewById(R.id.detail);
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// finish() returns at once, so the captured file is still deleted. mFile is always
				// set, because startCamera runs in onCreate.
				mFile.delete();
			}
		});
		
		Button upload = (Button) findViewById(R.id.upload);
		upload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String fileTitle = null;
				String photoBrief = null;
				String fileType = null;
				// categoryID, popedom and points are sent as fixed values with every upload.
				int categoryID = 800;
				int popedom = 1;
				int points = 0;
				String md5 = null;
				int fileSize = 0;
				// The name is split at the last slash, then at the first dot, so a path ending in
				// a.b.jpg gives title a and file type b.jpg. Without a dot, the title, brief and
				// type stay null; without a slash, nothing is queued.
				int p = mSrcImgPath.lastIndexOf("/");
				if(p != -1){
					String fileName = mSrcImgPath.substring(p+1);
					int pos = fileName.indexOf(".");
					if(pos != -1){
						String title = fileName.substring(0, pos);
						String brief = mDetail.getText().toString();
						try {
							fileTitle = URLEncoder.encode(title, "UTF-8");
							photoBrief = URLEncoder.encode(brief, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						fileType = fileName.substring(pos+1);
					}
				
					mFile = new File(mSrcImgPath);
					// A missing file leaves fileSize at 0 and md5 at null in the submitted data.
					if (mFile.exists()) {
						fileSize = fileSize(mFile);
						md5 = getMD5(mFile);
					}
					String customerId = UserData.getCustomerID();
				
					// Title and brief are already URL-encoded, while customerId and fileType are
					// joined as they are.
					String submitData = "cid=" + customerId + "&title=" + fileTitle + "&brief=" + photoBrief
							+ "&category=" + categoryID + "&points=" + points + "&popedom=" + popedom
							+ "&filetype=" + fileType + "&filesize=" + fileSize + "&md5=" + md5;
					Toast.makeText(CameraActivity.this, "成功添加任务到任务列表，点击菜单上传管理查看", Toast.LENGTH_SHORT).show();
					UpLoadTaskManager.upload(mSrcImgPath, fileTitle, submitData);
					finish();
				}
			}
		});
		
		mImage.setVisibility(View.GONE);
		mDetail.setVisibility(View.GONE);
		startCamera();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case REQUEST_CAPTURE_IMAGE:
			if(resultCode == Activity.RESULT_OK) {
				mDetail.setVisibility(View.VISIBLE);
				mImage.setVisibility(View.VISIBLE);
				// resizeBitmap needs a non-null bitmap and recycles it, so only the resized copy
				// may be used afterwards.
				Bitmap image = BitmapFactory.decodeFile(mSrcImgPath);
				Bitmap resized= resizeBitmap(image);
				mImage.setScaleType(ImageView.ScaleType.FIT_XY);
				mImage.setImageBitmap(resized);
				
				mImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent i = new Intent(CameraActivity.this, ImageDetailActivity.class);
						Bundle b = new Bundle();
						b.putString("path", mSrcImgPath);
						i.putExtras(b);
						startActivityForResult(i, IMAGE_DETAIL);
					}
				});
				
			} else if(resultCode == Activity.RESULT_CANCELED){
				finish();
			}
			break;
		case IMAGE_DETAIL:
					if(resultCode == Activity.RESULT_OK) {
						Bundle b = data.getExtras();
						if(b != null) {
							mSrcImgPath = b.getString("imagepath");
							mDetail.setVisibility(View.VISIBLE);
							mDetail.setSelection(0);
							
							mImage.setVisibility(View.VISIBLE);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							// The first decode reads only the bounds into options, without pixels,
							// so the height is known before the real decode below.
							BitmapFactory.decodeFile(mSrcImgPath, options);
							options.inJustDecodeBounds = false;
							int h =options.outHeight;
							// 按高度200像素计算采样率
							int sampleSize=(int)(h/200.0f);
							// Truncation gives 6 for a 1200-pixel-high image, which then decodes
							// at 200; images under 200 pixels high give 0, which is raised to 1
							// for full size.
							if(sampleSize<=0)
								sampleSize=1;
								options.inSampleSize=sampleSize; 
							Bitmap image = BitmapFactory.decodeFile(mSrcImgPath,options);
							// The previous preview bitmap is recycled to free its pixels before
							// the new image replaces it.
							Drawable d = mImage.getDrawable();
							if(d!=null){
								Bitmap oldBitmap =((BitmapDrawable)d).getBitmap();
								if(oldBitmap != null){
									oldBitmap.recycle();
								}
							}
							mImage.setScaleType(ImageView.ScaleType.FIT_XY);
							mImage.setImageBitmap(image);
							
							mImage.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									Intent i = new Intent(CameraActivity.this, ImageDetailActivity.class);
									Bundle b = new Bundle();
									b.putString("path", mSrcImgPath);
									i.putExtras(b);
									startActivityForResult(i, IMAGE_DETAIL);
								}
							});
							
						}
					}
					break;
		}
	}
	private void startCamera(){
		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The directory path is built first so mkdirs can create AlleTo/Camera under external
		// storage before the file is named inside it.
		mSrcImgPath = new StringBuilder(String.valueOf(
				Environment.getExternalStorageDirectory().toString()))
				.append("/").append("AlleTo").append("/").append("Camera").append("/").toString();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is the current local time as fourteen digits, followed by .jpg.
		String fileName = new StringBuilder(String.valueOf(
				dateFormat.format(new Date()))).append(".jpg").toString();
		
		File out = new File(mSrcImgPath);
		 if (!out.exists()) {  
             out.mkdirs();  
         }  
		mFile = new File(mSrcImgPath, fileName);
		mSrcImgPath += fileName;
		
		
		// The camera app writes the photo to this file uri instead of returning a thumbnail, which
		// is why onActivityResult decodes mSrcImgPath.
		Uri uri = Uri.fromFile(mFile);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(imageCaptureIntent, REQUEST_CAPTURE_IMAGE);
	}
	
	/**
	 * Scales by the smaller of 200/width and 200/height, so the aspect ratio holds and the longer
	 * side becomes 200. For example, 1600 by 1200 gives a factor of 0.125 and a 200 by 150 result.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap) {
		int newWidth=200;
		int newHeight=200;
		Bitmap resizedBitmap;
		
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float sx = (float)newWidth/width;
		float sy = (float)newHeight/height;
		if(sx < sy) {
			Matrix matrix = new Matrix();
			matrix.postScale(sx, sx);
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			bitmap.recycle();
		} else {
			Matrix matrix = new Matrix();
			matrix.postScale(sy, sy);
			resizedBitmap = Bitmap.createBitmap(bitmap,0 , 0, width, height,matrix, true);
			bitmap.recycle();
		}
		return resizedBitmap;
	}
	
	/**
	 * 生成文件的md5校验值
	 * @param file
	 * @return
	 */
	public static String getMD5(File file)
	{
		FileInputStream fis = null;
		try {
			// Reads the file in 8192-byte chunks into the digest and returns 32 lowercase hex
			// characters, or null on a read error or missing algorithm; the stream is closed in
			// finally either way.
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int length = -1;
			while ((length = fis.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}
			return bytesToString(md.digest());
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}finally{
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * 将字节数组转换为十六进制字符串
	 * @param data
	 * @return
	 */
	private static String bytesToString(byte[] data) {
	   char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f'};
		char[] temp = new char[data.length*2];
		for (int i=0; i<data.length; i++) {
		byte b = data[i];
		// A byte is sign-extended when shifted, so the mask keeps only its high four bits; for
		// example, 0xAB, which is negative, still gives a, then b.
		temp[i*2] = hexDigits[b >>> 4 & 0x0f];
		temp[i*2+1] = hexDigits[b & 0x0f];
		}
		return new String(temp);
	}
	
	/**
	 * 生成文件的总长度
	 * @param f
	 * @return
	 */
	private int fileSize( File f){
		// Uses the stream's available count as the file length, and returns 0 when the file is
		// missing or opening or reading fails.
		int s = 0;
		if (f.exists()) {
			try {
				FileInputStream fis = null;
				fis = new FileInputStream(f);
				s = fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s;
	}
}
