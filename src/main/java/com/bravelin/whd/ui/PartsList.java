/*
 * Switches a parts screen between a list view and a detail view of one part, and exports the
 * listed parts as a spreadsheet. The inherited list-visible flag drives both the "hideTabs"
 * binding and which view shows: newPart and edit switch to detail, and hideDetail switches back.
 * The shared display group comes from the "listDG" binding. New parts are created in the inherited
 * editing context and selected in that group, so the detail view edits the selection.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.PartImporter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

public class PartsList extends PartsTabPanel
{
	public Part aPart;
	public PartLocationPart aPartLocationPart;
	public Part aPartToEdit;

	public MDSUtils.BrowserInfo browserInfo;
	private static final String _LIST_DG_KEY = "listDG";
	private static final String _HIDE_TABS_KEY = "hideTabs";

	public PartsList(WOContext context)
	{
		super(context);
		setListVisible(true);
	}

	/**
	 * Sets hideTabs on every render as the inverse of listVisible, so the parent hides its tabs
	 * whenever the detail view is showing.
	 */
	public void appendToResponse (WOResponse aResponse, WOContext aContext)
	{
		if (listVisible()) {
			setValueForBinding(Boolean.FALSE, _HIDE_TABS_KEY);
		} else {
			setValueForBinding(Boolean.TRUE, _HIDE_TABS_KEY);
		}
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest req, WOContext c) {
		// Captures the browser details from each request before the superclass copies form values.
		browserInfo = MDSUtils.browserInfo(req);
		super.takeValuesFromRequest(req, c);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	ListPanel _listPanel = null;
	/**
	 * Built once per component instance, so later changes to the current tech or to the bound
	 * display group are not seen by an existing panel.
	 */
	public ListPanel listPanel() {
		if (_listPanel == null)
			_listPanel = new ListPanel("PartsList", currentTech(), listDG(), (Session)session());
		return _listPanel;
	}
	
	public WODisplayGroup listDG() {
		return (WODisplayGroup)valueForBinding("listDG");
	}

	public WOComponent newPart() {
		// Reverting first throws away any pending unsaved edits in the shared editing context, so
		// they are not saved along with the new part.
		ec().revert();
		aPartToEdit = new Part();
		ec().insertObject(aPartToEdit);
		aPartToEdit.setSubscriber(subscriber);
		// Inserting at index 0 and then selecting the part makes it the selected object that the
		// detail view edits.
		listDG().insertObjectAtIndex(aPartToEdit, 0);
		listDG().setSelectedObject(aPartToEdit);
		setValueForBinding(Boolean.TRUE, _HIDE_TABS_KEY);
		setListVisible(false);
		return null;
	}

	public WOComponent edit() {
		listDG().setSelectedObject(aPart);
		setValueForBinding(Boolean.TRUE, _HIDE_TABS_KEY);
		setListVisible(false);
		return null;
	}

	public WOComponent hideDetail() {
		// A selected part that is still new was never saved, so leaving the detail view deletes it
		// from the display group; existing parts are left in place.
		if(listDG().selectedObject() != null && ((Part)listDG().selectedObject()).isNew())
			listDG().deleteSelection();
		setListVisible(true);
		setValueForBinding(Boolean.FALSE, _HIDE_TABS_KEY);
		return null;
	}
	
	public WOActionResults makeSpreadsheet() {
		SpreadsheetExporter exporter = (new PartImporter(aPreference, ((Session)session()).currentTech())).exporter();
		return makeSpreadsheetWithExporter(exporter);
	}
			
	public WOActionResults makeExcelSpreadsheet() {
		SpreadsheetExporter exporter = (new PartImporter(aPreference, ((Session)session()).currentTech())).exporter().excelExporter();
		return makeSpreadsheetWithExporter(exporter);
	}
			
	/**
	 * Exports every object in the display group, sorted by the display group, using the
	 * preference's charset; an ExporterException is logged and the method returns null.
	 */
	public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter) {
		WOActionResults nextPage = null;
		try {
			nextPage = exporter.performExport(MDSUtils.allObjectsSorted(listDG()), context(), aPreference.exporterCharset());
		} catch (ExporterException e) {
			// Returning null matches what the other actions in this class return.
			_logger.error("Error while exporting client data as TSV: "+e);
			nextPage = null;
		}
		return nextPage;
	}
}
