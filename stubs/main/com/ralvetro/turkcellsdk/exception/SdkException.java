// Stand-in for the Turkcell SDK's SdkException: a proxy error (code and message) or a wrapped cause.
package com.ralvetro.turkcellsdk.exception;

public class SdkException extends Exception {
    public SdkException(int code, String msg) {
        super(code + ": " + msg);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }
}
