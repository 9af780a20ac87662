package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXKey;

import javax.mail.internet.InternetAddress;

/**
 * A user that authenticates into the app.
 *
 */
public interface HelpdeskUser extends EOEnterpriseObject {

	/**
	 * Keys for the derived name attributes, spelled exactly like the accessors below so key-value
	 * lookups resolve to them.
	 */
	ERXKey<String> lastFirst = new ERXKey<String>("lastFirst");
	ERXKey<String> fullName = new ERXKey<String>("fullName");
	ERXKey<String> displayName = new ERXKey<String>("displayName");
	
	public Number deleted();
	
	public String email();
	
	// Returns an InternetAddress that represents the user's email and first and last name.
	public InternetAddress internetAddress();
	
	public String secondaryEmail();
	
	public String firstName();
	
	public boolean isLdapClient();
	
	public String lastName();
	
	public String lastFirst();
	
	public String fullName();
	
	public String displayName();
	
	public String loginId();
	
	public String userName();
	
	public String password();
	
	public void setPassword(String password);

	public NSTimestamp passwordCacheDate();
	
	public void setPasswordCacheDate(NSTimestamp passwordCacheDate);
	
	public Subscriber subscriber();
	
	public Number subscriberId();
	
	public String loginAttributeName();
	
	public String friendlyLoginAttributeName();
	
	public boolean isClientUser();
	
	public boolean isAdmin();
	
	public LdapConnection ldapConnection();
	
	public String rdn();
	
	public TimeZoneProvider timeZoneProvider();
	
	/**
	 * the first business zone found in this HelpdeskUser's hierarchy that has had its businessZoneOn attribute set to true.
	 */
	public BusinessZone resolvedBusinessZone();

	/**
	 * per-user flag marking the user as inactive.
	 */
	public Number inactive();

	public Number itemsPerPageForLargeListPopups();
	
	public void setItemsPerPageForLargeListPopups(Number itemsPerPage);

	public boolean useEmbeddedImages();
	
	public boolean useNoImages();
	
	public ULocale locale();
	
	/**
	 * Returns a dictionary with strings translated for the user's locale.
	 */
	public NSDictionary<String, String> translationDict();
	
}
