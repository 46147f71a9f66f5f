// Stand-in for Google Mobile Ads (not served by any registry here): told when an ad closes.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }
}
