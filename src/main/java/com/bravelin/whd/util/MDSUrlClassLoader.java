/*
 * Loads classes by first asking the parent loader passed to the constructor. Only when that throws
 * ClassNotFoundException does it read the .class bytes from this loader's own URLs and define the
 * class itself. Classes it defines are cached by name in _classes, which is checked before
 * anything else, so a repeat request returns the same Class object without touching the parent or
 * the URLs. Each step prints a trace line to standard output.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

public class MDSUrlClassLoader extends URLClassLoader
{
  /**
   * Holds only classes defined by this loader, keyed by fully qualified name; classes returned by
   * the parent are not stored here.
   */
  private Hashtable _classes = new  Hashtable();
  /**
   * Kept separately because super(urlPath) gives the URLClassLoader the default parent; loadClass
   * delegates through this field instead.
   */
  private ClassLoader _parentClassLoader;
  
  public MDSUrlClassLoader(URL[] urlPath, ClassLoader parentClassLoader) {
    super(urlPath);
    _parentClassLoader = parentClassLoader;
  }

  /**
   * Reads the whole stream at url into a byte array and closes the stream in every case; any
   * failure, including a null url from findResource, is printed and turned into a null return.
   */
  private byte[] _getClassImplFromUrl(URL url)
  {
    System.out.println("        >>>>>> Fetching the implementation of " + url);
    byte[] result = null;
    InputStream is = null;
    try
    {
        is = url.openStream();
        result = MDSUtils.dataFromInputStream(is).bytes();
    }
    catch (Exception e)
    {
        System.out.println("ERROR while loading class: " + e);
        result = null;
    }
    finally
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (Exception es)
            {
                // Ignore this.
            }
        }
    }
    return result;
  }  
  
  public Class loadClass(String className) throws ClassNotFoundException
  {
      return (loadClass(className, true));
  }  

  /**
   * Synchronized so two threads cannot both reach defineClass for the same name, which would fail
   * the second time in one loader.
   */
  public synchronized Class loadClass(String className, boolean resolveIt)
      throws ClassNotFoundException
  {
    System.out.println("        >>>>>> Load class : " + className);
    Class result = (Class)_classes.get(className);
    if (result != null)
    {
      System.out.println("        >>>>>> returning cached result.");
      return result;
    }

    try
    {
      result = _parentClassLoader.loadClass(className);    
      System.out.println("        >>>>>> returning class from parent classloader (in CLASSPATH).");
      return result;
    }
    catch (ClassNotFoundException e)
    {         
      System.out.println("        >>>>>> Not a system class.");
      // Example: a.b.Foo becomes a/b/Foo.class, the resource path searched on this loader's URLs.
      String urlClassName = className.replaceAll("\\.", "/");
      urlClassName = urlClassName + ".class";
      
      System.out.println("           Finding url for resource: " + urlClassName);
      URL classUrl = findResource(urlClassName);
      
      System.out.println("            Url: " + classUrl);

      byte[] classData = _getClassImplFromUrl(classUrl);

      if (classData == null)
      {
          // Reached when no URL held the resource or reading it failed.
          throw new ClassNotFoundException();
      }

      result = defineClass(className, classData, 0, classData.length);

      if (result == null)
      {
          throw new ClassFormatError();
      }

      if (resolveIt)
      {
          resolveClass(result);
      }

      // Cached only after a successful define, so a failed load is tried again on the next call.
      _classes.put(className, result);
      
      System.out.println("        >>>>>> Returning newly loaded class.");
      return (result);
    }    
  } 
}
