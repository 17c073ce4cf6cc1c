/*
 * Holds a short[] whose size is fixed at allocation, plus a used-length count that callers set
 * after filling it; the offset is always zero and release does nothing.
 */
package com.velbetec.speechtrainer.buffer;

/**
 * Fixed-size buffer over a short[] that tracks the used length.
 */
public class ShortsBuffer
{
    private final short[] mArray;
    private int mOffset;
    private int mLength;

    public static ShortsBuffer allocate(int arraySize)
    {
        return new ShortsBuffer(arraySize);
    }

    ShortsBuffer(int arraySize)
    {
        mArray = new short[arraySize];
        mOffset = 0;
        mLength = 0;
    }

    public short[] getArray()
    {
        return mArray;
    }

    public int getArrayOffset()
    {
        return mOffset;
    }

    public int getArrayUsedLength()
    {
        return mLength;
    }

    /**
     * Stores the length as given without checking it, so callers keep it between 0 and
     * getMaxArraySize.
     */
    public void setArrayUsedLength(int length)
    {
        this.mLength = length;
    }

    public int getMaxArraySize()
    {
        return mArray.length;
    }

    public void release()
    {
    }
}
