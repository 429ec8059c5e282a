package com.weldenia.service;

import java.io.File;

/**
 * The SD-card call-log backup, then the file uploaded to Dropbox.
 */
public class CallLogBackupService extends CallLogBackupSDCardService {

	@Override
	protected void onBackupWritten(File file) {
		SMSBackupService.uploadToDropbox(this, file);
	}
}
