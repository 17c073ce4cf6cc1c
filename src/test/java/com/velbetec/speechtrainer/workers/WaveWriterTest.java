/*
 * Writes a WAV container header, 600 data bytes, patches the header sizes, then writes two more
 * bytes, and checks each header field and that the patch left the stream positioned after the
 * data.
 */
package com.velbetec.speechtrainer.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class WaveWriterTest {
	@Test
	public void headerIsPatchedWithTheSizeOfTheDataWritten() throws Exception {
		File file = File.createTempFile("wave", ".wav");
		file.deleteOnExit();
		WaveWriter writer = new WaveWriter(1L, 16000, 16);
		FileOutputStream out = new FileOutputStream(file);
		// The size given here is overwritten: the header ends up with resetWavSize's 600.
		writer.openWavContainer(out, 1024L);
		out.write(new byte[600]);
		writer.resetWavSize(out, 600);
		out.write(new byte[] { 1, 2 });
		out.close();

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 44 header bytes plus 600 data bytes plus the two written after the patch.
		assertEquals(44 + 602, wav.limit());
		assertArrayEquals("RIFF".getBytes(), slice(wav, 0));
		assertEquals(36 + 600, wav.getInt(4));
		assertArrayEquals("WAVE".getBytes(), slice(wav, 8));
		assertArrayEquals("fmt ".getBytes(), slice(wav, 12));
		assertEquals(16, wav.getInt(16));
		assertEquals(1, wav.getShort(20));
		assertEquals(1, wav.getShort(22));
		assertEquals(16000, wav.getInt(24));
		assertEquals(32000, wav.getInt(28));
		// Block align 2: one channel of 16-bit samples.
		assertEquals(2, wav.getShort(32));
		assertEquals(16, wav.getShort(34));
		assertArrayEquals("data".getBytes(), slice(wav, 36));
		assertEquals(600, wav.getInt(40));
		// the patch keeps the stream's position: later bytes follow the data
		assertEquals(1, wav.get(644));
	}

	/**
	 * Reads four bytes at an absolute offset without moving the buffer's position.
	 */
	private static byte[] slice(ByteBuffer buffer, int offset) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = buffer.get(offset + i);
		}
		return bytes;
	}
}
