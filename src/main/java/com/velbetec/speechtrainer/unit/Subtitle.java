/*
 * Holds one subtitle line: sentence string id, speaker index and its start time in milliseconds
 * from video start.
 */
package com.velbetec.speechtrainer.unit;

public class Subtitle {
	public final int SentenceStringId;
	public final int SentenceSpeakerIndex;
	public final int SentenceTimingInMillisecondsFromVideoStart; 
	
	public Subtitle(int sentenceId, int speaker, int sentenceStartTime) {
		SentenceStringId = sentenceId;
		SentenceSpeakerIndex = speaker;
		SentenceTimingInMillisecondsFromVideoStart = sentenceStartTime;
	}
}
