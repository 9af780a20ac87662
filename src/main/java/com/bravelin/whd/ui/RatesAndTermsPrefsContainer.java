/*
 * A detail component that keeps a component name and the selected tab's name and index in public
 * fields, without syncing them to bindings.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class RatesAndTermsPrefsContainer extends DetailComponent{
    
    public String componentName;
    public String selectedTabName;
    public int selectedTabIndex;
    
    public RatesAndTermsPrefsContainer(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
}//end class RatesAndTermsPrefsContainer
