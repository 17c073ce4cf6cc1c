/*
 * Quality levels that choose Speex encoder settings and trigger codec rebuilds.
 */
package com.velbetec.speechtrainer.codecs;

public enum AudioQuality
{
    High,
    Medium,
    Low
    ;
}
