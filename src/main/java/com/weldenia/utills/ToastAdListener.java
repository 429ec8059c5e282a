/*
 * Stores the Context given to its constructor in mContext, which none of the five overridden
 * AdListener callbacks reads, since every callback body is empty.
 */
package com.weldenia.utills;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * {@link AdListener} that ignores all ad status changes.
 */
public class ToastAdListener extends AdListener {

    private Context mContext;

    public ToastAdListener(Context context) {
        mContext = context;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }
}
