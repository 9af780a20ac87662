/*
 * Builds the attribute string for an img tag whose src is chosen from its bindings, which are read
 * afresh on each call because the component is stateless and does not synchronize bindings.
 * Without a resources manager, the src falls back to a /helpdesk/ path built from resourcePath.
 * When the manager embeds for the recipient, or no unembeddedSrc is bound, the manager supplies
 * the URL; otherwise unembeddedSrc is used. Width, height, alt and title are added only when bound
 * to non-null values.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Wrapper to enable embeddable images.
 * 
 * The following bindings are recognized:
 * 
 *   + resourcePath
 *   + resourceData
 *   + embeddableResourcesManager
 *   + width
 *   + height
 *   + alt
 *   + title
 *   + unembeddedSrc
 *   + recipientHelpdeskUser
 *   
 * See also class EmbeddedResourceRegistry.
 * 
 */
public class EmbeddableImage extends ERXComponent {

    private Logger _logger= LoggerUtils.getLogger(EmbeddableImage.class);

    private static final String _RESOURCE_PATH_KEY = "resourcePath";
    private static final String _RESOURCE_DATA_KEY = "resourceData";
    private static final String _EMBEDDABLE_RESOURCES_MANAGER_KEY = "embeddableResourcesManager";
    
    private static final String _HEIGHT_KEY = "height";
    private static final String _WIDTH_KEY = "width";
    private static final String _ALT_KEY = "alt";
    private static final String _TITLE_KEY = "title";
    private static final String _UNEMBEDDED_SRC_KEY = "unembeddedSrc";
    private static final String _RECIPIENT_HELPDESK_USER_KEY = "recipientHelpdeskUser";
    
    
    public EmbeddableImage(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Values are read from bindings on each call rather than kept in fields, so reset has nothing
     * to clear.
     */
    public boolean isStateless() {
        return true;
    }
    
    public void reset() {
        // NOP (works with isStateless()=true)
    }

    public String tagAttributesString() {
        String resourcePath= (String) valueForBinding(_RESOURCE_PATH_KEY);
        NSData resourceData= (NSData) valueForBinding(_RESOURCE_DATA_KEY);
        EmbeddableResourcesManager resourceMgr= (EmbeddableResourcesManager) valueForBinding(_EMBEDDABLE_RESOURCES_MANAGER_KEY);

        String width= (String) valueForBinding(_WIDTH_KEY);
        String height= (String) valueForBinding(_HEIGHT_KEY);
        String alt= (String) valueForBinding(_ALT_KEY);
        String title= (String) valueForBinding(_TITLE_KEY);
        String unembeddedSrc= (String) valueForBinding(_UNEMBEDDED_SRC_KEY);
        HelpdeskUser recipientHelpdeskUser= (HelpdeskUser) valueForBinding(_RECIPIENT_HELPDESK_USER_KEY);

        String resourceUrl;
        if (resourceMgr == null) {
            _logger.info("Null value for '" + _EMBEDDABLE_RESOURCES_MANAGER_KEY + "' binding "
                + "for EmbeddableImageL. Using /helpdesk/" + resourcePath + " by default...");
            resourceUrl = "/helpdesk/" + resourcePath;
        } else if (resourceMgr.usingEmbedded(recipientHelpdeskUser) || unembeddedSrc == null) {
            resourceUrl= resourceMgr.urlForResource(resourcePath, resourceData, recipientHelpdeskUser);
        } else {
            resourceUrl= unembeddedSrc;
        }
        
        // builds attributes such as:
        //    src="foo/bar/baz.gif" width="50" height="50"
        
        NSMutableArray attributes= new NSMutableArray();
        // Values go verbatim between double quotes; width 50 and alt Logo give src="..."
        // width="50" alt="Logo".
        attributes.addObject("src=\"" + resourceUrl + "\"");
        if (width != null) {
            attributes.addObject("width=\"" + width + "\"");
        }
        if (height != null) {
            attributes.addObject("height=\"" + height + "\"");
        }
        if (alt != null) {
            attributes.addObject("alt=\"" + alt + "\"");
        }
        if (title != null) {
            attributes.addObject("title=\"" + title + "\"");
        }
        
        // Attributes are joined by single spaces, with src always first.
        return attributes.componentsJoinedByString(" ");
    }
    
}
