/* Stand-in for the ads service's banner size (play-services-ads is not served here). */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
