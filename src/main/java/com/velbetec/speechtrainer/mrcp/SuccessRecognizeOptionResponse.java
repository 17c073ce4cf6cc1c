/*
 * A recognition result whose cause is always Success. It carries the sentence score and the
 * per-word grades.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;

public class SuccessRecognizeOptionResponse extends RecognizeOptionResponse {

	public SuccessRecognizeOptionResponse(String sentenceText, int sentenceIndex, int sentenceScore, ContentRecognizeResponse.WordGrade[] wordsScores) {
		super(sentenceText, sentenceIndex, CompletionCause.Success);
		this.mSentenceScore = sentenceScore;
		this.mWordsScores = wordsScores;
	}

	private final int mSentenceScore;
	private final ContentRecognizeResponse.WordGrade[] mWordsScores;
	
	public int getSentenceScore() {
		return mSentenceScore;
	}

	/**
	 * Returns the same array the constructor received, so changes made through it are seen by
	 * every holder.
	 */
	public ContentRecognizeResponse.WordGrade[] getWordsScores() {
		return mWordsScores;
	}

}
