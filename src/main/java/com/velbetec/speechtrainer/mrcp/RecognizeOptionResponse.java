/*
 * Adds the completion cause to a recognize option. The sentence text still goes through
 * RecognizeOption's normalization.
 */
package com.velbetec.speechtrainer.mrcp;

public class RecognizeOptionResponse extends RecognizeOption {

	private final CompletionCause mCompletionCause;

	protected RecognizeOptionResponse(String sentenceText, int sentenceIndex, CompletionCause completionCause) {
		super(sentenceText, sentenceIndex);
		mCompletionCause = completionCause;
	}

	public CompletionCause getCompletionCause(){
		return mCompletionCause;
	}
	
}
