/*
 * Drives a file import. importFile refuses in demo mode and saves pending preference changes. It
 * then wraps the bytes gathered in outputStream and passes them, with the user's options and the
 * bound HelpDeskImporter, to an ImporterProgressComponent, which it returns as the next page. Each
 * render reads the importer binding again and starts a fresh output stream. templateDownload
 * returns a template file from the same importer. Both actions first set the importer's charset
 * from the session preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;

import er.extensions.components.ERXComponent;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class ImporterComponent extends ERXComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ImporterComponent.class);

    public boolean defaultAction;

    public NSData aFileContents;
    public String filePath;
    /**
     * Passed unchanged to the progress component and may be null.
     */
    public Integer syncKeyIndex;
    public boolean abortOnFirstError;
    /**
     * Defaults to true, while abortOnFirstError defaults to false; both are boxed when handed to
     * the progress component.
     */
    public boolean errIfRelationshipNotFound = true;
    public ByteArrayOutputStream outputStream;
    public NSArray charsets = MDSUtils.availableCharsets();
    public String aCharset;  // For charsets NSArray iteration
    
    /**
     * Starts as a local DialogMessage, and dialogMessageObject() later replaces it with the bound
     * one when the binding is present.
     */
    public DialogMessage dialogMessageObject = new DialogMessage(this);
    private DialogMessage _prevDialogMessageBinding = null;
    
    public Boolean ignoreBlankFields = new Boolean(true);
    
    
    // Holds the HelpDeskImporter provided via the "helpDeskImporter" binding
    public HelpDeskImporter whdImporter;
    
    // For repetitions
    public String aRequiredColumnName;


    public ImporterComponent(WOContext context)
    {
        super(context);
    }


    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }


    /**
     * Reads the binding again on every call and overwrites the public field; without a binding, a
     * new DialogMessage is created on each call.
     */
    public DialogMessage dialogMessageObject()
    {
        dialogMessageObject = (DialogMessage)valueForBinding("dialogMessageObject");
        if (dialogMessageObject == null)
        {
            dialogMessageObject = new DialogMessage(this);
        }
        return dialogMessageObject;
    }


    // WORequest handler cycle
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Each render replaces the stream with an empty one, so bytes from an earlier request are
        // not carried into the next import.
        this.whdImporter = (HelpDeskImporter)valueForBinding("helpDeskImporter");
        this.outputStream = new ByteArrayOutputStream();
        super.appendToResponse(aResponse, aContext);
    }


    // Import from file action
    // ----------------------------------------------------------
    public WOComponent redrawComponent()
    {
        // Does nothing; the current page is redisplayed
        return null;
    }


    /**
     * Returns the progress page to start the import, or null to redraw this page when in demo mode
     * or when no bytes were received.
     */
    public WOComponent importFile()
    {
        // Check here to prevent Demo from importing
        if (((Session)session()).demoMode())
        {
            dialogMessageObject().displayMessage("Sorry, you cannot import in the online demo.", 3, true);
            return null;
        }

        // Commit pending changes before importing
        _saveChanges();

        // An empty stream gives length 0, so the method returns null and the page is redrawn with
        // no message.
        aFileContents = new NSData(outputStream.toByteArray());

        if ((aFileContents == null) || (aFileContents.length() <= 0))
        {
            _logger.debug("ImporterComponent: Upload file was null or length was 0.");
            return null;
        }
        
        _logger.debug("ImporterComponent: Received uploaded file.");
        
        ImporterProgressComponent progressComponent = (ImporterProgressComponent)pageWithName("ImporterProgressComponent");
        
        // Ensure correct character set is passed to importer
        this.whdImporter.importer().setCharset(((Session)session()).aPreference().importerCharset());
        
        // Set information on progressComponent

        progressComponent.init(this, dialogMessageObject(), 
            aFileContents, 
            this.whdImporter, 
            syncKeyIndex, ignoreBlankFields, 
            new Boolean(abortOnFirstError), 
            new Boolean(errIfRelationshipNotFound));
        
        // Render the progress component
        return progressComponent;
    }


    /**
     * Returns null so the page redraws; no field is reset here.
     */
    public WOComponent clearFile()
    {
        return null;
    }


    // Template file access action
    // ----------------------------------------------------------
    public WOActionResults templateDownload()
    {
        // Commit pending changes before building the template
        _saveChanges();
        
        // Sets the session's importer charset on the importer before building the template, as
        // importFile does before importing.
        Importer importer = this.whdImporter.importer();
        importer.setCharset(((Session)session()).aPreference().importerCharset());

        return importer.templateWithFilename(context(), this.whdImporter.templateFilename());
    }
    
    
    
    /**
     * Saves the session preference's editing context, logging and swallowing any error so the
     * import or the template download still goes ahead.
     */
    private void _saveChanges()
    {
        // Commit changes
        try
        {
            ((Session)session()).aPreference().editingContext().saveChanges();
        }
        catch (Exception e)
        {
            _logger.error("Error while saving changes to importer: " + e, e);
        }
    }
}
