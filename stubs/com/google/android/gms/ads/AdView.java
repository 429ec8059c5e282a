/*
 * Stand-in for Google Mobile Ads' AdView (the ad service is not served here): an empty view that
 * keeps its listener and answers each request with "no fill", as the real view does when no ad
 * is to be had.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes a banner's height, 50 dp, where the layout leaves it free. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int banner = Math.round(50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(banner, heightMeasureSpec));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /** The request last handed to loadAd, or null before the first. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public void destroy() {
        adListener = null;
    }
}
