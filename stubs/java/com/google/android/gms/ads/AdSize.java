/* Stand-in for Google Play services' AdSize (no ad service here): the banner size the code names. */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
