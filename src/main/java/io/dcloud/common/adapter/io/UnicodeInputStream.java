/*
 * Wraps a stream so that the first read skips a leading UTF-8, UTF-16 or UTF-32 byte order mark
 * and returns the data after it. The check runs once, on the first read; the default encoding is
 * only stored and reported.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * 读取时跳过开头的BOM（UTF-8 / UTF-16 / UTF-32）
 */
public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream mIn;
	private final String mDefaultEnc;
	private boolean mInited = false;

	public UnicodeInputStream(InputStream in, String defaultEnc) {
		// Pushback capacity of 4 allows every probed byte to be returned to the stream.
		mIn = new PushbackInputStream(in, 4);
		mDefaultEnc = defaultEnc;
	}

	private void init() throws IOException {
		if (mInited) {
			return;
		}
		// Marked before reading, so the probe never runs twice even if this read throws.
		mInited = true;
		byte[] bom = new byte[4];
		int n = mIn.read(bom, 0, 4);
		int skip;
		// The four-byte UTF-32 marks are tested before the two-byte ones because the UTF-32
		// little-endian mark begins with the UTF-16 little-endian mark.
		if (n >= 4 && ((bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF)
				|| ((bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0))) {
			skip = 4;
		} else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && (((bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) || ((bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE))) {
			skip = 2;
		} else {
			skip = 0;
		}
		if (n > skip) {
			// Pushes back only the bytes after the mark, e.g. an 8-byte file starting with a
			// 3-byte UTF-8 mark gives n 4 and skip 3, so one byte goes back. At end of stream n is
			// -1 and nothing is pushed back.
			mIn.unread(bom, skip, n - skip);
		}
	}

	public String getDefaultEncoding() {
		return mDefaultEnc;
	}

	@Override
	public int read() throws IOException {
		init();
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		init();
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
