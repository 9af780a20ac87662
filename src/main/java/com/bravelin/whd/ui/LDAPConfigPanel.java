/*
 * Backs a form for editing an LDAP connection, with the authentication types it offers depending
 * on whether the connection is Active Directory. Label and value lists are parallel arrays chosen
 * per request from that flag. After request values are applied, an authentication type outside the
 * current list is reset to that list's first value. Dialog messages come from the inherited
 * display group item handler.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class LDAPConfigPanel extends AbstractLdapConfigPanel {
    protected static Logger _logger = LoggerUtils.getLogger(LDAPConfigPanel.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    public LDAPConfigPanel(WOContext aContext) {
        super(aContext);
    }

    /**
     * @see com.brimemex.appserver.WOComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        // Example: an Active Directory connection still holding 0 (Anonymous) fails this check,
        // because the list is {1, 2, 3}, so it becomes 1 (Simple).
        if (!ldapAuthenticationValues().contains(ldapConnection().authenticationTypeId())) {
            ldapConnection().setAuthenticationTypeId((Integer)ldapAuthenticationValues().objectAtIndex(0));
        }
    }

    /**
     * @see com.bravelin.whd.ui.AbstractLdapConfigPanel#dialogMessageObject()
     */
    public DialogMessage dialogMessageObject() {
        return super.displayGroupItemHandler().dialogMessageObject();
    }

    /**
     * Each label list matches its value list by index, and the Active Directory lists leave out
     * Anonymous (0).
     */
    private  NSArray ldapAuthenticationLabels           = new NSArray<String>(new String[] {"Anonymous", "Simple", "DIGEST-MD5", "CRAM-MD5"});
    private  NSArray ldapAuthenticationValues           = new NSArray<Integer>(new Integer[] { 0, 1, 2, 3});
    private  NSArray activeDirectoryAuthenticationLabels   = new NSArray<String>(new String[] {"Simple", "DIGEST-MD5", "CRAM-MD5"});
    private  NSArray activeDirectoryAuthenticationValues   = new NSArray<Integer>(new Integer[] {1, 2, 3});

    public NSArray ldapClientAuthenticationLabels       = new NSArray<String>(new String[] {"Simple", "DIGEST-MD5", "CRAM-MD5"});
    public NSArray ldapClientAuthenticationValues       = new NSArray<Integer>(new Integer[] {1, 2, 3});
    public NSArray syncKeyLabels                        = new NSArray<String>(new String[] {"User Name", "E-Mail", "Authentication Attribute"});
    /**
     * Values are not in label order: User Name maps to 2, E-Mail to 3 and Authentication Attribute
     * to 1.
     */
    public NSArray syncKeyValues                        = new NSArray<Integer>(new Integer[] {2, 3, 1});

    public NSArray ldapAuthenticationLabels() {
        return (ldapConnection().isActiveDirectoryBoolean() ? activeDirectoryAuthenticationLabels : ldapAuthenticationLabels);
    }

    public NSArray ldapAuthenticationValues() {
        return (ldapConnection().isActiveDirectoryBoolean() ? activeDirectoryAuthenticationValues : ldapAuthenticationValues);
    }

    public WOComponent updateFormLayout() {
        // Returning null keeps the current page, so the form is simply shown again with its
        // updated values.
        return null;
    }
}
