// Stand-in for the Google Mobile Ads SDK's AdSize: a banner's width and height in dp. The anchored adaptive size
// keeps the given width and takes a height of about 15% of it, kept between 50 and 90 dp; a width of 0 or less
// gives INVALID.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static final AdSize INVALID = new AdSize(0, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        if (width <= 0) {
            return INVALID;
        }
        int height = Math.max(50, Math.min(90, Math.round(width * 0.15f)));
        return new AdSize(width, height);
    }
}
