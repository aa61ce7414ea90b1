/*
 * Lets the user choose a rectangle on the image decoded from the "path" extra and saves that part
 * as a new JPEG. onCreate decodes the file, puts a CropView over the bitmap and wires the quit and
 * save buttons. CropView owns the rectangle in bitmap pixels and maps both drawing and touches
 * through one fit-and-centre scale. save reads that rectangle back through mCrop. An image that
 * cannot be decoded ends the activity at once with RESULT_CANCELED.
 */
package com.alleto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片: shows the image of the "path" extra with a crop rectangle. Dragging inside the
 * rectangle moves it, dragging an edge or a corner resizes it. Save writes the rectangle as a new
 * JPEG beside the original ("name-N.jpg", the first free N) and returns its path as "imagepath";
 * quit returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private String mSrcPath;
	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSrcPath = getIntent().getExtras().getString("path");
		// decodeFile returns null for a missing or undecodable file, which the check below
		// handles.
		mBitmap = BitmapFactory.decodeFile(mSrcPath);
		if (mBitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The crop view fills the screen above the buttons of the crop layout.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.crop, null);
		mCropView = new CropView(this, mBitmap);
		// Index 0 puts the view before the buttons, and height 0 with weight 1 gives it all the
		// height the buttons leave.
		layout.addView(mCropView, 0, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		setContentView(layout);

		Button quit = (Button) findViewById(R.id.ouit);
		quit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		Rect r = new Rect();
		// roundOut widens the float edges outward to whole pixels, e.g. left 10.4 and right 50.2
		// become 10 and 51. Since the touch limits keep mCrop within 0..w and 0..h, the rounded
		// rectangle stays inside the bitmap for createBitmap.
		mCropView.mCrop.roundOut(r);
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());

		File src = new File(mSrcPath);
		String name = src.getName();
		// dot > 0 leaves a name such as ".jpg" whole instead of cutting it down to an empty
		// string.
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		File out;
		int num = 0;
		// Counts up from 1 until a name is free: if photo-1.jpg exists, photo-2.jpg is written.
		// The extension is always ".jpg", whatever the source had.
		do {
			out = new File(src.getParent(), name + "-" + ++num + ".jpg");
		} while (out.exists());

		FileOutputStream os = null;
		boolean saved;
		try {
			os = new FileOutputStream(out);
			// Quality 75; compress returns false when it cannot write the stream.
			saved = cropped.compress(Bitmap.CompressFormat.JPEG, 75, os);
		} catch (IOException e) {
			saved = false;
		} finally {
			Util.closeSilently(os);
			// The cropped bitmap is recycled whether or not the compress succeeded.
			cropped.recycle();
		}
		// On failure the activity stays open, so the user can try again.
		if (!saved) {
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("imagepath", out.getPath());
		intent.putExtras(extras);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Draws the bitmap fitted and centred, shades what lies outside the crop rectangle, and moves
	 * or resizes the rectangle by touch. The rectangle is kept in bitmap pixels.
	 */
	static class CropView extends View {
		/**
		 * Screen pixels around an edge that still grab it.
		 */
		private static final int TOUCH = 24;
		/**
		 * MOVE is used only on its own, while the edge bits combine: a top-left corner grab is
		 * LEFT|TOP = 6.
		 */
		private static final int MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;
		private final Bitmap mBitmap;
		final RectF mCrop;
		private final Paint mPaint = new Paint();
		/**
		 * Stays 0 when the touch started outside the grab area, and then ACTION_MOVE changes
		 * nothing.
		 */
		private int mDrag;
		/**
		 * Where in the rectangle a move grabbed it.
		 */
		private float mGrabX, mGrabY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			mBitmap = bitmap;
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			// Starts as a centred rectangle half the bitmap's size: a 400x300 bitmap gives 100,75
			// to 300,225.
			mCrop = new RectF(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f);
		}

		private float scale() {
			// The smaller ratio makes the whole bitmap fit: a 480x800 view and a 960x640 bitmap
			// give min(0.5, 1.25) = 0.5.
			return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = scale();
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			canvas.save();
			// Centres the scaled bitmap: in the example above it is drawn 480x320, offset by 0
			// horizontally and (800-320)/2 = 240 vertically.
			canvas.translate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
			canvas.scale(scale, scale);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			// Above and below, the bands span the full width; left and right, they span only
			// between top and bottom, so no area is shaded twice.
			canvas.drawRect(0, 0, w, mCrop.top, mPaint);
			canvas.drawRect(0, mCrop.bottom, w, h, mPaint);
			canvas.drawRect(0, mCrop.top, mCrop.left, mCrop.bottom, mPaint);
			canvas.drawRect(mCrop.right, mCrop.top, w, mCrop.bottom, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			// Dividing by scale keeps the border 2 screen pixels wide once the canvas scale is
			// applied.
			mPaint.setStrokeWidth(2 / scale);
			mPaint.setColor(0xFFFF8C00);
			canvas.drawRect(mCrop, mPaint);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float scale = scale();
			int w = mBitmap.getWidth(), h = mBitmap.getHeight();
			// The touch in bitmap pixels.
			float x = (event.getX() - (getWidth() - w * scale) / 2) / scale;
			float y = (event.getY() - (getHeight() - h * scale) / 2) / scale;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// TOUCH converted to bitmap pixels: at scale 0.5 an edge grabs within 48 pixels.
				float slop = TOUCH / scale;
				mDrag = 0;
				// A touch more than slop outside the rectangle leaves mDrag 0 but is still
				// consumed.
				if (x < mCrop.left - slop || x > mCrop.right + slop || y < mCrop.top - slop || y > mCrop.bottom + slop)
					return true;
				// Left is tested before right, so on a rectangle narrower than twice slop the left
				// edge wins; top wins over bottom the same way. A corner sets one horizontal and
				// one vertical bit.
				if (Math.abs(x - mCrop.left) < slop)
					mDrag |= LEFT;
				else if (Math.abs(x - mCrop.right) < slop)
					mDrag |= RIGHT;
				if (Math.abs(y - mCrop.top) < slop)
					mDrag |= TOP;
				else if (Math.abs(y - mCrop.bottom) < slop)
					mDrag |= BOTTOM;
				// A touch inside but away from the edges moves the whole rectangle; the grab
				// offset keeps the same point of it under the finger.
				if (mDrag == 0) {
					mDrag = MOVE;
					mGrabX = x - mCrop.left;
					mGrabY = y - mCrop.top;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				// The rectangle stays inside the bitmap and at least one pixel wide and high.
				if (mDrag == MOVE) {
					// Clamps the new left and top to 0..w-width and 0..h-height, so the size is
					// kept and the rectangle stays within the bitmap.
					float left = Math.max(0, Math.min(x - mGrabX, w - mCrop.width()));
					float top = Math.max(0, Math.min(y - mGrabY, h - mCrop.height()));
					mCrop.offsetTo(left, top);
				}
				if ((mDrag & LEFT) != 0)
					mCrop.left = Math.max(0, Math.min(x, mCrop.right - 1));
				if ((mDrag & RIGHT) != 0)
					mCrop.right = Math.min(w, Math.max(x, mCrop.left + 1));
				if ((mDrag & TOP) != 0)
					mCrop.top = Math.max(0, Math.min(y, mCrop.bottom - 1));
				if ((mDrag & BOTTOM) != 0)
					mCrop.bottom = Math.min(h, Math.max(y, mCrop.top + 1));
				invalidate();
				return true;
			}
			// Up, cancel and other actions are consumed too; mDrag keeps its value until the next
			// ACTION_DOWN resets it.
			return true;
		}
	}
}
