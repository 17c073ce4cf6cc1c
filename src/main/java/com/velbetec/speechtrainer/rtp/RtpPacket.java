/*
 * Reads and writes RTP header fields in place inside a caller-owned byte array, with packet_len
 * marking how many bytes are in use. Multi-byte fields are big-endian, packed by setInt and
 * unpacked by getInt. The constructor runs init, so a new packet starts as version 2, payload type
 * 15, sequence 1, with a random timestamp and SSRC. Accessors act only when packet_len is at least
 * 12 and otherwise return defaults.
 */
package com.velbetec.speechtrainer.rtp;

import com.velbetec.speechtrainer.TrainerApplication;

public class RtpPacket {
	byte packet[];
	int packet_len;

	public byte[] getPacket() {
		return packet;
	}
	
	public int getLength() {
		return packet_len;
	}
	
	public int getHeaderLength() {
		// The low four bits of byte 0 hold the Cscr count, at 4 bytes per entry; a first byte of
		// 0x82 gives count 2 and a header of 12 + 2*4 = 20 bytes.
		return packet_len >= 12? getCscrCount()*4 + 12: packet_len;
	}
	
	public int getPayloadLength() {
		return packet_len >= 12? packet_len - getHeaderLength(): 0;
	}
	
	public void setPayloadLength(int len) {
		// Length is measured after the current header, so the Cscr count must be set first for the
		// total to come out right.
		packet_len = getHeaderLength() + len;
	}
	
	public int getVersion()  {
		return packet_len >= 12? (packet[0] >> 6) & 3: 0;
	}
	
	public void setVersion(int version)  {
		if(packet_len >= 12){
			packet[0] = (byte)((packet[0] & 63) | ((version & 3) << 6));
		}
	}
	
	public boolean hasPadding() {
		return packet_len >= 12? getBit(packet[0], 5): false;
	}
	
	public void setPadding(boolean padding) {
		if(packet_len >= 12){
			packet[0] = setBit(padding, packet[0], 5);
		}
	}
	
	public boolean hasExtension() {
		return packet_len >= 12? getBit(packet[0], 4): false;
	}
	
	public void  setExtension(boolean extension) {
		if(packet_len >= 12){
			packet[0] = setBit(extension, packet[0], 4);
		}
	}
	
	public int getCscrCount() {
		return packet_len >= 12?  packet[0] & 15: 0;
	}
	
	public boolean hasMarker() {
		return packet_len >= 12? getBit(packet[1], 7): false;
	}
	
	public void setMarker(boolean marker) {
		if(packet_len >= 12){
			packet[1] = setBit(marker, packet[1], 7);
		}
	}
	
	public int getPayloadType() {
		return packet_len >= 12?  packet[1] & 127: -1;
	}
	
	public void setPayloadType(int payloadType) {
		if(packet_len >= 12){
			packet[1] = (byte)((packet[1] & 128) | (payloadType & 127));
		}
	}
	
	public int getSequenceNumber() {
		return packet_len >= 12? getInt(packet, 2, 4): 0;
	}
	
	public void setSequenceNumber(short sequenceNumber) {
		if(packet_len >= 12){
			setInt(sequenceNumber, packet, 2, 4);
		}
	}
	
	public long getTimestamp() {
		return packet_len >= 12? getInt(packet, 4, 8): 0;
	}
	
	public void setTimestamp(int timestamp) {
		if(packet_len >= 12){
			setInt(timestamp, packet, 4, 8);
		}
	}
	
	public long getSscr() {
		return packet_len >= 12? getInt(packet, 8, 12): 0;
	}
	
	public void setSsrc(int ssrc) {
		if(packet_len >= 12){
			setInt(ssrc, packet, 8, 12);
		}
	}
	
	public int[] getCscrList() {
		int cc = getCscrCount();
		int[] cscr = new int[cc];
		for (int i = 0; i < cc; ++i) {
			cscr[i] = getInt(packet, i*4+12, i*4+16);
		}
		return cscr;
	}
	
	public void setCscrList(int[] cscr) {
		if(packet_len >= 12){
			int cc = cscr.length;
			cc = cc > 15? 15: cc;
			// Shifting right and then left by 4 clears the old count bits but keeps version,
			// padding and extension; more than 15 entries are cut to 15 because the count field
			// has 4 bits.
			packet[0] = (byte)(((packet[0] >> 4) << 4) + cc);
			for (int i = 0; i < cc; ++i) {
				setInt(cscr[i], packet, i*4+12, i*4+16);
			}
		}
	}
	
	/**
	 * The buffer must already hold the header plus len bytes; the copy starts right after the
	 * current header.
	 */
	public void setPayload(byte[] payload, int len) {
		if (packet_len >= 12){
			int header_len = getHeaderLength();
			for (int i = 0; i < len; ++i) {
				packet[header_len + i] = payload[i];
			}
			packet_len = header_len + len;
		}
	}
	
	public byte[] getPayload() {
		int header_len = getHeaderLength();
		int len = packet_len - header_len;
		byte[] payload = new byte[len];
		for (int i = 0; i < len; ++i) {
			payload[i] = packet[header_len + i];
		}
		return payload;
	}
	
	public RtpPacket(byte[] buffer, int packet_length) {
		packet = buffer;
		packet_len = packet_length;
		// Lengths under 12 are raised to 12 so the header accessors work, so the buffer must hold
		// at least 12 bytes.
		if(packet_len < 12){
			packet_len = 12;
		}
		init(15);
	}
	
	public void init(int ptype){
		init(ptype, TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE));
	}
	
	public void init(int ptype, int ssrc){
		init(ptype, (short)1, TrainerApplication.getApplicationRandomizer().nextInt((1 << 28) - 1), ssrc);
	}
	
	public void init(int ptype, short seqn, int timestamp, int ssrc){
		setVersion(2);
		setPayloadType(ptype);
		setSequenceNumber(seqn);
		setTimestamp(timestamp);
		setSsrc(ssrc);
	}

	private static int getInt(byte data[], int begin, int end) {
		int n = 0;
		for (; begin < end; ++begin) {
			n <<= 8;
			// Masking with 0xFF stops sign extension; bytes 0x01, 0xFF give 256 + 255 = 511.
			n += data[begin] & 0xFF;
		}
		return n;
	}

	private static void setInt(int n, byte[] data, int begin, int end) {
		for (int i = end - 1; i >= begin; --i) {
			// Writing from the last byte backwards puts the most significant byte first; a
			// negative n still yields the right low byte once cast, e.g. -1 gives 0xFF.
			data[i] = (byte) (n % 256);
			n >>= 8;
		}
		String s = "";
		for (int i = begin; i < end; ++i) {
			s += (int)data[i] + ",";
		}
	}

	private static boolean getBit(byte b, int bit) {
		return ((b >> bit) & 1) == 1;
	}

	private static byte setBit(boolean value, byte b, int bit) {
		return value? 
				(byte)( b|  (1 << bit) )
				: (byte)( (b|  (1 << bit) ) ^ (1 << bit));
	}
	

}
