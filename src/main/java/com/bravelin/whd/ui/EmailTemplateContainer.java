/*
 * Lists the current subscriber's e-mail templates on two tabs and lets the user open one for
 * editing. Before each render, while the list is visible, it fetches the templates for the
 * selected tab, incoming or outgoing. It sorts them by typeObj.defaultDisplayOrder and hands them
 * to the list display group. The editing context comes from the "ec" binding or else is made once
 * and cached.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.EmailTemplate;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;
import er.extensions.eof.ERXSortOrdering;

/**
 * Container view for viewing and editing e-mail templates.
 * 
 */
public class EmailTemplateContainer extends ListComponent {

    /**
     * Compared with selectedTabIndex; only INCOMING_MAIL_TAB picks incoming templates, and any
     * other index, including OUTGOING_MAIL_TAB, shows outgoing ones.
     */
    public static final int OUTGOING_MAIL_TAB = 1;
    public static final int INCOMING_MAIL_TAB = 2;
    

    public EmailTemplateContainer(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // While the list is hidden, as after editTemplate, nothing is fetched.
        if (listVisible()) {
            NSArray<EmailTemplate> emailTemplates;
            if (INCOMING_MAIL_TAB == selectedTabIndex) {
                emailTemplates= incomingMailTemplates();
            } else {
                emailTemplates= outgoingMailTemplates();
            }
            
            // This sort by typeObj.defaultDisplayOrder is applied after the tab's own ordering.
            emailTemplates= CollectionUtils.sortedArrayByKeyPath(
                emailTemplates,
                "typeObj.defaultDisplayOrder");

            listDG().setObjectArray(emailTemplates);
        }
        
        super.appendToResponse(aResponse, aContext);
    }

    
    /**
     * Outgoing means the forIncomingMail number field is false and there is no parent template, so
     * child templates are left out. Results are sorted in memory by status type name, ignoring
     * case, then by type.
     */
    private NSArray<EmailTemplate> outgoingMailTemplates() {
        // get all non-child outgoing e-mail templates for this subscriber:
        
        EOQualifier qualifier= ERXQ.and(
            ERXQ.equals("subscriber", subscriber),
            MDSDatabaseUtils.booleanQualifierForNumberField("forIncomingMail", false),
            ERXQ.isNull("parentTemplate"));

        NSArray<EmailTemplate> emailTemplates= MDSDatabaseUtils.objectsMatchingQualifier(
            ec(),
            EmailTemplate.class,
            qualifier);
        
        // sort by status type name, then template type:
        ERXSortOrdering statusSortOrdering= ERXSortOrdering.sortOrderingWithKey(
            "statusType.statusTypeName",
            ERXSortOrdering.CompareCaseInsensitiveAscending);
        ERXSortOrdering typeSortOrdering= ERXSortOrdering.sortOrderingWithKey(
            "type",
            ERXSortOrdering.CompareAscending);
        
        // The order of the orderings sets precedence: status name first, then type only among
        // equal status names.
        NSArray<EOSortOrdering> sortOrderings= new NSMutableArray(statusSortOrdering);
        sortOrderings.add(typeSortOrdering);

        emailTemplates= ERXSortOrdering.sortedArrayUsingKeyOrderArray(emailTemplates, sortOrderings);
        
        return emailTemplates;
    }

    /**
     * Unlike the outgoing query there is no parentTemplate filter, so child templates are
     * included; the fetch itself sorts by type.
     */
    private NSArray<EmailTemplate> incomingMailTemplates() {
        EOQualifier qualifier= ERXQ.and(
            ERXQ.equals("subscriber", subscriber),
            MDSDatabaseUtils.booleanQualifierForNumberField("forIncomingMail", true));

        NSArray<EmailTemplate> emailTemplates= MDSDatabaseUtils.objectsMatchingQualifier(
            ec(),
            EmailTemplate.class,
            qualifier, 
            new ERXSortOrdering[] {
                ERXSortOrdering.sortOrderingWithKey(
                    "type",
                    ERXSortOrdering.CompareAscending)
            });

        return emailTemplates;
    }
    
    
    private EOEditingContext _ecCache = null;
    
    /**
     * The bound context is used when given; otherwise a new named context is made. Either way it
     * is cached for the component's lifetime.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding("ec");
            if (_ecCache == null) {
                _ecCache = MDSEditingContext.newEditingContext("emailTemplateEc");
            }
        }
        return _ecCache;
    }
    
    
    
    
    
    // ACTIONS:

    public WOActionResults editTemplate() {
        // Hiding the list makes the next appendToResponse skip fetching and sorting templates.
        setListVisible(false);
        return null;
    }
    
}
