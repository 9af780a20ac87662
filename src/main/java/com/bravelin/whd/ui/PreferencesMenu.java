/*
 * Decides which preference tabs and items the logged-in technician may see, and builds the
 * translated section labels for the menu. Most visibility checks pass for admins; otherwise they
 * require a permission field on the session's current technician to equal 1. Some checks also read
 * app-wide preferences or deployment properties. The three selected fields hold menu state that
 * callers set and read through the accessors.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;

public class PreferencesMenu extends DetailComponent {

	private String selectedComponentName;
	private String selectedComponentLabel;
	private String selectedSectionLabel;
	/**
	 * Default constructor.
	 * 
	 * @param context the context of this invocation of the component.
	 */
	public PreferencesMenu(WOContext context) {
		super(context);
	}

	// /////////////////////////////////////////////////////////////
	// Public Methods
	// /////////////////////////////////////////////////////////////

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		_logger.debug("PreferencesMenu.invokeAction()");
		return super.invokeAction(request, context);
	}

	public void setSelectedComponentName(String value) {
		selectedComponentName = value;
	}

	public String selectedComponentName() {
		return selectedComponentName;
	}
	
	public String selectedComponentLabel() {
		return selectedComponentLabel;
	}

	public void setSelectedComponentLabel(String selectedComponentLabel) {
		this.selectedComponentLabel = selectedComponentLabel;
	}

	public String selectedSectionLabel() {
		return selectedSectionLabel;
	}

	public void setSelectedSectionLabel(String selectedSectionLabel) {
		this.selectedSectionLabel = selectedSectionLabel;
	}
	
	public boolean partsTabVisible() {
		// Comparing with Integer 1 through equals means a null permission counts as not granted
		// rather than throwing.
		return currentTech.isAdmin() || new Integer(1).equals(currentTech().partEdit());
	}
	
	public boolean locationsTabVisible() {
		// The tab shows if either location or department editing is granted, since both are
		// managed in the same section.
		return(currentTech.isAdmin() || new Integer(1).equals(currentTech().locationEdit()) || new Integer(1).equals(currentTech().departmentEdit()));
	}
	
	public boolean reportsTabVisible() {
		return (currentTech.isAdmin() || new Integer(1).equals(currentTech().reportView()));
	}

	public boolean techsTabVisible() {
		return (currentTech.isAdmin() || new Integer(1).equals(currentTech().techView()));
	}

	public boolean assetsVisible() {
		// Unlike the tab checks, admins get no shortcut here: the site-wide asset preference and
		// the technician's own asset permission must both be 1.
		return new Integer(1).equals(((Session) session()).aPreference().useAssets())
				&& new Integer(1).equals(currentTech.assetView());
	}
	
	public boolean modelsVisible() {
        return isAdmin() || new Integer(1).equals(((Session) session()).currentTech().modelEdit());
	}

	public boolean approvalsVisible() {
		// Approvals need admin rights and a preference set that is not the lite edition.
		return ((Session) session()).currentTech().isAdmin() && !((Session)session()).aPreference().isLite();
	}

	public String locationsSectionLabel() {
		String label = ((HelpdeskSession)session()).translationDict().objectForKey("lbl.locations");
		// Companies take precedence: when they are on, the departments label is left out, giving
		// for example "Companies & Locations".
		if (((Session)session()).useCompanies()) {
			return ((Session)session()).translationDict().objectForKey("lbl.companies") + " & " + label;
		} else {
			if (((Session)session()).useDepartments()) {
				label += " & " + ((Session)session()).translationDict().objectForKey("lbl.departments");
			}
			return label;
		}
	}

	public boolean allowAssetDiscovery() {
		return isAdmin();
	}

	public boolean allowPOEdit() {
		return isAdmin() || new Integer(1).equals(((Session) session()).currentTech().poEdit());
	}
	
	public String locationsItemLabel() {
		String label = ((HelpdeskSession)session()).translationDict().objectForKey("lbl.locations");
		if (((Session)session()).useRooms()) {
			label += " & " + ((Session)session()).translationDict().objectForKey("lbl.rooms");
		}
		return label;
	}
	
	public boolean isHostedOrDemo() {
		boolean isHostedOrDemo = false;
		// Any one of the three deployment modes is enough to return true.
		if(AppProperties.isHosted() || AppProperties.isDemo() || AppProperties.isHostedStandalone()) {
			isHostedOrDemo = true;
		}
		return isHostedOrDemo;
	}
}
