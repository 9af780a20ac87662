package com.bravelin.whd.discovery.lanrev;

import com.bravelin.util.MDSPlugInComponent;
import com.brimemex.appserver.WOContext;

/**
 * Component holding extensions to the
 * {@link com.bravelin.whd.tabs.TechPrefPageExtensions} component.
 * <p>
 * This modules' content is added to WHD's <i>Technician Preferences</i> 
 * page on a per {@link com.bravelin.whd.DiscoveryConnection} basis.<br/>
 */
public class LanrevTechPrefPanelExtensions extends MDSPlugInComponent {

	/**
	 * Creates a new LanrevTechPrefPanelExtensions given a context.
	 *
	 * @param aContext the context to use
	 */
    public LanrevTechPrefPanelExtensions(WOContext aContext) {
        super(aContext);
    }

	/**
	 * The default implementation does not synchronize variables with
	 * bindings.
	 * 
	 * @return <code>false</code>
	 */
	public boolean synchronizesVariablesWithBindings() {
		// Returning false means WebObjects neither pulls bindings into fields nor pushes fields
		// back. perTechProperties() and isEditMode() read their bindings on each call.
		return false;
	}

	/**
	 * Obtains the {@link LANrevDiscoveryEngine.LanrevTechProperties}
	 * from the corresponding binding.
	 * 
	 * @return the technician properties
	 */
	public LANrevDiscoveryEngine.LanrevTechProperties perTechProperties() {
		return (LANrevDiscoveryEngine.LanrevTechProperties)valueForBinding("perTechProperties");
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
		// This defaults to edit mode: null, unbound, Boolean.TRUE or any other value yields true.
		// Only Boolean.FALSE yields read-only.
		return ! Boolean.FALSE.equals(valueForBinding("isEditMode"));
	}
	
}
