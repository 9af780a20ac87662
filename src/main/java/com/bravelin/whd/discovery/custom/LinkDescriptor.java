/*
 * A serializable value object for one custom link, holding a URL template, icon index, display
 * name and new-window flag. Its numeric id alone decides equality and hash code.
 */
package com.bravelin.whd.discovery.custom;

import java.io.Serializable;

public class LinkDescriptor implements Serializable
{
  static final long serialVersionUID = 1L;

  private String _url;
  private Number _iconIndex;
  private int _id;
  private String _toolName;
  private boolean _openInNewWindow;
  
  public String url()
  {
    return _url;
  }
  
  public void setUrl(String url)
  {
    _url = url;
  }

  public Number iconIndex()
  {
    return _iconIndex;
  }
  
  public void setIconIndex(Number value)
  {
    _iconIndex = value;
  }

  public int id()
  {
    return _id;
  }

  /**
   * Package-private, so id assignment stays inside this package, where the subscriber properties
   * number new links.
   */
  void setId(int id)
  {
    _id = id;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Descriptors that have not been given an id both hold 0 and therefore compare equal.
    return obj != null && (obj instanceof LinkDescriptor) && ((LinkDescriptor)obj).id() == this.id();
  }

  @Override
  public int hashCode()
  {
    return id();
  }
  
  public String iconUrl()
  {
    // For example, icon index 3 gives "/helpdesk/tools/button3.gif". A null index is concatenated
    // as the text "null".
    return "/helpdesk/tools/button" + iconIndex() + ".gif";
  }

  public String toolName()
  {
    // A missing name is shown as an empty string.
    return (_toolName == null) ? "" : _toolName;
  }

  public void setToolName(String value)
  {
    _toolName = value;
  }

  public boolean openInNewWindow()
  {
    return _openInNewWindow;
  }

  public void setOpenInNewWindow(boolean value)
  {
    _openInNewWindow = value;
  }
}
