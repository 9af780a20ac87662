/*
 * Drives the web editor for a discovery connection: it offers only the discovery plugins whose
 * synchronization is not disabled, and it builds an optional plugin-specific configuration
 * subcomponent bound to the connection. It also caches the connection's attribute descriptors and
 * the engine's attributes for the Attribute Mapping tab. Each render resets the generator and the
 * subcomponent, and first view, record navigation, tab switches and mapping resets drop the
 * attribute caches. Saving runs the inherited save, validates the connection, writes the chosen
 * attribute tags into the mappings, saves the handler's editing context and, on success, updates
 * the subscriber's refresh flag.
 */
package com.bravelin.whd.discovery.components;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.ui.PluginSelectionComponent;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class AssetDiscoveryEditor extends PluginSelectionComponent
{	
	protected static Logger _logger = LoggerUtils.getLogger(AssetDiscoveryEditor.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY=true;
	
	private DiscoveryRegistry.DiscoveryDescriptor _prevReportDescriptor = null;
	
	/**
	 * Both names are handed to the configuration subcomponent as its formName and
	 * updateContainerID bindings.
	 */
	public final String FORM_NAME = "editorForm";
	public final String UPDATE_CONTAINER_NAME = "BasicsTabAjaxUpdateContainer";
	
	/**
	 * Recomputed on every render before the page is drawn, so tabNames() sees the current plugin
	 * selection.
	 */
	public boolean isPluginDescriptorSelected;
	public AssetStatus anAssetStatus;
	public String primaryKeyNextValueString;
	
    public AssetDiscoveryEditor(WOContext context)
    {
        super(context);
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	_logger.debug("AssetDiscoveryEditor.appendToResponse(): selectedObject.ec = " + discoveryConnection().editingContext());
    	
    	// The order matters: handler caches are cleared first, then checkFirstView() may drop this
    	// editor's caches, then the generator and subcomponent are discarded.
    	displayGroupItemHandler().clearCaches();
    	
    	checkFirstView();
    	
    	assetNumberGenerator = null;
    	_configExtensionComponent = null;
    	// Calling configExtensionComponent() here also rebuilds the subcomponent, so the flag and
    	// the instance stay in step for this response.
    	_hasConfigExtensionsComponent = (configExtensionComponent() != null);
    	isPluginDescriptorSelected = (selectedPluginDescriptor() != null) ? true : false;
    	
    	super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    protected void checkFirstView()
    {
    	// The binding is read before the superclass runs, so the decision uses its value as it
    	// stood on entry.
    	boolean isFirstView = Boolean.TRUE.equals(valueForBinding("firstView"));
    	
    	super.checkFirstView();
    	
    	if (isFirstView)
    	{
    		 clearCaches();
    	}

    }
    
    public void clearCaches()
    {
    	_configExtensionComponent = null;
    	attributeDescriptors = null;
    	discoveryAttributes = null;
    	primaryKeyDiscoveryAttributes = null;
    }
    
    @Override
 	protected String requiredValuesMissingMessage()
 	{
    	// Always null, so this editor adds no required-values message of its own.
    	String msg = null;
    	
    	return msg;
 	}
 	
 	
	public DiscoveryConnection discoveryConnection()
    { 
    	// Throws ClassCastException if the selected object is not a DiscoveryConnection.
    	return (DiscoveryConnection)selectedObject();
    }
	
	@Override
	public String pluginSelectionTabName()
	{
		return "Connection Basics";
	}
	
	@Override
	public Number defaultTabIndex()
	{
		return new Integer(1);
	}
	
	@Override
	public String tabNames()
	{
		// The mapping tab is appended after the inherited tabs, which is why
		// attributeMappingTabNumber() returns numTabs().
		return super.tabNames() + 
			(isPluginDescriptorSelected ? ";Attribute Mapping" : "");
	}
	
	@Override
	public void deleteObject(Object object)
	{
		DiscoveryConnection connection = (DiscoveryConnection)object;
		// A soft delete: the row is only flagged with 1, and the flag persists when the editing
		// context is saved.
		connection.setDeleted(new Integer(1));
		_logger.debug("AssetDiscoveryEditor.deleteObject(): object's ec is " + connection.editingContext());
	}
	
	@Override
	public NSArray getPluginDescriptors()
	{
		NSArray descriptors =
			DiscoveryRegistry.getDefaultInstance().getDescriptorsForPreference(
					discoveryConnection().subscriber().preference());
		//need to filter out descriptors whose synch has been disabled.
		NSMutableArray synchronizableDescriptors =
			new NSMutableArray();
		// The descriptors keep their registry order. Those with synchronizationDisabled set are
		// left out.
		for (Object descObj: descriptors)
		{
			DiscoveryRegistry.DiscoveryDescriptor descriptor = (DiscoveryRegistry.DiscoveryDescriptor)descObj;
			if (!descriptor.synchronizationDisabled)
			{
				synchronizableDescriptors.addObject(
					descriptor);
			}
		}
		
		return synchronizableDescriptors;
	}
	
	@Override
	public void onPluginDescriptorChange(PluginRegistry.PluginDescriptor newDescriptor)
    {
    	super.onPluginDescriptorChange(newDescriptor);
    	_logger.debug("AssetDiscoveryDescriptor.onPluginDescriptorChange()");
    	
    	// Dropped so that the next call builds the subcomponent named by the new descriptor.
    	_configExtensionComponent = null;
    	
    	if (newDescriptor != null)
    	{
        	_logger.debug("  Initializing discoveryConnection for plugin " + newDescriptor);
        	// The engine is looked up by the plugin id and cast to DiscoveryEngine. It then
        	// initializes the current connection for that plugin. A null descriptor only resets
        	// the subcomponent.
        	DiscoveryEngine engine = (DiscoveryEngine) DiscoveryRegistry.getDefaultInstance().
                pluginEngineForPluginId(newDescriptor.pluginId);
        	
    		engine.initDiscoveryConnection(discoveryConnection()); 		        	
    	}
    }
    
    private boolean _hasConfigExtensionsComponent = false;
    public boolean hasConfigExtensionsComponent()
    { return _hasConfigExtensionsComponent; }
    
    private WOComponent _configExtensionComponent = null;
    public WOComponent configExtensionComponent()
    {
    	_logger.debug("In AssetDiscoveryEditor.configExtensionComponent()");
    	
    	// Built lazily when there is a connection with a descriptor naming a component. If no
    	// component is named, the field stays null and the check repeats on each call.
    	if (_configExtensionComponent == null && 
    			discoveryConnection() != null &&
    			discoveryConnection().descriptor() != null)
    	{
    		String componentName = discoveryConnection().descriptor().configPanelExtensionComponentName;
    	
    		if (componentName != null)
    		{
    			_configExtensionComponent = pageWithName(componentName);
        	
    			_logger.debug(  "Created component instance of type '" + _configExtensionComponent.getClass().getName());
                
    			NSMutableDictionary bindings = new NSMutableDictionary();
                bindings.setObjectForKey(discoveryConnection(), "discoveryConnection");
                bindings.setObjectForKey(displayGroupItemHandler(), "displayGroupItemHandler");
                bindings.setObjectForKey(UPDATE_CONTAINER_NAME, "updateContainerID");
                bindings.setObjectForKey(FORM_NAME, "formName");
            
                // The connection, item handler, container id and form name become the
                // subcomponent's bindings.
                MDSUtils.setComponentAssociations(_configExtensionComponent, bindings);
    		}        	
    	}
    	
    	return _configExtensionComponent;
    }
    
    public int attributeMappingTabNumber()
    {
    	// Only meaningful when a plugin is selected, because only then does tabNames() add the
    	// mapping tab.
    	return this.numTabs();
    }
    
    /**
     * The current row for the mapping list. anAttributeLabel(), fixedValueRadioName(),
     * isWhdNumberingSelected() and isOverwriteExistingValueCheckboxVisible() all read it, so it
     * must be set before they are called.
     */
    public DiscoveryConnection.AttributeDescriptor anAttributeDescriptor;
    private NSArray<DiscoveryConnection.AttributeDescriptor> attributeDescriptors;
    public NSArray<DiscoveryConnection.AttributeDescriptor> attributeDescriptors()
    {
    	// Cached until clearCaches() runs.
    	if (attributeDescriptors == null)
    	{
    		attributeDescriptors = 
    			discoveryConnection().attributeDescriptors();
    	}
    	
    	return attributeDescriptors;
    }
    
    public String anAttributeLabel()
    {
    	// The label comes from the session's translation dictionary, keyed by the attribute's
    	// label key.
    	String label =
    		((Session)session()).translationDict().objectForKey(
    				anAttributeDescriptor.whdAttribute.attributeLabelKey());
    	
    	return label;
    }
    
    public DiscoveryAttribute aDiscoveryAttribute;
    private NSArray<DiscoveryAttribute> discoveryAttributes;
    public NSArray<DiscoveryAttribute> discoveryAttributes()
    {
    	if (discoveryAttributes == null)
    	{
    		// A fresh engine supplies the attributes, which are sorted case-insensitively by name,
    		// for example "cpu", "Disk", "memory".
    		discoveryAttributes = discoveryConnection().createDiscoveryEngine().availableAttributes();
    		discoveryAttributes = 
    			EOSortOrdering.sortedArrayUsingKeyOrderArray(
    				discoveryAttributes, 
    				new NSArray(new EOSortOrdering("attributeName",
    					EOSortOrdering.CompareCaseInsensitiveAscending)));
    	}
    	
    	return discoveryAttributes;
    }
    
    public NSArray<String> discoveryAttributeTags()
    {
    	// Key-value coding on the array yields one value per attribute, in the same order as
    	// discoveryAttributes().
    	return (NSArray) discoveryAttributes().valueForKey("attributeTag.toString");
    }
    
    public NSArray<String> discoveryAttributeNames()
    {
    	return (NSArray) discoveryAttributes().valueForKey("attributeName");
    }
    
    private NSArray<DiscoveryAttribute> primaryKeyDiscoveryAttributes;
    public NSArray<DiscoveryAttribute> primaryKeyDiscoveryAttributes()
    {
    	if (primaryKeyDiscoveryAttributes == null)
    	{
    		// A clone is filtered so the cached sorted list stays unchanged.
    		NSMutableArray<DiscoveryAttribute> attrs = 
    			discoveryAttributes().mutableClone();
    		
    		// The filter works in place and keeps only attributes whose isAssetNumberCandidate is
    		// true.
    		EOQualifier.filterArrayWithQualifier(attrs, ERXQ.isTrue("isAssetNumberCandidate"));
    		
    		// The generated-number choice always comes first: [A candidate, B not, C candidate]
    		// becomes [WhdGeneratedAssetNumber, A, C].
    		attrs.insertObjectAtIndex(DiscoveryAttribute.WhdGeneratedAssetNumber, 0);
    		primaryKeyDiscoveryAttributes = attrs;
    	}
    	
    	return primaryKeyDiscoveryAttributes;
    }
    
    
    public String fixedValueRadioName()
    {
    	// One radio group per attribute. For tag 5 the name is "fixedValueTypeRadio_5".
    	return "fixedValueTypeRadio_" + anAttributeDescriptor.whdAttributeTag;
    }
    
    public boolean isWhdNumberingSelected()
    {
    	// A null tag (no mapping chosen) yields false.
    	Number tag = anAttributeDescriptor.mapping.discoveryAttributeTag();
    	
    	boolean whdNumberingSelected = (
    			tag != null &&
    			tag.intValue() == DiscoveryAttribute.WhdGeneratedAssetNumberTag);
    	
    	return whdNumberingSelected;
    }
    
    public boolean isOverwriteExistingValueCheckboxVisible()
    {
    	// Shown in edit mode, or outside it when the mapping is already defined.
    	boolean visible = 
    		displayGroupItemHandler().editMode() || 
    		anAttributeDescriptor.mapping.isMappingDefined();
    	
    	return visible;
    }
    
    private AssetNumberGenerator assetNumberGenerator;
    public AssetNumberGenerator assetNumberGenerator()
    {
    	// The generator is built from the handler's editing context and the subscriber's
    	// preference. appendToResponse() discards it, so each render gets a new one.
    	if (assetNumberGenerator == null)
    	{
    		assetNumberGenerator =
    			new AssetNumberGenerator(
    				displayGroupItemHandler().ec(),
    				discoveryConnection().subscriber().preference());
    		
    	}
    	
    	return assetNumberGenerator;
    }
    
    @Override
    public WOComponent saveAction()
    {
    	WOComponent nextPage = super.saveAction();

    	String newMessage = null;
    	
    	if (!dialogMessageObject().isShowingErrorMessage()) //optimization
    	{
        	// Validation runs only when the inherited save left no error showing.
        	String failureMessage = discoveryConnection().validateConnectionAndReturnFailureMessage();
        	if (!MDSUtils.isEmptyOrNullString(failureMessage))
        	{
        		newMessage = failureMessage;
        		dialogMessageObject().appendErrorMessage(newMessage);
        	}
    	}
    	
    	// Chosen attributes are written into the mappings once the connection is validated: a new
    	// connection's default mappings need the engine's attributes, which some engines offer only
    	// for a connection whose status the validation has set. When no attribute is chosen, the tag
    	// is stored as 0; the save below stores the mappings.
    	for (DiscoveryConnection.AttributeDescriptor descriptor:  this.attributeDescriptors())
    	{
    		descriptor.mapping.setDiscoveryAttributeTag(
    				(descriptor.discoveryAttribute != null) ? 
    					descriptor.discoveryAttribute.attributeTag() : 0);
    	}
    	
    	//Make sure to stay in edit mode if there's an error message
    	if (dialogMessageObject().isShowingErrorMessage())
    	{
    		// This also catches a failure message from the validation just above.
    		displayGroupItemHandler().setEditMode(Boolean.TRUE);
    	}
    	
    	try
    	{
    		// This saves everything pending in the handler's editing context, including the
    		// mappings written above and any deleted flags.
    		displayGroupItemHandler().ec().saveChanges();
    	} 
    	catch (Exception e)
    	{
    		//save failures are reported and keep the editor in edit mode
    		_logger.error("AssetDiscoveryEditor.saveAction(): saveChanges failed", e);
    		// Falls back to toString() when the exception has no message.
    		dialogMessageObject().appendErrorMessage(
    				(e.getMessage() != null) ? e.getMessage() : e.toString());
    		displayGroupItemHandler().setEditMode(Boolean.TRUE);
    		return nextPage;
    	}
    	
    	//TODO: need to ensure this only happens if changes were actually made
    	RefreshFlagHandler.updateRefreshFlagForSubscriber(
    		((Session)this.session()).aPreference().subscriber());
    	
    	return nextPage;
    }
    
    
    public WOComponent resetMappingsAction()
    {
    	// Returning null redisplays the current page. Clearing the caches makes the reset mappings
    	// and the attribute lists load again.
    	discoveryConnection().resetAttributeMappings();
    	
    	//ensures the discovery attributes list gets refreshed.
    	this.clearCaches();
    	
    	return null;
    }
    
    @Override
    public WOComponent nextItem()
    {
    	WOComponent value = super.nextItem();
    	// Another record is now selected, so cached descriptors and attributes from the old one
    	// must not be reused.
    	clearCaches();
    	return value;
    }
    
    @Override
    public WOComponent prevItem()
    {
    	WOComponent value = super.prevItem();
    	clearCaches();
    	return value;
    }
    
    @Override
    public WOComponent switchedTab()
    {
    	WOComponent nextPage = super.switchedTab();
    	// This clears the cached subcomponent, so the next call builds a new instance.
    	clearCaches();
    	
    	if (this.configExtensionComponent() != null)
    	{
    		try
    		{
    			// tabSwitchedAction is optional. A subcomponent without it raises
    			// UnknownKeyException, which is only logged at debug level.
    			this.configExtensionComponent().valueForKey("tabSwitchedAction");
    		}
    		catch (NSKeyValueCoding.UnknownKeyException e)
    		{
    			_logger.debug(this.configExtensionComponent().name() + 
    					" does not provide optional tabSwitchedAction() method.",
    					e);
    		}
    	}
    	
    	return nextPage;
    }

}
