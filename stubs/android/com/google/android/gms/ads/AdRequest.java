// Stand-in for the Google Mobile Ads SDK's AdRequest: a request for one ad, built with AdRequest.Builder. It carries
// nothing, since no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
