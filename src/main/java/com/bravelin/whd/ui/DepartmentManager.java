package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * This is the main class for the WebObjects component that is used to manage the department and department groups.
 */
public class DepartmentManager extends ListComponent {
    public String componentName;
    public boolean defaultAction;

    public DepartmentManager(WOContext context) {
        super(context);
        // The starting view is chosen from the stored preference when the component is built.
        selectSubOption();
    }

    /**
     * Public method to sort out what sub option to use.<br>
     * This method will read the <code>Departments</code> entry from the preferences, determining what sub option is
     * set as the default, and will determine which sub option to utilize.
     */
    public void selectSubOption() {
        if (prefsDict.objectForKey("Departments") != null) {
            // The go methods store the value as the string "1" or "2". A non-numeric value throws
            // NumberFormatException, and any other number falls back to the department list.
            switch (Integer.valueOf((String)prefsDict.objectForKey("Departments"))) {
                case (1):
                    goAllDepartments();
                    break;
                case (2):
                    goNewDepartment();
                    break;
                default:
                    goAllDepartments();
            } // end switch
        } else {
            goAllDepartments();
        }
    }

    /**
     * Public method to go to the department list
     *
     * @return Always null.
     */
    public WOComponent goAllDepartments() {
        // Discards unsaved edits before switching views, so they are not saved by a later commit.
        ec().revert();
        resetColumnHeaders();
        col1 = true;
        setComponentName("Departments");
        setDefaultAction(true);
        // Stores "1" so the next construction reopens this view through case 1 above.
        updatePrefsDict("1", "Departments");
        return null;
    }

    /**
     * Public method to go to the department entry.
     *
     * @return Always null.
     */
    public WOComponent goNewDepartment() {
        ec().revert();
        resetColumnHeaders();
        col2 = true;
        setComponentName("DepartmentContainer");
        setDefaultAction(true);
        // Stores "2" so the next construction reopens the new department view through case 2
        // above.
        updatePrefsDict("2", "Departments");
        return null;
    }

    /**
     * Public method to get the name of the main component.
     *
     * @return A String object representing the component name.
     */
    public String componentName() {
        return this.componentName;
    }

    /**
     * Public method to set the name of the main component.
     */
    public void setComponentName(String newComponentName) {
        this.componentName = newComponentName;
    }

    /**
     * Public method to return whether the default action is used.
     *
     * @return The value of the default action.
     */
    public boolean defaultAction() {
        return defaultAction;
    }

    /**
     * Public method to set the default action.
     *
     * @param newDefaultAction The boolean specifying whether the default action is to be used.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        this.defaultAction = newDefaultAction;
    }
}
