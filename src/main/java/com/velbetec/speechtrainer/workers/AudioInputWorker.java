package com.velbetec.speechtrainer.workers;

import android.media.AudioRecord;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This *ProducerWorker* provides audio information. There are two states of recording. 
 * 
 * #1. No actual recording is being done, unless the calling code demands it by calling {@see #start}.
 * This is the state in which the recorder works all the time. 
 * 
 * #2. Recording is happening, and may be stopped by calling {@see #stop()}.
 */
public class AudioInputWorker implements ProducerWorker<ShortsBuffer> {
    private static final String TAG = "SP_ST AudioInputWorker";

    /**
     * Level sampling reads every 8th sample. It takes the peak of the first 32 strided samples
     * (256 raw samples) and records a level at step 32. It then idles until step 160 and restarts,
     * so one cycle spans 161 steps, or 1288 raw samples.
     */
    private static final int LEVEL_SAMPLES_STEP_COUNT = 8;
    private static final int LEVEL_SAMPLES_IN_COUNT = 32;
    private static final int LEVEL_SAMPLES_SKIP_COUNT = 160;


    /**
     * These fields are static, so every instance and getLastAudioLevel() share them.
     */
    private static boolean msAudioLevelResetted = true;
    private static int msAudioLevelCellIndex = 0;
    // Holds the last 5 values of audio level, as a ratio between the maximal sample value
    // and 32767.
    private static final int LEVEL_CALC_SAMPLES = 5;
    private static final double[] msLastAudioLevel = new double[LEVEL_CALC_SAMPLES];
    private static int msAudioSampleCellIndex = 0;
    private static double msMaximumSampleLevel = 0f;


    private enum WhatToDoWithFrame {
        EnqueueForward, EnqueueForLater, Discard
    }

    // Used to sleep a while, and notifyAll when a new buffer is ready for processing.
    private final Object mMonitor = new Object();

    // If true, then data shall be enqueued forward for processing. Otherwise, data shall be read
    // and discarded.
    private volatile boolean mSaveToQueue = false;

    private volatile boolean mRecording = false;

    private volatile boolean mWorking = false;

    private final AudioReaderThread mAudioReaderThread;

    private final ConcurrentLinkedQueue<ShortsBuffer> mBuffersToWrite;

    private final ConcurrentLinkedQueue<ShortsBuffer> mBuffersForLater;

    private Worker.OnFinishedListener mFinishedListener;

    public AudioInputWorker() {
        mAudioReaderThread = new AudioReaderThread();
        mBuffersToWrite = new ConcurrentLinkedQueue<ShortsBuffer>();
        mBuffersForLater = new ConcurrentLinkedQueue<ShortsBuffer>();
    }

    @Override
    public void start() {
        // Recording begins at once, but frames are discarded until startQueue() is called.
        mSaveToQueue = false;
        mRecording = true;
        mWorking = true;
        mAudioReaderThread.start();
    }

    /**
     * Starts saving audio data recorded. The recording is happening all the time, so no need to
     * call it from the thread working with this worker. Releasing data must be done elsewhere;
     * the worker holds a {@code ConcurrentLinkedQueue} containing the ready audio data.
     */
    public void startQueue() {
        SpLog.d(TAG, "Starting audio queue saving");
        // Clearing drops buffers left over from an earlier session before saving starts again.
        mBuffersToWrite.clear();
        mBuffersForLater.clear();

        if (!msAudioLevelResetted) {
            for (int i = 0; i < msLastAudioLevel.length; i++) {
                msLastAudioLevel[i] = 0d;
            }
            msAudioLevelResetted = true;
        }
        mSaveToQueue = true;
    }

    /**
     * Stops saving audio data recorded, but keeps recording and discard any data recorded until
     * {@code startQueue} is called again.
     */
    public void stopQueue() {
        SpLog.d(TAG, "Stopping audio queue saving");
        mSaveToQueue = false;
        mBuffersToWrite.clear();
        mBuffersForLater.clear();
    }

    public boolean isWorkingQueue() {
        return mSaveToQueue;
    }

