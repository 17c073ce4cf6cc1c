/*
 * Fans each recorded audio buffer out to two consumers: this worker's thread polls ShortsBuffer
 * items from the input worker's ready queue, puts each one on an encoding queue and a
 * little-endian byte copy on a disk queue, then wakes waiters on a shared monitor. Two inner
 * producer threads block on that monitor and hand out items from their own queue. When no
 * recording arrives for two rounds in a row, low-level noise fills the gap. shouldRun turns false
 * 30 seconds after start, or once the input worker stops working.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class takes input produced from {@code AudioInputWorker} and splits it into two outputs of
 * data: a {@code ShortsBuffer} output ({@link #getAudioData()}) and a {@code BytesBuffer} copy of
 * the same samples ({@link #getBytesData()}).
 */
public class AudioDataSplitter extends WorkerBase {
    private static final String TAG = "SP_ST DataSplitter";

    /**
     * Hands out the byte copies queued in mDiskQueue, and keeps running only while both its own
     * base check and the outer splitter's shouldRun hold.
     */
    private class BytesWorker extends ProducerWorkerBase<BytesBuffer> {

        @Override
        protected void onThreadStart() { }

        @Override
        protected void onThreadEnd() { }

        @Override
        protected String getThreadName() { return "BytesSpliter"; }
        
        @Override
        protected boolean shouldRun() {
            return super.shouldRun() && AudioDataSplitter.this.shouldRun();
        }

