/*
 * Connection backend for ExchangeStore: it connects with a ConnectionInfo and an NTLM flag,
 * closes, supplies the default folder and exposes the EWS connector.
 */
package com.bravelin.util.exchange;

import javax.mail.MessagingException;

import jec.EWSConnectorInterface;

public interface SessionProxy {
	
	void connect(ExchangeStore.ConnectionInfo connectionInfo, boolean useNtlm) throws MessagingException;
	void close() throws MessagingException;
	ExchangeFolder getDefaultFolder() throws MessagingException;
  EWSConnectorInterface connector();

}