    @Override
    public void stop() {
        // Only clears the flag. The reader thread leaves its loop after the current read returns,
        // and join() waits for it to release the recorder and fire the finished listener.
        mRecording = false;
        try {
            mAudioReaderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
 
    @Override
    public boolean isWorking() {
        return mWorking;
    }

    @Override
    public ConcurrentLinkedQueue<ShortsBuffer> getItemsReadyQueue() {
        return mBuffersToWrite;
    }

    @Override
    public Object getQueueMonitor() {
        return mMonitor;
    }

    /**
     * The state machine driving the recording. Implemented as a simple state correlated with data
     * flags.
     */
    private WhatToDoWithFrame whatToDoWithFrame() {
        if (!mSaveToQueue) {
            return WhatToDoWithFrame.Discard;
        }
        return mSaveToQueue ? WhatToDoWithFrame.EnqueueForward : WhatToDoWithFrame.EnqueueForLater;
    }

    @Override
    public void setOnFinishedListener(Worker.OnFinishedListener listener) {
        mFinishedListener = listener;
    }

    private void fireOnFinished() {
        Worker.OnFinishedListener listner = mFinishedListener;
        if (listner != null) {
            listner.onWorkerFinished();
        }
    }
 
 
    private class AudioReaderThread extends Thread {

        @Override
        public void run() {
            super.run();

            for (int i = 0; i < msLastAudioLevel.length; i++) {
                msLastAudioLevel[i] = 0d;
            }
            msAudioLevelResetted = true;

            // Audio priority keeps reads frequent enough that the recorder's internal buffer does
            // not overrun.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            AudioRecord record;
            final int minBufferSize = AudioRecord.getMinBufferSize(
                    TrainerApplication.getConfig().getAudioSamplingRate(), 
                    TrainerApplication.getConfig().getAudioInputChannelMode(), 
                    TrainerApplication.getConfig().getAudioEncodingFormat());
            int correctedBufferSize = fixMinBufferSize(minBufferSize);
            // The recorder's internal buffer is four poll sizes, so it can hold several reads
            // while this thread is busy.
            int bufferSize = correctedBufferSize * 4;
            int bufferToPollSize = correctedBufferSize;

            SpLog.i(TAG, String.format("About to start audio recording from source %d, sampling rate %d, channels %d, audio format %d, buffer size %d, poll buffer size %d", 
                    TrainerApplication.getConfig().getAudioInputSource(), 
                    TrainerApplication.getConfig().getAudioSamplingRate(), 
                    TrainerApplication.getConfig().getAudioInputChannelMode(), 
                    TrainerApplication.getConfig().getAudioEncodingFormat(), 
                    bufferSize, bufferToPollSize)); 

            // Keep creating recorders until one initializes or recording is stopped.
            record = createAudioRecorder(bufferSize);
            // Retries every 100 ms. If stop() ends the retries first, the failed recorder is
            // released, mWorking is cleared and the finished listener is called before returning.
            while (mRecording && (record.getState() == AudioRecord.STATE_UNINITIALIZED)) {
                SpLog.w(TAG, "Failed to initialize audio recorder! Trying again...");
                record.release();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                record = createAudioRecorder(bufferSize);
            }
            if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
                SpLog.w(TAG, "Failed to initialize audio recorder!!!");
                record.release();
                mWorking = false;
                synchronized (mMonitor) {
                    mMonitor.notifyAll();
                }
                fireOnFinished();
                return;
            }

            record.startRecording();

            long readBuffers = 0;
            short[] buffer;

            try {
                while (mRecording) {
                    ShortsBuffer res = ShortsBuffer.allocate(bufferToPollSize);
                    buffer = res.getArray();
                    // The short[] overload of read returns the number of shorts read. Zero and
                    // negative error codes are skipped below.
                    int numShortsRead = record.read(buffer, res.getArrayOffset(), bufferToPollSize);

                    // Might not get the full buffer requested, maybe only some, pardon:
                    if (numShortsRead > 0) {
                        res.setArrayUsedLength(numShortsRead);
                        readBuffers++;
                        switch (whatToDoWithFrame()) {
                        case EnqueueForward:
                            // Buffers held back earlier are sent first, so samples stay in order.
                            while (mBuffersForLater.size() > 0) {
                                addBufferToForwardQueue(mBuffersForLater.poll());
                            }
                            addBufferToForwardQueue(res);
                            // Wakes consumers waiting on getQueueMonitor(), such as
                            // AudioDataSplitter.
                            synchronized (mMonitor) {
                                mMonitor.notifyAll();
                            }
                            break;
                        case EnqueueForLater:
                            mBuffersForLater.add(res);
                            break;
                        case Discard:
                            break;
                        }
                    }
                }

            } finally {
                // Runs whenever the read loop ends. It releases the recorder, clears mWorking and
                // wakes waiting consumers so they see the end.
                for (int i = 0; i < msLastAudioLevel.length; i++) {
                    msLastAudioLevel[i] = 0d;
                }
                msAudioLevelCellIndex = 0;

                SpLog.d(TAG,
                        String.format("Done recording. Got %d recorded buffers.", readBuffers));
                record.stop();
                record.release();
                mWorking = false;
                synchronized (mMonitor) {
                    mMonitor.notifyAll();
                }
    
                fireOnFinished();
            }
        }

        protected void addBufferToForwardQueue(ShortsBuffer buffer) {
            calculateAudioLevel(buffer);
            mBuffersToWrite.add(buffer);
        }

        private int fixMinBufferSize(final int minBufferSize) {
            // Rounds up to a multiple of 640, with 640 as the minimum. E.g. a minimum of 1000
            // gives ceil(1.5625) = 2, so 1280, and a recorder buffer of 5120.
            double currentMin = Math.max(minBufferSize, 80 * 8d);
            double blockCount = currentMin / (80d * 8d);
            int correctedBufferSize = (int) Math.ceil(blockCount) * (80 * 8);
            return correctedBufferSize;
        }

        private AudioRecord createAudioRecorder(int bufferSize) {
            return new AudioRecord(
                    TrainerApplication.getConfig().getAudioInputSource(), 
                    TrainerApplication.getConfig().getAudioSamplingRate(),
                    TrainerApplication.getConfig().getAudioInputChannelMode(),
                    TrainerApplication.getConfig().getAudioEncodingFormat(),
                    bufferSize);
        }

        private void calculateAudioLevel(ShortsBuffer buffer) {
            // The first buffer after a reset starts a fresh sampling window.
            if (msAudioLevelResetted) {
                msAudioSampleCellIndex = 0;
                msMaximumSampleLevel = 0f;
            }

            // The window position is static, so a cycle carries across buffers, but the stride
            // restarts at each buffer's offset.
            int bufferCellIndex = buffer.getArrayOffset();
            int maxBufferCellIndex = buffer.getArrayUsedLength() + bufferCellIndex;
            short[] buff = buffer.getArray();

            while (bufferCellIndex < maxBufferCellIndex) {
                if (msAudioSampleCellIndex < LEVEL_SAMPLES_IN_COUNT) {
                    // Signed comparison, so only positive peaks count. The result is a ratio up to
                    // 1.0 against Short.MAX_VALUE.
                    msMaximumSampleLevel = Math.max(buff[bufferCellIndex], msMaximumSampleLevel);
                } else if (msAudioSampleCellIndex == LEVEL_SAMPLES_IN_COUNT) {
                    double currentLevel = (msMaximumSampleLevel / Short.MAX_VALUE);

                    // After a reset, the first level fills all five slots so the average does not
                    // start from zeros.
                    if (msAudioLevelResetted) {
                        for (int i = 0; i < msLastAudioLevel.length; i++) {
                            msLastAudioLevel[i] = currentLevel;
                        }
                        msAudioLevelResetted = false;
                        msAudioLevelCellIndex = 0;
                    } else {
                        // Ring buffer of LEVEL_CALC_SAMPLES slots, overwritten oldest first.
                        msLastAudioLevel[msAudioLevelCellIndex % LEVEL_CALC_SAMPLES] = currentLevel;
                        msAudioLevelCellIndex++;
                    }
                } else if (msAudioSampleCellIndex >= LEVEL_SAMPLES_SKIP_COUNT) {
                    msMaximumSampleLevel = 0f;
                    // -1 becomes 0 after the increment below, starting the next cycle.
                    msAudioSampleCellIndex = -1;
                }

                msAudioSampleCellIndex++;
                bufferCellIndex += LEVEL_SAMPLES_STEP_COUNT;
            }
        }
    }

    /**
     * @return the smoothly calculated audio level. It's a floating-point value between 0..1. To get
     *         the value as a percentage, simply multiply by 100.
     */
    public static double getLastAudioLevel() {
        double sampleLevel = 0D;

        // Averages the first min(5, msAudioLevelCellIndex) slots, or all slots while the index is 0.
        int indexMax = Math.min(msLastAudioLevel.length, msAudioLevelCellIndex);
        if (indexMax == 0) {
            indexMax = msLastAudioLevel.length;
        }
        for (int i = 0; i < indexMax; i++) {
            sampleLevel += msLastAudioLevel[i];
        }

        sampleLevel /= indexMax;
        return sampleLevel;
    }

    /**
     * Returns the image resource ID to the view showing the sound level, according to the
     * latest captured sound level see {@link #getLastAudioLevel()}.<br>
     * 
     * @return resource ID to the image describing the current audio level.
     */
    public static int getInputAudioLevelResourceId() {

        // use a growth curve of power 1/4 and range from 0 to 12 levels
        final int level = (int) (12 * Math.pow(AudioInputWorker.getLastAudioLevel(), 0.25D));

        // E.g. a level of 0.0625 gives 12 * 0.5 = 6. A level of 1.0 gives 12, which the default
        // case covers.
        switch (level) {
        case 0:
            return R.drawable.sentence_bar_empty;

        case 1:
            return R.drawable.sentence_feedback_1;

        case 2:
            return R.drawable.sentence_feedback_2;

        case 3:
            return R.drawable.sentence_feedback_3;

        case 4:
            return R.drawable.sentence_feedback_4;

        case 5:
            return R.drawable.sentence_feedback_5;

        case 6:
            return R.drawable.sentence_feedback_6;

        case 7:
            return R.drawable.sentence_feedback_7;

        case 8:
            return R.drawable.sentence_feedback_8;

        case 9:
            return R.drawable.sentence_feedback_9;

        case 10:
            return R.drawable.sentence_feedback_10;

        case 11:
            return R.drawable.sentence_feedback_11;

        default:
            return R.drawable.sentence_feedback_12;
        }
    }
}
