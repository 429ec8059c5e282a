package com.weldenia.service;

import java.io.File;

/**
 * The SD-card contacts backup, then the file uploaded to Dropbox.
 */
public class ContactBackupService extends ContactBackupSDCardService {

	@Override
	protected void onBackupWritten(File file) {
		SMSBackupService.uploadToDropbox(this, file);
	}
}
