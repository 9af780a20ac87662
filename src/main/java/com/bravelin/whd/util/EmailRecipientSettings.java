/*
 * Holds a set of yes/no recipient choices and three raw CC/BCC address strings as public, mutable
 * fields, filled once by the constructor with no checks or defaults.
 */
package com.bravelin.whd.util;

/**
 * Small class holding the email recipient flags and CC/BCC address lists.
 *
 */
public class EmailRecipientSettings {
	
	/**
	 * Set from the constructor's sendToTechCc argument, since field and parameter names differ.
	 */
	public boolean sendCarbonCopy;
	public boolean sendToClientCc;
	public boolean sendClientEmail;
	public boolean sendTechEmail;
	public boolean sendLevelTechEmail;
	public boolean sendGroupMgrEmail;
	public boolean sendBccEmail;
	
	public String bccAddresses;
	public String ccAddressesForTech;
	public String ccAddressesForClient;	
	
	/**
	 * Stores each argument unchanged. The group-manager flag comes before the BCC flag, and the
	 * tech CC string before the client CC and BCC strings.
	 */
	public EmailRecipientSettings(boolean sendToTechCc, boolean sendToClientCc, boolean sendToClient, boolean sendToTech, boolean sendToLevelTechs, boolean sendToGroupMgr, boolean sendBcc, String ccAddressesForTech, String ccAddressesForClient, String bccAddresses)
	{
		this.sendCarbonCopy = sendToTechCc;
		this.sendToClientCc = sendToClientCc;
		this.sendClientEmail = sendToClient;
		this.sendTechEmail = sendToTech;
		this.sendLevelTechEmail = sendToLevelTechs;
		this.sendBccEmail = sendBcc;
		this.sendGroupMgrEmail = sendToGroupMgr;
		this.bccAddresses = bccAddresses;
		this.ccAddressesForTech = ccAddressesForTech;
		this.ccAddressesForClient = ccAddressesForClient;
	}
}
