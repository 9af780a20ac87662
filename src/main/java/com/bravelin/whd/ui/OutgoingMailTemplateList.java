package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.ProblemType;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;

import org.apache.commons.lang.StringUtils;

/**
 * This class defines a component for listing outgoing-mail templates.
 */
public class OutgoingMailTemplateList extends ListComponent {
    
    private static final int MAX_DESCRIPTION_WIDTH = 60;
    
    // Keys
    public static final String EDIT_TEMPLATE_ACTION_KEY = "editTemplateAction";
    public static final String LIST_DG_KEY = "listDG";
    
    // Class variables
    public EmailTemplate anEmailTemplate;
    public ProblemType aProblemType;
    
    /**
     * Public constructor.
     * 
     * @param context Context
     */
    public OutgoingMailTemplateList(WOContext context) {
        super(context);
    }
    
    /**
     * Enables/disables variable-to-binding synchronization.
     * 
     * @return False
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Returns the current display group (which was passed in as a binding).
     * 
     * @return Display group
     */
    public WODisplayGroup listDG() {
        return (WODisplayGroup) valueForBinding(LIST_DG_KEY);
    }
    
    /**
     * Returns an abbreviated version of an email template's description.
     * 
     * @return Abbreviated description of an email template's description.
     */
    public String abbreviatedDescription() {
        String description = StringUtils.abbreviate(anEmailTemplate.description(), 
                MAX_DESCRIPTION_WIDTH);
        return description;
    }
 
    /**
     * Returns an abbreviated version of an email template's help message.
     * 
     * @return Abbreviated description of an email template's help message.
     */
    public String abbreviatedHelpMessage() {
        String helpMessageKey = anEmailTemplate.helpMessageKey();
        String helpMsg;
        
        if (!MDSUtils.isEmptyOrNullString(helpMessageKey))
            helpMsg = translationDict().objectForKey(helpMessageKey);
        else
            helpMsg = "";
        
        helpMsg = StringUtils.abbreviate(helpMsg, 
                MAX_DESCRIPTION_WIDTH);
        return helpMsg;
    }
    
    /**
     * Displays an existing email template for editing.
     * 
     * @return Next page
     */
    public WOActionResults editTemplate() {
        listDG().setSelectedObject(anEmailTemplate);
        return (WOActionResults)valueForBinding(EDIT_TEMPLATE_ACTION_KEY);
    }
    
    /**
     * Displays an new email template for editing.
     * 
     * @return Next page
     */
    public WOActionResults newEmailTemplate() {
        listDG().setSelectedObject(null);
        return (WOActionResults)valueForBinding(EDIT_TEMPLATE_ACTION_KEY);
    }
}
