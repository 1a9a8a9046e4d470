// Stand-in for Google Play services' Result (the SDK can't be had here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
