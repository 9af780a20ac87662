/*
 * Holds a component class and a bindings dictionary and builds new component instances from them.
 * The instance method passes the stored pair to the static factory. The factory calls the class's
 * public constructor that takes a WOContext, passing the parent component's context. When bindings
 * is not null, it then passes the new component and the dictionary to
 * MDSUtils.setComponentAssociations. Any failure to find or run that constructor is rethrown as a
 * RuntimeException naming the class, with the original exception as its cause.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

import java.lang.reflect.Constructor;

public class ComponentInstanceDescriptor {

    private Class<? extends WOComponent> _componentType;
    private NSDictionary<String, Object> _bindings;

    public ComponentInstanceDescriptor(Class<? extends WOComponent> type,
            NSDictionary<String, Object> bindings) {
        this._componentType = type;
        this._bindings = bindings;
    }

    /**
     * Returns the stored component class, typed as Class<?>.
     */
    public Class<?> componentName() {
        return _componentType;
    }
    public void setComponentName(Class<? extends WOComponent> componentType) {
        this._componentType = componentType;
    }

    public NSDictionary<String, Object> bindings() {
        return _bindings;
    }
    public void setBindings(NSDictionary<String, Object> bindings) {
        this._bindings = bindings;
    }

    /**
     * Every call builds a fresh instance; the setters change only what later calls create.
     */
    public WOComponent createComponentInstance(ERXComponent parentComponent) {
        return createComponentInstance(
                parentComponent, _componentType, _bindings);
    }

    public static WOComponent createComponentInstance(ERXComponent parentComponent,
                                                      Class<? extends WOComponent> componentType,
                                                      NSDictionary<String, Object> bindings) {
        WOComponent component;
        try {
            // getConstructor finds only public constructors, so a class whose WOContext
            // constructor is not public ends in the RuntimeException below.
            Constructor<? extends WOComponent> constructor = componentType.getConstructor(WOContext.class);
            component = constructor.newInstance(parentComponent.context());
        } catch (Exception e) {
            throw new RuntimeException("Unable to create an instance of component " + componentType, e);
        }
        if (bindings != null) {
            MDSUtils.setComponentAssociations(component, bindings);
        }
        return component;
    }

}
