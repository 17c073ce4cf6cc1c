/*
 * Simulates an MRCP recognizer with random delays and outcomes, without any network traffic.
 * recognizeRequest walks through the phases of a real session: a short wait, a streaming-required
 * callback carrying the given RTP socket, another wait, a start-of-input callback, and then a
 * random result after a delay that grows with sentence length. Every wait goes through waitForIt
 * on a shared monitor. stopRecognize and close zero mStartOfRequest and wake that monitor, so a
 * pending wait reports failure and the request ends as MrcpClientDead.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.rtp.RtpSocket;

import java.io.IOException;
import java.util.ArrayList;

public class FakeMrcpClient implements NetworkedRecognizer {

    private final static String TAG = "SP_ST FMrcp";

    private  MrcpClient.MrcpClientEventsListner mListener = null;

    private final RtpSocket mSocket;

    /**
     * waitForIt sleeps on this monitor, and stopRecognize and close notify it to cut a wait short.
     */
    private final Object mWaiter = new Object();

    /**
     * Non-zero while a request runs; stopRecognize and close reset it to zero, which waitForIt
     * reads as an aborted request.
     */
    private long mStartOfRequest = 0;

    // Creation counts as activity, as it does for the real client.
    private long mLastRequestTime = System.currentTimeMillis();

    public FakeMrcpClient(RtpSocket socket){
        mSocket = socket;
    }

    @Override
    public RecognizeOptionResponse recognizeRequest(RecognizeOption[] options) throws IOException {

        mStartOfRequest = System.currentTimeMillis();
        mLastRequestTime = mStartOfRequest;

        RecognizeOptionResponse result;

        // Simulating the delay before the in-progress phase
        int inProgressWaitSpan = TrainerApplication.getApplicationRandomizer().nextInt(500);
        // Waits 100 to 599 ms, since nextInt(500) yields 0 to 499.
        boolean success = waitForIt(inProgressWaitSpan+100);

        if (!success){
            result = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
        }
        else {

            // The listener is optional; without one the phases still run, but no one is asked to
            // stream audio.
            if (mListener != null)
                mListener.onMrcpAudioStreamingRequired(mSocket);

            // Sending back in-progress

            int startOfInputWaitSpan = TrainerApplication.getApplicationRandomizer().nextInt(1000)+500;
            // Waits 500 to 1499 ms before reporting start of input.
            success = waitForIt(startOfInputWaitSpan);
            if (!success) {
                result = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
            }
            else {

                if (mListener != null)
                    mListener.onMrcpRecognizeStartOfInput();

                int minimumRecognizeTimeSpan = getMinimumRecognizeTimeSpan();
                // The result is not checked here. If a stop arrives during this wait,
                // mStartOfRequest stays zero, so the next wait in generateResponse returns false,
                // except in the no-input branch, which does not wait.
                waitForIt(minimumRecognizeTimeSpan);

                result = generateResponse(options);
            }
        }

        return result;
    }

    protected int getMinimumRecognizeTimeSpan(){
        return 3000;
    }

    protected RecognizeOptionResponse generateResponse(RecognizeOption[] options){

        RecognizeOptionResponse response;

        // type is 0 to 99: values 0 to 2 (3%) fake a failed recognition, 3 (1%) a no-input timeout
        // and 4 to 99 (96%) a success. The failure and success branches index options, so they
        // need a non-empty array.
        int type = TrainerApplication.getApplicationRandomizer().nextInt(100);

        if (type < 3){

            int waitSpan = calculateSentenceDelay(options[0]);

            SpLog.i(TAG, "Faking MrcpCantRecognize in "+waitSpan+"ms...");

            boolean successfulWait = waitForIt(waitSpan);
            if (!successfulWait)
                response = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
            else
                response = new FailedRecognizeOptionResponse(CompletionCause.MrcpCantRecognize);
        }
        else if (type < 4){    // No input

            SpLog.i(TAG, "Faking MrcpCantRecognize ");

            response = new FailedRecognizeOptionResponse(CompletionCause.MrcpNoInputTimeout);
        }
        else{

            // Picks the recognized option at random, while the delay below is still computed from
            // options[0].
            RecognizeOption option = options[ TrainerApplication.getApplicationRandomizer().nextInt(options.length)];

            // Simulating a natural delay by returning the recognize result only after some time.
            int waitSpan = calculateSentenceDelay(options[0]);

            SpLog.i(TAG, "Faking success "+type+" in "+waitSpan+"ms...");

            boolean successfulWait = waitForIt(waitSpan);

            if (!successfulWait)
                response = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
            else {

                String pronuanced = option.getOriginalSentence();

                int sentenceId = option.getSentenceIndex();

                // The overall score is 1 to 4.
                int score = TrainerApplication.getApplicationRandomizer().nextInt(4) + 1;

                ContentRecognizeResponse.WordGrade[] wordGrades = randomizeWordsScores(score, option.getOriginalSentence());

                response = new SuccessRecognizeOptionResponse(pronuanced, sentenceId, score, wordGrades);
            }
        }

        return response;
    }

    protected int calculateSentenceDelay(RecognizeOption option){
        // Aims at about 4.2 characters per second, minus the fixed wait already spent after start
        // of input. A 42-character sentence gives 10000 - 3000 = 7000 ms; a 10-character one gives
        // 2380 - 3000 = -620, which is raised to the 100 ms floor.
        int waitSpan =  (int) (1000 * ((float) option.getOriginalSentence().length() / 4.2f)) - getMinimumRecognizeTimeSpan();

        SpLog.d(TAG, "calculateSentenceDelay with length "+option.getOriginalSentence().length()+" will require "+waitSpan+"ms");

        if (waitSpan < 100)
            waitSpan = 100;

        return waitSpan;
    }

    /**
     * Returns true when the full span elapsed or an interrupt ended the wait, and false when
     * stopRecognize or close zeroed mStartOfRequest. Callers here pass at least 100 ms, so
     * Object.wait(0), which waits until notified, is never reached.
     */
    protected boolean waitForIt(int waitSpan){

        try {
            synchronized (mWaiter) {
                mWaiter.wait(waitSpan);
            }

            return mStartOfRequest > 0;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Gives each space-separated word targetScore or targetScore minus one, because nextInt(2) - 1
     * is -1 or 0, and uses that value for both score and confidence. With a target of 3, each word
     * gets 2 or 3.
     */
    protected ContentRecognizeResponse.WordGrade[] randomizeWordsScores(int targetScore, String originalSentence){
        String[] words = originalSentence.split(" ");

        ArrayList<ContentRecognizeResponse.WordGrade> list = new ArrayList<>();

        for (String word : words) {
            int variation = TrainerApplication.getApplicationRandomizer().nextInt(2) - 1;

            int wordScore = targetScore + variation;
            if (wordScore > 4)
                wordScore = 4;

            list.add(new ContentRecognizeResponse.WordGrade(word, wordScore, wordScore));
        }

        return list.toArray(new ContentRecognizeResponse.WordGrade[0]);
    }

    @Override
    public void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listener) {
        mListener = listener;
    }

    @Override
    public void stopRecognize() {

        // Sleeps 500 to 999 ms before releasing any waiting request.
        int delay = TrainerApplication.getApplicationRandomizer().nextInt(500) + 500;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Unblocking
        mStartOfRequest = 0;
        synchronized (mWaiter){
            mWaiter.notifyAll();
        }
    }

    @Override
    public void close() {
        // Sleeps 50 to 149 ms, then aborts a pending wait the same way stopRecognize does.
        int delay = TrainerApplication.getApplicationRandomizer().nextInt(100) + 50;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Unblocking
        mStartOfRequest = 0;
        synchronized (mWaiter){
            mWaiter.notifyAll();
        }
    }

    @Override
    public boolean isIdleEnough() {

        // True once more than 180000 ms (three minutes) have passed since construction or the last
        // recognizeRequest.
        long timeSinceLastRequest = System.currentTimeMillis() - mLastRequestTime;
        return timeSinceLastRequest > 1000 * 60 * 3;
    }

    @Override
    public void performKeepAlive() throws IOException {

        // Only sleeps 50 to 99 ms and never throws the declared IOException.
        int delay = TrainerApplication.getApplicationRandomizer().nextInt(50) + 50;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
