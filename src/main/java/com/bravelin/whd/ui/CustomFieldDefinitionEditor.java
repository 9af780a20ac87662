/*
 * Edits one custom field definition inside a parent list component. It takes the definition from a
 * bound display group, or creates and inserts a new one when nothing is selected, and works on it
 * in a new editing context built on the bound or session editing context. It saves, cancels,
 * deletes or steps through definitions in response to actions. Bindings from the parent are read
 * on demand and cached in fields. _onFirstView drops those caches and snapshots the definition's
 * display style, scale and encryption flag, so saveAction can warn about type changes and re-sync
 * existing values when encryption flips. Every submitted form re-derives the long-string flag, and
 * every response recomputes translations and visible request types.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.DisplayOrderHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.CustomFieldDefinitionHelper;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CustomFieldDefinitionEditor extends ERXComponent {

	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinitionEditor.class);
	/**
	 * Longest allowed option text, in characters, checked in _validateOptionsFile; for example a
	 * 151-character option is rejected.
	 */
	public static final int MAX_OPTION_WIDTH = 150;
	
    public CustomFieldDefinitionEditor(WOContext context) {
        super(context);
    }

	/**
	 * With automatic synchronization off, bindings are read with valueForBinding and written with
	 * setValueForBinding only when the code asks, which is why the accessors below cache what they
	 * read.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

	  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		  // When the parent flags a first view, _onFirstView drops every cached binding and
		  // editing context, so the next accessor call rereads them and snapshots the newly shown
		  // definition.
		  if (Boolean.TRUE.equals(valueForBinding(_IS_FIRST_VIEW))) {
			  setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW);	// Make sure this doesn't cause an endless reset loop!
			  _onFirstView();
		  }

		  // Reset translationDict and visibleRequestTypes so they are recomputed for this response:
		  _translationDict = null;
		  _visibleRequestTypes = null;
		  
		  super.appendToResponse(aResponse, aContext);
	  }
	  
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// Runs after the form values are applied, so the long-string flag follows whatever options
		// were just submitted; if nothing is selected this call creates a new definition through
		// customFieldDefToEdit.
		customFieldDefToEdit().updateUseLongStringPropertyAccordingToOptions();
	}
	  
	///////////////////////////////////// BINDINGS //////////////////////////////////
	public NSArray<Number> scaleOptions = new NSArray<Number>(new Number[] { new Integer(0),
																			 new Integer(1),
																			 new Integer(2),
																			 new Integer(3),
																			 new Integer(4) });
	/** Used in confirmation dialog to display additional warning when values for existing record will probably
	 * be affected */
	public boolean settingsNeedConfirmation = false;
	
	private static final String _EC_KEY = "ec";											// In
	private EOEditingContext _ecCache = null;			
	  /**
	   * The first call takes the bound editing context, or the session default when unbound, and
	   * wraps it with MDSEditingContext.newEditingContext; the result is cached until _onFirstView
	   * clears it. cancelAction, nextItem and prevItem call revert on it to discard unsaved edits.
	   */
	  public EOEditingContext ec() {
		  if (_ecCache == null) {
			  _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			  if (_ecCache == null) {
				  _logger.debug("CustomFieldDefinitionEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				  _ecCache = session().defaultEditingContext();
			  }
	    		// Need to create a child ec in case the user cancels any database updates:
	    	_ecCache = MDSEditingContext.newEditingContext(_ecCache);
		  }
		  // Logs on every call, including calls that return the cached context.
		  _logger.debug("CustomFieldDefinitionEditor.ec() = " + _ecCache + " (parent ec: " + _ecCache.parentObjectStore() + ")");
		  return _ecCache;
	  }

	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";		// In
	DialogMessage _dialogMessageObjectCache = null;	 
	/**
	 * @return Returns the DialogMessage object passed in via binding, if it exists. Otherwise, creates a
	 * new DialogMessage object for use by this component.
	 * @precondition If dialogMessage binding does not resolve to a DialogMessage object, a new DialogMessage 
	 * is instantiated and "_dialogMessageObjectCache" will be set to it.  
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}
	  
	private static final String _CUSTOM_FIELD_DEF_DG_KEY = "customFieldDefinitionDG";	// In
	private WODisplayGroup _customFieldDefDG = null;
    /**
     * The display group is only read from the binding, never created, so the binding must be set:
     * customFieldDefToEdit and the actions dereference it directly.
     */
    public WODisplayGroup customFieldDefDG() {
		if (_customFieldDefDG == null) {
			_customFieldDefDG = (WODisplayGroup) valueForBinding(_CUSTOM_FIELD_DEF_DG_KEY);
		}
		return _customFieldDefDG;
    }    
	  
    private static final String _SAVE_ACTION_KEY = "saveAction";			// Out
  	
	private  Boolean _isNew = null;
	private static final String _IS_NEW_KEY = "isNew";								// In
	  /**
	   * Cached after the first read; FALSE when the binding is absent. saveAction does not use
	   * this value and asks the definition itself whether it is new.
	   */
	  public Boolean isNew() {
		  if (_isNew == null) {
			  if (hasBinding(_IS_NEW_KEY)) {
				_isNew = (Boolean) valueForBinding(_IS_NEW_KEY);
			  } else {
				_isNew = Boolean.FALSE;	// Default to false if it's not bound.
			  }
		  }
		  return _isNew;
	  } 
		  
	private static final String _SHOW_NEW_CUSTOM_FIELD_TYPES_KEY = "showNewCustomFieldTypes";	// In
	/**
	 * Not cached, so it is reread on every call; false when unbound.
	 */
	public boolean showNewCustomFieldTypes() {
		return booleanValueForBinding(_SHOW_NEW_CUSTOM_FIELD_TYPES_KEY, false);	
	}	
  	  
  	public ProblemType aRequestType;
  
  	private NSDictionary<String, String> _translationDict;
  	/**
  	 * Cached only for one response, because appendToResponse sets the field back to null.
  	 */
  	public NSDictionary<String, String> translationDict() {
  		if (_translationDict == null) {
  			_translationDict = ((Session) session()).translationDict();
  		}
  		return _translationDict;
  	}
	  	  
	  private CustomFieldDefinition _customFieldDefToEdit = null;
	  /**
	   * The first call takes the display group's selection. If there is none, it creates a
	   * definition in ec() with defaults: with 3 definitions listed, the new one gets display
	   * order 4 and label "Custom 4" and is appended at index 3. Otherwise it switches to the copy
	   * held in ec(), keeping the original object when no local copy is returned.
	   */
	  public CustomFieldDefinition customFieldDefToEdit() {
	  	if (_customFieldDefToEdit == null) {
	  		_customFieldDefToEdit =  (CustomFieldDefinition) customFieldDefDG().selectedObject();
	  		if (_customFieldDefToEdit == null) {
	  			// We assume this means we're creating a new definition:
	    		CustomFieldDefinition newDef = (CustomFieldDefinition) EOUtilities.createAndInsertInstance(ec(), "CustomFieldDefinition");
		        // The parent component must answer the "preference" and "entityType" keys.
		        Preference preference = (Preference) parent().valueForKey("preference");
		        Number entityType = (Number) parent().valueForKey("entityType");
		        Integer displayOrder = new Integer(customFieldDefDG().allObjects().count() + 1);
		        newDef.setType(entityType);
		        // The preference is brought into ec() so that the new relationship links objects
		        // in the same editing context.
		        newDef.setPreference(MDSUtils.localInstanceOfObject(ec(), preference));
		        newDef.setDisplayOrder(displayOrder);
		        newDef.setLabel("Custom " + displayOrder);
		        newDef.setClientVisibility(Permission.EDIT);
		        newDef.setTechVisibility(Permission.EDIT);
		        newDef.setUseLongString(NumberUtils.INTEGER_ZERO);	// This should stay zero unless it is Searchable.
		        newDef.setCreationTime(new NSTimestamp());
		        // Now, add new custom field definition to DG:
		        customFieldDefDG().insertObjectAtIndex(newDef, customFieldDefDG().allObjects().count());
		        customFieldDefDG().setSelectedObject(newDef);
		        _customFieldDefToEdit = newDef;
		        _localInstancesOfCustomFieldDefs = null;	// Need to recompute these, so now local instance of new record will be included:
	  		} else {
	  			CustomFieldDefinition localDef = MDSUtils.localInstanceOfObject(ec(), _customFieldDefToEdit);
	  			_customFieldDefToEdit = (localDef == null ? _customFieldDefToEdit : localDef);
	  		}
	  	}
	  	return _customFieldDefToEdit;
	  }
	  
	  private NSArray _localInstancesOfCustomFieldDefs = null;
	  /**
	   * Holds copies in ec() of every object in the display group. It is cleared when a definition
	   * is created and in _onFirstView, so a new definition is included on the next call.
	   */
	  public NSArray localInstancesOfCustomFieldDefs() {
		if (_localInstancesOfCustomFieldDefs == null) {
	  		_localInstancesOfCustomFieldDefs = MDSUtils.localInstancesOfObjects(ec(), customFieldDefDG().allObjects());
		}
	  	return _localInstancesOfCustomFieldDefs;
	  }
	  
  	  /**
  	   * True for text, number and currency display styles; any other style gives false.
  	   */
  	  public boolean isTextFieldType() {
  	  	DisplayStyle displayStyle = customFieldDefToEdit().displayStyle();
  	  	return displayStyle.isTextType() || displayStyle.isNumberType() || displayStyle.isCurrencyType();
  	  }
  	  
 	  //////////////////////////////////////////////////////////////////////////////////
 	  ////////////////////////////Requests Type Handling /////////////////////////////////
  	  private NSArray<ProblemType> _visibleRequestTypes;
  	  /**
  	   * Fetched in ec() for the session's subscriber and current tech, and cached only until the
  	   * next response.
  	   */
  	  public NSArray<ProblemType> visibleRequestTypes() {
 		  if (_visibleRequestTypes == null) {
 			  _visibleRequestTypes = ProblemType.problemTypeArrayForSubscriberId(ec(),
 					  																((Session) session()).subscriber().id(),
 					  																false,
 					  																((Session) session()).currentTech());
 		  }
  	  	return _visibleRequestTypes;
  	  }
  	  
  	  /**
  	   * Not cached: on each call, CustomFieldHelper filters the visible request types against the
  	   * definition being edited.
  	   */
  	  public NSArray<ProblemType> matchingRequestTypes() {
  	  	NSArray<ProblemType> allRequestTypes = visibleRequestTypes();
  	  	return CustomFieldHelper.matchingRequestTypesForCustomFieldDef(allRequestTypes, customFieldDefToEdit());
  	  }
  	  
  	 ////////////////////////////////////////////////////////////////////////
  	 ////////////////////////////Other /////////////////////////////////////
  	 public boolean useEncryptionChanged(CustomFieldDefinition def) {
  		 return _prevUseEncryptionValue != def.useEncryptionBoolean();
  	 }
  	/**
  	 * Upload buffer, replaced by a new stream in _onFirstView and emptied by uploadOptionsFile
  	 * after each upload.
  	 */
  	public ByteArrayOutputStream optionsFile;
  	// File path of the uploaded options file.
	  private String _filePath;
	  public String filePath() {
		  _logger.debug("ComponentFieldDefinitionEditor.filePath() = " + _filePath);
		  return _filePath;
	  }
	  public void setFilePath(String path) {
		  _filePath = path;
		  _logger.debug("ComponentFieldDefinitionEditor.setFilePath( " + _filePath + " )");
	  }
  	 
	  /**
	   * Clears both the stored file and the parsed options; returning null redisplays this page.
	   */
	  public WOComponent removeOptionsFile() {
		  customFieldDefToEdit().setOptionsFile(null);
		  customFieldDefToEdit().setOptions(null);
		  return null;
	  }
	  
	  /**
	   * An empty or null options string clears the file. Otherwise line breaks become semicolons,
	   * the normalized text is stored back, and each entry of optionsArray is checked for width.
	   */
	  private void _validateOptionsFile() throws IllegalArgumentException {
	      _logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" + customFieldDefToEdit().optionsFileString() + "'");
	      String optionsFileString = customFieldDefToEdit().optionsFileString();
	      if (MDSUtils.isEmptyOrNullString(optionsFileString)) {
		      customFieldDefToEdit().setOptionsFile(null);
	      } else {
	    	  // CRLF must be replaced before LF: "a\r\nb" becomes "a;b", but the reverse order
	    	  // would leave "a\r;b".
	    	  optionsFileString = optionsFileString.replaceAll("(?s)\\r\\n", ";");	// (Windows carriage return / line feed)
	    	  optionsFileString = optionsFileString.replaceAll("(?s)\\n", ";");		// (Unix line feed)
		      customFieldDefToEdit().setOptionsFileString(optionsFileString);
		      Enumeration objEnum = customFieldDefToEdit().optionsArray().objectEnumerator();
		      String anOption;
		      while (objEnum.hasMoreElements()) {
		    	  anOption = (String) objEnum.nextElement();
		    	  // An entry fails when its first semicolon lies past index 150, or when it has no
		    	  // semicolon and is longer than 150. An entry whose semicolon is at index 120
		    	  // passes no matter what follows it.
		    	  int firstSemiIdx = anOption.indexOf(';');
		    	  _logger.debug("  Uploaded option: '" + anOption + "' firstSemiIdx: " + firstSemiIdx);
		    	  if ( firstSemiIdx > MAX_OPTION_WIDTH
		    		   || (firstSemiIdx == -1 && anOption.length() > MAX_OPTION_WIDTH) ) {
		    		  	// The file is cleared before throwing, so a rejected upload is not kept on
		    		  	// the definition; the message shows the option cut to 150 characters.
		    		  	customFieldDefToEdit().setOptionsFile(null);
		    			throw new IllegalArgumentException("Option \""
		    													+ MDSUtils.cutoffString(anOption, MAX_OPTION_WIDTH)
		    													+ "\" exceeds maximum width of "
		    													+ MAX_OPTION_WIDTH + " characters. (Options must be semicolon"
		    													+ " or newline delimited.)");
		      	}
	    	  }
	      }
	  }
	  
	  public WOComponent uploadOptionsFile() {
	      // The bytes are copied out before the buffer is reset, so the next upload starts from an
	      // empty stream.
	      NSData fileData = new NSData(optionsFile.toByteArray());
	      optionsFile.reset();
	      customFieldDefToEdit().setOptionsFile(fileData);
	      _logger.debug("CustomFieldDefinitionEditor.uploadOptionsFile(): optionsFileString = '" + customFieldDefToEdit().optionsFileString() + "'");
	      
	      context().request().toString();
	      
	      // A validation failure is shown as an error and the page redisplays;
	      // _validateOptionsFile has already cleared the file.
	      try {
		      _validateOptionsFile();
	      } catch (IllegalArgumentException e) {
	    	  dialogMessageObject().displayErrorMessage(e.getMessage());
	      }
	      return null;				// Return to this page.
	  }
	  
	  public WOComponent confirmSettings() {
		  // Action for the confirm button offered after a data-type warning; it repeats the save
		  // but skips that warning.
		  return saveAction(true);	// Save changes, ignoring the fact that this will affect existing data.
	  }
	  
	  public WOComponent saveAction() {				// Out
		  
		  return saveAction(false);	// Indicate that Data Type warning should be shown.
	  }
	  	
	  /**
	   * Each validation failure or warning returns null before anything is saved, leaving the
	   * edits in ec(). After a successful save, encryption changes are synced, the snapshot is
	   * renewed, a message is shown, the editor closes unless a new ticket-type field was just
	   * added, and the subscriber's refresh flag is set.
	   */
	  public WOComponent saveAction(boolean ignoreWarningsAboutDataTypeChanges) {	
		  CustomFieldDefinition customFieldDefToEdit = customFieldDefToEdit();
		  // Read from the definition itself and captured before the save, so later steps still
		  // know whether the definition was just created.
		  boolean isNew = customFieldDefToEdit.isNew();
	      WOComponent nextPage = null;

	      if (MDSUtils.isEmptyOrNullString(customFieldDefToEdit.label())) {
	    	  dialogMessageObject().displayErrorMessage("Label may not be blank.");
	    	  return null;
	      } 
	      
	      if (! customFieldDefToEdit.displayStyle().isOptionsType()) {
	    	  customFieldDefToEdit.setOptions(null);	// Always clear out options unless this is an options type:
	      }
	      
	      try {
	    	  // Validation here also converts line breaks to semicolons, even when the options
	    	  // were typed rather than uploaded.
	    	  _validateOptionsFile();
	      } catch (IllegalArgumentException e) {
	    	  dialogMessageObject().displayErrorMessage(e.getMessage());
	    	  return null;
	      }

	      // Show warning, if User has changed data types for an existing custom field:
	      if (! ignoreWarningsAboutDataTypeChanges && ! isNew) {
		      // Only existing definitions get this warning. Setting settingsNeedConfirmation tells
		      // the dialog to show the extra warning, and confirming routes back through
		      // confirmSettings.
		      String warningMessageForDefChanges = warningMessageForDefChanges(customFieldDefToEdit);
		      if (warningMessageForDefChanges != null) {
		    	  dialogMessageObject().displayWarningMessage(warningMessageForDefChanges);
		    	  settingsNeedConfirmation = true;
		    	  return null;
		      }
	      }
	      
	      // Some field attributes rely on value of others.
	      if (! customFieldDefToEdit.displayStyle().isTextType()) {
	    	  // The order of these three rules matters. A number field marked encrypted,
	    	  // searchable and long-string ends up with all three set to zero. A text field with
	    	  // encryption keeps encryption but loses searchable and long-string.
	    	  customFieldDefToEdit.setUseEncryption(new Integer(0));
	      }
	      if (customFieldDefToEdit.useEncryptionBoolean()) {
	    	  customFieldDefToEdit.setSearchable(new Integer(0));
	      }
	      if (! NumberHelper.booleanValue(customFieldDefToEdit.searchable())) {
	    	  customFieldDefToEdit.setUseLongString(new Integer(0));
	      }
	      
	      try {
	    	  _logger.debug("  Saving changes in " + ec());
	    	  if (isNew) {
	    		  // A new definition is added to its preference's relationship before the save, so
	    		  // both are saved together.
	    		  customFieldDefToEdit.preference().addToCustomFieldDefs(customFieldDefToEdit);
	    	  }
	    	  MDSDatabaseUtils.saveChangesToDatabase(ec());
	    	  _logger.debug("CustomFieldDefinitionEditor.saveAction(): customFieldDefToEdit.id after child save = " + customFieldDefToEdit.id());
	    	  customFieldDefDG().setSelectedObject(customFieldDefToEdit);
	    	  
	    	  // Check if user has added/removed encryption to un-encrypted or previously encrypted
	    	  // field, respectively, and if so, do encryption/decryption of existing values:
	    	  if (useEncryptionChanged(customFieldDefToEdit)) {
	    		  _logger.warn("Use Encryption changed from " + _prevUseEncryptionValue + " to " + customFieldDefToEdit.useEncryptionBoolean() + ". Need to update existing custom field values.");
	    		  CustomFieldDefinitionHelper.syncExistingCustomFieldsWithDef(customFieldDefToEdit, ((Session) session()).aPreference(), translationDict());
	    	  }

	    	  // Renews the snapshot, so the next save compares against what was just saved, and
	    	  // clears the confirmation flag.
	    	  updateDefPreviousValues();
	      } catch (Exception e) {
		      String msg = "An error occurred while attempting to save changes: "
		                    				+ MDSUtils.beautifiedMessageForThrowable(e);
		      _logger.error("CustomFieldDefinitionEditor: " + msg, e);
		      dialogMessageObject().displayErrorMessage(msg);
		      // The revert has its own try block, so a failure while reverting is logged without
		      // replacing the save error already shown.
		      try {
		    	  ec().revert();
		      }catch (Exception e2) {
		    	  _logger.error("CustomFieldDefinitionEditor: An error occurred while attempting to revert editing context after save failure: "
	                    				+ MDSUtils.beautifiedMessageForThrowable(e2), e2);
		      }
		      return null;
	      }

	      customFieldDefDG().updateDisplayedObjects();
	      
		      // Only stay on this page if user is adding a new custom "ticket" type field.
	      String msg;
		 // A newly added ticket-type field keeps the editor open so request types can be linked;
		 // the message is built from translated labels. Any other save shows a plain confirmation.
		 if (isNew
			  	&& customFieldDefToEdit.isTicketType()
			  ) {
		    	  // Stay on this page so user can indicate matching requests, and notify user that new def can now be configured:
			   String customFieldLbl = translationDict().objectForKey("lbl.customField");
			   String requestTypesLbl = translationDict().objectForKey("lbl.requestTypes");
		    	  msg = customFieldLbl + " has been added. You may now modify linked " + requestTypesLbl + ".";
		      } else {
		    	  msg = "Changes have been saved.";
		      }
		  dialogMessageObject().displayInfoMessage(msg);
		  // This is the negation of the condition above. The parent is cast to
		  // CustomFieldsDefinitionListComponent, so this editor only closes correctly inside that
		  // component.
		  if (! isNew || ! customFieldDefToEdit.isTicketType()) {
			  ((CustomFieldsDefinitionListComponent) parent()).closeEditor();
		  }
			// Update Refresh Flag so that updates will be reflected in client session when applicable:
		  RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session) session()).aPreference().subscriber(), true);
	      return nextPage;
	  }
	  
	  /**
	   *		Returns a warning message if the user has changed the display style or decreased the decimal scale
	   *		of an existing definition, since existing data for this field may be affected; otherwise null.
	   */
	  private String warningMessageForDefChanges(CustomFieldDefinition customFieldDefToEdit) {
		  	// The style is compared by identity with the snapshot, and that check comes first, so
		  	// a change of style together with a lower scale reports only the style warning. The
		  	// scale check applies only to NUMBER: a scale going from 3 to 2 warns, from 2 to 3
		  	// does not.
		  	NSDictionary<String, String> translationDict = translationDict();
		  	String typeLbl = translationDict.objectForKey("lbl.type");
		  	String customFldLbl = translationDict.objectForKey("lbl.customField");
		  	String entityLblPlural = entityLblForEntityType(customFieldDefToEdit.type());
		  	String confirmSettingsLbl = translationDict.objectForKey("btn.confirmSettings");
		  
		  DisplayStyle newDisplayStyle = customFieldDefToEdit.displayStyle();	  	
		  if (newDisplayStyle != _previousDisplayStyle) {
			  	String msg = "WARNING: Changing the " + typeLbl + " property of an existing " + customFldLbl
			  					+ " can obsolete the data entered for this field in existing " + entityLblPlural + ". It is recommended"
			  					+ " that you instead create a new " + customFldLbl + "."
			  					+ "<br><br><font color=\"red\">If you would like to"
			  					+ " continue with these changes, please click the " + confirmSettingsLbl
			  					+ " button below.</font>";
		  	return msg;
		  }
		  if (newDisplayStyle == DisplayStyle.NUMBER
			   && _previousDecimalScale.intValue() > customFieldDefToEdit.scale().intValue() ) {
			  	String msg = "WARNING: Decreasing the Scale of an existing " + customFldLbl
			  					+ " can cause incorrect or unexpected search results, since values for this field in existing " + entityLblPlural
			  					+ " currently have a greater degree of accuracy.<br><br><font color=\"red\">If you would like to"
			  					+ " continue with these changes, please click the " + confirmSettingsLbl
			  					+ " button below.</font>";
			  	return msg;
		  }
		  return null;
	  }
	  
	 /**
	  *	Returns the plural label of the entities that use custom fields of the given type.
	  */
	 private String entityLblForEntityType(Number type) {
		  // The type is matched with equals against the accessor constants, and an unknown type
		  // falls back to "items". Ticket fields, for example, join three translated labels as "X,
		  // Y, and Z".
		  String lbl;
		  if (CustomFieldDefinitionAccessor.ASSET_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.assets")
				  			+ " and " + translationDict().objectForKey("lbl.bulkActions");
		  } else if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.clients")
						+ " and " + translationDict().objectForKey("lbl.bulkActions");
		  } else if (CustomFieldDefinitionAccessor.LOCATION_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.locations");
		  } else if (CustomFieldDefinitionAccessor.TICKET_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.tickets") + ", "
	  					+ translationDict().objectForKey("lbl.tasks") + ", and "
	  					+ translationDict().objectForKey("lbl.bulkActions");
		  } else if (CustomFieldDefinitionAccessor.DEPARTMENT_TYPE.equals(type)) {
			  lbl = translationDict().objectForKey("lbl.departments");
		  } else if (CustomFieldDefinitionAccessor.PO_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.purchaseOrders");
		  } else if (CustomFieldDefinitionAccessor.TASK_ELEMENT_TYPE.equals(type)) {
			  	lbl = translationDict().objectForKey("lbl.tasks");
		  } else {
			  	lbl = "items";
		  }
		  return lbl;
	  }
	  	  
	  public WOComponent cancelAction() {			// Out
	      // Revert discards everything unsaved in the editing context, including a definition that
	      // was just created; the confirmation flag is then cleared for the next edit.
	      ec().revert();
	      WOComponent nextPage = null;
	      ((CustomFieldsDefinitionListComponent) parent()).closeEditor();
	      settingsNeedConfirmation = false;
	      return nextPage;
	  }
	  
	  public WOComponent deleteAction() {			// Out
		  WOComponent nextPage = null;
	      customFieldDefToEdit().type();
	      CustomFieldDefinitionAccessor accessor = customFieldDefToEdit().accessor();
	      String entityName = accessor.customFieldEntityName();
	      
	      _logger.debug("Deleting from entity '" + entityName + "'");
	      // A null id means the definition was never saved. The action shows an error, reverts,
	      // requalifies the display group and closes through cancelAction.
	      if (customFieldDefToEdit().id() == null) {
	    	  this.dialogMessageObject().displayErrorMessage("Internal error occurred while attempting to delete"
	    	  													+ " the custom field: primary key for the custom field definition is null.");
	    	  ec().revert();
	    	  customFieldDefDG().qualifyDataSource();
	    	  return cancelAction();	// Just ignore delete request if parent key is null.
	      }
	      // Mark all custom field entities of this definition as deleted.
	      int updateCount = MDSDatabaseUtils.updateQualifiedRowsWithBindings(entityName,
			  																EOQualifier.qualifierWithQualifierFormat("definitionId = %@", new NSArray(customFieldDefToEdit().id())),
			  																new NSDictionary(new Integer(1), "deleted"),
			  																(EOObjectStoreCoordinator) ec().rootObjectStore());
	      _logger.info("Marked " + updateCount + " " + accessor.customFieldEntitiesLabel() + " as deleted.");
	      
	      customFieldDefToEdit().setDeleted(new Integer(1));
	      MDSDatabaseUtils.saveChangesToDatabase(ec());
	      
	      // Reorder custom field definitions:
	      NSArray newCustomFieldDefs = accessor.definitions();
	      if (newCustomFieldDefs.count() > 0) {
              DisplayOrderHandler displayOrderHandler = new DisplayOrderHandler(newCustomFieldDefs, "displayOrder", null);
              displayOrderHandler.refreshOrdering();
	      }
	      customFieldDefDG().setObjectArray(newCustomFieldDefs);
	      
	      // Update Refresh Flag so that updates will be reflected in client session when applicable:
	      RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session) session()).aPreference().subscriber(), true);
	      
	      ((CustomFieldsDefinitionListComponent) parent()).closeEditor();
	      
	      return nextPage;
	  }
	  
	  public WOComponent nextItem() {	
		  // Unsaved edits are reverted in the current context before the selection moves.
		  // _onFirstView then drops that context and snapshots the newly selected definition.
		  ec().revert();
	      customFieldDefDG().selectNext();
	      _onFirstView();
	      return null;
	  }
	  public WOComponent prevItem() {	
		  // Same sequence as nextItem, moving the selection backwards.
		  ec().revert();
	      customFieldDefDG().selectPrevious();
	      _onFirstView();
		  return null;
	  }

	  /**
	   * These snapshots are compared in warningMessageForDefChanges and useEncryptionChanged, and
	   * are renewed by updateDefPreviousValues.
	   */
	  private DisplayStyle _previousDisplayStyle;
	  private Number _previousDecimalScale;
	  private boolean _prevUseEncryptionValue;
	private static final String _IS_FIRST_VIEW = "isFirstView";							// In
	    /**
	     * The caches are cleared before the snapshot, so updateDefPreviousValues reads the
	     * definition through a fresh editing context and display group. With no selection, this
	     * creates a new definition.
	     */
	    private void _onFirstView() {
	    	_logger.debug("CustomFieldDefinitionEditor._onFirstView()...");
	    	_ecCache = null;
	    	_customFieldDefToEdit = null;
	    	_isNew = null;
	    	_customFieldDefDG = null;
	    	_localInstancesOfCustomFieldDefs = null;
	    	this.optionsFile = new ByteArrayOutputStream();
	    	updateDefPreviousValues();
	    }
	    
	    private void updateDefPreviousValues() {
	    	// Snapshot of the current settings; saveAction compares against it to decide on
	    	// warnings and encryption re-sync.
	    	_previousDisplayStyle = customFieldDefToEdit().displayStyle();	// Need to compare original value with final specified value later
	    	_previousDecimalScale = customFieldDefToEdit().scale();			// Need to compare original value with final specified value later
	    	_prevUseEncryptionValue = customFieldDefToEdit().useEncryptionBoolean();
	    	settingsNeedConfirmation = false;								// Indicate current value could pose problems ONLY AFTER it has been changed.
	    }

  	/**
  	 * Pass-throughs, so a display style chosen in the form goes straight onto the definition in
  	 * ec() without being saved yet.
  	 */
  	public DisplayStyle displayStyle() {
		return customFieldDefToEdit().displayStyle();
	}

  	public void setDisplayStyle(DisplayStyle displayStyle) {
  		customFieldDefToEdit().setDisplayStyle(displayStyle);
  	}
	
}
