// Stand-in for the BlueVia SDK's OAuth request token: a token with the address where the user
// verifies it.
package com.bluevia.android.rest.oauth.data;

public class RequestToken extends Token {
    private final String mVerificationUrl;

    public RequestToken(String token, String secret, String verificationUrl) {
        super(token, secret);
        mVerificationUrl = verificationUrl;
    }

    public String getVerificationUrl() {
        return mVerificationUrl;
    }
}
