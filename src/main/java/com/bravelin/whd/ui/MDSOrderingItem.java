package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Ordering item, used within MDSOrderingComponent to mark content to be
 * ordered.
 */
public class MDSOrderingItem extends ERXComponent {
	
	//----------------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------------
	
	/** logging support */
	protected static Logger _logger = LoggerUtils.getLogger(MDSOrderingItem.class);

	//----------------------------------------------------------------------
	// PUBLIC CONSTRUCTORS
	//----------------------------------------------------------------------
	
	/**
	 * Public constructor
	 * @param aContext the current context
	 */
	public MDSOrderingItem(WOContext aContext) {
		// This holds no state of its own. MDSOrderingComponent works only on the rendered text and
		// expects each item wrapped in mdsOrderingItem displayOrder comments.
		super(aContext);
	}
	
	//----------------------------------------------------------------------
	// STANDARD FRAMEWORK METHODS
	//----------------------------------------------------------------------

	/** Don't synchronize variables with bindings */
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are read on demand rather than pushed into fields.
		return false;
	}
	
}
