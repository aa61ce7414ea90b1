/*
 * Reads a whole stream into memory and walks the GIF blocks with a shared cursor, m_pos, that u8
 * and u16 advance. A graphic control extension stores disposal, delay and transparency values that
 * apply to the next image only. Each image is drawn onto one persistent full-screen canvas,
 * m_image, after the previous image's disposal has been applied, and the composed canvas becomes a
 * frame. Callers then read the results through getFrame, next and getDelay. clear, which read also
 * calls first, recycles the frames and resets all per-image state.
 */
package com.valdedex.webcore.platform;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a/89a: colour tables, LZW, interlacing, transparency, the
 * disposal methods) into full-size Bitmaps with their delays. A frame count of 0 means the data
 * is not a GIF, and the caller decodes it another way.
 */
public class GIFDecode {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private static final int KMaxCodes = 4096;

	private ArrayList<Bitmap> m_frames = new ArrayList<Bitmap>();
	private ArrayList<Integer> m_delays = new ArrayList<Integer>();
	/**
	 * Current frame for next() and getFrameIndex(); it starts at 0.
	 */
	private int m_index;

	private byte[] m_data;
	private int m_pos;
	private int m_width;
	private int m_height;
	private int[] m_globalTable;
	/**
	 * Canvas of ARGB pixels. Zero is fully transparent. It carries over between frames, so pixels
	 * an image does not touch keep their earlier colour.
	 */
	private int[] m_image;
	/**
	 * Copy of the canvas taken before a disposal-3 image is drawn; the next image starts from this
	 * copy.
	 */
	private int[] m_saved;
	// graphic control extension of the next image
	private int m_dispose;
	private int m_transIndex = -1;
	private int m_delay;
	// the previous image, for its disposal
	private int m_lastDispose;
	private int[] m_lastRect;

