/*
 * Wraps the native speex_jni library, which is loaded once when the class is initialised. init
 * maps an AudioQuality to a Speex quality number and opens the native codec with it. Encode,
 * decode, close and the frame-size query are then handled in native code.
 */
package com.velbetec.speechtrainer.codecs;

import com.velbetec.common.SpLog;

class SpeexJni implements Codec
{
    static
    {
        System.loadLibrary("speex_jni");
    }

    public SpeexJni()
    {
    }

    @Override
    public native int encode(short[] lin, int offset, byte[] alaw, int count);

    @Override
    public native int decode(byte[] alaw, short[] lin, int count);

    @Override
    public native void close();

    public native int open(int codec);

    private native int getEncoderFrameSize();

    /**
     * CodecFactory calls this straight after construction; any quality without its own case falls
     * back to 6, the same value as Medium.
     */
    public void init(AudioQuality quality)
    {
        int speexQuality;
        switch (quality)
        {
        case High:
            speexQuality = 8;
            break;
        case Medium:
            speexQuality = 6;
            break;
        case Low:
            speexQuality = 4;
            break;
        default:
            speexQuality = 6;
            break;
        }
        SpLog.d("SpeexCodec", "Using " + speexQuality + " Speex codec quality");
        open(speexQuality);
    }

    @Override
    public int getRawInputFrameBytesSize()
    {
        // Input arrives as short[], and each short is two bytes, so doubling the native frame size
        // gives bytes; for example, 320 becomes 640.
        return this.getEncoderFrameSize() * 2;
    }

    @Override
    public int getCompressedFrameBytesSize()
    {
        return 112;
    }

    public static class CodecDetails implements com.velbetec.speechtrainer.codecs.CodecDetails
    {
        @Override
        public String getName()
        {
            return "speex";
        }

        @Override
        public int getRtpNumber()
        {
            return 102;
        }
    }
}
