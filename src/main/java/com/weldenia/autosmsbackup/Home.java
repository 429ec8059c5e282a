/*
 * Sets the home layout and makes this activity the click listener of its four buttons. onClick
 * then maps the clicked view's id to the screen class to start, one intent per click.
 */
package com.weldenia.autosmsbackup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: one button for each part of the app.
 */
public class Home extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		findViewById(R.id.btn_schedule).setOnClickListener(this);
		findViewById(R.id.btn_backups).setOnClickListener(this);
		findViewById(R.id.btn_appbackup).setOnClickListener(this);
		findViewById(R.id.btn_settings).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Setting is the fallback, so the settings button and any id not matched below open
		// Setting.
		Class<?> screen = Setting.class;
		if (v.getId() == R.id.btn_schedule)
			screen = ScheduleBackup.class;
		else if (v.getId() == R.id.btn_backups)
			screen = BackupFileList.class;
		else if (v.getId() == R.id.btn_appbackup)
			screen = AppBackupList.class;
		startActivity(new Intent(this, screen));
	}
}
