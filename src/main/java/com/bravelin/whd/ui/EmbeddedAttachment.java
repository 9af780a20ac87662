/*
 * Registers an attachment with the resources manager's registry at render time and exposes the
 * result to its template: the registered resource, its cid: reference, and whether the registry is
 * enabled. The disposition comes from two boolean bindings, and attachmentMarker emits a marker
 * tag carrying the registered id. The manager binding is required. With the registry disabled
 * nothing is registered, and resource and contentIdRefString keep whatever they held before.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.EmbeddedResourceRegistry;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Show an attachment to be embedded in an e-mail message.
 * The resource is registered with the resource registry and its CID ref string
 * is made available in contentIdRefString.
 * 
 */
public class EmbeddedAttachment extends ERXComponent {

    private Logger _logger = LoggerUtils.getLogger(EmbeddedAttachment.class);
    
    private static final String _RESOURCE_PATH_KEY = "resourcePath";
    private static final String _RESOURCE_DATA_KEY = "resourceData";
    private static final String _RESOURCE_NAME_KEY = "resourceName";
    private static final String _IS_DISPOSITION_INLINE_KEY = "isDispositionInline";
    private static final String _IS_DISPOSITION_HYPERLINK_KEY = "isDispositionHyperlink";
    private static final String _EMBEDDABLE_RESOURCES_MANAGER_KEY = "embeddableResourcesManager";

    public EmbeddedResourceRegistry.Resource resource;
    public String contentIdRefString;
    public boolean isRegistryEnabled;
    
    public EmbeddedAttachment(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Not stateless, so the fields set in appendToResponse stay on the instance for the template
     * and for attachmentMarker to read.
     */
    public boolean isStateless() {
        return false;
    }

    public void reset() {
        // NOP
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        EmbeddableResourcesManager resourceMgr= (EmbeddableResourcesManager) valueForBinding(_EMBEDDABLE_RESOURCES_MANAGER_KEY);
        NSData resourceData= (NSData) valueForBinding(_RESOURCE_DATA_KEY);
        String resourcePath= (String) valueForBinding(_RESOURCE_PATH_KEY);
        String resourceName= (String) valueForBinding(_RESOURCE_NAME_KEY);
        // Inline defaults to true and only an explicit Boolean.FALSE turns it off, while hyperlink
        // needs an explicit Boolean.TRUE; null bindings give inline and not hyperlink.
        boolean isDispositionInline= !Boolean.FALSE.equals(valueForBinding(_IS_DISPOSITION_INLINE_KEY));
        boolean isDispositionHyperlink= Boolean.TRUE.equals(valueForBinding(_IS_DISPOSITION_HYPERLINK_KEY));
        if (resourceMgr == null) {
            throw new IllegalArgumentException("'" + _EMBEDDABLE_RESOURCES_MANAGER_KEY + "' "
                + "binding for EmbeddedAttachment may not be null.");
        }
        isRegistryEnabled= !resourceMgr.resourceRegistry().isDisabled();
        if (isRegistryEnabled) {
            EmbeddedResourceRegistry.Disposition disposition;
            // Hyperlink takes precedence over inline: with both true the disposition is HYPERLINK,
            // and with neither it is ATTACHMENT.
            if (isDispositionHyperlink) {
                disposition= EmbeddedResourceRegistry.Disposition.HYPERLINK;
            } else {
                disposition= isDispositionInline ? EmbeddedResourceRegistry.Disposition.INLINE : EmbeddedResourceRegistry.Disposition.ATTACHMENT;
            }
            int resourceId= resourceMgr.resourceRegistry()
                .registerResource(
                    resourceData,
                    resourceName,
                    resourcePath,
                    disposition);
            resource= resourceMgr.resourceRegistry().resourceForId(resourceId);
            // If the registry cannot resolve the id it returned, the reference becomes cid:0.
            contentIdRefString= resource == null ? "cid:0" : "cid:" + resource.contentId();
        }
        // Registration happens before the template renders, so bindings to resource and
        // contentIdRefString see this render's values.
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * Each # in the pattern is replaced by resource.id(), so id 7 gives id="7" inside the marker
     * tag. resource must already be set by a render with the registry enabled.
     */
    public String attachmentMarker() {
        // marker string carrying the registered resource id:
        return "<@@@WHD_ATTACHMENT_MARKER@@@ id=\"#\">".replaceAll("#",Integer.toString(resource.id()));
    }
    
}
