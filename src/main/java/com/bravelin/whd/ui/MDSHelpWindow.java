package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Displays a help message and lets it be edited and saved.
 */
public class MDSHelpWindow extends ERXComponent
{
    private static Logger _logger = LoggerUtils.getLogger(MDSHelpWindow.class);
    
    public String dictionaryKey;
    public String labelName;
    public String helpText;
    public boolean editMode = false;
    private String _rawHelpText;
    public String selectedKey;
    public String aKey;
    private TranslationDictionary _translationDictionary;
    
    
    public MDSHelpWindow(WOContext context)
    {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }
   
    /**
     * Generates a message to warn the user that their changes to the help message will not be saved (because
     * the dictionary key is not in the form <em>helpMsg.something</em>).
     * 
     * @return a warning message or <code>null</code> if no warning is required
     */
    public String warningMessage()
    {
        String msg = null;
        
        // A null key also produces the warning.
        if ((dictionaryKey == null) || (!dictionaryKey.startsWith("helpMsg.")))
            msg = "WARNING! dictionaryKey does not begin with 'helpMsg.' Changes will NOT be saved!";

        return msg;
    }
   
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Drops the cached dictionary on every render so translationDictionary() fetches it from
        // the session again for this request.
        _translationDictionary = null;
        _logger.debug("MDSHelpWindow.appendToResponse(): dictionaryKey = " + dictionaryKey + " helpText = " + helpText + " editMode = " + editMode);
        super.appendToResponse(aResponse, aContext);

        // Runs after super has rendered the component, so prototype.js is added to the page head
        // on every render.
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "Ajax", "prototype.js");
    }
    
    /**
     * @return a cached version of the translation dictionary
     */
    public TranslationDictionary translationDictionary()
    {
       if (_translationDictionary == null)
          _translationDictionary = (TranslationDictionary)session().valueForKey("translationDictionary");
       
       return _translationDictionary;
    }    

    /**
     * 
     * @return raw (unmodified) help text
     */
    public String rawHelpText()
    {
        // Cached after the first lookup until save or cancel clears it, so edits and inserted keys
        // are kept between requests.
        if (_rawHelpText == null)
            _rawHelpText = translationDictionary().rawHelpTextForKey(dictionaryKey);
        return _rawHelpText;
    }
    
    public void setRawHelpText(String value)
    {
        _rawHelpText = value;
    }
    
    /**
     * 
     * @return "cooked" help text, with all substitutions performed.
     */
    public String helpText()
    {
       return translationDictionary().helpTextForKeyWithSubstitutions(dictionaryKey);
    }
    
    /**
     * Switches to edit mode.
     * 
     * @return null (no action results)
     */
    public WOComponent editHelpMessage()
    {
        editMode = true;
        return null;
    }
    
    
    /**
     * Appends the selectedKey to the current raw help message being edited.
     * 
     * @return null (no action results)
     */
    public WOComponent insertSelectedKey()
    {
        String oldValue = rawHelpText();
        // Example: raw text "Hello" with selectedKey "name" becomes "Hello" followed by a newline
        // and "{name}".
        _rawHelpText = oldValue + "\n{" + selectedKey + '}';
        // Cleared so the key chooser starts empty for the next insertion.
        selectedKey = null;
        return null;
    }
    
    /**
     * Saves the new/updated help message.
     * 
     * @return null (no action results)
     */
    public WOComponent saveHelpMessages()
    {
        // The edited text is stored for the key first; the save below then writes all help
        // messages to the configured file.
        translationDictionary().setRawHelpTextForKey(_rawHelpText, dictionaryKey);
        
        String helpMessagesFilePath = AppProperties.helpMessagesFilePath();
        translationDictionary().saveHelpMessages(helpMessagesFilePath);

        editMode = false;
        // Clearing the cached raw text makes the next rawHelpText() reload it from the dictionary.
        _rawHelpText = null;
        return null;
    }
    
    /**
     * Leaves edit mode without saving.
     * 
     * @return null (no action results)
     */
    public WOComponent cancel()
    {
        editMode = false;
        _rawHelpText = null;
        return null;
    }
    
    public String helpTextForAKey()
    {
        // HTML escaping runs before whitespace escaping, so output of the second step is never
        // passed through the first.
        return MDSUtils.escapeWhitespaceForHTML(MDSUtils.escapeHTML(translationDictionary().helpTextForKeyWithSubstitutions(aKey)));
    }
    

}
