/*
 * Manages a subscriber's tax rates in a preference page and applies the current rates to existing
 * tickets. The list is built on first render. Edit or new puts a rate into aTaxRateToEdit and
 * opens the editor. Save and delete change the editing context, then clear the session's cached
 * tax-rate array, update the subscriber's refresh flag and rebuild the list. Cancel reverts and
 * rebuilds. updateAllTicketsWithCurrentRates deletes the subscriber's ticket tax-rate rows,
 * rebuilds them for tickets with billed time or parts, saves once and invalidates cached objects.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Location;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketTaxRate;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TaxesPref extends DetailComponent
{

	protected static Logger _logger = LoggerUtils.getLogger(TaxesPref.class);

	/** holds the current TaxRate being edited  */
	public TaxRate  aTaxRateToEdit;

	/** holds the current TaxRate  */
	public TaxRate  aTaxRate;

	/** holds the current/selected display order for the tax rate */
	public Number aDisplayOrder;

	/** holds the value to the display order before the user starts editting it */
	public Number displayOrderBeforeEditing;

	/** boolean to determine if the tax rate editting area should be visible  */
	public boolean showEditor;

	
    public TaxesPref(WOContext c) 
    {
        super(c);
    }

	public boolean synchronizesVariablesWithBindings() 
    { return false; }
	
	public void appendToResponse(WOResponse r, WOContext c)
	{
		// buildList is only called while the display group is empty; after that, only save, delete
		// and cancel rebuild it.
		if( MDSUtils.isEmptyOrNullArray(listDG.allObjects()) )
		{
			buildList("TaxRate", "TaxRates", 10);
		}
		super.appendToResponse(r,c);
	}

	/**
	 * Offers orders 1 to n, where n is the session's rate count, plus one slot while a new rate is
	 * edited: 3 rates give 1,2,3, or 1 to 4 for a new rate. aTaxRateToEdit must be set, since
	 * isNew() reads it.
	 */
	public NSArray displayOrders()
	{
		int 			count = ((Session)session()).taxRateArray().count();
		NSMutableArray 	displayOrders = new NSMutableArray();

		if( isNew() ) count ++;
		for(int i = 0; i < count; i ++)
		{
			displayOrders.addObject( Integer.valueOf( i + 1 ) );
		}
		return displayOrders;
	}

	public void setATaxRateToEdit(TaxRate newATaxRateToEdit)
	{
		aTaxRateToEdit = newATaxRateToEdit;
	}

	public WOComponent edit()
	{
		// The order is recorded before the editor opens so the value the user started from stays
		// available.
		displayOrderBeforeEditing = aTaxRate.displayOrder();
		aTaxRateToEdit = aTaxRate;
		showEditor = true;
		return null;
	}

	public WOComponent newTaxRate()
	{
		// The rate is inserted into the editing context before its fields are set. It takes order
		// count+1 and is placed at index count in the display group: with 3 rates it gets order 4
		// at index 3.
		aTaxRateToEdit = new TaxRate();
		ec().insertObject(aTaxRateToEdit);
		aTaxRateToEdit.setSubscriber(subscriber());
		int maxDisplayOrder = taxRateArray().count();
		aTaxRateToEdit.setDisplayOrder( Integer.valueOf( maxDisplayOrder + 1 ) );
		listDG.insertObjectAtIndex(aTaxRateToEdit,maxDisplayOrder);
		displayOrderBeforeEditing = aTaxRateToEdit.displayOrder();
		showEditor = true;
		return null;
	}

	public boolean isNew()
	{
		return aTaxRateToEdit.isNew();
	}

	/**
	 * A failed save is reported in the dialog and not rethrown; both paths return null, so the
	 * same page is shown again.
	 */
	public WOComponent savePrefs()
	{
		try
		{
			ec().saveChanges();
		}
		catch( Exception ex )
		{
			dialogMessageObject().displayErrorMessage(
				"Problem saving the preferences: " + ex);
			return null;
		}
		return null;
	}

	public WOComponent save()
	{
		_logger.debug("aTaxRateToEdit = " + aTaxRateToEdit);
		// Each check that fails shows a message and returns null, leaving the editor open and the
		// edits pending in the editing context.
		if(aTaxRateToEdit.name() == null)
		{
			dialogMessageObject().displayErrorMessage(
				"You must give the tax a name.");
			return null;
		}
		if(aTaxRateToEdit.rate() == null)
		{
			dialogMessageObject().displayErrorMessage(
				"You must provide a tax rate.");
			return null;
		}
		if(!aTaxRateToEdit.handler().hasApplyToSelections())
		{
			dialogMessageObject().displayErrorMessage(
				"You must select at least one application of the tax (labor, parts, or shipping).");
			return null;
		}
		
		// Looks up a rate with the same subscriber id and name. A match that is a different object
		// is a duplicate: revert discards every pending change, including a newly inserted rate.
		// The exception is swallowed, so it counts as no conflicting rate.
		NSMutableDictionary stBindings = new NSMutableDictionary();
		stBindings.setObjectForKey( ((Session)session()).subscriber().id(), "subscriberId");
		stBindings.setObjectForKey( aTaxRateToEdit.name(), "name");
		try
		{
			TaxRate rate = (TaxRate)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings( 
				ec(), "TaxRate", 
			"TaxRates", stBindings);
			if( !MDSUtils.eoEqualsEo(rate, aTaxRateToEdit) )
			{
				dialogMessageObject().displayErrorMessage(
				"Another tax already has this name.");
				ec().revert();
				return null;
			}
		}
		catch(EOObjectNotAvailableException oonaEx)
		{ }

		// The context stays locked for the save, and finally unlocks it even when the save throws.
		ec().lock();
		try
		{
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error(
				"Problem saving the Tax Rate: " + ex, ex);
			dialogMessageObject().displayErrorMessage(
				"Problem saving the tax: " + ex);
			return null;
		}
		finally
		{
			ec().unlock();
		}
		dialogMessageObject().displayInfoMessage(
			"The Tax Rate was saved successfully.");
		setShowEditor(false);
		((Session)session())._taxRateArray = null;
 		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		buildList("TaxRate", "TaxRates", 10);
		return null;
	}

	public WOComponent saveAndNew()
	{
		// save() reports failure only through the dialog, so the error flag decides whether a new
		// rate is opened.
		save();
		if( !dialogMessageObject().isShowingErrorMessage() )
		{
			newTaxRate();
			dialogMessageObject().appendInfoMessage("<br>Editing new tax.");
		}
		return null;
	}

	public WOComponent delete()
	{
		try
		{
			// The rate is flagged as deleted with 1 rather than removed from the context.
			aTaxRateToEdit.setDeleted( Integer.valueOf(1) );
			ec().saveChanges();
		}
		catch (Exception ex)
		{
			_logger.error(
				"Problem deleting the tax: " + ex, ex);
			dialogMessageObject().displayErrorMessage(
				"Problem deleting the tax: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage(
			"The tax was deleted successfully.");
		setShowEditor(false);
		((Session)session())._taxRateArray = null;
 		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		buildList("TaxRate", "TaxRates", 10);
		return null;
	}

	public WOComponent cancel()
	{
		// Revert drops all unsaved changes, including a rate added by newTaxRate(), before the
		// list is rebuilt from stored data.
		ec().revert();
		showEditor = false;
		buildList("TaxRate", "TaxRates", 10);
		return null;
	}

	public void setShowEditor(boolean newShowEditor)
	{
		showEditor = newShowEditor;
	}

	/**
	 * Takes the rates from the ticket's location, brought into this editing context, or the
	 * subscriber's defaults if there is none. It replaces the ticket's tax rates, then recomputes
	 * job cost. Nothing is saved here; the caller saves.
	 */
	public void updateTicketTaxRates(JobTicket aJobTicket)
	{
					NSArray taxRates = new NSArray();
				if(aJobTicket.location() != null)
				{
					Location aLocation = MDSUtils.localInstanceOfObject(ec(), 
						aJobTicket.location());
					taxRates = aLocation.taxRates();
					_logger.debug("aLocation.taxRates: " + taxRates);
				}
				else taxRates =
					TaxRate.defaultTaxRatesForSubscriberId(
						ec(), subscriber().id());
					
				_logger.debug("Initializing tax rates for ticket " + 
					aJobTicket.jobTicketId() + " with " + taxRates.count() + 
					" rates.");
				aJobTicket.setTicketTaxRates( 
					TicketTaxRate.ticketTaxRatesFromTaxRates(ec(), 
						taxRates) );
		aJobTicket.updateJobCost();
	}
	
	public WOComponent updateAllTicketsWithCurrentRates()
	{
		// The subscriber's ticket tax-rate rows are deleted through the root object store before
		// any refetch. Fetches below refresh refetched objects so they do not keep stale values.
		MDSDatabaseUtils.deleteQualifiedRows("TicketTaxRate", 
		EOQualifier.qualifierWithQualifierFormat("subscriberId = %@", 
			new NSArray(subscriber().id())), 
			(EOObjectStoreCoordinator)ec().rootObjectStore());
			
		_logger.info(
			"Updating tickets with billing time to reflect current tax rates...");
		EOQualifier qual =
			EOQualifier.qualifierWithQualifierFormat(
			"(billingMinutes > 0) and (jobticket.subscriberId = %@)",
				new NSArray(subscriber().id()));
		EOFetchSpecification fetchSpec =
			new EOFetchSpecification("TechNote",
				qual, null);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray techNotesWithBilling =
			ec().objectsWithFetchSpecification(
				fetchSpec);
		// First pass: each tech note with billing minutes above zero gets its cost recomputed, and
		// its ticket's rates rebuilt. A ticket with several such notes is rebuilt once per note.
		int stopCount = techNotesWithBilling.count();
		int currentCount = 0;
		Enumeration objEnum = techNotesWithBilling.objectEnumerator();
		while(objEnum.hasMoreElements())
		{
			TechNote aTechNote =
				(TechNote)objEnum.nextElement();
			aTechNote.updateNoteCost();
			if(aTechNote.jobticket() != null)
			{
				updateTicketTaxRates(aTechNote.jobticket());
				currentCount ++;
			}
			// Logs when the counter is a multiple of 500. Zero counts too, and the counter only
			// moves for notes with a ticket, so one count can be logged for several notes.
			if( ( currentCount % 500 ) == 0 )
				_logger.info(
			"Updating " + currentCount + " of " + stopCount + 
				" tech notes with billing...");
		}
		
		qual =
			EOQualifier.qualifierWithQualifierFormat(
			"(jobTicket.subscriberId = %@)",
				new NSArray(subscriber().id()));
		fetchSpec =
			new EOFetchSpecification("JobTicketPart",
				qual, null);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray jobTicketParts =
			ec().objectsWithFetchSpecification(
				fetchSpec);
		
		_logger.info(
			"Updating tickets with parts to reflect current tax rates...");
		stopCount = jobTicketParts.count();
		currentCount = 0;
		Enumeration ticketPartEnum = jobTicketParts.objectEnumerator();
		while(ticketPartEnum.hasMoreElements())
		{
			JobTicketPart aTicketPart =
				(JobTicketPart)ticketPartEnum.nextElement();
			if(aTicketPart.jobTicket() != null)
			{
				// Tickets with billed notes were already handled in the first pass. Only tickets
				// with parts and no billing time are rebuilt here.
				if(aTicketPart.jobTicket().techNotesWithBillingTime().count() == 0)
				{
					updateTicketTaxRates(aTicketPart.jobTicket());
					currentCount ++;
				}
			}
			if( ( currentCount % 500 ) == 0 )
				_logger.info(
			"Updating " + currentCount + " of " + stopCount + 
				" tickets with parts...");
		}

		// One save commits both passes. Invalidating all objects under the root store lock then
		// drops cached snapshots, including those of the rows deleted directly; finally always
		// releases the lock.
		ec().saveChanges();
		ec().rootObjectStore().lock();
		try
		{
			ec().rootObjectStore().invalidateAllObjects();
		}
		finally
		{
			ec().rootObjectStore().unlock();
		}
		return null;
	}

}
