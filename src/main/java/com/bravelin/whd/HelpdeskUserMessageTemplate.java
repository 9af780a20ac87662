/*
 * Abstract base component for email message templates addressed to one helpdesk user. Its
 * preference, embeddable resources manager, recipient, recipient address list and CC flag come
 * from init() or the setters; the manager, preference and CC flag can also be read lazily from
 * bindings the first time they are needed. The translation dictionary and business time zone are
 * worked out from the recipient and cached for one render. The BBCode formatters are built once
 * and kept for the life of the instance.
 */
package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LocalizationUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

/** Superclass abstraction for all HelpdeskUser-bound message templates. */
public abstract class HelpdeskUserMessageTemplate extends ERXComponent {
    
    public static final String ALL_RECIPIENT_ADDRESSES_KEY = "allRecipientAddresses";
    public static final String PREFERENCE_KEY = "preference";
    public static final String RECIPIENT_HELPDESK_USER_KEY = "recipientHelpdeskUser";
    public static final String EMBEDDABLE_RESOURCES_MANAGER_KEY = "embeddableResourcesManager";
    public static final String IS_CC_MESSAGE_KEY = "isCcMessage";
    
    public static final String BEGIN_AND_END_MESSAGE = "TlCKET";
    
    private EmbeddableResourcesManager _embeddableResourcesManager;  // Manages embedded dynamic email images.
    private HelpdeskUser _recipientHelpdeskUser;  // Message recipient HelpdeskUser object.
    private NSArray<String> _allRecipientAddresses;  // All recipient addresses, if any.
    private Preference _preference;  // Convenience prefs accessor.
    private Boolean _isCcMessage;  // Flag to indicate the CC version of the message.

    /** Constructs a new instance.
     * @param aContext a <code>WOContext</code> parameter.
     */
    public HelpdeskUserMessageTemplate(WOContext aContext) {
        super(aContext);
    }   
    
    
    
    private boolean _initialized = false;
    
    
    
    /**
     * Sets all five values in one call. The boolean is boxed into _isCcMessage, so isCcMessage()
     * will not consult its binding afterwards. A null preference or manager stays null, so those
     * accessors still fall back to their bindings.
     */
    protected void init(Preference preference, EmbeddableResourcesManager mgr,
        HelpdeskUser recipientHelpdeskUser, NSArray allRecipientAddresses,
        boolean isCcMessage)
    {            
        _preference = preference;
        _embeddableResourcesManager = mgr;
        _recipientHelpdeskUser = recipientHelpdeskUser;
        _allRecipientAddresses = allRecipientAddresses;
        _isCcMessage = isCcMessage;     
        
        _initialized = true;
    }
        
 
    
    /** Accessors */
    
    public void setEmbeddableResourcesManager(EmbeddableResourcesManager embeddableResourcesManager) {
        _embeddableResourcesManager = embeddableResourcesManager;
    }
    
    public EmbeddableResourcesManager embeddableResourcesManager() {
        // If nothing was set, the value is read from the binding and cached. It throws only when
        // neither a setter, init() nor a binding supplies a manager.
        if (_embeddableResourcesManager == null) {
            _embeddableResourcesManager = (EmbeddableResourcesManager)valueForBinding(EMBEDDABLE_RESOURCES_MANAGER_KEY);
            if (_embeddableResourcesManager == null) {
                throw new RuntimeException("INTERNAL ERROR: No embeddableResourcesManager set for " +
                    "HelpdeskUserMessageTemplate. (Use init() method.)");
            }
        }
        return _embeddableResourcesManager;
    }

    public void setRecipientHelpdeskUser(HelpdeskUser recipientHelpdeskUser) {
        _recipientHelpdeskUser = recipientHelpdeskUser;
    }
    
    public HelpdeskUser recipientHelpdeskUser() {
        return _recipientHelpdeskUser;
    }
    
