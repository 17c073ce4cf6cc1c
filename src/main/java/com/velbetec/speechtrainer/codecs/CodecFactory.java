/*
 * Builds one shared codec for the configured codec type and caches it, replacing it only when the
 * audio quality setting differs from the one it was built with; getCodecDetails separately reports
 * the name and RTP number for the configured type.
 */
package com.velbetec.speechtrainer.codecs;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

public class CodecFactory
{
    private static final String TAG = "SP_ST CdcFactory";

    private static AudioQuality msQuality = AudioQuality.Medium;
    private static Codec msCodec = null;

    /**
     * Synchronized so that two callers cannot close and replace the shared codec at the same time.
     */
    public synchronized static Codec createCodec()
    {
        AudioQuality quality = TrainerApplication.getNaa().getCodecAudioQuality();

        // Only quality is compared, so a changed codec type with the same quality returns the
        // existing instance.
        if ((msCodec != null) && (msQuality == quality))
        {
            return msCodec;
        }

        // The old codec is closed before it is replaced, so anyone still holding it must stop
        // using it.
        if (msCodec != null)
        {
            msCodec.close();
        }

        switch (TrainerApplication.getConfig().getCodecType())
        {
        case Speex:
            msCodec = new SpeexJni();
            SpLog.d(TAG, "Creating Speex codec at " + quality);
            ((SpeexJni)msCodec).init(quality);
            break;

        // Both PCM and Wave get PcmCodec.
        default:
            msCodec = new PcmCodec();
        }

        msQuality = quality;
        return msCodec;
    }

    public static CodecDetails getCodecDetails()
    {
        CodecDetails details;

        switch (TrainerApplication.getConfig().getCodecType())
        {
        case Speex:
            details = new SpeexJni.CodecDetails();
            break;
        default:
            details = new PcmCodec.PcmCodecDetails();
            break;
        }

        return details;
    }

    public enum CodecType
    {
        PCM,
        Speex,
        Wave;
    }
}
