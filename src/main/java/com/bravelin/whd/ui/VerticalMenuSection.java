package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import er.extensions.appserver.ERXResponseRewriter;

/**
 * Renders a section of a vertical menu. The menu items inside a section are grouped under the section's header.
 */
public class VerticalMenuSection extends MDSDynamicBindingsComponent {

  /**
   * Key used to store this object in the user info dictionary of the WOContext.
   */
  public static final String VerticalMenuSectionComponentKey = "MDSVerticalMenuSectionComponent";

  /**
   * True if this section contains the currently selected menu item.
   */
  private boolean isSelected;

  /**
   * Public constructor.
   * @param context Same as super.
   */
  public VerticalMenuSection(WOContext context) {
    super(context);
  }

  @Override
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }

  public void setIsSelected(boolean value) {
    isSelected = value;
  }

  public boolean isSelected() {
    // While no section is selected yet, every section reports itself as selected.
    return menuComponent().selectedSection() == null || isSelected;
  }

  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    // Items rendered inside this section read this key to record which section holds them.
    context._userInfo().setObjectForKey(this, VerticalMenuSectionComponentKey);
    isSelected = this.equals(menuComponent().selectedSection());

    /*
     * Don't display sections that have no items.
     */
    boolean hideSectionIfContainsNoItems = true;
    if (!hideSectionIfContainsNoItems) {
      super.appendToResponse(response, context);
    }
    else {
            
        // Render into a scratch response first without adding head resources, to see whether the section has any items.
        // The delegate is process-wide, so it holds back only this thread's resources: other requests render meanwhile.
        final Thread scratchThread = Thread.currentThread();
        ERXResponseRewriter.setDelegate(new ERXResponseRewriter.Delegate() {
          public boolean responseRewriterShouldAddResource(String framework, String fileName) {
                return Thread.currentThread() != scratchThread;
              }

              public ERXResponseRewriter.Resource responseRewriterWillAddResource(String framework, String fileName) {
                return null;
              }             
          });

          
      WOResponse newResponse = WOApplication.application().createResponseInContext(context);
      // Children render twice, once here and once below, so their side effects, such as the
      // item-to-section mapping and the default selection, also happen in this pass.
      try {
        super.appendToResponse(newResponse, context);
      } finally {
        // Cleared before the real render so that render adds its resources normally, also when
        // a child throws.
        ERXResponseRewriter.setDelegate(null);
      }
      String contentString = newResponse.contentString();
      // A section counts as non-empty only if its markup contains an li element. "<li>" and "<li
      // class=..." match; "<link" does not.
      if (contentString.contains("<li>") || contentString.contains("<li ")) {
        super.appendToResponse(response, context);
      }
    }
  }

  @Override
  public WOActionResults invokeAction(WORequest request, WOContext context) {
    return super.invokeAction(request, context);
  }

  @Override
  public void takeValuesFromRequest(WORequest request, WOContext context) {
    // Cleared for the request phase and set again by the next appendToResponse.
    isSelected = false;
    context._userInfo().setObjectForKey(this, VerticalMenuSectionComponentKey);
    super.takeValuesFromRequest(request, context);
  }

  /* ------------- Bindings + Convenience Methods ------------- */

  public String sectionName() {
    return stringValueForBinding("sectionName");
  }

  public String classValue() {
    return "menuitem submenuheader " + (isSelected() ? "selected-header" : "not-selected-header");
  }
  
  public String submenuClassValue() {
    return "submenu " + (isSelected() ? "selected-submenu" : "not-selected-submenu");
  }

  private String selectedItemHelpKey() {
    return null;
  }

  public String helpKey() {
    String helpKey = stringValueForBinding("helpKey");
    if (isSelected() && selectedItemHelpKey() != null) {
      helpKey = selectedItemHelpKey();
    }
    return helpKey;
  }

  public String helpLabel() {
    String helpLabel = stringValueForBinding("helpLabel");
    if (isSelected() && selectedItemHelpKey() != null) {
      helpLabel = helpLabel + " > " + menuComponent().selectedItemLabel();
    }
    return helpLabel;
  }

  public String selectedItemLabel() {
    return menuComponent().selectedItemLabel();
  }

  private VerticalMenuComponent menuComponent() {
    VerticalMenuComponent container = (VerticalMenuComponent) context()._userInfo().objectForKey(
        VerticalMenuComponent.VerticalMenuComponentKey);
    if (container == null) {
      throw new RuntimeException("ERROR: " + name() + " must be inside a " + VerticalMenuComponent.class.getName() + ".");
    }
    return container;
  }

}
