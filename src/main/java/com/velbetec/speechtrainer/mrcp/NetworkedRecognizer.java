package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;

import java.io.IOException;

/**
 * A recognizer reached over the network, with hooks that let socket maintenance close, keep alive,
 * or retire an idle client.
 */
public interface NetworkedRecognizer extends RecognizerChannelProvider.Recognizer{

    // Should only be called when the system is sure this client won't send any more recognize requests
    void close();

    // Should only be called when the system is certain that no request is currently being sent over this client,
    // or it may mess around with the client's internal race conditions handling (and might cause a
    // recognize request to fail)
    void performKeepAlive() throws IOException;

    // Determine whether this is a good time to stop using this client.
    boolean isIdleEnough();
}
