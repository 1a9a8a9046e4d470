// Stand-in for Google Play services' GoogleApiClient (the SDK can't be had here): a connection
// that the sign-in stand-in opens and closes.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
