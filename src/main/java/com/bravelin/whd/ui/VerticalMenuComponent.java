package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

/**
 * Renders a vertical menu derived from the switch component approach. Each menu item inside the menu container component sets what component to load
 * inside this container.
 */
public class VerticalMenuComponent extends ERXComponent {

  /**
   * Key used to store this object in the user info dictionary of the WOContext.
   */
  public static final String VerticalMenuComponentKey = "MDSVerticalMenuComponent";

  /**
   * Component name used to render the selected menu item inside this container component.
   */
  private String selectedComponentName;

  /**
   * The label that appears for the currently selected menu item.
   */
  private String selectedItemLabel;

  /**
   * This is a reference to whichever VerticalMenuSection contains the currently selected menu item.
   */
  private VerticalMenuSection selectedSection;

  /**
   * This is a reference to the currently selected VerticalMenuItem.
   */
  private VerticalMenuItem selectedItem;

  /**
   * This is a map of the VerticalMenuSections that contain each VerticalMenuItem.
   */
  private NSMutableDictionary<VerticalMenuItem, VerticalMenuSection> sectionComponentsKeyedByItemComponent;

  /**
   * Create a new VerticalMenuComponent.
   * 
   * @param context Same as super.
   */
  public VerticalMenuComponent(WOContext context) {
    super(context);
  }

  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public String selectedComponentName() {
    return selectedComponentName;
  }

  public void setSelectedComponentName(String value) {
    selectedComponentName = value;
  }

  public String selectedItemLabel() {
    return selectedItemLabel;
  }

  public void setSelectedItemlabel(String value) {
    selectedItemLabel = value;
  }

  public VerticalMenuSection selectedSection() {
    return selectedSection;
  }

  public void setSelectedSection(VerticalMenuSection selectedSection) {
    this.selectedSection = selectedSection;
  }

  public VerticalMenuItem selectedItem() {
    return selectedItem;
  }

  public void setSelectedItem(VerticalMenuItem selectedItem) {
    this.selectedItem = selectedItem;
  }

  /**
   * Created lazily. Each item maps to the section that was in the context when the item rendered.
   */
  public NSMutableDictionary<VerticalMenuItem, VerticalMenuSection> sectionComponentsKeyedByItemComponent() {
    if (sectionComponentsKeyedByItemComponent == null) {
      sectionComponentsKeyedByItemComponent = new NSMutableDictionary<VerticalMenuItem, VerticalMenuSection>();
    }
    return sectionComponentsKeyedByItemComponent;
  }

  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    // Registers this menu in the context before the children render, so each nested
    // VerticalMenuItem and VerticalMenuSection can find it through its menuComponent(); without it
    // they throw.
    context._userInfo().setObjectForKey(this, VerticalMenuComponentKey);
    super.appendToResponse(response, context);
    
    // Pushed only after super.appendToResponse because the items choose the default selection
    // while they render, so earlier the values could still be null.
    setValueForBinding(selectedComponentName(), "selectedComponentName");
    setValueForBinding(selectedItemLabel(), "selectedComponentLabel");
    setValueForBinding(selectedSection().sectionName(), "selectedSectionLabel");

        AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/jquery.min.js");
        // Runs after jQuery loads and before prototype.js, so jQuery gives up "$" and Prototype
        // can define it; ddaccordion.js uses jQuery by name.
        AjaxUtils.addScriptCodeInHead(response, context, "jQuery.noConflict();");
        AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/ddaccordion.js");      
        AjaxUtils.addScriptResourceInHead(context, response, "Ajax", "prototype.js");
        AjaxUtils.addScriptResourceInHead(context, response, "Ajax", "effects.js");

  }

  @Override
  public void takeValuesFromRequest(WORequest request, WOContext context) {
    // Same registration as when rendering, so items can reach the menu while request values are
    // taken.
    context._userInfo().setObjectForKey(this, VerticalMenuComponentKey);
    super.takeValuesFromRequest(request, context);
    
    setValueForBinding(selectedComponentName(), "selectedComponentName");
    setValueForBinding(selectedItemLabel(), "selectedComponentLabel");
    setValueForBinding(selectedSection().sectionName(), "selectedSectionLabel");
  }
          
          
}
