/*
 * Peeks at up to three leading bytes to choose the decoding, and pushes back every byte that is
 * not part of a byte-order mark. Reads and close are then forwarded to an InputStreamReader over
 * the same pushback stream.
 */
package com.velbetec.speechtrainer.unit.builders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * A Reader that decodes by the stream's byte-order mark (UTF-8, UTF-16 BE/LE), skipping it, and
 * by the given default encoding when there is none.
 */
public class UnicodeReader extends Reader {
	private final Reader mReader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream stream = new PushbackInputStream(in, 3);
		byte[] bom = new byte[3];
		int read = 0;
		// read may return fewer bytes than asked, so the loop runs until it has three bytes or
		// reaches end of stream; a short stream leaves read below 3.
		for (int n; read < bom.length && (n = stream.read(bom, read, bom.length - read)) > 0;) {
			read += n;
		}
		String encoding = defaultEncoding;
		int bomLength = 0;
		if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		}
		if (read > bomLength) {
			// E.g. FE FF 00 41: three bytes are read, UTF-16BE is chosen with bomLength 2, and the
			// one byte 00 is pushed back to be decoded with the rest; the pushback size of 3
			// covers the case where nothing is skipped.
			stream.unread(bom, bomLength, read - bomLength);
		}
		mReader = new InputStreamReader(stream, encoding);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return mReader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		mReader.close();
	}
}
