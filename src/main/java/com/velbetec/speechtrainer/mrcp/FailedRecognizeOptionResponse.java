/*
 * Represents a failed recognition as an empty sentence, index -1 and the given cause.
 */
package com.velbetec.speechtrainer.mrcp;

public class FailedRecognizeOptionResponse extends RecognizeOptionResponse {

    public FailedRecognizeOptionResponse(CompletionCause cause) {
        super("", -1, cause);
    }
}
