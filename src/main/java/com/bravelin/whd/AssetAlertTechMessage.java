/*
 * Email message component for an asset alert sent to a helpdesk user. init passes the recipient
 * and all recipient addresses to the template with false as the last argument. Because bindings
 * are not synchronized automatically, appendToResponse pulls the asset and partialDocument
 * bindings itself on first render.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class AssetAlertTechMessage extends HelpdeskUserMessageTemplate
{

    protected static Logger _logger = LoggerUtils.getLogger(AssetAlertTechMessage.class);

	public static final String ALL_RECIPIENT_ADDRESSES_KEY = "allRecipientAddresses";

	public NSArray allRecipientAddresses;

	public Asset asset;

	public AssetAlertTechMessage(WOContext context)
	{
		super(context);
	}


    public void init( Preference preference,
					  EmbeddableResourcesManager mgr,
					  HelpdeskUser recipientHelpdeskUser,
					  NSArray allRecipientAddresses) {
		super.init( preference, mgr, recipientHelpdeskUser, allRecipientAddresses, false);
		}

	public boolean synchronizesVariablesWithBindings()
	{
		return false;
	}

    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
		// Bindings are read only while asset is null, so an asset set beforehand also skips
		// reading partialDocument.
		if (asset == null) {
			asset = (Asset)valueForBinding("asset");
	  		partialDocument = Boolean.TRUE.equals((Boolean) valueForBinding("partialDocument"));
			}
		super.appendToResponse(aResponse, aContext);
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
		super.takeValuesFromRequest(aRequest, aContext);
	}


	/**
	 * Requires asset to be set, whether from the binding or directly.
	 */
	public EOEditingContext ec() {
		return asset.editingContext();
	}


	public boolean partialDocument = false;

}
