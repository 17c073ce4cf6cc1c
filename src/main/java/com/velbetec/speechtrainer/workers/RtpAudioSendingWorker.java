/*
 * Packs encoded frames from an encoding worker into RTP packets and sends them over a socket. Each
 * frame is appended to mSendBuffer after a reserved 12-byte header, prefixed by a one-byte length.
 * When the next frame would not fit, the buffered frames go out as one packet with payload type,
 * SSRC, sequence number and timestamp. Sends are paced by a clock that advances 20 ms per appended
 * frame.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.codecs.CodecDetails;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.rtp.RtpPacket;
import com.velbetec.speechtrainer.rtp.RtpSocket;

import java.io.IOException;

public class RtpAudioSendingWorker extends WorkerBase {

    private static final String TAG = "SP_ST RtpAudioSendingWorker";

    /**
     * Frames are written after this many bytes, so the start of mSendBuffer stays reserved for the
     * header.
     */
    private static final int RTP_HEADER_SIZE = 12;

    private final ProducerWorker<BytesBuffer> mEncodingWorker;
    private final int mPayloadMaxSize;
    private final CodecDetails mCodecDetails;

    private short mSeqNumber = 0;
    /**
     * Random stream identifier from 0 to Integer.MAX_VALUE - 1, fixed for the life of this worker.
     */
    private final int mSsrc = TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE);
    private long mNextSendTime;
    private int mTime;
    private long mSizeSent = 0;
    /**
     * Next free byte in mSendBuffer; reset to RTP_HEADER_SIZE after each send.
     */
    private int mSendBufferIndex = RTP_HEADER_SIZE;
    private final byte[] mSendBuffer;
    private final int mTimeStampIncPerFrame;
    private RtpSocket mRtpSocket;

    public RtpAudioSendingWorker(ProducerWorker<BytesBuffer> encodingWorker, RtpSocket senderSocket) {

        mPayloadMaxSize = TrainerApplication.getNaa().maximumAudioPacketSize() - RTP_HEADER_SIZE;

        mSendBuffer = new byte[mPayloadMaxSize + RTP_HEADER_SIZE];
        // RTP clock ticks per frame: 16000 Hz gives (16000 / 8000) * 160 = 320, and integer
        // division makes 11025 Hz give 160.
        mTimeStampIncPerFrame = (TrainerApplication.getConfig().getAudioSamplingRate() / 8000) * 160;

        SpLog.d(TAG, "Rtp packet info: Max size: " + mPayloadMaxSize + ", timestamp inc per frame: " + mTimeStampIncPerFrame);

        mEncodingWorker = encodingWorker;
        mCodecDetails = CodecFactory.getCodecDetails();

        SpLog.d(TAG, "Got RTP socket to " + senderSocket.getRemoteAddress() + ":" + senderSocket.getRemotePort() + " from local port:" + senderSocket.getLocalPort());
        mRtpSocket = senderSocket;


    }

    @Override
    protected void onThreadStart() {

        // Resets timing and the byte count, but not the sequence number or the send buffer index.
        mTime = 0;
        mSizeSent = 0;
        mNextSendTime = System.currentTimeMillis();


    }

    @Override
    protected boolean shouldRun() {
        // The loop ends once the encoder stops working, even if frames remain in its queue or in
        // mSendBuffer.
        return super.shouldRun() && mEncodingWorker.isWorking();
    }

    @Override
    protected void threadJob() {
        BytesBuffer encodedBuffer = mEncodingWorker.getItemsReadyQueue().poll();

        if (encodedBuffer == null) {

            try {
                synchronized (mEncodingWorker.getQueueMonitor()) {
                    // The wait ends early when the encoder queues a frame or stops; the 500 ms cap
                    // lets shouldRun be checked again.
                    mEncodingWorker.getQueueMonitor().wait(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {

            boolean packetFull;

            // The extra 1 is the length byte. At index 150, a 33-byte frame needs 184 bytes, so a
            // 172-byte buffer is sent first.
            packetFull = mSendBufferIndex + encodedBuffer.getArrayUsedLength() + 1 >  mSendBuffer.length;

            // if send buffer is already full, send packet
            if (packetFull) {

                RtpPacket rtpPacket = new RtpPacket(mSendBuffer, 0);
                rtpPacket.setPayloadType(mCodecDetails.getRtpNumber());
                rtpPacket.setSsrc(mSsrc);

                mSeqNumber++;

                // keep the sequence number positive, also after wrap-around
                if (mSeqNumber <= 0) {
                    // After 32767 the short wraps to -32768, so numbering restarts at 1, which
                    // also sets the marker bit again.
                    mSeqNumber = 1;
                }

                rtpPacket.setSequenceNumber(mSeqNumber);
                // mTime already counts every frame appended so far, including this packet's, so a
                // first packet of 3 frames at 160 per frame carries 480.
                rtpPacket.setTimestamp(mTime);

                // set the actual payload length
                rtpPacket.setPayloadLength(mSendBufferIndex - RTP_HEADER_SIZE);

                rtpPacket.setMarker(mSeqNumber == 1);

                try {

                    // Sleeps until 20 ms per appended frame has passed since thread start, so
                    // packets leave no faster than that rate.
                    long timeToSleep = mNextSendTime - System.currentTimeMillis();
                    if (timeToSleep > 0) {
                        try {
                            Thread.sleep(timeToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (TrainerApplication.getConfig().DEBUG())
                        SpLog.d(TAG, "Sending RTP packet " + rtpPacket.getSequenceNumber() + " with payload length " + rtpPacket.getPayloadLength() + " with timestamp " + rtpPacket.getTimestamp());

                    mRtpSocket.send(rtpPacket);

                    mSizeSent += rtpPacket.getLength();
                    if (mSeqNumber == 1) {
                        SpLog.d(TAG, "Sent first RTP packet. Packet information: SSRC: "+mSsrc+", size: "+rtpPacket.getLength()+", payload size: "+rtpPacket.getPayloadLength()+", timestamp: "+mTime+", payload type: "+mCodecDetails.getRtpNumber());
                    }
                } catch (IOException e) {
                    // On failure the packet is dropped: the index is still reset below, discarding
                    // its frames.
                    e.printStackTrace();
                }

                // reset the index
                mSendBufferIndex = RTP_HEADER_SIZE;

                Thread.yield();
            }

            // we can continue to write buffers

            // write length header
            mSendBuffer[mSendBufferIndex] = (byte) encodedBuffer.getArrayUsedLength();
            // Each frame is preceded by its used length, stored as one byte.
            mSendBufferIndex++;

            // Write data
            System.arraycopy(encodedBuffer.getArray(), encodedBuffer.getArrayOffset(), mSendBuffer, mSendBufferIndex, encodedBuffer.getArrayUsedLength());

            // Update index
            mSendBufferIndex += encodedBuffer.getArrayUsedLength();

            // update info
            mTime += mTimeStampIncPerFrame;
            mNextSendTime += 20;

            // We no longer need this buffer
            encodedBuffer.release();

        }

    }

    @Override
    protected void onThreadEnd() {

        if (TrainerApplication.getConfig().DEBUG())
            SpLog.d(TAG, "Sent " + mSizeSent + " bytes in " + mSeqNumber + " RTP packets marked as " + mSsrc + " SSRC.");
    }

    @Override
    protected String getThreadName() {
        return "RtpSender";
    }
}
