/*
 * Component for an XML node whose tag comes from the required elementName binding.
 * bindingKeysArray lists every other binding key, and a caller sets aBindingKey to one of them
 * before reading its string value. Binding values are read on demand, not synchronized into
 * fields.
 */
package com.bravelin.util;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

public class MDSWOXMLNode extends ERXComponent {
    public String aBindingKey;

    public MDSWOXMLNode(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public NSArray bindingKeysArray() {
        NSMutableArray bindings = bindingKeys().mutableClone();
        bindings.removeObject("elementName");

        return bindings;
    }

    public String valueForCurrentBindingKey() {
        return stringValueForBinding(aBindingKey);
    }

    public String elementName() {
        String value = stringValueForBinding("elementName");

        if (value == null) {
            throw new RuntimeException("'elementName' is a required binding for MDSWOXMLNode.");
        }

        return value;
    }
}
