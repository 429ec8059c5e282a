/*
 * Settings screen whose spinner picks an automatic-internet option and saves its number in
 * PreferenceSetting. Labels come from auto_internet and stored numbers from auto_internet_value,
 * matched by position; on destroy a broadcast with the action toggle is sent.
 */
package com.weldenia.autosmsbackup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weldenia.utills.PreferenceSetting;

public class Setting extends  BaseActivity
{
	String[] mInternetList;
	PreferenceSetting prefSetting;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		prefSetting = PreferenceSetting.getInstance(Setting.this);

		mInternetList = getResources().getStringArray(R.array.auto_internet);
		// The saved setting is shown by selecting position getAutoInternet() - 1, so a stored 1
		// selects the first entry.
		Spinner internetSpinner = (Spinner)findViewById(R.id.spin_internet);
		ArrayAdapter<CharSequence> adapter = null;
		adapter = ArrayAdapter.createFromResource(Setting.this, R.array.auto_internet,
				R.layout.custom_spinner_item); 
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
		internetSpinner.setAdapter(adapter);
		((Spinner)findViewById(R.id.spin_internet)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// The value array is indexed by the label position, so both arrays must list
				// entries in the same order; value[position] must parse as an integer or this
				// throws.
				String[] value = Setting.this.getResources().getStringArray(R.array.auto_internet_value);
				prefSetting.setAutoInternet( Integer.parseInt(value[position]));
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((Spinner)findViewById(R.id.spin_internet)).setSelection(prefSetting.getAutoInternet() -1);
	}	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Sent on every destroy, whether or not the selection changed.
		sendBroadcast(new Intent("toggle"));
	}
}
