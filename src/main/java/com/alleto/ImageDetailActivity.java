/*
 * Shows one image file, passed as the "path" extra, scaled to the screen, with a menu that a tap
 * on the image shows or hides. mImage holds the unscaled bitmap that rotation and saving work on,
 * while the view shows a separately scaled copy. Clip hands the file to CropImage and
 * onActivityResult reloads from the result. Save writes mImage as a new numbered JPEG beside the
 * source, then returns its path as "imagepath" and finishes.
 */
package com.alleto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageDetailActivity extends Activity
{

	private LinearLayout mMenu;
	private ImageView mZoomView;
	private boolean mIsVisible;
	private String mSrcPath;
	/**
	 * Full-size working bitmap; null after clip until a crop result comes back, and the rotate and
	 * save buttons do nothing while it is null.
	 */
	private Bitmap mImage;
	private static final int CLIP_IMAGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imagdetail);

		Bundle bundle = null;
		Intent intent = this.getIntent();
		if (intent != null)
		{
			bundle = intent.getExtras();
			if (bundle != null)
			{
				// Without a "path" extra, mZoomView stays null and setting its click listener
				// below fails.
				if (bundle.containsKey("path"))
				{
					mSrcPath = bundle.getString("path");

					mZoomView = (ImageView) findViewById(R.id.pic);
					// 从文件加载到内存
					FileInputStream is = loadFromFile(mSrcPath);
					if (is != null)
					{
						mImage = BitmapFactory.decodeStream(is, null, null);
						try
						{
							is.close();
						}
						catch (IOException e)
						{

							e.printStackTrace();
						}
					}

					// 2.对图片进行重新拉伸，使得符合屏幕大小
					if (mImage != null)
					{
						Bitmap resized = resizeBitmap(mImage);
						mZoomView.setImageBitmap(resized);
					}
				}
			}
		}

		mMenu = (LinearLayout) findViewById(R.id.menu);
		mMenu.setVisibility(View.GONE);

		// 点击图片显示和隐藏菜单栏
		mZoomView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!mIsVisible)
				{
					mIsVisible = true;
					mMenu.setVisibility(View.VISIBLE);
				}
				else
				{
					mIsVisible = false;
					mMenu.setVisibility(View.GONE);
				}
			}
		});

		Button clip = (Button) findViewById(R.id.clip);
		clip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mImage != null)
				{
					// The full-size bitmap is freed before the cropper opens, so two large copies
					// are not held at once; the scaled copy stays on screen.
					mImage.recycle();
					mImage = null;
				}

				Intent intent = new Intent(ImageDetailActivity.this,
						CropImage.class);
				Bundle extras = new Bundle();
				extras.putString("path", mSrcPath);
				intent.putExtras(extras);
				// 传递必要参数给裁剪图片获取特定大小图片
				startActivityForResult(intent, CLIP_IMAGE);
			}
		});

		Button leftRotate = (Button) findViewById(R.id.leftRoate);
		leftRotate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mImage != null)
				{

					int width = mImage.getWidth();
					int height = mImage.getHeight();
					Matrix matrix = new Matrix();
					// Rotation works on the full-size bitmap, so repeated turns do not compound
					// the screen scaling; an out-of-memory failure keeps the current image and
					// suggests cropping instead.
					matrix.setRotate(-90);
					Bitmap rotateImage = null;
					try
					{
						rotateImage = Bitmap.createBitmap(mImage, 0, 0, width,
								height, matrix, true);
					}
					catch (OutOfMemoryError o)
					{
						Toast.makeText(ImageDetailActivity.this, "图片创建失败,请裁剪",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// 进行重新拉伸
					Bitmap resized = resizeBitmap(rotateImage);

					// The old working bitmap and the old scaled copy shown in the view are both
					// recycled before the new scaled copy is set, and the rotated full-size bitmap
					// becomes mImage.
					mImage.recycle();

					Drawable d = mZoomView.getDrawable();
					if (d != null)
					{
						Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
						if (bitmap != null)
						{
							bitmap.recycle();
						}
					}

					mZoomView.setImageBitmap(resized);
					mImage = rotateImage;
				}
			}
		});

		Button rightRotate = (Button) findViewById(R.id.rightRoate);
		rightRotate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mImage != null)
				{
					int width = mImage.getWidth();
					int height = mImage.getHeight();
					Matrix matrix = new Matrix();
					// Same steps as the left rotation with the opposite angle.
					matrix.setRotate(90);
					Bitmap rotateImage = null;
					try
					{
						rotateImage = Bitmap.createBitmap(mImage, 0, 0, width,
								height, matrix, true);
					}
					catch (OutOfMemoryError o)
					{
						Toast.makeText(ImageDetailActivity.this, "图片创建失败，请裁剪",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// 进行重新拉伸
					Bitmap resized = resizeBitmap(rotateImage);
					mImage.recycle();

					Drawable d = mZoomView.getDrawable();
					if (d != null)
					{
						Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
						if (bitmap != null)
						{
							bitmap.recycle();
						}
					}

					mZoomView.setImageBitmap(resized);
					mImage = rotateImage;
				}

			}
		});

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mImage != null)
					saveOutput(mImage);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode)
		{
		// A cancelled crop brings back the image that the clip button released.
		case RESULT_CANCELED:
			// Reloads the full-size bitmap freed by the clip button; the view keeps the scaled
			// copy it already had.
			mImage = BitmapFactory.decodeFile(mSrcPath);
			break;
		// With RESULT_OK, data is expected to be non-null. The returned path becomes
		// mSrcPath, so the next save lands beside the cropped file.
		case RESULT_OK:
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					String path = extras.getString("imagepath");
					if (mImage != null)
					{
						mImage.recycle();
						mImage = null;
					}

					mImage = BitmapFactory.decodeFile(path);

					Bitmap resized = resizeBitmap(mImage);
					mZoomView.setImageBitmap(resized);

					mSrcPath = path;

				}
			}
		}
	}

	/**
	 * Scales by one factor on both axes, the smaller of target width over bitmap width and target
	 * height over bitmap height, so the whole image fits. The target is the screen's pixel size
	 * times the density: at 480x800 and density 1.5 it is 720x1200, and a 1000x1000 bitmap takes
	 * 0.72, since 0.72 is below 1.2, giving 720x720.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap)
	{

		// 先根据屏幕大小，获取当前手机宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int Bitmap_Width = (int) (dm.widthPixels * density), Bitmap_Height = (int) (dm.heightPixels * density);
		// 获取位图宽度，进行拉伸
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

	private void saveOutput(Bitmap croppedImage)
	{
		// 在当前的文件目录下新建文件，不能在当前文件，不然进行文件覆盖了
		File old = new File(mSrcPath);
		// Saves never overwrite the source; a numbered name is chosen in the same folder.
		File f = new File(old.getParent());
		int num = 0;

		String fileName = old.getName();
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		// Counts up from 1 until a free name is found: for "pic.jpg", "pic-1.jpg" is tried first,
		// and if it exists "pic-2.jpg", and so on. The result always ends in ".jpg", whatever the
		// source extension.
		while (true)
		{
			++num; // pic-1.jpg
			String tempFile = f.toString() + "/" + fileName + "-" + num + ".jpg";
			File testFile = new File(tempFile);
			if (!testFile.exists())
			{
				fileName = fileName + "-" + num + ".jpg";
				break;
			}
		}
		try
		{

			String localSchemeDir = f.toString();
			// mSrcPath is pointed at the new file before the write, so it changes even when
			// addImage reports failure.
			mSrcPath = localSchemeDir+"/" + fileName;
			
			// Only a true result sends RESULT_OK with the new path back to the caller and closes
			// the screen; a false one leaves the screen open.
			boolean isChanged =  addImage(localSchemeDir, fileName, croppedImage);
			if(isChanged)
			{
				
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("imagepath",mSrcPath);
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				croppedImage.recycle();
				finish(); // 保存完后关闭界面
			}

		}
		catch (Exception ex)
		{
			Log.e("TAG", "store image fail, continue anyway", ex);
		}

	}
	
	/**
	 * Writes the bitmap as JPEG at quality 75, creating the folder first if needed. It returns
	 * false only when the output file cannot be opened; a null bitmap still returns true and
	 * leaves an empty file.
	 */
	public boolean addImage(String directory, String filename, Bitmap bitmap)
	{
		OutputStream outputStream = null;
		try
		{
				try
				{
					File dirFile = new File(directory);
					if (!dirFile.exists())
					{
						dirFile.mkdirs(); // create folders along the path
					}
					File f = new File(directory, filename);
					outputStream = new FileOutputStream(f);
				}
				catch (FileNotFoundException ex)
				{
					Log.w("TAG", ex);
					return false;
				}
				catch (IOException ex)
				{
					Log.w("TAG", ex);
					return false;
				}
				
				if (bitmap != null)
				{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
				}
				return true;
		}
		finally
		{
			// Runs on every path, including when opening failed and outputStream is still null.
			Util.closeSilently(outputStream);
		}

	}
	
	/**
	 * Returns null when the file cannot be opened, which onCreate checks before decoding.
	 */
	private FileInputStream loadFromFile(String path)
	{
		File file = new File(path);
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(file);

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return is;

	}
}
