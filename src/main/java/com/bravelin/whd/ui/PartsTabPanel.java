/*
 * Provides a parts search form whose results fill the list display group. search builds an AND of
 * criteria: always the session's subscriber and a not-deleted test, plus each filled-in field. It
 * fetches Part objects through the editing context and loads them in batches of 25. The editing
 * context and the dialog message come from bindings when present, otherwise they are created, and
 * either way are cached per instance. clear resets the form fields and empties the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class PartsTabPanel extends ListComponent
{
	public String selectedTabName;
	public int selectedTabIndex;
	
	public Manufacturer aManufacturer;
	public Model aModel;
	public boolean hideTabs;

	public String partNumber;
	public String partDescription;
	public Manufacturer selectedManufacturer;
	public Model selectedModel;

	protected static Logger _logger = LoggerUtils.getLogger(PartsTabPanel.class);
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String PARTS_SEARCH_EC_KEY = "partsSearchEc";

	public PartsTabPanel(WOContext context) 
	{
		super(context);
	}
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void  appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	
	public void  takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}

	private EOEditingContext _ecCache = null;
	/**
	 * Prefers the editing context bound as "ec"; if the binding is null, it creates a new one
	 * under the parts-search key. Once cached, later binding changes are ignored.
	 */
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding("ec");
			if (_ecCache == null) {
				_ecCache = MDSEditingContext.newEditingContext(PARTS_SEARCH_EC_KEY);
			}
		}
		return _ecCache;
	}

	DialogMessage _dialogMessageObjectCache = null;
	/**
	 * Uses the same cache-or-create pattern as ec(), so a bound dialog message is shared with the
	 * parent and a created one belongs to this panel.
	 */
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}

	public WOComponent search() {
		// Starts a fresh criteria array on each search so criteria from earlier searches do not
		// pile up.
		qualifierArray = new NSMutableArray();
		addEqualsQualifierToArray("subscriber", ((Session)session()).subscriber());

		// A part counts as not deleted when its deleted flag is either 0 or nil.
		EOQualifier notDeletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted=0) or (deleted=nil)", null);
		qualifierArray.addObject(notDeletedQual);

		// Only non-null fields add criteria, so a search with every field empty returns all of the
		// subscriber's parts that are not deleted.
		if (partNumber != null) {
			addEqualsOrLikeQualifierToArray("number", partNumber);
		}
		if (partDescription != null) {
			addEqualsOrLikeQualifierToArray("partDescription", partDescription);
		}
		if (selectedManufacturer != null) {
			addEqualsQualifierToArray("manufacturer", selectedManufacturer);
		}
		if (selectedModel != null) {
			addEqualsQualifierToArray("model", selectedModel);
		}
		EOAndQualifier fetchQualifier = new EOAndQualifier(qualifierArray);
		// No sort orderings are given, so results come back in whatever order the fetch returns
		// them.
		EOFetchSpecification partsFetchSpec = new EOFetchSpecification("Part", fetchQualifier, null, false, false, null);
		NSArray fetchResults = ec().objectsWithFetchSpecification(partsFetchSpec);
		
		listDG().setObjectArray(fetchResults);

		updateBatching();
		
		return null;
	}
	
	public void updateBatching() {
		// Shows 25 rows per batch and restarts row shading unshaded, so each new result set looks
		// the same.
		listDG().setNumberOfObjectsPerBatch(25);
		rowColorGenerator.setStartRowShaded(false);
	}
	
	/**
	 * Resets every search field and empties the displayed list, leaving the editing context
	 * untouched.
	 */
	public WOComponent clear() {
		partDescription = null;
		partNumber = null;
		selectedManufacturer = null;
		selectedModel = null;
		listDG.setObjectArray(NSArray.emptyArray());
		return null;
	}
}
