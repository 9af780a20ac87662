/*
 * Models a stored email or SMS template record whose attributes are read and written through the
 * key-value calls of MDSGenericRecord. A template may point to a parent template. Most getters
 * return the record's own value and fall back to the parent's when their own is null, so a
 * localized child only needs to store what differs. The Type enum maps numeric ids to template
 * kinds and their flags. Locale strings are parsed into ULocale objects, and the custom-footer
 * flag is derived from the subscriber's preferences when it is unset.
 */
package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * EmailTemplate Entity.
 */
public class EmailTemplate extends MDSGenericRecord
{
    /**
     * Each constant carries a numeric id, used by type() and setTypeObj(), plus flags read by
     * callers. The ids fall into three blocks: 0 to 12, 1000 to 1005, and 2000.
     */
    public static enum Type
    {
        STATUS_TYPE_GREETING(0, 20, false, false, false, null),
        SMS_TEMPLATE(1, 1, true, false, false, null),
        NEW_ACCOUNT_TEMPLATE(2, 2, true, false, true, "<helpdesk_name>"),
        PASSWORD_RESET_TEMPLATE(3, 5, true, false, true, "<helpdesk_name>"),
        UNRECOGNIZED_EMAIL_TEMPLATE(4, 6, true, true, true, null),
        DISABLED_ACCOUNT_TEMPLATE(5, 7, true, true, true, null),
        APPROVED_TICKET_GREETING(6, 8, true, false, false, null),
        DENIED_TICKET_GREETING(7, 9, true, false, false, null),
        DEFAULT_TICKET_GREETING(8, 10, true, false, false, null),
        OVERDUE_ASSETS_TEMPLATE(9, 11, true, false, true, "<asset_num_list>"),
        APPROVAL_REQUEST_GREETING(10, 12, true, false, false, null),
        NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE(11, 3, true, false, true, "<helpdesk_name>"),
        VALIDATE_EMAIL_TEMPLATE(12, 4, true, false, true, "<helpdesk_name>"),
        
        /**
         * defaultDisplayOrder restarts inside each id block, so it is not unique across the enum.
         * For example, SMS_TEMPLATE and CANCEL_TICKET_TEMPLATE both use 1.
         */
        ADD_CLIENT_NOTE_TEMPLATE(1000, 0, true, false, false, null),
        CANCEL_TICKET_TEMPLATE(1001, 1, true, false, false, null),
        CONFIRM_RESOLUTION_TEMPLATE(1002, 2, true, false, false, null),
        REJECT_RESOLUTION_TEMPLATE(1003, 3, true, false, false, null),
        APPROVE_TICKET_TEMPLATE(1004, 4, true, false, false, null),
        DENY_TICKET_TEMPLATE(1005, 5, true, false, false, null),
        
        EMAIL_FOOTER(2000, 0, true, false, false, null);
        
        public final Number id;
        public final int defaultDisplayOrder;
        public final boolean isWhdInternal;
        public final boolean isForResponseToEmail;
        public final boolean hasCustomizableSubject;
        /** Tags that may be used in the subject. */
        public final String availableSubjectTags;
        
        /**
         * Each constant registers itself in _typeMap as it is constructed. The map is therefore
         * complete once Type is initialized, and a second constant with the same id would replace
         * the first one's entry.
         */
        Type(final Integer id, final int defaultDisplayOrder, 
                final boolean isWhdInternal, final boolean isForResponseToEmail,
                final boolean hasCustomizableSubject, final String availableSubjectTags)
        {
            this.id = id;
            this.defaultDisplayOrder = defaultDisplayOrder;
            this.isWhdInternal = isWhdInternal;
            this.isForResponseToEmail = isForResponseToEmail;
            this.hasCustomizableSubject = hasCustomizableSubject;
            this.availableSubjectTags = availableSubjectTags;
            _typeMap.put(id, this);
        }
        
        /**
         * The keys are autoboxed Integers and HashMap matches them with equals. Only an Integer
         * with an equal value finds a constant; a Long or other Number class returns null, as does
         * an unknown id.
         */
        public static Type typeForId(final Number id)
        {
            return _typeMap.get(id);
        }
    }
    /**
     * Shared by every constant; its only writer is the Type constructor.
     */
    private static Map<Number, Type> _typeMap = new HashMap<Number, Type>();
    
    /**
     * An in-memory flag that is not passed to takeStoredValueForKey, so it is not a stored
     * attribute. It stays false until a caller sets it.
     */
    private boolean _isNew = false;
    
    /**
     * @return The _isNew
     */
    public boolean isNew()
    {
        return _isNew;
    }
    
    public void setIsNew(final boolean value)
    {
        _isNew = value;
    }

