// Stand-in for the Google Mobile Ads SDK: a banner is a plain, empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {}
    public void setAdUnitId(String adUnitId) {}
    public void setAdListener(AdListener adListener) {}
    public void loadAd(AdRequest request) {}
}
