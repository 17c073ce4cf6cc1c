// Stand-in for the BlueVia SDK's base REST client: only its mode (live or sandbox), which changes
// nothing in the stand-in client.
package com.bluevia.android.rest.commons.client;

public abstract class AbstractRestClient {
    public enum Mode { LIVE, SANDBOX }
}
