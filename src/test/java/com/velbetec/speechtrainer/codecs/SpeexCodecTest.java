/*
 * Waits for the app's initializer to finish, then checks that the codec factory gives the Speex
 * codec with 640-byte raw frames (320 16-bit samples). It encodes two consecutive frames of a 440
 * Hz sine at 16 kHz and expects each compressed length to be between 1 and 112 bytes.
 */
package com.velbetec.speechtrainer.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexCodecTest {
	@Test
	public void theStartsCodecEncodesOneWidebandFrameIntoTheDeclaredSize() {
		assertTrue(AppHost.idleUntil(() -> TrainerApplication.getIniter().isInitializationDone(), 20000));
		Codec codec = CodecFactory.createCodec();
		assertTrue(codec instanceof SpeexJni);
		assertEquals(640, codec.getRawInputFrameBytesSize());
		short[] frames = new short[320 * 2];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		}
		byte[] encoded = new byte[codec.getCompressedFrameBytesSize()];
		int first = codec.encode(frames, 0, encoded, 1);
		// The second call starts at sample offset 320, so it encodes the second half of the
		// 640-sample buffer.
		int second = codec.encode(frames, 320, encoded, 1);
		assertTrue(first > 0 && first <= 112);
		assertTrue(second > 0 && second <= 112);
	}
}
