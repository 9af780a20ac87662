/*
 * Builds the links a calendar-subscription component shows: a webcal or https feed URL and a URL
 * for an HTML calendar popup, both keyed on a bound enterprise object and a bound calendar type
 * id. Settings come from bindings read on demand, and the type id is cached in a field that awake
 * and takeValuesFromRequest reset, so each request phase reads it again. calendarHref and
 * urlForHtmlCalendarPopup both resolve the object's primary key and subscriber id before building
 * a direct-action URL. alt and confirmJS derive readable text from the same object through
 * iCalendarDescription, which escapes names when they go into script.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CalendarActionKey;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.StorableQuery;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOCustomObject;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * This component can optionally display a link to the HTML version of the calendar
 */

public class ICalendarComponent extends ERXComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ICalendarComponent.class);


    public ICalendarComponent(WOContext aContext)
    {
        super(aContext);
    }


    /**
     * Returning false turns off automatic binding synchronization, so every accessor below reads
     * its binding explicitly with valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }


    // WORequest handler cycle
    public void awake()
    {
        // A reused component instance must not carry the previous request's cached type id or
        // object into this one.
        _calendarTypeId = null;
        _enterpriseObject = null;
    }
    
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        // Clear cached values
        _calendarTypeId = null;
        _enterpriseObject = null;
        // Caches are cleared before the superclass runs, so any accessor used while form values
        // are taken reads fresh binding values.
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    
    public Boolean includeICalendarSubscription()
    {
        // The cast assumes the parent binds a Boolean; any other type raises ClassCastException
        // here.
        Boolean show = (Boolean)valueForBinding("includeICalendarSubscription");
        if (show == null)
        {
            // Unless setting is explicitly provided, default to false
            show = new Boolean(false);
        }
        return show;
    }

    
    
    public Boolean includeHtmlCalendarLink()
    {
        // Unlike the subscription flag, an unbound value defaults to true, so the HTML link
        // appears unless the parent turns it off.
        Boolean includeHtmlLink = (Boolean)valueForBinding("includeHtmlCalendarLink");
        if (includeHtmlLink == null)
        {
            includeHtmlLink = new Boolean(true);
        }
        return includeHtmlLink;
    }
    
    
    
    public boolean disabled()
    {
        // Unbound or null means the component is enabled.
        Boolean disabled = (Boolean)valueForBinding("disabled");
        if (disabled == null)
        {
            disabled = new Boolean(false);
        }
        return disabled.booleanValue();
    }

    
    
    public boolean buttonMode()
    {
        Boolean buttonMode = (Boolean)valueForBinding("buttonMode");
        if (buttonMode == null)
        {
            buttonMode = Boolean.FALSE;
        }
        return buttonMode.booleanValue();
    }
    
    
    
    
    /**
     * Holds the type id for the current request phase only; awake and takeValuesFromRequest reset
     * it to null.
     */
    private Integer _calendarTypeId = null;
    
    public Integer calendarTypeId()
    {
        if (_calendarTypeId == null)
        {
            // The binding is required: unbound or null throws, so this accessor never returns null
            // to its callers.
            _calendarTypeId = (Integer)valueForBinding("calendarTypeId");
            if (_calendarTypeId == null)
            {
                throw new RuntimeException("ERROR: No calendar type specified for iCalendar.");
            }
        }
        return _calendarTypeId;
    }
    
    
    
    private EOCustomObject _enterpriseObject = null;
    
    public EOCustomObject enterpriseObject()
    {
        // Reads the binding again on every call, so the field only mirrors the latest result;
        // several methods call this more than once per render.
        _enterpriseObject = (EOCustomObject)valueForBinding("enterpriseObject");

        if (_enterpriseObject instanceof Tech)
        {
        }
        
        return _enterpriseObject;
    }
    
    
    
    public String calendarHref()
    {
        Integer typeId = calendarTypeId();
        EOCustomObject eo = enterpriseObject();
        
        // Objects without a global ID in their editing context get an empty href
        if (eo.editingContext().globalIDForObject(eo) == null)
        {
            return new String("");
        }

        // A persisted object must have a primary key; a null key is treated as an internal error
        // rather than producing a link.
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(eo);
        if (entityId == null)
        {
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for enterprise object.");
        }
        
        // Subscriber and current tech id
        Integer currentTechId = MDSDatabaseUtils.primaryKeyForObject(((Session)session()).currentTech());
        Integer subscriberId;
        try
        {
            // Tries the subscriber relationship first and falls back to a plain subscriberId
            // attribute when that key path is unknown; an object with neither throws.
            subscriberId = (Integer)eo.valueForKeyPath("subscriber.id");
        }
        catch (NSKeyValueCoding.UnknownKeyException e)
        {
            try
            {
                subscriberId = (Integer)eo.valueForKey("subscriberId");
            }
            catch (NSKeyValueCoding.UnknownKeyException e2)
            {
                throw new RuntimeException("INTERNAL ERROR: Enterprise object does not contain 'subscriber' or 'subscriberId': " + eo);
            }
        }
        
        if (subscriberId == null)
        {
            throw new RuntimeException("INTERNAL ERROR: Null subscriber id.");
        }
        // Fetches the Subscriber with this id in the bound object's editing context; its
        // preferences supply the license name, host and protocol.
        Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(enterpriseObject().editingContext(), "Subscriber", "id", subscriberId);
        String licenseName = subscriber.preference().whdLicenseName();
        String hostName = subscriber.preference().hostAddressAndPortForLinks();
        
        // Example: useHttps equal to 1 gives https; any other value, including null, gives webcal.
        String protocol = new Integer(1).equals(subscriber.preference().useHttps()) ? "https" : "webcal";
        String calendarHref = MDSUtils.directActionURLForActionNamed(
                protocol, hostName, 
                subscriber.preference().appUrl(), 
                "CalendarActions/iCalendar", null);
        
        // Current tech ID is passed as second action parameter
        CalendarActionKey actionKey = null;
        CalendarActionKey currentTechActionKey = null;
        try
        {
            // The main key encodes type, entity, subscriber and license name; the current-tech key
            // uses the same type and subscriber but omits the license name.
            actionKey = new CalendarActionKey(typeId.intValue(), entityId.intValue(), subscriberId.intValue(), licenseName);
            if (currentTechId != null)
            {
                currentTechActionKey = new CalendarActionKey(typeId.intValue(), currentTechId.intValue(), subscriberId.intValue());
            }
        }
        catch (InvalidKeyException e)
        {
            // The checked key exception is wrapped so this accessor can be called from templates
            // without a throws clause.
            throw new RuntimeException("INTERNAL ERROR: " + e, e);
        }
        
        // Example: subscriber 5 with no current tech gives ?id=5&action=<key>&action2=&ext=, with
        // each key's toString appended as is.
        calendarHref += "?id=" + subscriberId + "&action=" + actionKey + "&action2=" + 
        (currentTechActionKey == null ? "" : currentTechActionKey.toString()) + "&ext=";
        return calendarHref;
    }
    
    
    
    public String alt()
    {
        // Uses the non-script form, so names are wrapped in plain single quotes.
        return "Subscribe to " + iCalendarDescription(false);
    }
    
    
    
    private String iCalendarDescription(boolean isJavaScript)
    {
        // Stays as the bare word when the type id matches none of the cases below.
        String description = "iCalendar";
        // Script mode escapes the quote because the text is placed inside a single-quoted
        // JavaScript string in confirmJS.
        String quoteStr = isJavaScript ? "\\'" : "'";
        
        if ((this.enterpriseObject() != null) && (this.calendarTypeId() != null))
        {
            switch (this.calendarTypeId().intValue())
            {
                case CalendarPageGenerator.ALL_TICKETS_CAL:  // All tickets
                    description += " for all tickets";
                    break;
                case CalendarPageGenerator.TECH_CAL:  // Tech
                    // Each case casts the bound object to the class matching its type id; a
                    // mismatched pair raises ClassCastException.
                    description += " for technician " + quoteStr + escapeForScript(((Tech)this.enterpriseObject()).displayName(), isJavaScript) + quoteStr;
                    break;
                case CalendarPageGenerator.TECH_GROUP_CAL:  // Tech group
                    description += " for tech group " + quoteStr + escapeForScript(((TechGroup)this.enterpriseObject()).name(), isJavaScript) + quoteStr;
                    break;
                case CalendarPageGenerator.LOCATION_GROUP_CAL:  // Location group
                    description += " for location group " + quoteStr + escapeForScript(((LocationGroup)this.enterpriseObject()).name(), isJavaScript) + quoteStr;
                    break;
                case CalendarPageGenerator.TICKET_QUERY_CAL:  // Queries
                // Both query-based types share one label.
                case CalendarPageGenerator.TICKET_QUALIFIER_CAL:
                    description += " for query " + quoteStr + escapeForScript(((StorableQuery)this.enterpriseObject()).name(), isJavaScript) + quoteStr;
                    break;
            }
        }

        return description;
    }
    
    
    
    private static String escapeForScript(String s, boolean isJavaScript)
    {
        // Outside script mode, and for null, the text is returned unchanged.
        if (!isJavaScript || s == null)
        {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
            {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    
    public String confirmJS()
    {
        // Stays empty unless requireConfirmation is bound to true.
        String confirmJS = "";
        Boolean requireConfirmation = (Boolean)valueForBinding("requireConfirmation");
        if ((requireConfirmation != null) && requireConfirmation.booleanValue())
        {
            // The script returns the result of confirm, so declining the dialog returns false.
            confirmJS = "return confirm('Really subscribe to " + iCalendarDescription(true) + "?');";
        }
        return confirmJS;
    }
    
    
    
    public String urlForHtmlCalendarPopup()
    {
        // Repeats calendarHref's checks for a global id, primary key and subscriber id, and fails
        // in the same cases.
        Integer typeId = calendarTypeId();
        EOCustomObject eo = enterpriseObject();
        
        // Objects without a global ID in their editing context get an empty URL
        if (eo.editingContext().globalIDForObject(eo) == null)
        {
            return new String("");
        }

        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(eo);
        if (entityId == null)
        {
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for enterprise object.");
        }
        
        // Subscriber id
        Integer subscriberId;
        try
        {
            subscriberId = (Integer)eo.valueForKeyPath("subscriber.id");
        }
        catch (NSKeyValueCoding.UnknownKeyException e)
        {
            try
            {
                subscriberId = (Integer)eo.valueForKey("subscriberId");
            }
            catch (NSKeyValueCoding.UnknownKeyException e2)
            {
                throw new RuntimeException("INTERNAL ERROR: Enterprise object does not contain 'subscriber' or 'subscriberId': " + eo);
            }
        }
        
        if (subscriberId == null)
        {
            throw new RuntimeException("INTERNAL ERROR: Null subscriber id.");
        }
        Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(enterpriseObject().editingContext(), "Subscriber", "id", subscriberId);
        
        // The entity key, calendar type and subscriber id become the query parameters of the HTML
        // calendar action.
        NSMutableDictionary queryData = new NSMutableDictionary();
        queryData.setObjectForKey(entityId, "id");
        queryData.setObjectForKey(typeId, "calendarType");
        queryData.setObjectForKey(subscriberId, "subscriberId");

        // Unlike calendarHref, the URL is built by the current request context rather than from
        // the subscriber's host and protocol preferences.
        return context().directActionURLForActionNamed("CalendarActions/htmlCalendar", queryData);
    }
}
