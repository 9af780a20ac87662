/*
 * Gathers the outcome of generating messages: the addresses reached, grouped as to, cc, bcc and
 * SMS, plus each exception paired with the recipients it affected. Producers fill an instance
 * through the set and add methods, or merge another instance with addResults. Consumers test
 * isEmpty or encounteredErrors, then render an HTML summary with resultsToHtmlString or
 * addResultsToDialogMessage. The accessors return the live mutable lists, so anything a caller
 * adds through them shows up in later summaries.
 */
package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

//////////////////////////////////////////////////////////////////////////////
// This class is used to return info about generated messages. Useful if client
// calls for successfully generated messages but also fetch any errors during
// the generation process, etc...
//////////////////////////////////////////////////////////////////////////////
public class EmailResults
{
	/**
	 * Shared by all instances; addToExceptions logs each recorded failure here at warn level.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(EmailResults.class);
	
	/**
	 * The four recipient lists start empty, and the setters swap a null argument for a new empty
	 * array, so the accessors and isEmpty can call count() without null checks.
	 */
	private NSMutableArray<InternetAddress> _toRecipients  = new NSMutableArray();
	private NSMutableArray<InternetAddress> _ccRecipients  = new NSMutableArray();
	private NSMutableArray<InternetAddress> _bccRecipients = new NSMutableArray();
	private NSMutableArray<InternetAddress> _smsRecipients = new NSMutableArray();
	
	private NSMutableArray<ExceptionData> _exceptions = new NSMutableArray();
	
	// Description of an exception encountered while trying to generate an email for
	// a given list of recipients.
	public class ExceptionData
	{
		/**
		 * This and affectedRecipients are public and mutable, and the HTML rendering reads them
		 * directly.
		 */
		public Exception                exception;
		/**
		 * May be null; the HTML rendering then prints the exception itself instead of a "Could not
		 * send" line naming recipients.
		 */
		public NSArray<InternetAddress> affectedRecipients;
		
