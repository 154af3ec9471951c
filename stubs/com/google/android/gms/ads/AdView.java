// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** The banner's place on screen: a plain grey strip that loads no ad. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }

    public void loadAd(AdRequest request) {}
}
