// Stand-in for the Google Mobile Ads SDK: no load fails here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public Object getResponseInfo() { return null; }
}
