/*
 * A chained input component reporting its kind and the one after it.
 */
package com.bravelin.whd.qualifier.descriptor;

public interface DescriptorComponent {

    boolean isPopup();
    boolean isTextBox();
    boolean isDate();    
    boolean isText();
    
    DescriptorComponent nextComponent();
    
}