		/**
		 * ExceptionData is a non-static inner class, so each instance is bound to an enclosing
		 * EmailResults; addToExceptions creates them.
		 */
		ExceptionData(Exception e, NSArray<InternetAddress> recipientsAffected)
		{
			this.exception          = e;
			this.affectedRecipients = recipientsAffected;
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Functions
	//////////////////////////////////////////////////////////////////////////////
	
	public void addResults(EmailResults _newResults)
	{
		// Appends the other result's exception entries and recipients to this one. Nothing is
		// deduplicated, so an address present in both results is listed twice.
		this._exceptions.addObjectsFromArray(_newResults.exceptions());
		
		this.addToToRecipients (_newResults.toRecipients ());
		this.addToCcRecipients (_newResults.ccRecipients ());
		this.addToBccRecipients(_newResults.bccRecipients());
		this.addToSmsRecipients(_newResults.smsRecipients());
	}
	
	
	/**
	 * A null argument resets the list to empty rather than storing null, which keeps the non-null
	 * invariant on the recipient fields.
	 */
	public void setToRecipients(NSArray<InternetAddress> toRecipients)
	{
		if (toRecipients != null)
			this._toRecipients = toRecipients.mutableClone();
		else
			this._toRecipients = new NSMutableArray();
	}
	
	/**
	 * A null array is ignored, which lets addResults pass the other result's lists straight
	 * through.
	 */
	public void addToToRecipients(NSArray<InternetAddress> newRecipients)
	{
		if (newRecipients != null)
			this._toRecipients.addObjectsFromArray(newRecipients);
	}
	
	public void addToToRecipients(InternetAddress _aRecipient)
	{
 		this._toRecipients.addObject(_aRecipient);
	}
	
	public void setCcRecipients(NSArray<InternetAddress> ccRecipients)
	{
		if (ccRecipients != null)
			this._ccRecipients = ccRecipients.mutableClone();
		else
			this._ccRecipients = new NSMutableArray();
	}
	
	public void addToCcRecipients(NSArray<InternetAddress> newRecipients)
	{
		if (newRecipients != null)
			this._ccRecipients.addObjectsFromArray(newRecipients);
	}
	
	public void setBccRecipients(NSArray<InternetAddress> bccRecipients)
	{
		if (bccRecipients != null)
			this._bccRecipients = bccRecipients.mutableClone();
		else
			this._bccRecipients = new NSMutableArray();
	}
	
	public void addToBccRecipients(NSArray<InternetAddress> newRecipients)
	{
		if (newRecipients != null)
			this._bccRecipients.addObjectsFromArray(newRecipients);
	}
	
	public void setSmsRecipients(NSArray<InternetAddress> smsRecipients)
	{
		if (smsRecipients != null)
			this._smsRecipients = smsRecipients.mutableClone();
		else
			this._smsRecipients = new NSMutableArray();
	}
	
	public void addToSmsRecipients(NSArray<InternetAddress> newRecipients)
	{
		if (newRecipients != null)
			this._smsRecipients.addObjectsFromArray(newRecipients);
	}
	
	/**
	 * Logs the failure at once, then records it so that encounteredErrors and the HTML summary
	 * report it.
	 */
	public void addToExceptions(Exception e, NSArray<InternetAddress> recipientsAffected)
	{
		this._logger.warn("Error while generating email:", e);
		this._exceptions.addObject(new ExceptionData(e, recipientsAffected));
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Accessors
	//////////////////////////////////////////////////////////////////////////////
	
	public NSMutableArray<InternetAddress> toRecipients()
	{
		// Returns the stored list itself, not a copy; adding to it changes this result.
		return this._toRecipients;
	}
	
	public NSMutableArray<InternetAddress> ccRecipients()
	{
		return this._ccRecipients;
	}
	
	public NSMutableArray<InternetAddress> bccRecipients()
	{
		return this._bccRecipients;
	}
	
	public NSMutableArray<InternetAddress> smsRecipients()
	{
		return this._smsRecipients;
	}
	
	public NSMutableArray<ExceptionData> exceptions()
	{
		return this._exceptions;
	}
	
	public void clearExceptions()
	{
		// Installs a new array instead of emptying the old one, so an array obtained earlier from
		// exceptions() still holds the previous entries.
		this._exceptions = new NSMutableArray();
	}
	
	public boolean isEmpty()
	{
		// Counts only to recipients, cc recipients and exceptions; a result holding only bcc or
		// SMS recipients still reports empty.
		return (this._toRecipients.count()   == 0 &&
				this._ccRecipients.count()   == 0 &&
				this._exceptions.count() == 0);
	}
	
	public boolean encounteredErrors()
	{
		return this._exceptions.count() > 0;
	}
	
	// Pass TRUE to display only the first part of the recipient names.
	// For example: "Jane Example <jane@mail.example>" is displayed as "Jane Example".
	// Pass FALSE to display the entire internet address.
	private static final boolean _PERSONAL_NAME_ONLY = true;
	
	/**
	 * Renders with personal names only, because _PERSONAL_NAME_ONLY is true.
	 */
	public void addResultsToDialogMessage(DialogMessage dlgMsg)
	{
		// Build the output message.
		String str = this.resultsToHtmlString(_PERSONAL_NAME_ONLY);
		
		// If no errors occurred, output an informational message (1).
		// Otherwise, display an error message (2).
		int type =
			(MDSUtils.isEmptyOrNullArray(this.exceptions()) ?
			 1          :
			 2);
			 
		// Type is 1 when the exception list is empty and 2 otherwise, following the comment above.
		dlgMsg.appendMessage(str, type, false);
	}
	
	// If the pass-in boolean is TRUE, only the "personal name" portion of the
	// InternetAddress is displayed, not the entire address.
	public String resultsToHtmlString(boolean personalNameOnly)
	{
		// Builds one sentence for each non-empty list in the order to, SMS, cc, bcc, then appends
		// the exception text and joins the parts with "<br><br>". For example, one to address and
		// one cc address give "An e-mail was sent to X.<br><br>A carbon copy was sent to Y.". With
		// nothing recorded, the join of an empty array is returned.
		String str;
		NSMutableArray<String> strings = new NSMutableArray();
		
		NSArray<InternetAddress> addresses = this.toRecipients();
		if (!MDSUtils.isEmptyOrNullArray(addresses))
		{
			str = "An e-mail was sent to ";
			str += EmailUtils.recipientNamesToHtmlString(addresses, personalNameOnly);
			str += '.';
			strings.addObject(str);
		}
		
		addresses = this.smsRecipients();
		if (!MDSUtils.isEmptyOrNullArray(addresses))
		{
			str = "An SMS message was sent to ";
			str += EmailUtils.recipientNamesToHtmlString(addresses, personalNameOnly);
			str += '.';
			strings.addObject(str);
		}
		
		addresses = this.ccRecipients();
		if (!MDSUtils.isEmptyOrNullArray(addresses))
		{
			str = "A carbon copy was sent to ";
			str += EmailUtils.recipientNamesToHtmlString(addresses, personalNameOnly);
			str += '.';
			strings.addObject(str);
		}
		
		addresses = this.bccRecipients();
		if (!MDSUtils.isEmptyOrNullArray(addresses))
		{
			str = "A blind carbon copy was sent to ";
			str += EmailUtils.recipientNamesToHtmlString(addresses, personalNameOnly);
			str += '.';
			strings.addObject(str);
		}
		
		str = this.exceptionsToHtmlString();
		// Exception text is included only when at least one exception produced output.
		if (!MDSUtils.isEmptyOrNullString(str))
			strings.addObject(this.exceptionsToHtmlString());
		
		str = strings.componentsJoinedByString("<br><br>");
		return str;
	}
	
	public String exceptionsToHtmlString()
	{
		String str = "";
		
		NSArray<ExceptionData> exceptions = this.exceptions();
		// Entries are concatenated with no separator, because each rendered entry already ends in
		// "<br/><br/>".
		if (!MDSUtils.isEmptyOrNullArray(exceptions))
		{
			for (ExceptionData data : exceptions)
			{
				str += this._exceptionDataToHtmlString(data);
			}
		}
		
		return str;
	}
	
	private String _exceptionDataToHtmlString(ExceptionData data)
	{
		String str = "";
		
		// Affected recipients are always listed as full addresses, because false is passed
		// whatever personalNameOnly the caller chose.
		if (data.affectedRecipients != null)
		{
			str += "Could not send e-mail to ";
			str += EmailUtils.recipientNamesToHtmlString(data.affectedRecipients, false);
			str += "<br>due to the following error:<br/><br/>";
			str += "<font color=red>" + MDSUtils.beautifiedMessageForThrowable(data.exception) +
				   "</font><br/><br/>";
		}
		else
		{
			// Without recipients, the exception's own string form is shown rather than the
			// beautified message.
			str += "<font color=red>" + data.exception + "</font><br/><br/>";
		}
		
		return str;
	}
}
