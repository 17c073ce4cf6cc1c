/*
 * Pass-through codec for raw PCM with 640-byte frames: encode writes nothing into the target
 * array, checks only that it is large enough and returns the byte count, while decode always
 * returns zero.
 */
package com.velbetec.speechtrainer.codecs;

import java.security.InvalidParameterException;

class PcmCodec implements Codec
{
    public PcmCodec()
    {
    }

    @Override
    public int encode(short[] lin, int offset, byte[] alaw, int count)
    {
        // Example: a count of 3 gives 1920 bytes, so a target array shorter than 1920 throws
        // InvalidParameterException.
        final int length = count * getCompressedFrameBytesSize();
        if (alaw.length < length)
        {
            throw new InvalidParameterException("target buffer is too small!");
        }
        return length;
    }

    @Override
    public int decode(byte[] alaw, short[] lin, int count)
    {
        return 0;
    }

    @Override
    public void close()
    {
    }

    @Override
    public int getRawInputFrameBytesSize()
    {
        return 640;
    }

    @Override
    public int getCompressedFrameBytesSize()
    {
        return 640;
    }

    public static class PcmCodecDetails implements CodecDetails
    {
        @Override
        public String getName()
        {
            return "PCMU";
        }

        @Override
        public int getRtpNumber()
        {
            return 0;
        }

    }
}
