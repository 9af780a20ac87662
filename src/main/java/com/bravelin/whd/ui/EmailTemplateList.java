package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Subscriber;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXSortOrdering;

import org.apache.commons.lang.StringUtils;

/**
 * Lists all e-mail templates.
 */
public class EmailTemplateList extends ListComponent {
    /**
     * Maximum length of abbreviated descriptions and help messages.
     */
    private final static int MAX_DESCRIPTION_WIDTH = 60;
    
    /**
     * @param context WOContext
     */
    public EmailTemplateList(WOContext context) {
        super(context);
    }
    
    /**
     * Refreshes the template list, sorted by status name and type, when the
     * list is shown.
     * 
     * @param aResponse WOResponse
     * @param aContext WOContext
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Fetched only while the list is shown, and fetched again on every render, so edits made
        // in the detail view appear in the list.
        if(listVisible()) {
            // Fetch this subscriber's e-mail templates.
            NSDictionary<String, Subscriber> bindings =
                new NSDictionary(subscriber, "subscriber");
            
            NSArray<EmailTemplate> emailTemplates =
                MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(),
                EmailTemplate.class, "TemplatesForSubscriber", bindings);
                
            // Sort by status type name, then type.
            ERXSortOrdering statusSortOrdering =
                ERXSortOrdering.sortOrderingWithKey("statusType.statusTypeName",
                        ERXSortOrdering.CompareCaseInsensitiveAscending);
            ERXSortOrdering typeSortOrdering =
                ERXSortOrdering.sortOrderingWithKey("type",
                        ERXSortOrdering.CompareAscending);
            
            // The status name is the primary sort key (case-insensitive) and type the secondary
            // one. The instance is mutable, so add() works despite the NSArray type.
            NSArray<ERXSortOrdering> sortOrderings =
                new NSMutableArray<ERXSortOrdering>(statusSortOrdering);
            sortOrderings.add(typeSortOrdering);
            emailTemplates = ERXSortOrdering.sortedArrayUsingKeyOrderArray(emailTemplates, sortOrderings);
            
            listDG().setObjectArray(emailTemplates);
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * Tracks which email template we're currently working on.
     */
    public EmailTemplate anEmailTemplate;

    /**
     * Reference for all repetitions.
     */
    public ProblemType aProblemType;

    private EOEditingContext _ecCache = null;
    /** @return EditingContext This component's main ec. */
    @Override
    public EOEditingContext ec() {
        if(_ecCache == null) {
            // The ec from the binding is preferred. Otherwise a new one is created once and cached
            // for this component.
            _ecCache = (EOEditingContext) valueForBinding("ec");
            if(_ecCache == null) {
                _ecCache = MDSEditingContext.newEditingContext("emailTemplateEc");
            }
        }
        return _ecCache;
    }

    /**
     * Returns description, but abbreviates it to insure we don't run off
     * the page.
     * @return String
     */
    public String abbreviatedDescription() {
        // Text longer than 60 characters becomes its first 57 characters plus "...". A null
        // description stays null.
        return StringUtils.abbreviate(anEmailTemplate.description(), MAX_DESCRIPTION_WIDTH);
    }
    
    /**
     * Localized help message for the current template, abbreviated like
     * the description.
     * @return String
     */
    public String abbreviatedHelpMessage() {
        String helpMessageKey = anEmailTemplate.helpMessageKey();
        String helpMsg;
        if(!MDSUtils.isEmptyOrNullString(helpMessageKey)) {
            helpMsg = translationDict().objectForKey(helpMessageKey);
        } else {
            helpMsg = "";
        }
        // An untranslated key gives null here, and abbreviate keeps it null.
        helpMsg = StringUtils.abbreviate(helpMsg, MAX_DESCRIPTION_WIDTH);
        return helpMsg;        
    }
    
    /**
     * Selects the current template and shows its detail.
     * @return WOActionResults null
     */
    public WOActionResults editTemplate() {
        listDG().setSelectedObject(anEmailTemplate);
        setListVisible(false);
        return (WOActionResults) null;
    }
    
    /**
     * Clears the selection so the detail creates a new template.
     * @return WOActionResults null
     */
    public WOActionResults newEmailTemplate() {
        listDG().setSelectedObject(null);
        // Show the detail view.
        setListVisible(false);
        return (WOActionResults) null;
    }

}
