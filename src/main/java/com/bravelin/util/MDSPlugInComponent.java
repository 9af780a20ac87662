package com.bravelin.util;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver._private.WOComponentDefinition;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

import java.net.URLClassLoader;

import org.apache.log4j.Logger;

/**
 * A Stub for components from external plug-ins to enable access to parent
 * bindings, as well as allow loading of templates loaded from a plug-in class
 * loader.
 * <P>
 * Use like this:
 * 
 * <pre>
 * public class MyComponent extends MDSPlugInComponent {
 * 
 *   public MyComponent( WOContext aContext ) {
 *     super( aContext );
 *   }
 * 
 *   public WOComponent parent() {
 *     return super.parent();
 *   }
 * }
 * 
 * </pre>
 * <P>
 * You can also override takeValueForKey and set bindings on the dynamic parent
 * component accordingly. Once you do, though, there's no real reason to use
 * this class at all.
 */
public class MDSPlugInComponent extends ERXComponent {

    private static Logger _logger = LoggerUtils
            .getLogger(MDSPlugInComponent.class);

    private static WOComponentDefinition _dummyComponentDefinition = null;

    private WOComponent _componentForBindings;

    private PlugInTemplateLoader _templateLoader;

    private WOElement _template;

    private NSDictionary<String, String> _translationDict;

    public MDSPlugInComponent(WOContext context) {
        super(context);

        // Log class loader info

        _logger.debug(this.getClass().getName() + " classLoader = "
                + this.getClass().getClassLoader());

        _logger.debug("MDSPlugInComponent classLoader = "
                + MDSPlugInComponent.class.getClassLoader());

        // A subclass loaded by a different URLClassLoader comes from a plug-in,
        // so its templates are loaded from that class loader's resources

        ClassLoader classLoader = this.getClass().getClassLoader();

        // Only a subclass loaded by a URLClassLoader other than this class's own loader gets a
        // template loader. Classes sharing this class's loader keep the normal WOComponent
        // template lookup.
        if ((classLoader instanceof URLClassLoader)
                && (classLoader != MDSPlugInComponent.class.getClassLoader())) {

            setTemplateLoader(new PlugInTemplateLoader(
                    (URLClassLoader) classLoader,
                    "Resources"));
        }
    }

    // Convenience

    public void setComponentForBindings(WOComponent component) {
        // Passing null restores the default binding handling of WOComponent for every binding
        // method below.
        _componentForBindings = component;
    }

    // WOComponent methods we need to intercept

    public Object valueForBinding(String bindingName) {

        // While a component for bindings is set, binding reads go to it instead of this
        // component's own bindings.
        Object value = (_componentForBindings == null) ? super
                .valueForBinding(bindingName) : _componentForBindings
                .valueForBinding(bindingName);

        return value;
    }

    public void setValueForBinding(Object value, String bindingName) {
        // Writes follow the same rule as reads, so get and set always address the same component.
        if (_componentForBindings == null) {
            super.setValueForBinding(value, bindingName);
        } else {
            _componentForBindings.setValueForBinding(value, bindingName);
        }
    }

    public boolean canSetValueForBinding(String bindingName) {

        // The answer comes from whichever component holds the bindings.
        boolean value = (_componentForBindings == null) ? super
                .canSetValueForBinding(bindingName) : _componentForBindings
                .canSetValueForBinding(bindingName);

        _logger.debug("ReportTabComponent.canSetValueForBinding( " + bindingName
                + " )? " + value);

        return value;

    }

    public boolean canGetValueForBinding(String bindingName) {

        boolean value = (_componentForBindings == null) ? super
                .canGetValueForBinding(bindingName) : _componentForBindings
                .canGetValueForBinding(bindingName);

        return value;
    }

    public boolean hasBinding(String bindingName) {

        boolean value = (_componentForBindings == null) ? super
                .hasBinding(bindingName) : _componentForBindings
                .hasBinding(bindingName);

        return value;
    }

    public WOComponent parent() {

        WOComponent value = super.parent();

        return value;
    }

    public void takeValueForKey(Object value, String key) {
        super.takeValueForKey(value, key);
    }

    /**
     * The empty body drops values for unbound keys instead of passing them to the superclass
     * handler.
     */
    public void handleTakeValueForUnboundKey(Object value, String key) {
    }

    /**
     * Used for loading templates from a plug-in class loader via resources on
     * disk.
     */

    public void setTemplateLoader(PlugInTemplateLoader templateLoader) {
        _templateLoader = templateLoader;
    }

    /**
     * If a plug-in defined class loader is being used, then is called once the
     * first time around and the returned WOElement is cached for subsequent
     * calls. Otherwise it's the normal behavior provided by WOComponent.
     */

    public WOElement template() {

        // The first non-null template is kept for the life of this instance, whichever path
        // produced it. A template loader set after that first call is never used.
        if (_template == null) {

            _template = (_templateLoader == null) ? super.template()
                    : _templateLoader.getTemplateForComponent(this);
        }

        return _template;
    }

    /**
     * Just a hook for component access, so the subclasses already have
     * translationDict() in their calling contexts to avoid the need to set up
     * and extra key path.
     */

    public NSDictionary<String, String> translationDict() {

        // Read from the session once and cached. Later changes to the session's translationDict
        // are not seen by this instance.
        if (_translationDict == null) {
            _translationDict = (NSDictionary<String, String>) session()
                    .valueForKey("translationDict");
        }

        return _translationDict;

    }
}
