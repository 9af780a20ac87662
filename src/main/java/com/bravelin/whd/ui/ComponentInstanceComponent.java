/*
 * Stands in for a component instance supplied through its "componentInstance" binding, so a
 * container that expects a component name can render a ready-made instance. Each request phase
 * clears the cached instance, re-reads the binding, makes the instance the context's current
 * component, ensures it is awake, delegates the phase to it, and then restores this wrapper as
 * current. The other overrides also forward to the instance, except
 * synchronizesVariablesWithBindings and toString. As a result, callers see the instance's
 * template, name, bindings and values instead of the wrapper's. The binding must resolve to a
 * non-null component, because every forwarding method dereferences it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSValidation;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Wrapper component to stick a component instance in a container
 * that's expecting a component name.  We use this to map a
 * component instance to a component name binding.
 */
public class ComponentInstanceComponent extends ERXComponent {

   private Logger _logger = LoggerUtils.getLogger(ComponentInstanceComponent.class);

   // Bindings
   private final String _COMPONENT_INSTANCE_KEY = "componentInstance";

   /**
    * Cached result of componentInstance(). It is set to null at the start of appendToResponse,
    * takeValuesFromRequest and invokeAction, so each phase resolves the binding afresh.
    */
   private WOComponent _component;

   /**
    * @param context
    *          the context
    */
   public ComponentInstanceComponent(WOContext context) {
      super(context);
   }

   /**
    * Returning false stops automatic pushing and pulling of binding values; the instance is read
    * explicitly through componentInstance() instead.
    */
   public boolean synchronizesVariablesWithBindings() {
      return false;
   }

   /**
    * @see er.extensions.components.ERXComponent#awake()
    */
   @Override
   public void awake() {
      // Only the instance is woken; super.awake() is not called, and sleep below follows the same
      // pattern.
      componentInstance().awake();
   }

   /**
    * @see er.extensions.components.ERXComponent#sleep()
    */
   @Override
   public void sleep() {
      componentInstance().sleep();
   }

   /**
    * Uses super.valueForBinding because this class overrides valueForBinding to forward to the
    * instance, so calling its own version here would recurse. The result is cached until the next
    * phase (appendToResponse, takeValuesFromRequest, invokeAction).
    */
   public WOComponent componentInstance() {
      if (this._component == null)
         this._component = (WOComponent) super.valueForBinding(_COMPONENT_INSTANCE_KEY);
      return this._component;
   }

   @Override
   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      // we need to clear the _component instance in case our binding is dynamic.
      this._component = null;
      // we need to make componentInstance the current component
      aContext._setCurrentComponent(this.componentInstance());
      // The instance is current while it wakes and renders, so the context reports it as the
      // current component during its work. The wrapper is restored afterward for whatever the
      // parent renders next.
      this.componentInstance().ensureAwakeInContext(aContext);
      this.componentInstance().appendToResponse(aResponse, aContext);
      aContext._setCurrentComponent(this);
   }

   @Override
   public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
      // Resolved again, as in appendToResponse: in a repetition each round has its own instance.
      this._component = null;
      aContext._setCurrentComponent(this.componentInstance());
      this.componentInstance().ensureAwakeInContext(aContext);
      this.componentInstance().takeValuesFromRequest(aRequest, aContext);
      aContext._setCurrentComponent(this);
   }

   @Override
   public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
      this._component = null;
      aContext._setCurrentComponent(this.componentInstance());
      this.componentInstance().ensureAwakeInContext(aContext);
      // The result is held so the wrapper can be made current again before it is returned.
      WOActionResults result = this.componentInstance().invokeAction(aRequest, aContext);
      aContext._setCurrentComponent(this);
      return result;
   }

   @Override
   public WOElement template() {
      _logger.debug("ComponentInstanceComponent: template()");
      // Because the instance's template is returned, the framework renders the instance's elements
      // rather than a template of the wrapper.
      return this.componentInstance().template();
   }

   @Override
   public boolean canGetValueForBinding(String binding) {
      _logger.debug("ComponentInstanceComponent: canGetValueForBinding( " + binding + " )");
      return this.componentInstance().canGetValueForBinding(binding);
   }

   @Override
   public boolean canSetValueForBinding(String binding) {
      _logger.debug("ComponentInstanceComponent: canSetValueForBinding( " + binding + " )");
      return this.componentInstance().canSetValueForBinding(binding);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      _logger.debug("ComponentInstanceComponent: clone()");
      // Returns a clone of the instance, not of the wrapper.
      return this.componentInstance().clone();
   }

   @Override
   public void ensureAwakeInContext(WOContext aContext) {
      _logger.debug("ComponentInstanceComponent: ensureAwakeInContext()");
      this.componentInstance().ensureAwakeInContext(aContext);
   }

   @Override
   public boolean hasBinding(String aBindingName) {
      _logger.debug("ComponentInstanceComponent: hasBinding( " + aBindingName + " )");
      return this.componentInstance().hasBinding(aBindingName);
   }

   @Override
   public String name() {
      _logger.debug("ComponentInstanceComponent: name()");
      return this.componentInstance().name();
   }

   @Override
   public void setValueForBinding(Object value, String key) {
      _logger.debug("ComponentInstanceComponent: setValueForBinding( " + value + ", " + key + " )");
      // Binding writes go to the instance. The wrapper's own componentInstance binding is reached
      // only through super.valueForBinding in componentInstance().
      this.componentInstance().setValueForBinding(value, key);
   }

   @Override
   public Object valueForBinding(String aBindingName) {
      _logger.debug("ComponentInstanceComponent: valueForBinding( " + aBindingName + " )");
      return this.componentInstance().valueForBinding(aBindingName);
   }

   @Override
   public void takeValueForKey(Object anObject, String aKey) {
      _logger.debug("ComponentInstanceComponent: takeValueForKey( " + anObject + ", " + aKey + " )");
      this.componentInstance().takeValueForKey(anObject, aKey);
   }

   @Override
   public void takeValueForKeyPath(Object anObject, String aKeyPath) {
      this.componentInstance().takeValueForKeyPath(anObject, aKeyPath);
   }

   @Override
   public String toString() {
      return "Instance of " + "ComponentInstanceComponent: "
            + this.componentInstance().toString();
   }

   @Override
   public Object validateTakeValueForKeyPath(Object anObject, String aKeyPath)
         throws NSValidation.ValidationException {
      _logger.debug("ComponentInstanceComponent: validateTakeValueForKeyPath( " + anObject + ", " + aKeyPath + " )");
      return this.componentInstance().validateTakeValueForKeyPath(anObject, aKeyPath);
   }

   @Override
   public Object validateValueForKey(Object anObject, String aKey) throws NSValidation.ValidationException {
      _logger.debug("ComponentInstanceComponent: validateValueForKey( " + anObject + ", " + aKey + " )");
      return this.componentInstance().validateValueForKey(anObject, aKey);
   }

   @Override
   public Object valueForKey(String aKey) {
      _logger.debug("ComponentInstanceComponent: valueForKey( " + aKey + " )");
      // Key-value lookups made while rendering reach the instance, so keys in the instance's
      // template resolve to its own methods and fields.
      return this.componentInstance().valueForKey(aKey);
   }

   @Override
   public Object valueForKeyPath(String aKeyPath) {
      _logger.debug("ComponentInstanceComponent: valueForKeyPath( " + aKeyPath + " )");
      return this.componentInstance().valueForKeyPath(aKeyPath);
   }
}
