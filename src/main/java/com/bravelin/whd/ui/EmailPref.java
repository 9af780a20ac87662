/*
 * Lets a user edit the e-mail settings of one Preference, which comes from the "aPreference"
 * binding or else from the session. Before each render, the client and tech message-layout prefs
 * are checked and reset if invalid, and the cached orderings and preference are dropped so they
 * are read again. Template prefs load lazily; when the preference has none, a default object
 * flagged as new is made, and it is only inserted and linked when saveChanges runs. Saving first
 * checks the subject and body filters as regular expressions. Logo upload and delete save at once,
 * and demo mode blocks saves, uploads and logo deletes.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailLogo;
import com.bravelin.whd.EmailTemplatePref;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.EmailDomainFilter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Edit e-mail related prefs, including the display order of the different templated message parts.
 */
public class EmailPref extends DetailComponent {

    public boolean defaultAction;

    public EmailPref(WOContext aContext) {
        super(aContext);
    }
    
    /**
     * Invalid layout prefs are replaced before the page reads them, so the ordering lists built
     * during this render use a valid visible-parts count.
     */
    public void appendToResponse(WOResponse r, WOContext c) {
        
        // validate pref settings and replace bad settings with the defaults:
        EmailTemplatePref clientPref = clientEmailTemplatePrefs();
        if (!clientPref.isValid()) {
            _logger.warn("EmailPref: E-mail message layout prefs for clients got corrupted somehow. Resetting to default values...");
            clientPref.setToDefaultValues();
        }
        EmailTemplatePref techPref = techEmailTemplatePrefs();
        if (!techPref.isValid()) {
            _logger.warn("EmailPref: E-mail message layout prefs for techs got corrupted somehow. Resetting to default values...");
            techPref.setToDefaultValues();
        }
        
        // The ordering lists depend on visiblePartsCount, and the preference may come from a
        // binding that changed, so all three are rebuilt on first access in this render.
        _clientEmailMessagePartOrderingList= null;   // force re-read
        _techEmailMessagePartOrderingList= null;
        _aPreference = null;
        super.appendToResponse(r, c);
    }
    
    /**
     * Returning false stops automatic binding sync, which is why aPreference() pulls its value
     * with valueForBinding itself.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    private Preference _aPreference = null;
    
    /**
     * The bound value wins; the session's preference is only the fallback. The result is cached
     * until the next appendToResponse clears it.
     */
    public Preference aPreference() {
        if (_aPreference == null) {
            _aPreference = (Preference)valueForBinding(_A_PREFERENCE_KEY);
            if (_aPreference == null) {
                _aPreference = ((Session)session()).aPreference();
            }
        }
        return _aPreference;
    }

    // dummy method
    public WOComponent updateDisplay() {
        return null;
    }
    
    /**
     * The caches are cleared as well as the new orders committed, so the next read of the ordering
     * lists builds them again from the template prefs.
     */
    public WOComponent updateLayoutOrderings() {
        _clientEmailMessagePartOrderingList= null;   // force re-read in case of sorting
        _techEmailMessagePartOrderingList= null;
        clientEmailTemplatePrefs().commitNewDisplayOrders();
        techEmailTemplatePrefs().commitNewDisplayOrders();
        return null;
    }

    /**
     * Zero becomes "Hide" and every other value becomes its decimal text, so [1, 2, 3, 0] gives
     * ["1", "2", "3", "Hide"].
     */
    private NSArray<String> orderingLabelsForValues(NSArray<Integer> values) {
        NSMutableArray<String> labels= new NSMutableArray();
        for (Integer aValue : values) {
            if (new Integer(0).equals(aValue)) {
                labels.addObject("Hide");
            } else {
                labels.addObject(aValue.toString());
            }
        }
        return labels;
    }
    
    public NSArray<String> clientEmailMessagePartOrderingLabels() {
        return orderingLabelsForValues(clientEmailMessagePartOrderingList());
    }
    
    public NSArray<String> techEmailMessagePartOrderingLabels() {
        return orderingLabelsForValues(techEmailMessagePartOrderingList());
    }

    private NSMutableArray<Integer> _clientEmailMessagePartOrderingList= null;
    
    public NSArray<Integer> clientEmailMessagePartOrderingList() {
        if (_clientEmailMessagePartOrderingList == null) {
            _clientEmailMessagePartOrderingList= messagePartOrderingListForEmailTemplatePref(clientEmailTemplatePrefs());
        }
        return _clientEmailMessagePartOrderingList;
    }

