/*
 * Name and RTP payload number reported for the configured codec type.
 */
package com.velbetec.speechtrainer.codecs;

public interface CodecDetails
{
    String getName();

    int getRtpNumber();
}
