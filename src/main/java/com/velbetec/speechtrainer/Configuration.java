/*
 * The read-only set of settings the app uses: server addresses and port, audio recording and
 * playback parameters, codecs, storage path, feature flags and the practice-notification interval.
 * It extends a common configuration type and re-declares getLmsServerAddress from it.
 */
package com.velbetec.speechtrainer;

import com.velbetec.speechtrainer.codecs.CodecFactory;

public interface Configuration extends com.velbetec.common.Configuration {
	String  getSipServerAddress();
	int		getSipServerPort();
	boolean getSoundFxEnabled();
	@Override
	String  getLmsServerAddress();
	String  getStoragePath();
	CodecFactory.CodecType getCodecType();
	CodecFactory.CodecType getSelfRecordType();
	boolean getInFakeMode();
	boolean shouldKeepRecording();
	boolean shouldSendUsageStatistics();

	int  getAudioSamplingRate();
	int  getAudioInputChannelMode();
	int  getAudioInputSource();
	int  getAudioOutputStream();
	int  getAudioOutputChannelMode();
	int  getAudioEncodingFormat();
	int  getNotificationDaysInterval();
	boolean usePaypalSandbox();
}
