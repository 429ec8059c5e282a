/*
 * Loads a banner ad 2.5 seconds after creation into whatever view with id adView the subclass
 * layout provides, and tears the ad and any pending load down in onDestroy. The shared handler
 * ties the two together.
 */
package com.weldenia.autosmsbackup;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.weldenia.utills.ToastAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseFragmentActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {

	protected AdView mAdView;

	Menu mainMenu;
	SubMenu subMenu1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			handler = new Handler();
			 
			// The delay lets a subclass finish its own onCreate, including setContentView, before
			// R.id.adView is looked up.
			handler.postDelayed(new Runnable() {
			
			public void run() {
				try {
							// Look up the AdView as a resource and load a request.
						 mAdView = (AdView) findViewById(R.id.adView);
							
							// Layouts without an adView give null here, and no ad is requested.
							if(mAdView!=null){
								mAdView.setAdListener(new ToastAdListener(getApplicationContext()));
								AdRequest adRequest= new AdRequest.Builder() .build();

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
	Handler handler; 
	  
	  @Override
		protected void onDestroy() {
			super.onDestroy();
			try {
				if (mAdView != null) {
					mAdView.destroy();
					mAdView = null;
				}
				if(handler!=null){
					// Dropping all pending callbacks stops the delayed ad load from running if the
					// activity is destroyed within the 2500 ms.
					handler.removeCallbacksAndMessages(null);
					handler = null;
				}
				 
			} catch (Exception ce) {
				ce.printStackTrace();
			}
	  }


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false reports every navigation selection as unhandled.
		return false;
	}

}
