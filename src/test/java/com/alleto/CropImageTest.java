/*
 * Writes a 200x100 JPEG, opens ImageDetailActivity on its path, presses clip and captures the
 * intent it starts. Each check then builds CropImage from that captured intent. One drags the crop
 * rectangle and saves; the other cancels and saves from the detail screen instead.
 */
package com.alleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	private File mPicture;
	private Activity mDetail;
	private Intent mCrop;

	/** A 200x100 JPEG shown in the image detail screen, whose clip button starts the crop. */
	@Before
	public void setUp() throws Exception {
		mPicture = new File(Environment.getExternalStorageDirectory(), "AlleTo/pic.jpg");
		mPicture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(mPicture);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		intent.putExtra("path", mPicture.getPath());
		mDetail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		mDetail.findViewById(R.id.clip).performClick();
		// Robolectric records the started intent rather than launching it, so CropImage is built
		// from it by hand.
		mCrop = shadowOf(mDetail).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), mCrop.getComponent().getClassName());
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static BitmapFactory.Options size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the header, filling outWidth and outHeight without
		// decoding pixels.
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	private static int readJpegMagic(String path) throws Exception {
		byte[] head = java.nio.file.Files.readAllBytes(new File(path).toPath());
		// Packs the first three bytes big-endian; every JPEG begins FF D8 FF.
		return (head[0] & 0xFF) << 16 | (head[1] & 0xFF) << 8 | head[2] & 0xFF;
	}

	@Test
	public void savesTheResizedRectangleAsANewJpeg() throws Exception {
		Activity crop = Robolectric.buildActivity(CropImage.class, mCrop).setup().get();
		// The crop view is found as the first child of the save button's grandparent, so this
		// depends on the layout.
		View view = ((ViewGroup) crop.findViewById(R.id.save).getParent().getParent()).getChildAt(0);
		// The rectangle starts as the middle half, (50,25)-(150,75); its bottom-right corner is
		// dragged past the image's corner, where it stops.
		float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
		// The image is scaled to fit the view and centred. For a 400x400 view the scale is 2 and
		// the image spans 400x200, so left is 0 and top is 100.
		float left = (view.getWidth() - 200 * scale) / 2, top = (view.getHeight() - 100 * scale) / 2;
		// Presses exactly on the rectangle's bottom-right corner, mapped into view coordinates.
		touch(view, MotionEvent.ACTION_DOWN, left + 150 * scale, top + 75 * scale);
		touch(view, MotionEvent.ACTION_MOVE, view.getWidth(), view.getHeight());
		touch(view, MotionEvent.ACTION_UP, view.getWidth(), view.getHeight());
		crop.findViewById(R.id.save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String path = shadowOf(crop).getResultIntent().getStringExtra("imagepath");
		// The crop is saved next to the original under a "-1" suffix, leaving pic.jpg untouched.
		assertEquals(new File(mPicture.getParent(), "pic-1.jpg").getPath(), path);
		BitmapFactory.Options options = size(path);
		assertEquals(0xFFD8FF, readJpegMagic(path));
		// The corner stops at (200,100), so the rectangle from (50,25) is 150 by 75.
		assertEquals(150, options.outWidth);
		assertEquals(75, options.outHeight);
	}

	@Test
	public void aCancelledCropLeavesTheImageToSave() {
		Activity crop = Robolectric.buildActivity(CropImage.class, mCrop).setup().get();
		crop.findViewById(R.id.ouit).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

		// Feeds the cancel back to the detail screen, whose save still returns the original
		// full-width picture.
		shadowOf(mDetail).receiveResult(mCrop, Activity.RESULT_CANCELED, null);
		mDetail.findViewById(R.id.save).performClick();
		assertTrue(mDetail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mDetail).getResultCode());
		String path = shadowOf(mDetail).getResultIntent().getStringExtra("imagepath");
		assertEquals(200, size(path).outWidth);
	}
}