    /**
     * Returns null when there is no parent, so the fallback getters then return null too.
     */
    private Object parentValueForKey(final String key)
    {
        EmailTemplate parent = parentTemplate();
        return (parent == null) ? null : parent.valueForKey(key);
    }
    public String name()
    {
        String value = (String)storedValueForKey("name");
        if (value == null) {
            value = (String)parentValueForKey("name");
        }
        return value;
    }
        
    public void setName(final String value) 
    {
        takeStoredValueForKey(value, "name");
    }

    public String description()
    {
        String value = (String)storedValueForKey("description");
        if (value == null) {
            value = (String)parentValueForKey("description");
        }
        return value;
    }
        
    public void setDescription(final String value) 
    {
        takeStoredValueForKey(value, "description");
    }

    public String helpMessageKey()
    {
        String value = (String)storedValueForKey("helpMessageKey");
        if (value == null) {
            value = (String)parentValueForKey("helpMessageKey");
        }
        return value;
    }
        
    public void setHelpMessageKey(final String value) 
    {
        takeStoredValueForKey(value, "helpMessageKey");
    }

    public String subject()
    {
        String value = (String)storedValueForKey("subject");
        if (value == null) {
            value = (String)parentValueForKey("subject");
        }
        return value;
    }
        
    public void setSubject(final String value) 
    {
        takeStoredValueForKey(value, "subject");
    }

    /**
     * Unlike name() or subject(), the text never falls back to the parent. A child template with
     * no text of its own returns null.
     */
    public String templateText()
    {
        return (String)storedValueForKey("templateText");
    }
        
    public void setTemplateText(final String value) 
    {
        takeStoredValueForKey(value, "templateText");
    }

    public StatusType statusType()
    {
        StatusType value = (StatusType)storedValueForKey("statusType");
        if (value == null) {
            value = (StatusType)parentValueForKey("statusType");
        }
        return value;
    }
        
    public void setStatusType(final StatusType value) 
    {
        takeStoredValueForKey(value, "statusType");
    }

    /**
     * When this record's own array is null the parent's array is returned, so adds and removes
     * through the methods below act on this record's property, not the parent's.
     */
    @SuppressWarnings("unchecked")
    public NSArray<ProblemType> problemTypes()
    {
        NSArray<ProblemType> value = (NSArray<ProblemType>)storedValueForKey("problemTypes");
        if (value == null) {
            value = (NSArray<ProblemType>)parentValueForKey("problemTypes");
        }
        return value;
    }
    
    public void setProblemTypes(final NSArray<ProblemType> value) 
    {
        takeStoredValueForKey(value, "problemTypes");
    }
    
    public void addToProblemTypes(final ProblemType object) 
    {
        includeObjectIntoPropertyWithKey(object, "problemTypes");
    }

    public void removeFromProblemTypes(final ProblemType object) 
    {
        excludeObjectFromPropertyWithKey(object, "problemTypes");
    }

    //----------------- Begin custom code -------------------------------------
    
    public Number type()
    {
        Number type = (Number)storedValueForKey("type");
        if (type == null) {
            type = (Number)parentValueForKey("type");
        }
        // If neither this template nor its parent has a type, the id of STATUS_TYPE_GREETING (0)
        // is returned. An untyped record therefore counts as a status-type greeting in
        // isStatusTypeTemplate().
        return (type == null) ? Type.STATUS_TYPE_GREETING.id : type;
    }
        
    public void setType(final Number value) 
    {
        takeStoredValueForKey(value, "type");
    }
    
    /**
     * Returns null when the stored id matches no constant, for example when it is not an Integer.
     */
    public Type typeObj()
    {
        return Type.typeForId(type());
    }
    
    public void setTypeObj(final Type value)
    {
        // The value must be non-null, because its id is read directly.
        setType(value.id);
    }
    
    public boolean isSms()
    {
        return (Type.SMS_TEMPLATE == typeObj());
    }
    
    public boolean isStatusTypeTemplate()
    {
        return (Type.STATUS_TYPE_GREETING == typeObj());
    }
    
    public boolean isOverdueAssetsMsg()
    {
        return (Type.OVERDUE_ASSETS_TEMPLATE  == typeObj());
    }
    
    public Subscriber subscriber()
    {
        Subscriber value = (Subscriber)storedValueForKey("subscriber");
        if (value == null) {
            value = (Subscriber)parentValueForKey("subscriber");
        }
        return value;
    }
    
    public void setSubscriber(final Subscriber value) 
    {
        takeStoredValueForKey(value, "subscriber");
    }

    public Number useSpecificProblemTypes()
    {
        Number value = (Number)storedValueForKey("useSpecificProblemTypes");
        if (value == null) {
            value = (Number)parentValueForKey("useSpecificProblemTypes");
        }
        // An unset value, on both this record and its parent, reads as 0.
        return (value == null) ? new Integer(0) : value;
    }
    
