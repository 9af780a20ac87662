/*
 * Builds a form field label that carries a required marker. appendToResponse reads the bindings
 * into public fields and applies defaults: permission EDIT, editMode true, mdsRequired and isNew
 * false. label and clientInterfaceLabel share one rule. In edit mode a field is marked when its
 * permission is REQUIRED, or when it is mdsRequired and is either new or not VIEW-only.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Permission;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class AttributeLabel extends MDSDynamicBindingsComponent {

  public String attributeLabel;
  public Integer permissionForAttribute;
  public boolean mdsRequired, editMode, isNew;
  public Boolean clientInterface;
  
  public AttributeLabel(WOContext context) {
    super(context);
  }

  public boolean synchronizesVariablesWithBindings() { return false; }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    attributeLabel = (String)valueForBinding("attributeLabel");
    permissionForAttribute = (Integer)valueForBinding("permissionForAttribute");
    if(permissionForAttribute == null) {
      permissionForAttribute = Permission.EDIT;
    }
    Boolean mdsRequiredBool = (Boolean)valueForBinding("mdsRequired");
    mdsRequired = ( null == mdsRequiredBool ? false : mdsRequiredBool.booleanValue() );
    Boolean editModeBool = (Boolean)valueForBinding("editMode");
    editMode = ( null == editModeBool ? true : editModeBool.booleanValue() );
    Boolean isNewBool = (Boolean)valueForBinding("isNew");
    isNew = ( null == isNewBool ? false : isNewBool.booleanValue() );
    // Unlike the other bindings, this one gets no default and stays null when unbound.
    clientInterface = (Boolean)valueForBinding("clientInterface"); 
    super.appendToResponse(aResponse, aContext);
  }

  public String clientInterfaceLabel() {
    String label = this.attributeLabel;
    if(editMode && 
        (( mdsRequired && (isNew || ! permissionForAttribute.equals(Permission.VIEW))) ||
        permissionForAttribute.equals(Permission.REQUIRED))) 
    {
      // For example, "Name" with permission REQUIRED in edit mode becomes "Name*". With editMode
      // false it stays "Name".
      label += '*';
    } 
    return label;
  }
  
  public String label() {
    String label = this.attributeLabel;
    if(editMode && 
      (( mdsRequired && (isNew || ! permissionForAttribute.equals(Permission.VIEW))) ||
       permissionForAttribute.equals(Permission.REQUIRED))) 
     {
        // Instead of appending a star, the marked label is wrapped in a div with the required
        // class, so the caller must output it as HTML.
        label = "<div class=\"required\">"+label+"</div>";
     } 
     return label;
  }

}
