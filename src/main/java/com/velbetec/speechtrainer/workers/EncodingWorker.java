/*
 * Turns raw PCM sample buffers from an upstream producer into codec-compressed frames on its own
 * worker thread. Each produceItem call polls one input buffer, cuts it into whole codec frames and
 * encodes each into a new BytesBuffer. Each encoded frame is queued through addItemToQueue, which
 * wakes anything waiting on this worker's monitor. When the input queue is empty, it waits on the
 * input worker's monitor and tries again.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;
import com.velbetec.speechtrainer.codecs.Codec;
import com.velbetec.speechtrainer.codecs.CodecDetails;
import com.velbetec.speechtrainer.codecs.CodecFactory;

public class EncodingWorker extends ProducerWorkerBase<BytesBuffer> {

    private static final String TAG = "SP_ST EncodingWorker";

    private final Codec mCodec;
    private final CodecDetails mCodecDetails;
    private final ProducerWorker<ShortsBuffer> mAudioInput;

    private int mRawAudioSize = 0;
    private int mEncodedSize = 0;


    public EncodingWorker(ProducerWorker<ShortsBuffer> audioInput) throws UnsatisfiedLinkError {

        mCodec = CodecFactory.createCodec();
        mCodecDetails = CodecFactory.getCodecDetails();
        SpLog.i(TAG, "Will use " + mCodecDetails.getName() + " as codec.");

        mAudioInput = audioInput;

    }

    @Override
    protected void onThreadStart() {
        SpLog.d(TAG, "Starting encoding");
        // Raises the encoder thread's scheduling priority a step above the default.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
    }

    protected boolean shouldRun() {
        // Also ends the loop once the input worker has stopped working, even if its queue still
        // holds buffers.
        return super.shouldRun() && mAudioInput.isWorking();
    }

    @Override
    protected void onThreadEnd() {
    }

    @Override
    protected BytesBuffer produceItem() {

        BytesBuffer res = null;

        if (shouldRun()) {

            ShortsBuffer rawAudioBuffer = mAudioInput.getItemsReadyQueue().poll();

            if (rawAudioBuffer == null) {

                // The wait ends early on the input worker's notifyAll for each queued item or on
                // stop; the one-second cap lets shouldRun be checked again.
                synchronized (mAudioInput.getQueueMonitor()) {
                    try {
                        mAudioInput.getQueueMonitor().wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // wait for buffers
                res = produceItem();

            } else {

                final short[] inputArray = rawAudioBuffer.getArray();

                // Counts used shorts, not bytes.
                mRawAudioSize += rawAudioBuffer.getArrayUsedLength();

                // Shorts are two bytes each, so if a raw frame is 320 bytes, a buffer with 400
                // used shorts yields 2 frames at offsets 0 and 160, and its last 80 shorts are not
                // encoded.
                final int PCMFrameSizeInShorts = mCodec.getRawInputFrameBytesSize() / 2;
                final int framesCount = rawAudioBuffer.getArrayUsedLength() / PCMFrameSizeInShorts;

                for (int frameIndex = 0; frameIndex < framesCount; frameIndex++) {

                    final int currentInputBufferPossition = (PCMFrameSizeInShorts * frameIndex);

                    BytesBuffer encoded = BytesBuffer.allocate(mCodec.getCompressedFrameBytesSize());

                    final int encodedSize = mCodec.encode(inputArray, currentInputBufferPossition, encoded.getArray(), 1);

                    encoded.setArrayUsedLength(encodedSize);

                    mEncodedSize += encodedSize;

                    addItemToQueue(encoded);

                }
            }
        }

        // Stays null on every path, because encoded frames are queued inside the loop; threadJob's
        // addItemToQueue ignores null.
        return res;
    }

    @Override
    protected String getThreadName() {
        return "Encoder";
    }
}
