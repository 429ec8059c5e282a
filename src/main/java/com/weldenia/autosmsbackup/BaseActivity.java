/*
 * Base activity that loads a banner ad once the subclass has set its layout. 2.5 seconds after
 * onCreate it looks up adView, and if the layout has one it attaches a listener and loads an ad.
 * onDestroy destroys the ad and cancels the callback if it has not run yet.
 */
package com.weldenia.autosmsbackup;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.weldenia.utills.ToastAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseActivity extends SherlockActivity  implements ActionBar.OnNavigationListener {

	Menu mainMenu;
	SubMenu subMenu;
	protected AdView mAdView;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			handler = new Handler();
			// The lookup is delayed because subclasses call setContentView after super.onCreate;
			// an immediate findViewById would find no layout.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mAdView = (AdView) findViewById(R.id.adView);
						if (mAdView != null) {
							mAdView.setAdListener(new ToastAdListener(
									getApplicationContext()));
							AdRequest adRequest = new AdRequest.Builder().build();

							mAdView.loadAd(adRequest);
						}
					} catch (Exception ce) {
						ce.printStackTrace();
					}
				}
			}, 2500);

		} catch (Exception ce) {
			ce.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mAdView != null) {
				mAdView.destroy();
				mAdView = null;
			}
			if (handler != null) {
				// Passing null removes every pending callback, so the delayed ad runnable cannot
				// run after a destroy that happens within 2.5 seconds.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

}
