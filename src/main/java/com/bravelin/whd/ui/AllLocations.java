/*
 * Runs the location administration page in two modes, switched by listVisible. In list mode it
 * shows a batched list of locations, with the column count sized to the enabled features.
 * editLocation() or newLocation() select a location and switch to detail mode, and hideDetail()
 * switches back and rebuilds the list. Locations live in a private editing context made on first
 * use and kept for the life of the component. Spreadsheet exports briefly turn off batching so
 * that every listed location is written out.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.SpreadsheetExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.LocationImporter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

public class AllLocations extends ListComponent {

	public Location aLocationToEdit;
	public Location aLocation;
	public int colspan;
	public Company initialCompany;
	public MDSUtils.BrowserInfo browserInfo;

	//-------------------------------------------------------------------------------------------------------------
	public AllLocations(WOContext context) {
		super(context);
		// Starting in list mode means the first render finds no data and triggers the initial
		// load.
		setListVisible(true);
	}

	//-------------------------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void appendToResponse(WOResponse res, WOContext context) {
		if ( listVisible() ) {
			// No data yet?  Load it up.  This is generally only done on the first load, since the data will already
			// be in memory if the user got here organically.
			if ( MDSUtils.isEmptyOrNullArray(listDG.allObjects()  ) ) this.refreshList();
			
			// The panel is created once and then reused on later renders.
			if ( listPanel == null) listPanel = new ListPanel("Locations", currentTech(), listDG(), (Session)session());
	
			//Setup number of columns for section separators	
			colspan = 4; // checkbox, Reference Number and View Icon, Location, and Company fields
			// With rooms and service time both enabled and two location custom fields, colspan
			// becomes 4 + 1 + 1 + 2 = 8.
			if ( ((Session)session()).useRooms() ) colspan++;
			if ( ((Session)session()).aPreference().serviceTimeEnabledBoolean()) colspan++;
			
			// Include custom fields:
			int customFields = ((Session)session()).aPreference().customFieldDefinitionAccessors().locationDefsAccessor().definitions().count();
			colspan += customFields;
		}
		super.appendToResponse(res, context);
	}

	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// Browser details are read after the superclass has taken the form values, and are
		// refreshed on every request that submits the form.
		browserInfo = MDSUtils.browserInfo(aRequest);
	}

	private EOEditingContext _ecCache = null;
	public Client aClient;

	//-------------------------------------------------------------------------------------------------------------
	@Override
	public EOEditingContext ec() {
		if ( _ecCache == null ) {
			// Made once per component instance, so the fetched list and any location inserted by
			// newLocation() share one context.
			_ecCache = MDSEditingContext.newEditingContext("allLocationsEc");
		}
		return _ecCache;
	}

	//---------------------------------------------------------------------------------------------
	public WOComponent editLocation(){
		// The clicked row's location becomes the display group's selection, and its company at
		// that moment is kept in initialCompany.
		listDG().setSelectedObject(this.aLocation);
		this.initialCompany = this.aLocation.company();
		setListVisible(false);
		return null;
	}

	//---------------------------------------------------------------------------------------------
	public WOComponent newLocation(){
		// The new location is inserted and tagged with the page's subscriber but not saved here.
		// Selecting it hands it to the detail view.
		this.aLocationToEdit = new Location();
		this.ec().insertObject(this.aLocationToEdit);
		this.aLocationToEdit.setSubscriber(this.subscriber);
		listDG().setSelectedObject(this.aLocationToEdit);
		setListVisible(false);
		return null;
	}
	
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public WOComponent hideDetail(){
		// Rebuilding the list on return makes changes made in the detail view show up in the list.
		setListVisible(true);
		this.refreshList();
		return null;
	}

	//---------------------------------------------------------------------------------------------
	public WOComponent filterLocations(){
		this.refreshList();
		// The freshly built list is filtered again with the display group's current qualifier.
		this.listDG().qualifyDisplayGroup();
		return null;
	}

	//---------------------------------------------------------------------------------------------
	public void refreshList(){
		this.buildList("Location","Locations", 25);
		// Each rebuild resets the row shading so the first row starts unshaded.
		rowColorGenerator.setStartRowShaded(false);
	}

	//---------------------------------------------------------------------------------------------
	public WOActionResults makeSpreadsheet(){
		SpreadsheetExporter exporter = new LocationImporter(this.aPreference, ((Session)session()).currentTech()).exporter();
		return makeSpreadsheetWithExporter(exporter);
	}
	
	//-------------------------------------------------------------------------------------------------------------
	public WOActionResults makeExcelSpreadsheet(){
		// Uses the same location exporter as makeSpreadsheet, switched to its Excel form.
		SpreadsheetExporter exporter = new LocationImporter(this.aPreference, ((Session)session()).currentTech()).exporter().excelExporter();
		return makeSpreadsheetWithExporter(exporter);
	}
	
	public WOActionResults makeSpreadsheetWithExporter(SpreadsheetExporter exporter){

		WOActionResults nextPage = null;
			
		// Export every object, not just the current batch, then restore the batch settings
		int numberItemsPerBatch = listDG().numberOfObjectsPerBatch();
		int curBatchIdx = listDG().currentBatchIndex();
		// A batch size of 0 puts every qualified location into displayedObjects, for example all
		// 140 instead of the 25 on the current page. The finally block restores the batch size and
		// page even when the export throws.
		listDG().setNumberOfObjectsPerBatch(0);
		listDG().updateDisplayedObjects();
		try{

			nextPage = exporter.performExport(listDG().displayedObjects(), this.context(), aPreference.exporterCharset());
		}catch(ExporterException e){
			// On an ExporterException the error is logged and null is returned. In WebObjects, a
			// null action result leaves the user on this page.
			_logger.error("Error while exporting location data: " + e);
			nextPage = null;
		}finally{
			listDG().setNumberOfObjectsPerBatch(numberItemsPerBatch);
			listDG().setCurrentBatchIndex(curBatchIdx);
			listDG().updateDisplayedObjects();
		}
		return nextPage;

	}

}
