package com.bravelin.util;

import com.bravelin.whd.HelpdeskUser;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

/**
 * Produces either a server URL or an embedded-image marker for a resource, depending on the
 * recipient's setting or the default.
 */
public class EmbeddableResourcesManager {
  
  private String _serverUrlRoot;
  private String _resourcePathRoot;
  private EmbeddedResourceRegistry _resourceRegistry;
  private boolean _useEmbeddedDefault;
  private NSTimestamp _embeddableAttachmentsCutoffDate;
  
  public EmbeddableResourcesManager( String serverUrlRoot, String resourcePathRoot, boolean useEmbeddedDefault ) {
    this._serverUrlRoot = serverUrlRoot;
    this._resourcePathRoot = resourcePathRoot;
    this._resourceRegistry = new EmbeddedResourceRegistry();
    this._useEmbeddedDefault = useEmbeddedDefault;
    // By default, disable additional checking for embedding cutoff date
    this._embeddableAttachmentsCutoffDate = NSTimestamp.DistantFuture;
  }
  
  public NSTimestamp embeddableAttachmentsCutoffDate() {
    return this._embeddableAttachmentsCutoffDate;
  }
  public void setEmbeddableAttachmentsCutoffDate( NSTimestamp value ) {
    // Null restores DistantFuture, the value used when no cutoff is wanted.
    if ( value == null ) {
      value = NSTimestamp.DistantFuture;
    }
    this._embeddableAttachmentsCutoffDate = value;
  }
  
  public EmbeddedResourceRegistry resourceRegistry() {
    return this._resourceRegistry;
  }
  
  public String urlForResource( String resourceRelativePath ) {
    // With no recipient the default setting applies; when that means embedding, null data is
    // registered for the path.
    return this.urlForResource( resourceRelativePath, null, null );
  }
  /**
   * Generates a URL or marker for embedding an attachment.  If the HelpdeskUser has been specified,
   * then the result will conform to their embedded/non-embedded setting; otherwise the default
   * setting is used.
   * 
   * @param resourceRelativePath  Relative path to the resource.
   * @param resourceData  Raw data for the resource.
   * @param recipientHelpdeskUser  HelpdeskUser who should receive an embedded instance of the resource in their e-mails.
   * @return an image marker for the registered resource when embedding, otherwise the resource URL.
   */
  public String urlForResource( String resourceRelativePath, NSData resourceData, HelpdeskUser recipientHelpdeskUser ) {
    String resourceName;
    if ( this.usingEmbedded( recipientHelpdeskUser ) ) {
      // Every call registers the resource again and gets an id back. For example, root "r" and
      // path "a.gif" register "r/a.gif".
      int id = this._resourceRegistry.registerResourceWithPath( resourceData, this._resourcePathRoot + "/" + resourceRelativePath );
      // For example, id 7 gives <@@@WHD_IMAGE_MARKER@@@ id="7">. The replacement is digits only,
      // so replaceAll treats it literally.
      if ( id < 0 ) {
        resourceName = this._serverUrlRoot + "/" + resourceRelativePath;
      } else {
        resourceName = "<@@@WHD_IMAGE_MARKER@@@ id=\"#\">".replaceAll(
            "#", Integer.toString( id ) );
      }
    } else {
      resourceName = this._serverUrlRoot + "/" + resourceRelativePath;
    }
    
    return resourceName;
  }
  
  public boolean usingEmbedded( HelpdeskUser recipientHelpdeskUser ) {
    // A recipient's own setting always overrides the default.
    if ( recipientHelpdeskUser == null ) {
      return this._useEmbeddedDefault;
    } else {
      return recipientHelpdeskUser.useEmbeddedImages();
    }
  }
}
