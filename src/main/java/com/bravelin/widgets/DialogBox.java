/*
 * Shows a message with an icon and an optional button, and on OK runs a named action of the parent
 * component.
 */
package com.bravelin.widgets;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class DialogBox extends WOComponent {
    protected String icon;
    protected String message;

    protected int messageType;
    protected String parentAction;
    protected boolean showButton;
    
    public DialogBox(WOContext context) {
        super(context);
    }

    public String icon() {
        return icon;
    }
    
    public void setIcon(String newIcon) {
        icon = newIcon;
    }
    
    public String iconPath() {
        return "/helpdesk/widgets/" + icon();
    }
    
    public String message() {
        return message;
    }
    
    public void setMessage(String newMessage) {
        message = newMessage;
    }
    
    public int messageType() {
        return messageType;
    }
    
    /**
     * Codes 1, 2 and 3 pick the information, warning and stop icons, and any other value leaves
     * the current icon unchanged. Call setIcon after this to override the chosen icon.
     */
    public void setMessageType(int newMessageType) {
        messageType = newMessageType;
        // 1 = information, 2 = warning, 3 = error
        switch(messageType) {
        case 1:
            setIcon("info_icon_small.gif");
            break;
        case 2:
            setIcon("warning_icon_small.gif");
            break;
        case 3:
            setIcon("stop_icon_small.gif");
            break;
        }
    }
    
    /**
     * Passes the stored action name to performParentAction, so parentAction must name an action of
     * the enclosing component; returns null rather than a new page.
     */
    public WOComponent okAction() {
        performParentAction(parentAction);
        return null;
    }
    
    public String parentAction() {
        return parentAction;
    }
    
    public void setParentAction(String newParentAction) {
        parentAction = newParentAction;
    }
    
    public boolean showButton() {
        return showButton;
    }
    
    public void setShowButton(boolean newShowButton) {
        showButton = newShowButton;
    }
}
