package com.velbetec.speechtrainer.codecs;

/**
 * Counts are in frames, so byte sizes scale with frame size: PcmCodec encoding 3 frames needs a
 * 1920-byte target.
 */
public interface Codec
{
	/**
	 * Encode a frame
	 * @param lin Input buffer (raw short data)
	 * @param offset of the buffer to begin encoding from
	 * @param alaw Target buffer
	 * @param count Number of frames to encode
	 * @return number of encoded bytes
	 */
	int encode(short lin[], int offset, byte alaw[], int count);
	
	/**
	 * Decode a frame
	 * @param alaw Source buffer
	 * @param lin Target buffer
	 * @param count Number of frames to decode
	 * @return number of decoded bytes
	 */
	int decode(byte alaw[], short lin[], int count);
	
	/**
	 * @return The encoder's known input raw frame size in byte size. presumed to be constant.
	 */
	public int getRawInputFrameBytesSize();
	
	/**
	 * @return The encoder's known output byte frame size. presumed to be contant.
	 */
	public int getCompressedFrameBytesSize();
	
	/**
	 * Close the codec and release its resources.
	 */
	void close();
}