	public int read(InputStream is) {
		clear();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				out.write(buf, 0, n);
			m_data = out.toByteArray();
		} catch (IOException e) {
			return STATUS_OPEN_ERROR;
		}
		m_pos = 0;
		// Only the "GIF" signature is checked, not the version. Thirteen bytes is the 6-byte
		// header plus the 7-byte screen descriptor.
		if (m_data.length < 13 || m_data[0] != 'G' || m_data[1] != 'I' || m_data[2] != 'F')
			return STATUS_FORMAT_ERROR;
		m_pos = 6;
		m_width = u16();
		m_height = u16();
		int packed = u8();
		u8(); // background colour index: disposal 2 restores to transparent
		u8(); // pixel aspect ratio
		if ((packed & 0x80) != 0)
			m_globalTable = colorTable(2 << (packed & 7));
		m_image = new int[m_width * m_height];
		// 0x2C starts an image and 0x21 an extension. Any other byte, including the 0x3B trailer,
		// ends parsing.
		while (m_pos < m_data.length) {
			int code = u8();
			if (code == 0x2C) {
				if (!readImage())
					break;
			} else if (code == 0x21) {
				if (u8() == 0xF9) {
					u8(); // block size
					packed = u8();
					m_dispose = (packed >> 2) & 7;
					// The delay is stored in hundredths of a second, so 5 becomes 50 ms.
					m_delay = u16() * 10;
					int trans = u8();
					m_transIndex = (packed & 1) != 0 ? trans : -1;
					u8(); // terminator
				} else
					skipBlocks();
			} else
				break;
		}
		m_data = null;
		// Data that parses but yields no image is also reported as a format error.
		return m_frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
	}

	private boolean readImage() {
		int ix = u16(), iy = u16(), iw = u16(), ih = u16();
		int packed = u8();
		// A local table overrides the global one. If there is no table at all, readImage returns
		// false and the read loop stops.
		int[] table = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : m_globalTable;
		if (table == null || m_pos >= m_data.length)
			return false;
		// dispose of the previous image before drawing this one
		if (m_lastDispose == 2 && m_lastRect != null) {
			for (int y = m_lastRect[1]; y < m_lastRect[1] + m_lastRect[3] && y < m_height; y++)
				for (int x = m_lastRect[0]; x < m_lastRect[0] + m_lastRect[2] && x < m_width; x++)
					m_image[y * m_width + x] = 0;
		} else if (m_lastDispose == 3 && m_saved != null)
			m_image = m_saved.clone();
		// The snapshot is taken before this image draws, so the image after it can undo it.
		if (m_dispose == 3)
			m_saved = m_image.clone();
		byte[] pixels = decodePixels(iw * ih);
		boolean interlaced = (packed & 0x40) != 0;
		int pass = 0, step = 8, line = 0;
		for (int row = 0; row < ih; row++) {
			int y = row;
			if (interlaced) {
				// Interlaced rows arrive in four passes, starting at rows 0, 4, 2, 1 with steps 8,
				// 8, 4, 2. For 10 rows the order is 0,8 then 4 then 2,6 then 1,3,5,7,9.
				while (line >= ih && pass < 3) {
					pass++;
					line = new int[] {0, 4, 2, 1}[pass];
					step = new int[] {8, 8, 4, 2}[pass];
				}
				y = line;
				line += step;
			}
			y += iy;
			if (y >= m_height)
				continue;
			for (int col = 0; col < iw; col++) {
				int x = ix + col;
				int index = pixels[row * iw + col] & 0xFF;
				// Transparent indices, and indices past the table, leave the canvas pixel as it
				// was.
				if (x < m_width && index != m_transIndex && index < table.length)
					m_image[y * m_width + x] = table[index];
			}
		}
		// Each frame is the whole composed canvas, not just the rectangle drawn.
		m_frames.add(Bitmap.createBitmap(m_image, m_width, m_height, Bitmap.Config.ARGB_8888));
		m_delays.add(m_delay);
		m_lastDispose = m_dispose;
		m_lastRect = new int[] {ix, iy, iw, ih};
		// Resetting here means a following image with no control extension has no disposal, no
		// transparency and a delay of 0.
		m_dispose = 0;
		m_transIndex = -1;
		m_delay = 0;
		return true;
	}

	// LZW-decodes the image data sub-blocks into aCount colour indices.
	private byte[] decodePixels(int aCount) {
		int minCodeSize = u8();
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		int size;
		// Joins the data sub-blocks up to the zero-length terminator, trimming a block that runs
		// past the end of the data.
		while (m_pos < m_data.length && (size = u8()) > 0) {
			size = Math.min(size, m_data.length - m_pos);
			blocks.write(m_data, m_pos, size);
			m_pos += size;
		}
		byte[] data = blocks.toByteArray();
		byte[] out = new byte[aCount];
		// A minimum code size outside 1..11 leaves every pixel at index 0.
		if (minCodeSize < 1 || minCodeSize > 11)
			return out;
		// For minCodeSize 2, the clear code is 4, the end code is 5, the first new code is 6, and
		// codes start 3 bits wide.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int available = clear + 2;
		int old = -1;
		short[] prefix = new short[KMaxCodes];
		byte[] suffix = new byte[KMaxCodes];
		byte[] stack = new byte[KMaxCodes + 1];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int datum = 0, bits = 0, first = 0, top = 0, next = 0, outPos = 0;
		while (outPos < aCount) {
			// stack holds one decoded string in reverse order. A new code is read only once the
			// stack is empty, and each pass pops one index.
			if (top == 0) {
				if (bits < codeSize) {
					if (next >= data.length)
						break;
					// Bits are taken least-significant first, as GIF packs them.
					datum |= (data[next++] & 0xFF) << bits;
					bits += 8;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// A code past the next free slot, or the end code, stops decoding; the remaining
				// indices stay 0.
				if (code > available || code == end)
					break;
				if (code == clear) {
					codeSize = minCodeSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					old = -1;
					continue;
				}
				if (old == -1) {
					stack[top++] = suffix[code];
					old = code;
					first = code;
					continue;
				}
				int in = code;
				// A code equal to the next free slot is not in the table yet. It decodes as the
				// previous string followed by that string's first index.
				if (code == available) {
					stack[top++] = (byte) first;
					code = old;
				}
				// Follows prefix links, pushing suffixes, until it reaches a root code.
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				stack[top++] = (byte) first;
				if (available < KMaxCodes) {
					prefix[available] = (short) old;
					suffix[available] = (byte) first;
					available++;
					// The code width grows when the next free slot reaches a power of two. With
					// width 3 and mask 7, reaching slot 8 makes the width 4 and the mask 15.
					// KMaxCodes caps the width at 12 bits.
					if ((available & codeMask) == 0 && available < KMaxCodes) {
						codeSize++;
						codeMask += available;
					}
				}
				old = in;
			}
			out[outPos++] = stack[--top];
		}
		return out;
	}

	private int[] colorTable(int aCount) {
		int[] table = new int[aCount];
		// Each entry is made opaque. If the data runs out, the remaining entries stay 0.
		for (int i = 0; i < aCount && m_pos + 2 < m_data.length; i++, m_pos += 3)
			table[i] = 0xFF000000 | ((m_data[m_pos] & 0xFF) << 16) | ((m_data[m_pos + 1] & 0xFF) << 8) | (m_data[m_pos + 2] & 0xFF);
		return table;
	}

	private void skipBlocks() {
		int size;
		while (m_pos < m_data.length && (size = u8()) > 0)
			m_pos += size;
	}

	private int u8() {
		// Past the end this returns 0 rather than throwing, so truncated data reads as zeros.
		return m_pos < m_data.length ? m_data[m_pos++] & 0xFF : 0;
	}

	private int u16() {
		// GIF stores 16-bit values little-endian.
		return u8() | (u8() << 8);
	}

	public int getFrameCount() {
		return m_frames.size();
	}

	public Bitmap getFrame(int n) {
		return n >= 0 && n < m_frames.size() ? m_frames.get(n) : null;
	}

	/**
	 * Moves to the next frame, back to the first after the last, and returns it.
	 */
	public Bitmap next() {
		// With no frames, m_index stays 0 and getFrame returns null.
		if (m_frames.size() > 0)
			m_index = (m_index + 1) % m_frames.size();
		return getFrame(m_index);
	}

	public int getFrameIndex() {
		return m_index;
	}

	/**
	 * Milliseconds to show frame n; a delay under 20 ms is shown for 100 ms, as browsers do.
	 */
	public int getDelay(int n) {
		int delay = n >= 0 && n < m_delays.size() ? m_delays.get(n) : 0;
		return delay < 20 ? 100 : delay;
	}

	public void clear() {
		// Bitmaps handed out earlier are recycled here, so they cannot be drawn after clear or
		// another read.
		for (Bitmap frame : m_frames)
			frame.recycle();
		m_frames.clear();
		m_delays.clear();
		m_index = 0;
		m_globalTable = null;
		m_saved = null;
		m_lastRect = null;
		m_lastDispose = 0;
		m_dispose = 0;
		m_transIndex = -1;
		m_delay = 0;
	}
}
