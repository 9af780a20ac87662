package com.bravelin.util;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOResourceManager;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPathUtilities;
import com.brimemex.foundation.NSTimestamp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Manages resources, such as images, for which the resource data must
 * be embedded directly into generated HTML.
 * <br><br>
 * Each registered resource is given an id, which can be put in place of the
 * <code>'#'</code> character of {@link #IMAGE_MARKER IMAGE_MARKER} or
 * {@link #ATTACHMENT_MARKER ATTACHMENT_MARKER}. The corresponding
 * {@link Resource Resource} is obtained via {@link #resourceForId(int) resourceForId()}.
 */
public class EmbeddedResourceRegistry {
  
  private static Logger _logger = LoggerUtils.getLogger(EmbeddedResourceRegistry.class);

  public static final String WHD_RESOURCE_PREFIX = "";

  /**
   * Static that can be searched for in a text File that represents an HTML File.
   * <br><br>
   * This marker is used for attachments.
   */
  public static final String ATTACHMENT_MARKER = "<@@@WHD_ATTACHMENT_MARKER@@@ id=\"#\">";
  
  /** RegEx for finding the resource ids contained in ATTACHMENT_MARKER. */
  public static final String ATTACHMENT_MARKER_REG_EX = "<@@@WHD_ATTACHMENT_MARKER@@@ id=\"(\\d+)\">";
  
  /**
   * Static that can be searched for in a text File that represents an HTML File.
   * <br><br>
   * This marker is used for images embedded into an HTML content.
   */
  public static final String IMAGE_MARKER = "<@@@WHD_IMAGE_MARKER@@@ id=\"#\">";

  /** RegEx for finding the resource ids contained in IMAGE_MARKER. */
  public static final String IMAGE_MARKER_REG_EX = "<@@@WHD_IMAGE_MARKER@@@ id=\"(\\d+)\">";

  /**
   * INLINE yields an "inline" content disposition. HYPERLINK and ATTACHMENT both yield
   * "attachment" with a filename, and only isDispositionHyperlink() tells them apart.
   */
  public static enum Disposition {
    INLINE, HYPERLINK, ATTACHMENT
  }
  
  /** The number of registered resources; also the next resource id. */
  private int _resourceCount = 0;

  /** Keys resource paths to resource ids. */
  private NSMutableDictionary _resourcesKeyedByPath = new NSMutableDictionary();

  /** Keys resource ids to Resource objects. */
  private NSMutableDictionary _resourcesDict = new NSMutableDictionary();
  
  /**
   * A reference to the resource manager of the current application; 
   * provided for convenience.
   */
  private static WOResourceManager _resourceManager;
  
  /**
   * While set, registration requests are ignored and return -1.
   */
  private boolean isDisabled = false;

  private static Pattern attachmentMarkerPattern = null;
  /**
   * Compiled on the first call and cached. If compiling fails, the error is logged, null is
   * returned and the next call tries again. Group 1 of a match holds the decimal resource id.
   */
  public static Pattern attachmentMarkerPattern() {
    if (attachmentMarkerPattern == null) {
      try {
        attachmentMarkerPattern = Pattern.compile(ATTACHMENT_MARKER_REG_EX);
      } catch (Exception e) {
        _logger.error("INTERNAL ERROR: " + e, e);
      }
    }
    return attachmentMarkerPattern;
  }

  private static Pattern imageMarkerPattern = null;
  /**
   * Cached the same way as attachmentMarkerPattern(). Group 1 of a match holds the image resource
   * id.
   */
  public static Pattern imageMarkerPattern() {
    if (imageMarkerPattern == null) {
      try {
        imageMarkerPattern = Pattern.compile(IMAGE_MARKER_REG_EX);
      } catch (Exception e) {
        _logger.error("INTERNAL ERROR: " + e, e);
      }
    }
    return imageMarkerPattern;
  }
  
  /** Comprises the data for the resource. */ 
  public static class Resource {
    
    /** The id for this resource. */
    private int id;
    
    /** The resource data. */
    private NSData data;
    
    /** 
     * The path by which the resource can be found. May be <code>null</code>. 
     * <br><br>
     * <b>NOTE:</b> If this is <code>null</code>, it is trusted that the 'data'
     * portion of this Resource object has an NSData object equal to
     * all of the bytes in the resource.
     */
    private String path;
    
    /** The name of the resource. */
    private String name;
    
    /**
     * The content id of this resource. MHTML uses content ids to refer to 
     * MIME attachments.
     */
    private String contentId;
    
    /** The content type of this resource. */
    private String contentType;
    
    private Disposition disposition;
    
    public Resource(int id, String resourceName, String resourcePath, NSData resourceData) {
      this(id, resourceName, resourcePath, resourceData, Disposition.INLINE);
    }
    
    public Resource(int id, String resourceName, String resourcePath, NSData resourceData, Disposition disposition) {
      // At least one of name and path must be non-empty, because the name and the content-type
      // lookup both fall back on them.
      if (MDSUtils.isEmptyOrNullString(resourceName) && MDSUtils.isEmptyOrNullString(resourcePath)) {
        throw new IllegalArgumentException("Either 'resourceName' or 'resourcePath' (or both) must be provided to Resource constructor.");
      }
      this.id = id;
      this.data = resourceData;
      this.path = resourcePath;
      // With a null name the id becomes the name, so id 7 gives "7". An empty, non-null name is
      // kept as it is.
      this.name = resourceName != null ? resourceName : Integer.toString(id);
      this.contentId = newContentIdForResourceId(id);
      // The content type is looked up by name when the name is non-null, otherwise by path. An
      // empty name is still used instead of the path.
      this.contentType = WOApplication.application().resourceManager().contentTypeForResourceNamed(resourceName != null ? resourceName : resourcePath);
      this.disposition = disposition;
    }
    
    /**
     * Returns the <code>NSData</code> for this resource. If no data has
     * been supplied yet, it is loaded from the application's resources
     * using <code>path</code>; an empty <code>NSData</code> is used when
     * nothing can be loaded.
     * 
     * @return The data for this resource.
     */
    public NSData data() {
      // The load happens at most once. Afterwards data is never null, so a resource that cannot be
      // found keeps zero-length data rather than being retried on each call.
      if (data == null) {
        byte[] bytes = WOApplication.application().resourceManager().bytesForResourceNamed(path, null, null);
        data = (bytes == null) ? new NSData() : new NSData(bytes);
      }
      return data;
    }
    
    public int id() {
      return id;
    }
    
    public String contentId() {
      return contentId;
    }
    
    public String contentType() {
      return contentType + "; x-unix-mode=0666; name=\"" + name() + "\"";
    }
    
    public String name() {
      return name;
    }
    
    public String path() {
      return path;
    }
    
    public String contentDisposition() {
      return (disposition == Disposition.INLINE ? "inline" 
          : "attachment; filename=\"" + name() + "\""); 
    }
    
    public boolean isDispositionInline() {
      return disposition == Disposition.INLINE;
    }
    
    public boolean isDispositionHyperlink() {
      return disposition == Disposition.HYPERLINK;
    }

    private String mangledResourceNameForPath(String resourcePath) {
      String resourceName = Integer.toHexString(resourcePath.hashCode());
      String extension = NSPathUtilities.pathExtension(resourcePath);
      if (extension.length() > 0) {
        extension = "." + extension;
      }
      return resourceName + extension;
    }
    
    private String newContentIdForResourceId(int resourceId) {
      String hostName = null;
      try {
        hostName = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
        // Fallback label for when the local host name cannot be resolved, so a content id is
        // always produced.
        hostName = "WebHelpDesk";
      }
      // Combines id, thread id and current milliseconds with the host, e.g. "3.12.<millis>@host",
      // so ids differ across registries, threads and hosts.
      return resourceId + "." + Thread.currentThread().getId() + "." + new NSTimestamp().getTime() + "@" + hostName;
    }
  
  }  

  public EmbeddedResourceRegistry() {
    // Every new registry overwrites the shared static reference with the current application's
    // resource manager.
    _resourceManager = WOApplication.application().resourceManager();
  }

  public int registerResourceWithPath(NSData resourceData, String resourcePath) {
    return registerResource(resourceData, null, resourcePath, Disposition.INLINE);
  }

  public int registerResourceWithName(NSData resourceData, String resourceName) {
    return registerResource(resourceData, resourceName, null, Disposition.INLINE);
  }

  public int registerResourceWithName(NSData resourceData, String resourceName, Disposition disposition) {
    return registerResource(resourceData, resourceName, null, disposition);
  }

  /**
   * Synchronized so that id assignment and both dictionary updates happen as one step. A non-empty
   * path that is already registered returns its earlier id, and the new data, name and disposition
   * are ignored. Resources without a path are never de-duplicated. Ids start at 0 and rise by one.
   */
  public synchronized int registerResource(NSData resourceData, String resourceName, String resourcePath, Disposition disposition) {
    if (isDisabled) {
      // -1 is never a real id. Callers must check for it, because resourceForId(-1) throws.
      return -1;
    }
    Number idNumber = null;
    if (!MDSUtils.isEmptyOrNullString(resourcePath)) {
      idNumber = (Number)(_resourcesKeyedByPath.objectForKey(resourcePath));
    }
    int id = -1;
    if (idNumber != null) {
      id = idNumber.intValue();
    } else {
      Resource resource = new Resource(_resourceCount++, resourceName, resourcePath, resourceData, disposition);
      _resourcesDict.setObjectForKey(resource, new Integer(resource.id));
      id = resource.id;
      if (!MDSUtils.isEmptyOrNullString(resourcePath)) {
        _resourcesKeyedByPath.setObjectForKey(new Integer(resource.id), resourcePath);
      }
    }
    return id;
  }
  
  public boolean isDisabled() {
    return isDisabled;
  }
  
  public void disable() {
    isDisabled = true;
  }
  
  public void enable() {
    isDisabled = false;
  }

  public Resource resourceForId(int id) {
    // Throws instead of returning null. Ids issued before clear() are no longer found and end up
    // here.
    Resource resource = (Resource)(_resourcesDict.objectForKey(new Integer(id)));
    if (resource == null) {
      throw new IllegalArgumentException("No resource for id " + id);
    }
    return resource;
  }
  
  public synchronized void clear() {
    // Replaces both maps and restarts ids at 0, so ids issued afterwards reuse numbers handed out
    // earlier.
    _resourcesKeyedByPath = new NSMutableDictionary();
    _resourcesDict = new NSMutableDictionary();
    _resourceCount = 0;
  }

  public int count() {
    // Equals the number of distinct resources registered since creation or the last clear(), since
    // each new registration adds exactly one id.
    return _resourceCount;
  }
  
}