    private NSMutableArray<Integer> _techEmailMessagePartOrderingList= null;
    
    public NSArray<Integer> techEmailMessagePartOrderingList() {
        if (_techEmailMessagePartOrderingList == null) {
            _techEmailMessagePartOrderingList= messagePartOrderingListForEmailTemplatePref(techEmailTemplatePrefs());
        }
        return _techEmailMessagePartOrderingList;
    }

    /**
     * Builds 1 through visiblePartsCount, then a trailing 0 for the hide choice. A count of 3
     * gives [1, 2, 3, 0], and a count of 0 gives just [0].
     */
    private NSMutableArray<Integer> messagePartOrderingListForEmailTemplatePref(EmailTemplatePref pref) {
        NSMutableArray<Integer> orderingList= new NSMutableArray();
        int visiblePartsCount= pref.visiblePartsCount();
        for (int i= 1; i <= visiblePartsCount; i++) {
            orderingList.addObject(new Integer(i));
        }
        orderingList.addObject(new Integer(0));    // non-visible item: hider
        return orderingList;
    }

    private EmailTemplatePref _clientEmailTemplatePrefs = null;

    /**
     * When the preference has no client template pref, the default object made here is not in any
     * editing context yet; its isNew flag is what tells saveChanges to insert and link it.
     */
    public EmailTemplatePref clientEmailTemplatePrefs() {
        if (_clientEmailTemplatePrefs == null) {
            _clientEmailTemplatePrefs= aPreference().clientEmailTemplatePref();
            if (_clientEmailTemplatePrefs == null) {
                _clientEmailTemplatePrefs= new EmailTemplatePref();
                _clientEmailTemplatePrefs.setToDefaultValues();
                _clientEmailTemplatePrefs.setIsNew(true);
            }
        }
        return _clientEmailTemplatePrefs;
    }
    
    private EmailTemplatePref _techEmailTemplatePrefs = null;

    /**
     * Same lazy load as for the client prefs, but read from and later linked to the preference's
     * tech template pref.
     */
    public EmailTemplatePref techEmailTemplatePrefs() {
        if (_techEmailTemplatePrefs == null) {
            _techEmailTemplatePrefs= aPreference().techEmailTemplatePref();
            if (_techEmailTemplatePrefs == null) {
                _techEmailTemplatePrefs= new EmailTemplatePref();
                _techEmailTemplatePrefs.setToDefaultValues();
                _techEmailTemplatePrefs.setIsNew(true);
            }
        }
        return _techEmailTemplatePrefs;
    }
    
    public String acceptedLocationDomains() {
        return EmailDomainFilter.acceptedLocationDomainsString(aPreference());
    }

    /**
     * Sample text the user types to try against the preference's attachment filter.
     */
    public String attachmentRegexTestStr;
    /**
     * String.matches needs the whole test string to match the filter, not just a substring. An
     * empty test string or an empty filter gives "No Match". A filter that is not a valid pattern
     * also gives "No Match".
     */
    public NSArray<String> attachmentRegexTestResults() {
        if (!MDSUtils.isEmptyOrNullString(attachmentRegexTestStr)) {
            String attachmentFilter= aPreference().emailAttachmentFilter();
            if (!MDSUtils.isEmptyOrNullString(attachmentFilter)) {
                boolean matches;
                try {
                    matches= attachmentRegexTestStr.matches(attachmentFilter);
                } catch (PatternSyntaxException e) {
                    matches= false;
                }
                if (matches) {
                    return new NSArray("Matches!");
                }
            }
        }
        return new NSArray("No Match");
    }
    
