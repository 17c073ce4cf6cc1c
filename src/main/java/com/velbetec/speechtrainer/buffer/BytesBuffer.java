package com.velbetec.speechtrainer.buffer;

/**
 * Fixed-size buffer over a byte[] that tracks the used length.
 */
public class BytesBuffer
{
    /**
     * Capacity is fixed at allocation; getArray hands out this array itself, so writes by callers
     * change the buffer contents.
     */
    private final byte[] mArray;
    /**
     * Always 0, since nothing here changes it.
     */
    private int mOffset;
    private int mLength;

    /**
     * allocate buffer
     * 
     * @param arraySize
     *            byte[] size user need
     * @return buffer
     */
    public static BytesBuffer allocate(int arraySize)
    {
        return new BytesBuffer(arraySize);
    }

    BytesBuffer(int arraySize)
    {
        mArray = new byte[arraySize];
        mOffset = 0;
        mLength = 0;
    }

    public byte[] getArray()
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

    public void setArrayUsedLength(int length)
    {
        // Not checked against capacity; callers keep it within 0 to getMaxArraySize().
        this.mLength = length;
    }

    public int getMaxArraySize()
    {
        return mArray.length;
    }

    /**
     * release the Buffer; nothing to do for an array-backed buffer
     */
    public void release()
    {
    }
}