    public boolean useSpecificProblemTypesBoolean()
    {
        // Integer.equals is true only for an Integer of value 1. A stored 1 of another Number
        // class, or any other number, gives false.
        return (new Integer(1)).equals(useSpecificProblemTypes());
    }
    
    public void setUseSpecificProblemTypes(final Number value) 
    {
        takeStoredValueForKey(value, "useSpecificProblemTypes");
    }

    public Number forIncomingMail()
    {
        Number value = (Number)storedValueForKey("forIncomingMail");
        if (value == null) {
            value = (Number)parentValueForKey("forIncomingMail");
        }
        // As with useSpecificProblemTypes, an unset value on both records reads as 0.
        return (value == null) ? new Integer(0) : value;
    }
    
    public void setForIncomingMail(final Number value) 
    {
        takeStoredValueForKey(value, "forIncomingMail");
    }
    
    public EmailTemplate parentTemplate()
    {
        // Read with no fallback; isParentTemplate() and parentValueForKey() both depend on it.
        return (EmailTemplate)storedValueForKey("parentTemplate");
    }
    
    public void setParentTemplate(final EmailTemplate value) 
    {
        takeStoredValueForKey(value, "parentTemplate");
    }

    @SuppressWarnings("unchecked")
    public NSArray<EmailTemplate> localizedTemplates()
    {
        // Holds only this record's own array, with no fallback to the parent.
        return (NSArray<EmailTemplate>)storedValueForKey("localizedTemplates");
    }
    
    public void setLocalizedTemplates(final NSArray<EmailTemplate> value) 
    {
        takeStoredValueForKey(value, "localizedTemplates");
    }
    
    public void addToLocalizedTemplates(final EmailTemplate object) 
    {
        includeObjectIntoPropertyWithKey(object, "localizedTemplates");
    }

    public void removeFromLocalizedTemplates(final EmailTemplate object) 
    {
        excludeObjectFromPropertyWithKey(object, "localizedTemplates");
    }
    
    /**
     * A null or empty locale string yields ULocale.getDefault() instead of null, so callers always
     * receive a locale.
     */
    public ULocale localeObject()
    {
        ULocale value = null;
        String localeStr = locale_2();
        if (MDSUtils.isEmptyOrNullString(localeStr)) {
            value = ULocale.getDefault();
        } else {
            // Example: "en_US" splits into two parts and becomes new ULocale("en", "US"). "en"
            // gives a language-only locale.
            NSArray<String> localeComponents = NSArray.componentsSeparatedByString(localeStr, "_");
            if (localeComponents.count() == 1) { // 'en'
                value = new ULocale(localeComponents.objectAtIndex(0));
            } else if (localeComponents.count() == 2) { // 'en_US'
                value = new ULocale(localeComponents.objectAtIndex(0), localeComponents.objectAtIndex(1));
            } else { // 'en_US_WIN'
                value = new ULocale(localeComponents.objectAtIndex(0), localeComponents.objectAtIndex(1),
                        localeComponents.objectAtIndex(2));
            }
        }
        return value;
    }
    
    /**
     * ULocale.toString() produces the underscore form, such as "en_US", which localeObject()
     * splits again. Passing null clears the stored locale.
     */
    public void setLocaleObject(final ULocale value)
    {
        if (value == null) {
            setLocale(null);
        } else {
            setLocale(value.toString());
        }
    }
    
    /**
     * Returns the raw stored string with no parent fallback. localeObject() builds on it.
     */
    public String locale_2()
    {
        return (String)storedValueForKey("locale");
    }
    
    public void setLocale(final String value) 
    {
        takeStoredValueForKey(value, "locale");
    }

    /**
     * True for a template with no parent. Its getters then never fall back and return only its own
     * values.
     */
    public boolean isParentTemplate()
    {
        return (parentTemplate() == null);
    }

    public boolean isForEmailValidation()
    {
        return ((Type.VALIDATE_EMAIL_TEMPLATE == typeObj()) || (Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE == typeObj()));
    }

    public Number useCustomFooter() {
        // Reads the stored value with storedObjectForKey and does not consult the parent template.
        Number value = (Number)storedObjectForKey("useCustomFooter");
        if (value == null) {
            // Default to using a custom footer (if the user has one defined).
            EmailTemplate emailFooter = subscriber().preference().emailFooter();
            if ((emailFooter != null) && !(MDSUtils.isEmptyOrNullString(emailFooter.templateText()))) {
                value = NumberUtils.INTEGER_ONE;
            } else {
                value = NumberUtils.INTEGER_ZERO;
            }
        }
        // The derived default is only returned and never stored, so it follows later changes to
        // the subscriber's footer until setUseCustomFooter stores a value.
        return value;
    }

    public void setUseCustomFooter(final Number value) {
        takeStoredValueForKey(value, "useCustomFooter");
    }
}
