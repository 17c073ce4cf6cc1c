/*
 * Fakes speech recognition for a presentation. Each recognize call picks an option through a
 * fixed, repeating sequence of indices and waits a delay computed for that option. It then returns
 * either a failure or a success with a random sentence score and word scores. The sequence
 * restarts when more than 90 seconds have passed since the previous request, so each new run of
 * the presentation replays the same order.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.rtp.RtpSocket;

/**
 * A fake MRCP client to be used as recognizer in the presentation.
 */
public class PresentationMrcpClient extends FakeMrcpClient {

	private static final String TAG = "SP_ST PrsntMrcp";
	private static long MAX_REMEBERING_TIME_SPAN = 90*1000;	//one and a half minute
	/**
	 * Read in turn by a position that grows on each call, giving option indices 1, 0, 1, 1, then 1
	 * again.
	 */
	private int[] mSpokenSentenceIndex = {1,0, 1,1}; //option indices faked in turn
	private int mSpokenSentenceIndexIndex = 0;
	private long mLastRecRequest = 0l;

	public PresentationMrcpClient(RtpSocket mrcpRtpSocket) {
		super(mrcpRtpSocket);
		mSpokenSentenceIndexIndex = 0;
	}
	
	@Override
	protected RecognizeOptionResponse generateResponse(RecognizeOption[] options) {
		
		// The first call always resets, because mLastRecRequest starts at 0. A request 100 s after
		// the previous one restarts at index 1, while one 30 s later continues the sequence.
		if (mLastRecRequest+MAX_REMEBERING_TIME_SPAN < System.currentTimeMillis())
			mSpokenSentenceIndexIndex = 0; //reset
		mLastRecRequest = System.currentTimeMillis();
			
		// The modulo keeps the position in range as the counter keeps growing, so the fifth call
		// uses position 4 % 4 = 0, which is index 1.
		int currentIndex = mSpokenSentenceIndex[mSpokenSentenceIndexIndex%mSpokenSentenceIndex.length];
		mSpokenSentenceIndexIndex++;
		// With only one option, the scripted index 1 is clamped to 0.
		if (currentIndex >= options.length)
			currentIndex = options.length-1; //last option
		RecognizeOption recognizedOption = options[currentIndex];

		final RecognizeOptionResponse response;
		int sentenceDelay = calculateSentenceDelay(recognizedOption);

		SpLog.i(TAG, "Faking success "+currentIndex+" in "+sentenceDelay+"ms...");
		// If waitForIt returns false, the response is a failure with cause MrcpClientDead and
		// carries no score.
		if (!waitForIt((sentenceDelay)))
			response = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
		else {
			String sentence = recognizedOption.getOriginalSentence();
			int index = recognizedOption.getSentenceIndex();
			int sentenceScore = TrainerApplication.getApplicationRandomizer().nextInt(3)+2; //grade between 2-4
			SpLog.i(TAG, "Faking presentation success with score "+sentenceScore+" for sentence "+index);
			ContentRecognizeResponse.WordGrade[] wordsScores = randomizeWordsScores(sentenceScore, recognizedOption.getOriginalSentence());
			response = new SuccessRecognizeOptionResponse(sentence, index, sentenceScore, wordsScores);
		}
		return response;
	}
	

	@Override
	protected int getMinimumRecognizeTimeSpan() {
		return 6*1000;	// 6 seconds
	}

}
