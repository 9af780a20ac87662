/*
 * A single menu bar button whose icon, selected state and click target come from bindings read on
 * every call. A click runs the parent component's action named by the parentAction binding, and
 * the selected binding picks between the normal and highlighted CSS classes.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class MenubarButton extends ERXComponent
{

    private static final String _IMAGE_PATH      = "/helpdesk/menubar/";
    private static final String _BUTTON_CLASS   = "menubarButton";
    private static final String _BUTTON_CLASS_SELECTED  = "menubarButtonSelected";

    public MenubarButton(WOContext context)
    {
        super(context);
    }

    /*----------------------------------------------------------------------------
     |  synchronizesVariablesWithBindings - false
     ---------------------------------------------------------------------------*/
    public boolean synchronizesVariablesWithBindings()
    {
        // With synchronization off, each accessor below fetches its binding fresh instead of
        // reading a copied field.
        return false;
    }

    /*----------------------------------------------------------------------------
     |  selected
     ---------------------------------------------------------------------------*/
    public boolean selected()
    {
        return (Boolean)valueForBinding("selected");
    }

    /*----------------------------------------------------------------------------
     |  parentAction
     ---------------------------------------------------------------------------*/
    public String parentAction()
    {
        return (String)valueForBinding("parentAction");
    }

    /*----------------------------------------------------------------------------
     |  iconPath
     ---------------------------------------------------------------------------*/
    public String iconPath()
    {
        // The icon binding is a file name under the menubar image folder, e.g. home.gif becomes
        // /helpdesk/menubar/home.gif.
        return _IMAGE_PATH + (String)valueForBinding("icon");
    }

    /*----------------------------------------------------------------------------
     |  buttonClass
     ---------------------------------------------------------------------------*/
    public String buttonClass()
    {
        return (selected() ? _BUTTON_CLASS_SELECTED : _BUTTON_CLASS);
    }

    /*----------------------------------------------------------------------------
     |  buttonAction
     ---------------------------------------------------------------------------*/
    public WOActionResults buttonAction()
    {
        // Whatever the parent action returns becomes this action's result, so the parent decides
        // which page comes next.
        return performParentAction(parentAction());
    }

}
