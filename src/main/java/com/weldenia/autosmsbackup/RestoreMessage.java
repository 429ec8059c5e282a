package com.weldenia.autosmsbackup;

/**
 * The chosen backup's conversations, listed as ViewBackupFile lists them; a tapped one opens in
 * RestoreConversation, where its messages are picked for restoring.
 */
public class RestoreMessage extends ViewBackupFile {
	{
		conversationScreen = RestoreConversation.class;
	}
}
