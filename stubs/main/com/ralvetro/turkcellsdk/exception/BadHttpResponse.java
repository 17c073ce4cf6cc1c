// Stand-in for the Turkcell SDK's BadHttpResponse: the proxy answered with an HTTP status other
// than 200.
package com.ralvetro.turkcellsdk.exception;

public class BadHttpResponse extends Exception {
    public BadHttpResponse(int status) {
        super("HTTP status " + status);
    }
}
