// Stand-in for the ad service's banner: no ad network here. It keeps the request that it is given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Real loadAd first needs ad size and unit id.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
