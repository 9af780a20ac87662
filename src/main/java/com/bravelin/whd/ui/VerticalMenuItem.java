/*
 * Each menu item registers itself with its enclosing section in the menu component's
 * item-to-section map, finding both containers through the context's user info dictionary. While
 * rendering, the first item seen while no component is selected becomes the menu's selection, and
 * every item then works out whether it is the selected one. The selectMenuItem action copies this
 * item's component name, label, section and the item itself into the menu component.
 * sectionComponent reads the map, so it only works once appendToResponse has registered this item.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

/**
 * Renders a vertical menu item derived from the switch component approach. Each menu item inside the menu container component sets what component to load
 * inside this container.
 */
public class VerticalMenuItem extends MDSDynamicBindingsComponent {

  /**
   * Used in views, contains information about what browser a request came from.
   */
  public MDSUtils.BrowserInfo browserInfo;

  /**
   * Public constructor.
   * @param context Same as super.
   */
  public VerticalMenuItem(WOContext context) {
    super(context);
  }

  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    // The section stores itself in user info before rendering its children, so the entry found
    // here is the section that encloses this item; it must be registered before sectionComponent()
    // is called below.
    VerticalMenuSection sectionContainer = (VerticalMenuSection) context()._userInfo().objectForKey(VerticalMenuSection.VerticalMenuSectionComponentKey);
    menuComponent().sectionComponentsKeyedByItemComponent().setObjectForKey(sectionContainer, this);

    // No selection yet means this is the first item rendered, so it becomes the default selection.
    if (menuComponent().selectedComponentName() == null) {
      menuComponent().setSelectedComponentName(itemComponentName());
      menuComponent().setSelectedItemlabel(itemLabel());
      menuComponent().setSelectedSection(sectionComponent());
      menuComponent().setSelectedItem(this);
    }

    // Selection is matched by component name, so two items bound to the same component name both
    // show as selected, and an item with a null name is never selected.
    isSelected = itemComponentName() != null && itemComponentName().equals(menuComponent().selectedComponentName());
    // Browser info is read from the request once per component instance and reused on later
    // renders.
    if (browserInfo == null) {
      browserInfo = MDSUtils.browserInfo(context.request());
    }
    super.appendToResponse(response, context);
  }

  @Override
  public WOActionResults invokeAction(WORequest request, WOContext context) {
    return super.invokeAction(request, context);
  }

  @Override
  public void takeValuesFromRequest(WORequest request, WOContext context) {
    super.takeValuesFromRequest(request, context);
  }

  private VerticalMenuComponent menuComponent() {
    VerticalMenuComponent container = (VerticalMenuComponent) context()._userInfo().objectForKey(VerticalMenuComponent.VerticalMenuComponentKey);
    if (container == null) {
      throw new RuntimeException("ERROR: " + name() + " must be inside a " + VerticalMenuComponent.class.getName() + ".");
    }
    return container;
  }

  /**
   * Returning null re-renders the current page with the new selection; the revert drops any
   * unsaved changes in the session's default editing context.
   */
  public WOComponent selectMenuItem() {
    menuComponent().setSelectedComponentName(itemComponentName());
    menuComponent().setSelectedItemlabel(itemLabel());
    menuComponent().setSelectedSection(sectionComponent());
    menuComponent().setSelectedItem(this);
    session().defaultEditingContext().revert();
    return null;
  }

  private VerticalMenuSection sectionComponent() {
    VerticalMenuSection section = menuComponent().sectionComponentsKeyedByItemComponent().objectForKey(this);
    if (section == null) {
      throw new RuntimeException("ERROR: " + name() + " must be inside a " + VerticalMenuSection.class.getName() + ".");
    }
    return section;
  }

  /* ------------- Bindings + Convenience Methods ------------- */

  public String itemComponentName() {
    return stringValueForBinding("itemComponentName");
  }

  /**
   * A missing or empty label binding is rendered as a visible error text rather than left blank.
   */
  public String itemLabel() {
    String label = stringValueForBinding("label");
    if (MDSUtils.isEmptyOrNullString(label)) {
      label = "[ERROR: Missing Label]";
    }
    return label;
  }

  public String className() {
    return isSelected() ? "selected-item" : "not-selected";
  }

  public String helpKey() {
    return stringValueForBinding("helpKey");
  }

  private boolean isSelected = false;

  public boolean isSelected() {
    return isSelected;
  }

  /**
   * False until appendToResponse has set browserInfo; true only for IE requests not flagged as
   * IE8.
   */
  public boolean isIESux() {
    return browserInfo != null && browserInfo.isIE && !browserInfo.isIE8;
  }

}
