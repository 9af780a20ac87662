/*
 * Holds per-field permission codes that control which parts of a client profile may be edited,
 * each getter supplying a default when nothing is stored: REQUIRED for name, email and user name,
 * EDIT for phone, phone2, location, room, password and department, and HIDE for the HTML email
 * settings and the ticket approval method. isClientEditableForUser turns these codes, the client's
 * LDAP status and any missing profile data into a single show-or-hide answer.
 * validateRequiredFields checks the name itself, builds the list of other attributes to check from
 * the preference and the LDAP status, and hands that list to the superclass. The preference is
 * always the first element of the stored preferences relationship.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

public class ClientPermission extends Permission {

    /**
     * checks permission flags, as well as whether the client is missing a last
     * name or an email. If ANY of these fields
     * require editing, return true.
     * @param aUser the user editing the client
     * @return true if client is editable
     */
    @SuppressWarnings("unchecked")
    public boolean isClientEditableForUser(HelpdeskUser aUser, Client aClient) {
        // Each flag is true when the field's code, after defaults, is EDIT or REQUIRED.
        boolean editName = isEditPermission(name());
        boolean editEmail = isEditPermission(email());
        boolean editPhone = isEditPermission(phone());
        boolean editPhone2 = isEditPermission(phone2());
        boolean editLocation = isEditPermission(location());
        boolean editRoom = isEditPermission(room());
        boolean editDepartment = isEditPermission(department());
        boolean editUserName = isEditPermission(userName());
        boolean editPassword = isEditPermission(password());
        boolean editUseHtmlEmail = isEditPermission(useHtmlEmail());
        boolean editHtmlEmailFormat = isEditPermission(htmlEmailDisplayMode());
        boolean editTicketApprovalMethod = isEditPermission(ticketApprovalMethod());
        // Custom-field editability depends on the user as well, unlike the fixed codes above.
        boolean editCustomFields = aClient.customFieldHandler().hasEditableCustomFieldsForUser(aUser);

        boolean show = false;

        // For non-LDAP clients any editable field counts; for LDAP clients name, email, phone,
        // phone2, user name and password are ignored, so only location, room, department, custom
        // fields, the HTML email settings or the approval method can enable editing.
        if (!aClient.isLdapClient() && (editName || editEmail || editPhone || editPhone2 || editLocation || editRoom || editDepartment || editUserName || editPassword || editCustomFields || editUseHtmlEmail || editHtmlEmailFormat || editTicketApprovalMethod)) {
            show = true;
        } else if (aClient.isLdapClient() && (editLocation || editRoom || editDepartment || editCustomFields || editCustomFields || editUseHtmlEmail || editHtmlEmailFormat || editTicketApprovalMethod)) {
            show = true;
        }
        //it wasn't going to get shown normally, but that's when we need it the most
        if (MDSUtils.isEmptyOrNullString(aClient.email()) || MDSUtils.isEmptyOrNullString(aClient.lastName()) || (!preference().usingEmailAttribute() && MDSUtils.isEmptyOrNullString(aClient.userName()))) {
            show = true;
        }
        return show;
    }

    /**
     * Both EDIT and REQUIRED count as editable; HIDE, any other code and null give false.
     */
    public static boolean isEditPermission(Number permission) {
        return EDIT.equals(permission) || REQUIRED.equals(permission);
    }

    protected String friendlyNameForAttributeName(String attrName) {
        // The label map is rebuilt on every call; "phone2" maps to "Phone 2", while a key absent
        // from the map, such as "ticketApprovalMethod", is returned unchanged.
        NSMutableDictionary clientAttrLabelDict = new NSMutableDictionary();
        clientAttrLabelDict.setObjectForKey("Department", "department");
        clientAttrLabelDict.setObjectForKey("E-Mail", "email");
        clientAttrLabelDict.setObjectForKey("Location", "location");
        clientAttrLabelDict.setObjectForKey("Name", "name");
        clientAttrLabelDict.setObjectForKey("Password", "password");
        clientAttrLabelDict.setObjectForKey("Phone", "phone");
        clientAttrLabelDict.setObjectForKey("Phone 2", "phone2");
        clientAttrLabelDict.setObjectForKey("Room", "room");
        clientAttrLabelDict.setObjectForKey("User Name", "userName");

        String friendlyName = attrName;

        try {
            // unknown attributes keep their raw name
            String label = (String) clientAttrLabelDict.objectForKey(attrName);
            if (label != null) {
                friendlyName = label;
            }
        } catch (NSKeyValueCoding.UnknownKeyException e) {
            // friendlyName will be exactly the same, so we can safely do this
        }

        return friendlyName;
    }

    public void validateRequiredFields(HelpdeskUser currentUser, EOEnterpriseObject anObject, NSDictionary translationDict) throws RequiredAttributeNotProvidedException {
        Client aClient = (Client) anObject;
        //validate that first or last name is set, since technically only one of these can be restricted
        if (Permission.REQUIRED.equals(name())) {
            if (MDSUtils.isEmptyOrNullString(aClient.lastName()) || MDSUtils.isEmptyOrNullString(aClient.firstName())) {
                String msg = (String) translationDict.objectForKey("profile.msg.nameRequired");
                throw new RequiredAttributeNotProvidedException(msg);
            }
        }
        // Order of the list after the additions below, for a non-LDAP client with departments on
        // and no email attribute: userName, email, phone, phone2, location, room, department,
        // password.
        NSMutableArray attributeNamesToValidate = new NSMutableArray(new String[]{"email", "phone", "phone2", "location", "room"});
        // Department is checked only when the preference's useDepartments equals exactly 1.
        if (new Integer(1).equals(preference().useDepartments())) {
            attributeNamesToValidate.addObject("department");
        }
        // Password is checked only for non-LDAP clients.
        if (!aClient.isLdapClient()) {
            attributeNamesToValidate.addObject("password");
        }
        if (!preference().usingEmailAttribute()) {
            // User name goes to the front of the list, so it is checked before email when the
            // email attribute is not used as the login.
            attributeNamesToValidate.insertObjectAtIndex("userName", 0);
        }
        super.validateRequiredFields(currentUser, attributeNamesToValidate, aClient, translationDict);
    }

    /**
     * With no stored value the name counts as REQUIRED, which makes it editable and enforced by
     * validateRequiredFields.
     */
    public Number name() {
        return (Number) storedValueForKey("name") == null ? REQUIRED : (Number) storedValueForKey("name");
    }
    public void setName(Number value) {
        takeStoredValueForKey(value, "name");
    }
    public Number email() {
        return (Number) storedValueForKey("email") == null ? REQUIRED : (Number) storedValueForKey("email");
    }
    public void setEmail(Number value) {
        takeStoredValueForKey(value, "email");
    }
    public Number phone() {
        // With no stored value phone counts as EDIT, editable but not enforced.
        return (Number) storedValueForKey("phone") == null ? EDIT : (Number) storedValueForKey("phone");
    }
    public void setPhone(Number value) {
        takeStoredValueForKey(value, "phone");
    }
    public Number phone2() {
        return (Number) storedValueForKey("phone2") == null ? EDIT : (Number) storedValueForKey("phone2");
    }
    public void setPhone2(Number value) {
        takeStoredValueForKey(value, "phone2");
    }
    public Number location() {
        return (Number) storedValueForKey("location") == null ? EDIT : (Number) storedValueForKey("location");
    }
    public void setLocation(Number value) {
        takeStoredValueForKey(value, "location");
    }
    public Number room() {
        return (Number) storedValueForKey("room") == null ? EDIT : (Number) storedValueForKey("room");
    }
    public void setRoom(Number value) {
        takeStoredValueForKey(value, "room");
    }
    public Number password() {
        return (Number) storedValueForKey("password") == null ? EDIT : (Number) storedValueForKey("password");
    }
    public void setPassword(Number value) {
        takeStoredValueForKey(value, "password");
    }
    public Number department() {
        return (Number) storedValueForKey("department") == null ? EDIT : (Number) storedValueForKey("department");
    }
    public void setDepartment(Number value) {
        takeStoredValueForKey(value, "department");
    }
    public Number userName() {
        return (Number) storedValueForKey("userName") == null ? REQUIRED : (Number) storedValueForKey("userName");
    }
    public void setUserName(Number value) {
        takeStoredValueForKey(value, "userName");
    }

    public Number useHtmlEmail() {
        Number useHtmlEmail = (Number) storedValueForKey("useHtmlEmail");
        // With no stored value this counts as HIDE, so useHtmlEmailEditable returns false until a
        // code is stored.
        return useHtmlEmail == null ? HIDE : useHtmlEmail;
    }

    public boolean useHtmlEmailEditable() {
        return ClientPermission.isEditPermission(useHtmlEmail());
    }

    public void setUseHtmlEmail(Number value) {
        takeStoredValueForKey(value, "useHtmlEmail");
    }

    public Number htmlEmailDisplayMode() {
        Number useHtmlEmail = (Number) storedValueForKey("htmlEmailDisplayMode");
        return useHtmlEmail == null ? HIDE : useHtmlEmail;
    }

    public boolean htmlEmailDisplayModeEditable() {
        return ClientPermission.isEditPermission(htmlEmailDisplayMode());
    }

    public void setHtmlEmailDisplayMode(Number value) {
        takeStoredValueForKey(value, "htmlEmailDisplayMode");
    }

    public Number ticketApprovalMethod() {
        Number ticketApprovalMethod = (Number) storedValueForKey("ticketApprovalMethod");
        return ticketApprovalMethod == null ? HIDE : ticketApprovalMethod;
    }

    public boolean ticketApprovalMethodEditable() {
        return ClientPermission.isEditPermission(ticketApprovalMethod());
    }

    public void setTicketApprovalMethod(Number value) {
        takeStoredValueForKey(value, "ticketApprovalMethod");
    }

    public Preference preference() {
        // Reads element 0 of the preferences relationship, so at least one preference must be
        // linked.
        NSArray preferences = (NSArray) storedValueForKey("preferences");
        return (Preference) preferences.objectAtIndex(0);
    }
}
