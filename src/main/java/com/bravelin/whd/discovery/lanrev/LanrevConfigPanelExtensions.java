package com.bravelin.whd.discovery.lanrev;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOContext;

/**
 * Component holding extensions to the
 * {@link com.bravelin.whd.tabs.DiscoveryConfigPageExtensions} component.
 * <p>
 * This modules' content is added to WHD's <i>Discovery configuration</i> 
 * page on a per {@link com.bravelin.whd.DiscoveryConnection} basis.
 */
public class LanrevConfigPanelExtensions extends MDSPlugInComponent {

	/**
	 * Creates a new LanrevConfigPanelExtensions given a context.
	 *
	 * @param aContext the context to use
	 */
    public LanrevConfigPanelExtensions(WOContext aContext) {
        super(aContext);
    }
    
	/**
	 * Get the current {@link DiscoveryConnection}.
	 * <p>
	 * Retrieves the current {@link DiscoveryConnection} object from
	 * its binding.
	 * 
	 * @return the current {@link DiscoveryConnection} object
	 */
    public DiscoveryConnection discoveryConnection() {
    	// Read afresh on every call rather than cached, so each render sees the connection the
    	// parent page currently binds. A null value passes the cast, while a value of another type
    	// throws ClassCastException.
    	return (DiscoveryConnection)valueForBinding("discoveryConnection");
    }

	/**
	 * Get the current {@link DisplayGroupItemHandler}.
	 * <p>
	 * Retrieves the current {@link DisplayGroupItemHandler} object from
	 * its binding.
	 * 
	 * @return the current {@link DisplayGroupItemHandler} object
	 */
    public DisplayGroupItemHandler displayGroupItemHandler() {
    	// This follows the same rules as the connection getter: it is not cached, and a null value
    	// is returned as is.
    	return (DisplayGroupItemHandler)valueForBinding("displayGroupItemHandler");
    }
    
}
