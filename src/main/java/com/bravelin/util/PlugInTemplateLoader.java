package com.bravelin.util;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

/**
 * Loads component templates from resources in plugin jars
 */
public class PlugInTemplateLoader {
  private static Logger _logger = LoggerUtils.getLogger(PlugInTemplateLoader.class);

  private URLClassLoader _classLoader;
  private String _resourcePath;
  
  /**
   * Initializes a PlugInTemplateLoader that will look for templates in the
   * specified directory within the jar file which loaded the specified classloader.
   */
  public PlugInTemplateLoader(URLClassLoader classLoader, String resourcePath) {
    _classLoader = classLoader;
    _resourcePath = resourcePath;
  }
  
  /**
   * Parsed templates cached by fully qualified component class name for the life of this loader.
   */
  private NSMutableDictionary _templatesForComponents = new NSMutableDictionary();
  
  /**
   * Returns the WOElement template used to render component
   */
  public WOElement getTemplateForComponent(WOComponent component) {
    WOElement template = null;
    
    // First check the map to see if we've already loaded this guy
    template = (WOElement)_templatesForComponents.objectForKey(component.getClass().getName());
    
    // If it's not in the map, load it
    if (template == null) {
      String fullClassName = component.getClass().getName();
      String packageName = component.getClass().getPackage().getName();
      // Strips the package prefix, e.g. "a.b.Foo" in package "a.b" gives "Foo".
      String shortClassName = fullClassName.startsWith(packageName + ".") ? fullClassName.substring(packageName.length() + 1) : fullClassName;
      // A trailing slash is added only when a resource path is set; otherwise files are looked up
      // from the jar root.
      String resourcePath = MDSUtils.isEmptyOrNullString(_resourcePath) ? "" : _resourcePath + "/";
      
      try {
        _logger.debug("Loading plug-in component '" + shortClassName + "'...");
        
        // With resource path "comp" and class Foo this gives "comp/Foo.wo/Foo.html"; the .wod sits
        // beside it.
        String htmlFile = resourcePath + shortClassName + ".wo/" + shortClassName + ".html";
        String wodFile = resourcePath + shortClassName + ".wo/" + shortClassName + ".wod";
        
        // findResource searches only this loader's own URLs, not its parent's.
        URL htmlUrl = _classLoader.findResource(htmlFile);
        URL wodUrl = _classLoader.findResource(wodFile);
        
        // Both files are required. A missing one is reported with the searched URLs and rewrapped
        // by the catch below.
        if (htmlUrl == null) {
          throw new IllegalStateException("Could not find " + htmlFile + " in " + new NSArray(_classLoader.getURLs()));
        }
        if (wodUrl == null) {
          throw new IllegalStateException("Could not find " + wodFile + " in " + new NSArray(_classLoader.getURLs()));
        }
        
        String htmlString = MDSUtils.stringFromUrlResource(htmlUrl);
        String wodString = MDSUtils.stringFromUrlResource(wodUrl);
        
        template = WOComponent.templateWithHTMLString(htmlString, wodString, null);
        
        // Store the template in the map so we don't have to create it again
        _templatesForComponents.setObjectForKey(template, component.getClass().getName());
      } catch (Exception e) {
        // Every failure, including missing files, reaches the caller as IllegalStateException
        // naming the component.
        throw new IllegalStateException("Unable to load template resource for MDSPlugInComponent '" + shortClassName + "': " + e, e);
      }
    }
    
    return template;
  }
}
