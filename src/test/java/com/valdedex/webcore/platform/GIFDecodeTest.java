/*
 * Reads an animated GIF from the test pages folder with GIFDecode. It checks frame count, size,
 * row order after interlacing, compositing over a transparent frame, frame delay and the
 * wrap-around of next(). A stream that is not GIF must then report a format error and clear the
 * frames.
 */
package com.valdedex.webcore.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

/** Decoding the stand-in's animated GIF (ImageMagick's encoder: interlaced, transparent frame). */
@RunWith(RobolectricTestRunner.class)
public class GIFDecodeTest {

	@Test
	public void decodesFramesDelaysInterlaceAndTransparency() throws Exception {
		GIFDecode gif = new GIFDecode();
		assertEquals(GIFDecode.STATUS_OK, gif.read(new FileInputStream("stubs/pages/blog.portal.example/mzp/img/anim.gif")));
		assertEquals(3, gif.getFrameCount());
		Bitmap gradient = gif.getFrame(0);
		assertEquals(24, gradient.getWidth());
		// interlaced rows land in order: red at the top, blue at the bottom
		assertEquals(0xE5, (gradient.getPixel(3, 0) >> 16) & 0xFF, 8);
		assertEquals(0xE5, gradient.getPixel(3, 23) & 0xFF, 8);
		for (int y = 1; y < 24; y++)
			assertTrue((gradient.getPixel(3, y) >> 16 & 0xFF) <= (gradient.getPixel(3, y - 1) >> 16 & 0xFF));
		assertEquals(0xFF43A047, gif.getFrame(1).getPixel(0, 0));
		// the third frame draws a circle and leaves the second frame where it is transparent
		assertEquals(0xFFFDD835, gif.getFrame(2).getPixel(12, 12));
		assertEquals(0xFF43A047, gif.getFrame(2).getPixel(0, 0));
		assertEquals(200, gif.getDelay(1));
		// next() advances from frame 0 and returns the new frame; after the last frame it wraps
		// back to 0.
		assertSame(gif.getFrame(1), gif.next());
		gif.next();
		assertSame(gif.getFrame(0), gif.next());
		assertEquals(0, gif.getFrameIndex());

		assertEquals(GIFDecode.STATUS_FORMAT_ERROR, gif.read(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'})));
		// A failed read leaves none of the earlier frames behind.
		assertEquals(0, gif.getFrameCount());
	}
}
