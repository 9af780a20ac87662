package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.report.AbstractReportEngine;
import com.bravelin.whd.report.ReportDescriptor;
import com.bravelin.whd.report.ticket.LocationCategory;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Engine class which hands over components within a plugin bundle.
 *
 */
public class BillingReportEngine extends AbstractReportEngine {
	private Logger _logger = LoggerUtils.getLogger( BillingReportEngine.class );

	/**
	 * Returns the web component used to display the Graphic Report view of this engine's type.
	 * @param context
	 * @return
	 */
	// ---------------------------------------------------------------------------
	public WOComponent chartComponent( WOContext context ) {
		// A new component on each call, built from the engine's report() and currentUser().
		return( new BillingReportComponent( report(), currentUser(), context ));
	}

	/**
	 * Returns the web component used to display the FO-style Report view of this engine's type.
	 * @param context
	 * @return
	 */
	// ---------------------------------------------------------------------------
	public WOComponent foComponent( WOContext context ) {
		return( new BillingReportPDF( report(), currentUser(), context ));
	}
	
	/**
	 * Return TRUE if the given preference applies to this engine, i.e. billing is enabled.
	 * @param aPreference
	 * @return
	 */
	// ---------------------------------------------------------------------------
	public boolean isVisibleForPreference( Preference aPreference ) {
		// The engine is offered only when billing is enabled. A null preference throws
		// NullPointerException.
		return( aPreference.billingEnabledBoolean() );
	}

	/**
	 * Creates the sample billing reports in the given report group.
	 */
	// ---------------------------------------------------------------------------
	public void createSampleReportsInReportGroupForSubscriber( ReportDescriptor descriptor, EOEditingContext ec, ReportGroup reportGroup, Subscriber subscriber ) {
		// Working report
		HelpdeskUser currentUser = null;
		// Sample reports are built with no user, so each BillingReport below receives null for
		// currentUser.
		Report aReport = createAndInsertReportWithName( ec, "Billing report by technician", subscriber );
		// Set up the report
		aReport.setReportGroup( reportGroup );
		// The BillingReport wrapper is not kept. Only what its setters store on aReport remains
		// after this method.
		BillingReport aBillingReport = new BillingReport( aReport, currentUser, translationDict() );
		aBillingReport.setMajorCategory( new BillingReportTechCategory() );
		aReport.setIsDateRangeRelativeBoolean( true );
		aReport.setIsDateRoundingEnabledBoolean( true );
		aReport.setFromTimePeriod( new MDSTimePeriod( new Integer( 0 ),  MDSTimePeriod.MONTHS ) );
		aBillingReport.setAttributeForDates( new Integer( 4 ) );
		
		// Working report
		aReport = createAndInsertReportWithName( ec, "Billing report by location", subscriber );
		// Set up the report
		aReport.setReportGroup( reportGroup );
		aBillingReport = new BillingReport( aReport, currentUser, translationDict() );
		aBillingReport.setMajorCategory( new LocationCategory() );
		aReport.setIsDateRangeRelativeBoolean( true );
		aReport.setIsDateRoundingEnabledBoolean( true );
		aReport.setFromTimePeriod( new MDSTimePeriod( new Integer( 0 ),  MDSTimePeriod.MONTHS ) );
		aBillingReport.setAttributeForDates( new Integer( 4 ) );
	}
}
