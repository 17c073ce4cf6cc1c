/*
 * Bundles the scoring result of one dialog turn, pairing the device and user nodes with sentence
 * and word scores and a skipped flag, and names the user's recording after the user node.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;

public class UserDialogNodeScores {
    public final DialogNodeDeviceSide DeviceNode;
    public final DialogNodeUserSide UserNode;
    public final int SentenceScore;
    public final ContentRecognizeResponse.WordGrade[] WordsScores;
    public final boolean Skipped;

    public UserDialogNodeScores(DialogNodeDeviceSide deviceNode,
                                DialogNodeUserSide node,
                                int sentenceScore,
                                ContentRecognizeResponse.WordGrade[] wordsScores,
                                boolean skipped){
        DeviceNode = deviceNode;
        UserNode = node;
        SentenceScore = sentenceScore;
        WordsScores = wordsScores;
        Skipped = skipped;
    }

    /**
     * Appends ".wav" to the user node's NodeId, so a NodeId of 12 gives "12.wav".
     */
    public String getUserRecordingFilename() {
        return UserNode.NodeId + ".wav";
    }
}