    /**
     * Order of steps: demo mode discards everything, then new template prefs are inserted and
     * linked, then the regexes are checked, and only then is the editing context saved.
     */
    public WOComponent saveChanges() {
        // no changes allowed in demo mode: trash the edits
        if (((Session)session()).demoMode()) {
            dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
            // revert throws away every unsaved change in this editing context, not just the e-mail
            // fields.
            ec().revert();
            return null;
        }
        
        // Clearing isNew after linking keeps a second save from inserting the same object again.
        if (clientEmailTemplatePrefs().isNew()) {
            ec().insertObject(clientEmailTemplatePrefs());
            aPreference().setClientEmailTemplatePref(clientEmailTemplatePrefs());
            clientEmailTemplatePrefs().setIsNew(false);
        }
        if (techEmailTemplatePrefs().isNew()) {
            ec().insertObject(techEmailTemplatePrefs());
            aPreference().setTechEmailTemplatePref(techEmailTemplatePrefs());
            techEmailTemplatePrefs().setIsNew(false);
        }
        
        // validate e-mail regexes:
        if (!MDSUtils.isEmptyOrNullString(aPreference().emailSubjectFilter())) {
            // The compiled pattern is discarded; compiling is done only to catch a bad pattern and
            // show its message before anything is saved.
            try {
                Pattern.compile(aPreference().emailSubjectFilter());
            } catch (PatternSyntaxException e) {
                String msg = "E-mail subject filter is an invalid regular expression.<br>"
                    + MDSUtils.beautifiedMessageForPatternSyntaxException(e);
                dialogMessageObject().displayErrorMessage(msg);
                return null;
            }
        }
        // An empty or null body filter skips the check, the same as for the subject filter.
        if (!MDSUtils.isEmptyOrNullString(aPreference().emailBodyFilter())) {
            try {
                Pattern.compile(aPreference().emailBodyFilter());
            } catch (PatternSyntaxException e) {
                String msg = "E-mail body filter is an invalid regular expression.<br>"
                    + MDSUtils.beautifiedMessageForPatternSyntaxException(e);
                dialogMessageObject().displayErrorMessage(msg);
                return null;
            }
        }
        
        ec().saveChanges();
        dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
        // hand the saved preference to the session:
        ((Session)session()).setAPreference(aPreference());
        return null;
    }

    /**
     * Used together with the one-shot setter below.
     */
    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * Setting true takes the component out of edit mode and at once resets the flag to false, so
     * each true acts as a single trigger and the getter then reads false.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            editMode = false;
            defaultAction = false;
        }
    }
    
    
    /**
     * Returns an editing context for the footer translations.
     */
    private EOEditingContext _localizedEmailFooterEc;
    /**
     * Created lazily under its own name and kept for the life of the component, apart from the
     * context ec() returns.
     */
    public EOEditingContext localizedEmailFooterEc() {
        if (_localizedEmailFooterEc == null) {
            _localizedEmailFooterEc = MDSEditingContext.newEditingContext("localizedEmailFooterEc");
        }
        return _localizedEmailFooterEc;
    }
    
    
    private static final String _A_PREFERENCE_KEY = "aPreference";

    
    
    
    // LOGO FILE UPLOAD:

    /**
     * Stores the path to the uploaded file.
     */
    public String aFilePath;
    /**
     * Stores the file data. 
     */
    public NSData aFileContents;

    /**
     * Stores the uploaded file contents as the e-mail logo, if any were sent.
     */
    public WOComponent uploadLogo() {
        // Demo mode shows an error and stores nothing.
        if (((Session)session()).demoMode()) {
            dialogMessageObject().displayErrorMessage("Sorry, you cannot upload files in the online demo.");
            return null;
        }
        
        // Null or empty upload data does nothing and returns without a message.
        if (aFileContents != null && aFileContents.length() > 0) {
            if (aPreference().emailLogo() == null) {
                // create the logo object before setting its data:
                    EmailLogo aEmailLogo= new EmailLogo();
                    // The new logo is inserted, linked on both sides and saved before any image
                    // data is put on it.
                    ec().insertObject(aEmailLogo);
                    aPreference().addObjectToBothSidesOfRelationshipWithKey(aEmailLogo, "emailLogo");
                    ec().saveChanges();
            }
            
            // With an existing logo, the new bytes overwrite its image data.
            aPreference().emailLogo().setImageData(aFileContents);
            
            try {
                // Any exception from this save is shown in the dialog instead of leaving the
                // action.
                ec().saveChanges();
            } catch (Exception ex) {
                dialogMessageObject().displayErrorMessage("Problem uploading logo: " + ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Clears the file contents.
     */
    public WOComponent clearFile() {
        // Only drops the pending upload data; any stored logo stays.
        aFileContents = null;
        return null;
    }
    
    /**
     * Unlinks the current logo from the preference and saves at once, except in demo mode.
     */
    public WOComponent deleteEmailLogo() {
        if (((Session)session()).demoMode()) {
            dialogMessageObject().displayErrorMessage("Preferences cannot be changed in the online demo.");
            return null;
        }
        // Unlinks the logo on both sides of the relationship and saves at once, without the
        // separate saveChanges action.
        aPreference().
            removeObjectFromBothSidesOfRelationshipWithKey(aPreference().emailLogo(), "emailLogo");
        ec().saveChanges();
        return null;
    }
    
}
