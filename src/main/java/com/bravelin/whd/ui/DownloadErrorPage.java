/*
 * Page component that shows a fixed heading followed by an error message supplied through its
 * public fields.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class DownloadErrorPage extends ERXComponent 
{
	//	 Bindings
	public String errorMessage;
	public String headingMessage = "We're sorry, an unexpected error has occurred: ";
	
	public DownloadErrorPage(WOContext context) 
	{
		super(context);
	}
}
