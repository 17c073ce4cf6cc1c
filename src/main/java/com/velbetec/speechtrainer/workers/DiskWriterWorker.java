/*
 * Writes the byte buffers handed out by a producer into a file, optionally inside a WAV container.
 * The constructor recreates the file and, when the configured self-record type is Wave, opens the
 * WAV container on the stream. Each threadJob call then either writes one polled buffer or waits
 * up to a second on the producer's monitor. onThreadEnd rewrites the WAV size from the byte total
 * in mDataBytes and closes the stream, so it must run after the last write.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.codecs.CodecFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DiskWriterWorker extends WorkerBase {
    private static final String TAG = "SP_ST DiskWriterWorker";

    private final ProducerWorker<BytesBuffer> mItemsProducer;

    private final FileOutputStream mOutputStream;

    private final WaveWriter mWavWriter;

    private long mDataBytes = 0;
    private int mBuffersWritten = 0;

    public DiskWriterWorker(ProducerWorker<BytesBuffer> itemsProducer, File targetFile)
            throws IOException {
        mItemsProducer = itemsProducer;
        
        // Delete then create leaves an empty file; the stream below also opens without append.
        targetFile.delete();
        targetFile.getParentFile().mkdirs();
        targetFile.createNewFile();

        mOutputStream = new FileOutputStream(targetFile, false);
        if (TrainerApplication.getConfig().getSelfRecordType() == CodecFactory.CodecType.Wave) {
            mWavWriter = new WaveWriter(1L, TrainerApplication.getConfig()
                    .getAudioSamplingRate(), 16);
            try {
                mWavWriter.openWavContainer(mOutputStream, 1024L);
            } catch (IOException e) {
                // The stream is closed before rethrowing because the failed constructor leaves no
                // object that could close it later.
                mOutputStream.close();
                throw e;
            }
        } else {
            mWavWriter = null;
        }
        
        
    }

    @Override
    protected void onThreadStart() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Counters restart for each thread run, so the WAV size written in onThreadEnd counts only
        // this run's bytes.
        mDataBytes = 0;
        mBuffersWritten = 0;
    }

    @Override
    protected void threadJob() {
        ConcurrentLinkedQueue<BytesBuffer> buffersToWrite = mItemsProducer.getItemsReadyQueue();
        Object queueMonitor = mItemsProducer.getQueueMonitor();
         
        BytesBuffer buffer = buffersToWrite.poll();
        if (buffer == null) {
            try {
                synchronized (queueMonitor) {
                    // Bounded wait: threadJob returns within about a second even if no
                    // notification comes.
                    queueMonitor.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mOutputStream.write(buffer.getArray(), 0, buffer.getArrayUsedLength());
                mDataBytes += buffer.getArrayUsedLength();
                mBuffersWritten++;
                // Logs at buffers 1, 101, 201 and so on.
                if ((mBuffersWritten % 100) == 1) {
                    SpLog.d(TAG, String.format("Written %d buffers. Each %d bytes long.", mBuffersWritten, buffer.getArrayUsedLength()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even when the write fails, so each polled buffer is released once.
                buffer.release();
            }
        }
    }

    @Override
    protected void onThreadEnd() {
        SpLog.d(TAG, String.format("Done writing. Wrote %d buffers.", mBuffersWritten));
        try {
            if (mWavWriter != null) {
                try {
                    // A failed size rewrite is only logged; flush and close still run.
                    mWavWriter.resetWavSize(mOutputStream, mDataBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mOutputStream.flush();
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getThreadName() {
        return "DiskWriter";
    }

}
