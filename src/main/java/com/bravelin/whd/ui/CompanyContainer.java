package com.bravelin.whd.ui;

import com.bravelin.whd.Company;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Detail container for one company, holding its tabs.
 */
public class CompanyContainer extends DetailComponent {

	public CompanyContainer(WOContext context) {
        super(context);
    }

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method is overridden to select the company info tab
	 * if the selected company is new.
	 * 
	 * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
	 */
	@Override
	public void appendToResponse (WOResponse aResponse, WOContext aContext)
	{
		// A new company always opens on the company info tab. The tab name comes from the
		// translation dictionary so it matches the displayed label.
		if (selectedCompany().isNew()) selectedTabName = ((Session)session()).translationDict().objectForKey("lbl.companyInfo");
		super.appendToResponse(aResponse, aContext);
	}

	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

	/*==============================================================
	| Component-specific Accessor Methods
	\==============================================================*/

	public Company selectedCompany() {
		return (Company)detailItemDG().selectedObject();
	}

	/*==============================================================
	| Utility methods
	\==============================================================*/

	/**
	 * Invalidates the techs and the selected company in the default
	 * object store coordinator so they are refetched.
	 */
	public void refreshGroupEOs()
	{
		// Invalidating these global IDs in the default coordinator makes every context that shares
		// it refetch those techs and this company on next access.
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Enumeration enumerator = techArray().objectEnumerator();
		while(enumerator.hasMoreElements()){
			// Each tech is moved into ec() first, so all global IDs come from the same context.
			Tech aTech = EOUtilities.localInstanceOfObject(ec(), (Tech)enumerator.nextElement());
			globalIds.addObject(ec().globalIDForObject(aTech));
		}
		globalIds.addObject(ec().globalIDForObject(selectedCompany()));
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);
	}
}
