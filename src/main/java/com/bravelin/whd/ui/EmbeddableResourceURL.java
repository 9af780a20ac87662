/*
 * Writes only the URL of an embeddable resource into the response, chosen by the same rules as
 * EmbeddableImage. The constructor captures the binding associations once per element, and
 * appendToResponse resolves them against the current component on each render. The resourceData,
 * unembeddedSrc and recipient bindings are optional and read as null when absent.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Dynamic element that writes the URL of an embeddable resource into the response.
 * 
 * For bindings, see EmbeddableImage.
 *
 */
public class EmbeddableResourceURL extends WODynamicElement {

    protected static Logger _logger= LoggerUtils.getLogger(EmbeddableResourceURL.class);

    private static final String _RESOURCE_MGR_KEY = "embeddableResourcesManager";
    private static final String _RESOURCE_PATH_KEY = "resourcePath";
    private static final String _RESOURCE_DATA_KEY = "resourceData";
    private static final String _UNEMBEDDED_SRC_KEY = "unembeddedSrc";
    private static final String _RECIPIENT_HELPDESK_USER_KEY = "recipientHelpdeskUser";

    
    protected WOAssociation _resourceMgrAssoc;
    protected WOAssociation _resourcePathAssoc;
    protected WOAssociation _resourceDataAssoc;
    protected WOAssociation _unembeddedSrcAssoc;
    protected WOAssociation _recipientAssoc;
    protected WOAssociation _heightAssoc;
    protected WOAssociation _widthAssoc;
    
    protected WOElement _template;
    
    
    /**
     * Associations for bindings that are not present stay null; appendToResponse checks the
     * optional ones before use.
     */
    public EmbeddableResourceURL(String aName, NSDictionary associations, WOElement template) {
        super(aName, associations, template);
        _resourceMgrAssoc = (WOAssociation) associations.objectForKey(_RESOURCE_MGR_KEY);
        _resourcePathAssoc = (WOAssociation) associations.objectForKey(_RESOURCE_PATH_KEY);
        _resourceDataAssoc = (WOAssociation) associations.objectForKey(_RESOURCE_DATA_KEY);
        _unembeddedSrcAssoc = (WOAssociation) associations.objectForKey(_UNEMBEDDED_SRC_KEY);
        _recipientAssoc = (WOAssociation) associations.objectForKey(_RECIPIENT_HELPDESK_USER_KEY);
        _template = template;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Unlike the three optional bindings below, the manager and resourcePath associations are
        // read without a null check, so the element expects both to be bound.
        EmbeddableResourcesManager resourceMgr = (EmbeddableResourcesManager) _resourceMgrAssoc.valueInComponent(aContext.component());
        String resourcePath = (String) _resourcePathAssoc.valueInComponent(aContext.component());
        NSData resourceData = _resourceDataAssoc == null ? null : (NSData) _resourceDataAssoc.valueInComponent(aContext.component());
        String unembeddedSrc = _unembeddedSrcAssoc == null ? null : (String) _unembeddedSrcAssoc.valueInComponent(aContext.component());
        HelpdeskUser recipientHelpdeskUser = _recipientAssoc == null ? null : (HelpdeskUser) _recipientAssoc.valueInComponent(aContext.component());

        String resourceUrl;
        if (resourceMgr == null) {
            _logger.info("Null value for '" + _RESOURCE_MGR_KEY + "' binding for EmbeddableResourceURL. "
                + "Using /helpdesk/" + resourcePath + " by default...");
            resourceUrl= "/helpdesk/" + resourcePath;
        } else if (unembeddedSrc == null || resourceMgr.usingEmbedded(recipientHelpdeskUser)) {
            resourceUrl= resourceMgr.urlForResource(resourcePath, resourceData, recipientHelpdeskUser);
        } else {
            resourceUrl= unembeddedSrc;
        }
        // Only the URL text is written, with no surrounding markup.
        aResponse.appendContentString(resourceUrl);
    }

}
