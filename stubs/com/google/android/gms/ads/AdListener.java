// Stand-in for Google Mobile Ads (no ad service here): told when an ad closes.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
