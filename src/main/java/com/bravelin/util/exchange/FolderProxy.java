/*
 * Read-only source of a folder's name, subfolders, messages and message count.
 */
package com.bravelin.util.exchange;

import javax.mail.MessagingException;

public interface FolderProxy {
	
	String getName();
	ExchangeFolder[] getSubfolderList() throws MessagingException;
	ExchangeMessage[] getMessages() throws MessagingException;
	int getMessageCount() throws MessagingException;

}
