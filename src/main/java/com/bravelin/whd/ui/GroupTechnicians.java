/*
 * Manages the levels of the current tech group through the shared editing context.
 * addTechGroupLevel inserts a new level and opens the editor; editLevel opens the editor on an
 * existing one. save, deleteTechGroupLevel and cancelAdd then commit, delete or revert. The
 * showEditor flag drives the editor, and a resetEditor flag from the container closes it at render
 * time.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class GroupTechnicians extends TechGroupContainer {

	/** static logger reference */
	protected static Logger _logger = LoggerUtils.getLogger(GroupTechnicians.class);
	
	public Tech aTechnician;
	public Tech aTechToAdd;
	public boolean showEditor; 
	public NSMutableArray filteredTechs;
	public NSMutableArray selectedTechs;
	public TechGroupLevel aTechGroupLevel;
	public TechGroupLevel aTechGroupLevelToEdit;

    public GroupTechnicians(WOContext context) {
        super(context);
    }

	/**
	 * Returning false stops the framework from copying bindings into or out of these public fields
	 * automatically.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

	//////////////////////////////////////////
	//	  actions
	//////////////////////////////////////////
	
	public WOComponent addTechGroupLevel() {
		int levelNumber = 1;
		// The top level is 3, so the new level is 4; with no levels the new one is level 1.
		if (this.aTechGroup().topLevel() != null) {// new level goes one above the current top level
			levelNumber = this.aTechGroup().topLevel().level().intValue() + 1;
		}
	  	this.aTechGroupLevelToEdit = new TechGroupLevel(); 
	  	// The level stays unsaved in the editing context until save, so cancelAdd or editLevel can
	  	// drop it with revert.
	  	this.ec().insertObject(this.aTechGroupLevelToEdit);
	    this.aTechGroupLevelToEdit.setTechGroup(this.aTechGroup());
	    this.aTechGroup().addToTechGroupLevels(this.aTechGroupLevelToEdit);
	    this.aTechGroupLevelToEdit.setLevel(new Integer(levelNumber));
	    this.showEditor = true;
	    return null;
	}
	
	/**
	 * Append to response.
	 *
	 * @param aResponse the response
	 * @param aContext the context
	 */
	public void appendToResponse (WOResponse aResponse, WOContext aContext) {
		if (this.resetEditor) {
			this.showEditor = false;
			this.resetEditor = false;
		}
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Delete the tech group level being edited.
	 *
	 * @return the resulting component
	 */
	public WOContext deleteTechGroupLevel() {
		this.ec().deleteObject(this.aTechGroupLevelToEdit);
		try {
			this.ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Error deleting tech group level: " + ex);
			// Reverting puts the level back in the editing context, so the failed delete leaves no
			// pending deletion behind.
			this.ec().revert();
			this.dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		this.refreshTechs();
		this.showEditor = false;
		return null;
	}

	/**
	 * Save tech group level assignments.
	 *
	 * @return the resulting component
	 */
	public WOComponent save () {
		try {
			this.ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Error saving tech group level assignments: " + ex);
			this.dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		this.refreshTechs();
		this.showEditor = false;
		return null;
	}

	public WOComponent cancelAdd() {
		this.ec().revert();
		this.showEditor = false;
		return null;
	}

	public WOComponent editLevel() {
		// The revert runs before switching, so unsaved edits, including a level added but not
		// saved, are discarded first.
		this.ec().revert();
		this.aTechGroupLevelToEdit = this.aTechGroupLevel;
		this.showEditor = true;
		return null;
	}
}
