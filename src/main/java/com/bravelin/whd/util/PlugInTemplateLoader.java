/*
 * Builds component templates from .html and .wod resources found through the supplied
 * URLClassLoader. Each template is cached by the component's fully qualified class name, so the
 * resources are read once per class for each loader instance. A component a.b.Foo with resource
 * path res is looked up as res/Foo.wo/Foo.html and res/Foo.wo/Foo.wod, and an empty or null path
 * drops the prefix. Any failure while finding, reading or parsing is rethrown as
 * IllegalStateException and nothing is cached, so the next call tries again.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOElement;
import com.brimemex.foundation.NSMutableDictionary;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

public class PlugInTemplateLoader
{
  private static Logger _logger = LoggerUtils.getLogger(PlugInTemplateLoader.class);
  private URLClassLoader _classLoader;
  private String _resourcePath;
  
  public PlugInTemplateLoader(URLClassLoader classLoader, String resourcePath)
  {
    _classLoader = classLoader;
    _resourcePath = resourcePath;
  }
  
  /**
   * Filled only after a template is built without error.
   */
  private NSMutableDictionary _templatesForComponents = new NSMutableDictionary();
  
  public WOElement getTemplateForComponent(WOComponent component)
  {
    WOElement template = (WOElement)_templatesForComponents.objectForKey(component.getClass().getName());
    
    if (template == null)
    {
      String fullClassName = component.getClass().getName();
      String packageName = component.getClass().getPackage().getName();
      
      // For a.b.Foo the package name a.b has 3 characters, so substring(4) gives Foo; when the
      // package name is empty the full name is used.
      String shortClassName = packageName.length() == 0 ? fullClassName : fullClassName.substring(packageName.length() + 1);
      String resourcePath = MDSUtils.isEmptyOrNullString(_resourcePath) ? "" : _resourcePath + "/";
      
      try
      {
        _logger.debug("Loading plug-in component '" + shortClassName + "'...");
        // Find the resource URLs
        String htmlFile = resourcePath + shortClassName + ".wo/" + shortClassName + ".html";
        String wodFile = resourcePath + shortClassName + ".wo/" + shortClassName + ".wod";
        // findResource searches only this loader's own URLs, not its parent.
        URL htmlUrl = _classLoader.findResource(htmlFile);
        URL wodUrl = _classLoader.findResource(wodFile);
        
        // Load the resources
        String htmlString = MDSUtils.stringFromUrlResource(htmlUrl);
        String wodString = MDSUtils.stringFromUrlResource(wodUrl);
        
        // Now we create the template out of the html/wod templates found
        template = WOComponent.templateWithHTMLString(htmlString, wodString, null);
        _templatesForComponents.setObjectForKey(template, component.getClass().getName());
      }
      catch (Exception e)
      {
        // The cause appears only in the message text; the original exception is not chained.
        throw new IllegalStateException("Unable to load template resource for MDSPlugInComponent '"
          + shortClassName + "': " + e);  
      }
    }
    
    return template;
  }
}
