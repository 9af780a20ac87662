package com.bravelin.whd.discovery.lanrev;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

/**
 * Component holding extensions to the
 * {@link com.bravelin.whd.tabs.DiscoveryPrefPageExtensions} component.
 * <p>
 * This modules' content is added to WHD's <i>Discovery Preferences</i> 
 * page on a per {@link com.bravelin.whd.DiscoveryConnection} basis.<br/>
 * <b>Note:</b> This component does not synchronize its variables with
 * its bindings.
 */
public class LanrevPrefPanelExtensions extends MDSPlugInComponent {

	/**
	 * Creates a new LanrevPrefPanelExtensions given a context.
	 *
	 * @param aContext the context to use
	 */
    public LanrevPrefPanelExtensions(WOContext aContext) {
        super(aContext);
    }

	/**
	 * The default implementation does not synchronize variables with
	 * bindings.
	 * 
	 * @return <code>false</code>
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false stops WebObjects from copying bindings into fields and back. Every value
		// in this component comes from valueForBinding at the moment it is asked for.
		return false;
	}

	/**
	 * Obtains the {@link LANrevDiscoveryEngine.LanrevSubscriberProperties}
	 * from the corresponding binding.
	 * 
	 * @return the subscriber properties
	 */
	public LANrevDiscoveryEngine.LanrevSubscriberProperties perSubscriberProperties() {
		return (LANrevDiscoveryEngine.LanrevSubscriberProperties)valueForBinding("perSubscriberProperties");
	}
	
	/**
	 * Figures out whether the fields should be displayed in read/write
	 * or read-only mode.
	 * <p>
	 * This obtains the value of the <code>isEditMode</code> binding.
	 * The return value then tells the caller whether the components should
	 * be displayed in read-write mode. Anything but an explicit
	 * <code>Boolean.FALSE</code> counts as edit mode.
	 * 
	 * @return <b>true</b> if in edit mode, otherwise <b>false</b>
	 */
	public boolean isEditMode() {
		// An unbound or null binding, and any non-Boolean value (even the string "false"), count
		// as edit mode. Only Boolean.FALSE makes the fields read-only.
		return ! Boolean.FALSE.equals(valueForBinding("isEditMode"));
	}
	
}
