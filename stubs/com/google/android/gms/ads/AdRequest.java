// Stand-in for Google's ads SDK AdRequest (the SDK can't be had here): says whether an ad may be
// personalized.
package com.google.android.gms.ads;

public class AdRequest {
    public final boolean nonPersonalized;

    public AdRequest(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }
}