    /**
     * Returns null when there is no recipient rather than picking a default locale.
     */
    public ULocale recipientLocale() {
        HelpdeskUser user = recipientHelpdeskUser();
        return (user == null) ? null : user.locale();
    }

    public void setAllRecipientAddresses(NSArray allRecipientAddresses) {
        _allRecipientAddresses = allRecipientAddresses;
    }
    
    public NSArray<String> allRecipientAddresses() {
        return _allRecipientAddresses; 
    }

     public void setPreference(Preference preference) {
        _preference = preference;
    }
    
    public Preference preference() {
        // Uses the same set-or-binding-or-throw lookup as embeddableResourcesManager(). It throws
        // when no preference is available.
        if (_preference == null) {
            _preference = (Preference)valueForBinding(PREFERENCE_KEY);
            if (_preference == null) {
                throw new RuntimeException("INTERNAL ERROR: No preference set for " +
                    "HelpdeskUserMessageTemplate.");
            }
        }
        return _preference;
    }
    
    public void setIsCcMessage(boolean value) {
        _isCcMessage = value;
    }
    
    public boolean isCcMessage() {
        // The Boolean has three states: null means not yet resolved. A missing binding resolves to
        // false. The resolved value is cached, so later binding changes have no effect unless
        // setIsCcMessage() is called.
        if (_isCcMessage == null) {
            _isCcMessage = (Boolean)valueForBinding(IS_CC_MESSAGE_KEY);
            if (_isCcMessage == null) {
                _isCcMessage = Boolean.FALSE;
            }
        }
        return _isCcMessage.booleanValue();
    }
    
    /**
     * A Client recipient gets the dictionary from its last login. Every other non-null recipient
     * is cast to Tech and gets its business zone dictionary. With no recipient, the dictionary for
     * a null locale is used, with substitutions applied.
     */
    public NSDictionary<String, String> translationDict() {
        if (_translationDict == null) {
            if (recipientHelpdeskUser() != null) {
                if (recipientHelpdeskUser() instanceof Client) {
                    _translationDict = ((Client) recipientHelpdeskUser()).translationDictionaryFromLastLogin();
                } else {
                    _translationDict = ((Tech) recipientHelpdeskUser()).translationDictionaryFromBusinessZone();
                }
            } else {
                _translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();
            }
        }
        return _translationDict;
    }
    
    /**
     * Cached until appendToResponse clears it at the start of the next render.
     */
    private NSDictionary<String, String> _translationDict;   // Performance optimizer cache.
    
    private BBCodeTextFormatter _bbCodeTextFormatter = null;
    
    public BBCodeTextFormatter bbCodeTextFormatter() {
        if (_bbCodeTextFormatter == null) {
            _bbCodeTextFormatter = new BBCodeTextFormatter();
        }
        return _bbCodeTextFormatter;
    }
    
    private BBCodeFormatter _bbCodeFormatter = null;
    
    public BBCodeFormatter bbCodeFormatter() {
        if (_bbCodeFormatter == null) {
            _bbCodeFormatter = new BBCodeFormatter(false);
        }
        return _bbCodeFormatter;
    }
    
    TimeZoneProvider _zone;
    
    /**
     * With a recipient, the zone comes from the recipient's own time zone provider. Without one,
     * it falls back to the preference's default business zone, which goes through preference() and
     * so can throw if no preference is set. The result is cached until the next render.
     */
    public TimeZoneProvider messageBusinessZone() {
        if (_zone == null) {
            TimeZoneProvider zone;
            if (_recipientHelpdeskUser == null) {
                zone = preference().defaultBusinessZone();
            } else {
                zone = _recipientHelpdeskUser.timeZoneProvider();
            }
            _zone = zone;
        }
        return _zone;
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Both per-render caches are cleared before rendering. A recipient changed through
        // setRecipientHelpdeskUser() between renders then gets a freshly computed dictionary and
        // zone instead of the previous recipient's.
        _translationDict = null;
        _zone = null;
        super.appendToResponse(aResponse, aContext);
    }

}