        @Override
        protected BytesBuffer produceItem() {
            BytesBuffer result = null;
            if (shouldRun()) {
                result = mDiskQueue.poll();
                if (result == null) {
                    synchronized (mMonitor) {
                        try {
                            // The emptiness check is made while holding mMonitor, and threadJob
                            // adds to the queue before it notifies under the same monitor. So a
                            // buffer added after the poll is seen here and the wait is skipped,
                            // instead of the notification being missed.
                            if (mDiskQueue.isEmpty() && shouldRun()) mMonitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // After waking, calls itself to poll again; null comes back only once
                    // shouldRun is false at one of these checks.
                    result = produceItem();
                }
            }
            return result;
        }
    }

    /**
     * Mirror of BytesWorker for the ShortsBuffer items in mEncodingQueue, with the same
     * wait-and-retry loop.
     */
    private class ShortsWorker extends ProducerWorkerBase<ShortsBuffer> {

        @Override
        protected void onThreadStart() { }

        @Override
        protected void onThreadEnd() { }

        @Override
        protected String getThreadName() { return "ShortsSpliter"; }
        
        @Override
        protected boolean shouldRun() {
            return super.shouldRun() && AudioDataSplitter.this.shouldRun();
        }

        @Override
        protected ShortsBuffer produceItem() {
            ShortsBuffer result = null;
            if (shouldRun()) {
                result = mEncodingQueue.poll();
                if (result == null) {
                    synchronized (mMonitor) {
                        try {
                            if (mEncodingQueue.isEmpty() && shouldRun()) mMonitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    result = produceItem();
                }
            }
            return result;
        }
        
    }

    private final AudioInputWorker mAudioInput;
    
    private final ConcurrentLinkedQueue<ShortsBuffer> mEncodingQueue;

    /**
     * Shared by threadJob and stop, which notifyAll, and by both providers, which wait on it while
     * their queue is empty.
     */
    private final Object mMonitor = new Object();
    private final ConcurrentLinkedQueue<BytesBuffer> mDiskQueue;
    
    private final ShortsWorker mMyShortsProvider;
    private final BytesWorker mMyBytesProvider;
    private long mStartTime;
    /**
     * True after one round that found no recorded buffer and waited; the next empty round then
     * makes noise instead of waiting again. Cleared whenever a real or noise buffer is queued.
     */
    private boolean mStuckInRecord;

    public AudioDataSplitter(AudioInputWorker audioInput) {
        mAudioInput = audioInput;
        mEncodingQueue = new ConcurrentLinkedQueue<ShortsBuffer>();
        mDiskQueue = new ConcurrentLinkedQueue<BytesBuffer>();
        
        mMyShortsProvider = new ShortsWorker();
        mMyBytesProvider = new BytesWorker();
    }
    
    @Override 
    protected boolean shouldRun() {
        // Runs for at most 30 seconds from start.
        boolean limitTimeNotPassed = System.currentTimeMillis() - mStartTime < (30 * 1000);
        // Example: started at time T, a call at T + 30000 ms gives false whatever the other checks
        // say.
        return limitTimeNotPassed && super.shouldRun() && mAudioInput.isWorking();
    }

    public ProducerWorker<ShortsBuffer> getAudioData() {
        return mMyShortsProvider;
    }

    public ProducerWorker<BytesBuffer> getBytesData() {
        return mMyBytesProvider;
    }

    @Override
    public void start() {
        // Set before any thread is started here, since shouldRun measures from it; left at 0 the
        // elapsed time would exceed 30 s and shouldRun would be false.
        mStartTime = System.currentTimeMillis();
        super.start();
        mMyShortsProvider.start();
        mMyBytesProvider.start();
        mStuckInRecord = false;
    }

    @Override
    protected void onThreadStart() {
        
    }

    @Override
    protected void onThreadEnd() {
        
    }

    @Override
    protected void threadJob() {
        ShortsBuffer bufferToEncode = mAudioInput.getItemsReadyQueue().poll();
        if (bufferToEncode == null) {
            if (mStuckInRecord) {
                // Fill a buffer with low-level noise.
                SpLog.w(TAG, "No recorded buffer. Waited too much. Filling with random.");
                // 9600 samples with values from -50 to 49, since nextInt(100) gives 0 to 99.
                bufferToEncode = ShortsBuffer.allocate(9600);
                bufferToEncode.setArrayUsedLength(9600);
                short[] shorts = bufferToEncode.getArray();
                for (int i=0; i<shorts.length; i++) {
                    shorts[i] = (short) (TrainerApplication.getApplicationRandomizer().nextInt(100) - 50);
                }
            } else {
                SpLog.w(TAG, "No recorded buffer. Waiting...");
                synchronized (mAudioInput.getQueueMonitor()) {
                    try {
                        mStuckInRecord = true;
                        // Waits up to 600 ms or until the input worker notifies its monitor; this
                        // round queues nothing and the next threadJob call polls again.
                        mAudioInput.getQueueMonitor().wait(600);
                    } catch (InterruptedException e) {
                        SpLog.exception(TAG, e);
                    }
                }
            }
        }
        if (bufferToEncode != null) {
            mStuckInRecord = false;
            mEncodingQueue.add(bufferToEncode);
            
            // Both queues get the same samples: the ShortsBuffer itself for encoding and a
            // separate byte array for disk.
            mDiskQueue.add(createByteBuffer(bufferToEncode));
            
            synchronized (mMonitor) {
                mMonitor.notifyAll();
            }
        }
    }

    /***
     * Duplicates {@code ShortsBuffer} into a fully equal {@code BytesBuffer}.
     */
    private BytesBuffer createByteBuffer(ShortsBuffer array) {
        // Two bytes per used sample; e.g. 9600 shorts give a 19200-byte buffer.
        int shortsCount = array.getArrayUsedLength();
        BytesBuffer diskBuffer = BytesBuffer.allocate(shortsCount * 2);
        diskBuffer.setArrayUsedLength(shortsCount * 2);
        short[] sourceArray = array.getArray();
        byte[] buffer = diskBuffer.getArray();
        convertShortsToBytes(shortsCount, sourceArray, buffer);
        return diskBuffer;
    }

    @Override
    public void stop() {
        super.stop();
        // Wakes any provider blocked in produceItem so it re-checks shouldRun rather than staying
        // blocked.
        synchronized (mMonitor) {
            mMonitor.notifyAll();
        }
        SpLog.d(TAG, "Waiting for shorts provider to die...");
        mMyShortsProvider.stop();
        SpLog.d(TAG, "Waiting for bytes provider to die...");
        mMyBytesProvider.stop();
    }

    /**
     * Writes each sample little-endian, low byte first: 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE)
     * becomes 0xFE, 0xFF. targetArray needs at least shortsCount * 2 bytes.
     */
    public static void convertShortsToBytes(int shortsCount, short[] sourceArray, byte[] targetArray) {
        for (int i = 0; i < shortsCount; i++) {
            short toBreak = sourceArray[i];
            targetArray[i * 2] = (byte) (toBreak & 0xff);
            targetArray[i * 2 + 1] = (byte) ((toBreak >>> 8) & 0xff);
        }
    }

    @Override
    protected String getThreadName() {
        return "DataSpliter";
    }

}
