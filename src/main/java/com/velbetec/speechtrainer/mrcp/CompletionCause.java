package com.velbetec.speechtrainer.mrcp;

/**
 * Outcome of one recognize request. Both clients map every success or failure path onto exactly
 * one of these values.
 */
public enum CompletionCause {

    /**
     * Recognition was successful
     */
    Success,

    /**
     * No input was present to be recognized
     */
    MrcpNoInputTimeout,

    /**
     * Input could not be recognized
     */
    MrcpCantRecognize,

    /**
     * The client failed to get a response
     */
    MrcpClientError,

    /**
     * The client is dead
     */
    MrcpClientDead,

    /**
     * The server reported an error
     */
    MrcpServerError,

    /**
     * Unknown error
     */
    MrcpUnknownError;
}
