/*
 * openWavContainer writes the RIFF header before the samples, with sizes for an expected data
 * length. Once the real length is known, resetWavSize overwrites the two size fields in place and
 * leaves the stream's position where it was.
 */
package com.velbetec.speechtrainer.workers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Writes the 44-byte header of a PCM WAV file and patches its sizes once the data is written.
 */
public class WaveWriter {
	private static final int HEADER_LENGTH = 44;

	private final long mChannels;
	private final int mSampleRate;
	private final int mBitsPerSample;

	public WaveWriter(long channels, int sampleRate, int bitsPerSample) {
		mChannels = channels;
		mSampleRate = sampleRate;
		mBitsPerSample = bitsPerSample;
	}

	public void openWavContainer(FileOutputStream out, long dataBytes) throws IOException {
		// Bytes per sample frame: 2 channels of 16 bits give 4, so a 44100 Hz rate writes a byte
		// rate of 176400.
		int blockAlign = (int) (mChannels * mBitsPerSample / 8);
		ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 1000 data bytes give 1036.
		header.put(new byte[] { 'R', 'I', 'F', 'F' }).putInt((int) (dataBytes + HEADER_LENGTH - 8));
		header.put(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' }).putInt(16);
		header.putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate);
		header.putInt(mSampleRate * blockAlign).putShort((short) blockAlign).putShort((short) mBitsPerSample);
		header.put(new byte[] { 'd', 'a', 't', 'a' }).putInt((int) dataBytes);
		out.write(header.array());
	}

	public void resetWavSize(FileOutputStream out, long dataBytes) throws IOException {
		FileChannel channel = out.getChannel();
		long position = channel.position();
		ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		size.putInt(0, (int) (dataBytes + HEADER_LENGTH - 8));
		// Writes the RIFF size at offset 4. The absolute putInt left the buffer's position at 0
		// and this write moves it to 4, hence the rewind before the data size goes to offset 40.
		channel.write(size, 4);
		size.putInt(0, (int) dataBytes);
		size.rewind();
		channel.write(size, 40);
		// Restores the position so later sample writes continue at the end.
		channel.position(position);
	}
}
