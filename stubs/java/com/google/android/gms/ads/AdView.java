// Stand-in for Google Play services' AdView: an empty view that layouts can inflate and that
// never loads an ad (ad services are not rebuilt here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A blank banner slot. It takes the size the layout gives it and draws nothing.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Used when a layout inflates {@code <com.google.android.gms.ads.AdView>}.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing: there is no ad service to ask.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Frees nothing: no ad was loaded.
     */
    public void destroy() {
    }
}
