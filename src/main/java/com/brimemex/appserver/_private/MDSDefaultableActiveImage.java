/*
 * Renders a clickable image and handles its clicks, with a binding that can make it the default
 * element for the Enter key. Inside a form the image is an image input; outside a form it is an
 * ismap image wrapped in a link. The constructor takes each binding out of the association
 * dictionary and rejects bindings that contradict each other. appendToResponse writes the markup
 * and URLs. invokeAction later matches the request against the same element ID, reads the click
 * coordinates or the Enter/Shift/Alt flags stored in the context's user info, and picks an
 * association, through imagemap regions in hitTest when a map file is bound. It then runs a
 * component action or a direct action, or redirects to href. An image bound through value is
 * served back through the child element ID that both methods append.
 */
package com.brimemex.appserver._private;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResourceManager;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation._NSUtilities;

import java.net.URL;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Keeps each binding it handles in its own field, so only the entries left in _associations are
 * written as plain tag attributes.
 */
public class MDSDefaultableActiveImage extends WOInput {

    /** holds the Logger */
    private static Logger _logger = LoggerUtils.getLogger(MDSDefaultableActiveImage.class);

    /**
     * Each field is null when its binding is absent, and those nulls choose the branches in every
     * method below.
     */
    private WOAssociation _file;
    private WOAssociation _action;
    private WOAssociation _shiftAction;
    private WOAssociation _altAction;
    private WOAssociation _altShiftAction;
    private WOAssociation _href;
    private WOAssociation _src;
    private WOAssociation _xAssoc;
    private WOAssociation _yAssoc;
    private WOAssociation _target;
    private WOAssociation _filename;
    private WOAssociation _framework;
    private WOAssociation _data;
    private WOAssociation _mimeType;
    private WOAssociation _key;
    private WOAssociation _width;
    private WOAssociation _height;
    private WOAssociation _secure;
    private WOAssociation _actionClass;
    private WOAssociation _directActionName;

	/** holds the isDefault association */
	private WOAssociation _isDefault;

    /**
     * The constructor signature used to create direct action objects: a single WORequest
     * parameter, which is passed the current request.
     */
    private static final Class ONE_REQUEST_PARAM[] = { com.brimemex.appserver.WORequest.class };
    private static final Class _CLASS = WOActiveImage.class;

    /**
     * The name and children arguments are not passed on: the superclass gets an empty name, a
     * mutable clone of the bindings and no children. The lines below then remove from that clone
     * every binding this element handles itself.
     */
    public MDSDefaultableActiveImage(String name, NSDictionary associations, WOElement children) {
        super("", (NSDictionary)associations.mutableClone(), null);

		// remove the isDefault binding so it is not rendered as an attribute
		_isDefault = (WOAssociation)_associations.removeObjectForKey("isDefault");
		
        // type and ismap are dropped because appendAttributesToResponse writes them itself; a
        // declared value is only logged, not treated as an error.
        if(_associations.removeObjectForKey("type") != null)
            NSLog.err.appendln("WOActiveImage: 'type' attribute in declaration file ignored");
        if(_associations.removeObjectForKey("ismap") != null)
            NSLog.err.appendln("WOActiveImage: 'ismap' attribute in declaration file ignored");
        _file = (WOAssociation)_associations.removeObjectForKey("imageMapFile");
        _action = (WOAssociation)_associations.removeObjectForKey("action");
        _shiftAction = (WOAssociation)_associations.removeObjectForKey("shiftAction");
        _altAction = (WOAssociation)_associations.removeObjectForKey("altAction");
        _altShiftAction = (WOAssociation)_associations.removeObjectForKey("altShiftAction");
        _href = (WOAssociation)_associations.removeObjectForKey("href");
        _src = (WOAssociation)_associations.removeObjectForKey("src");
        _xAssoc = (WOAssociation)_associations.removeObjectForKey("x");
        _yAssoc = (WOAssociation)_associations.removeObjectForKey("y");
        _target = (WOAssociation)_associations.removeObjectForKey("target");
        _filename = (WOAssociation)_associations.removeObjectForKey("filename");
        _secure = (WOAssociation)_associations.removeObjectForKey("secure");
        _actionClass = (WOAssociation)_associations.removeObjectForKey("actionClass");
        _directActionName = (WOAssociation)_associations.removeObjectForKey("directActionName");
        _width = (WOAssociation)_associations.removeObjectForKey("width");
        _height = (WOAssociation)_associations.removeObjectForKey("height");
        _framework = (WOAssociation)_associations.removeObjectForKey("framework");
        _data = (WOAssociation)_associations.removeObjectForKey("data");
        _mimeType = (WOAssociation)_associations.removeObjectForKey("mimeType");
        _key = (WOAssociation)_associations.removeObjectForKey("key");
        // Action rules: action excludes href, actionClass and directActionName, and must not be
        // constant, since evaluating it runs the bound method. href excludes the direct action
        // pair. Without either, actionClass or directActionName is required. Example: action plus
        // href throws, while directActionName alone passes and the class later defaults to
        // DirectAction.
        if(_action != null) {
            if(_actionClass != null || _directActionName != null || _href != null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> If 'action is specified, 'directActionName', 'actionClass', and 'href' must be null.");
            if(_action.isValueConstant())
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'action' must not be a constant.");
        } else if(_href != null) {
            if(_actionClass != null || _directActionName != null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'If 'directActionName' or 'actionClass' is specified, 'action' and 'href' must be null.");
        } else if(_actionClass == null && _directActionName == null)
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'Either a component action or a direct action or 'href' must be specified.");
        // Image source rules, checked in the order filename, framework, data, value, src. filename
        // excludes src, data and value; framework needs filename; data needs mimeType and excludes
        // src and value; value must not be constant and excludes src. When none of these is bound,
        // src is required.
        if(_filename != null) {
            if(_src != null || _data != null || _value != null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : If 'filename' is specified, 'src', 'data', and 'value' must be null.");
        } else if(_framework != null)
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> : 'framework' should not be specified if 'filename' is null.");
        else if(_data != null) {
            if(_mimeType == null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : 'mimeType' must be specified if 'data' is specified.");
            if(_src != null || _value != null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : If 'data' is specified, 'src', 'filename', and 'value' must be null.");
        } else if(_value != null) {
            if(_value.isValueConstant())
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : 'value' must not be constant.");
            if(_src != null)
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> : If 'value' is specified, 'data', 'filename', and 'src' must be null.");
        } else if(_src == null)
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> : One of 'filename', 'src', 'data', or 'value' must be specified.");
        // x and y come as a pair and both must be settable, because invokeAction writes the click
        // coordinates into them.
        if(_xAssoc != null && _yAssoc != null) {
            if(!_xAssoc.isValueSettable() || !_yAssoc.isValueSettable())
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> :'x' and 'y' can not be constants.");
        } else if(_xAssoc != null || _yAssoc != null)
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> :'x' and 'y' must both be specified or both be null.");
    }

    /**
     * Regions are tried in list order and the first one that returns an association wins. A point
     * outside every region, or a null region list, falls back to shiftAction when Shift was held
     * and shiftAction is bound, and otherwise to action, which may be null. altAction is not
     * consulted here.
     */
    private WOAssociation hitTest(WOPoint point, NSMutableArray regions, boolean shiftKeyPressed) {
        if (regions != null) {
            for (Enumeration e = regions.objectEnumerator(); e.hasMoreElements();) {
                WOImagemapRegion region = (WOImagemapRegion) e.nextElement();
                WOAssociation regionAction = region.hitTest(point);
                if (regionAction != null)
                    return regionAction;
            }
        }

        if (shiftKeyPressed && _shiftAction != null)
        	return _shiftAction;

        return _action;
    }

    /**
     * Lists the bindings for logging; the modifier-key actions and isDefault are not included.
     */
    @Override
	public String toString() {
        return new StringBuilder("<").append(getClass().getName()).append(" imageMapFile: ").append(_file)
                .append(" width: ").append(_width).append(" height: ").append(_height).append(" action: ")
                .append(_action).append(" href: ").append(_href).append(" src: ").append(_src).append(" actionClass: ")
                .append(_actionClass).append(" directActionName: ").append(_directActionName).append(" x: ")
                .append(_xAssoc).append(" y: ").append(_yAssoc).append(" target: ").append(_target)
                .append(" filename: ").append(_filename).append(" framework: ").append(_framework).append(" data: ")
                .append(_data).append(" mimeType: ").append(_mimeType).append(" key: ").append(_key)
                .append(" secure: ").append(_secure).append(">").toString();
    }

    /**
     * Left empty: the click coordinates are read from the request in invokeAction instead, and
     * that method also pushes them into the x and y bindings.
     */
    @Override
	public void takeValuesFromRequest(com.brimemex.appserver.WORequest request, com.brimemex.appserver.WOContext context) {
    }

    @Override
	public WOActionResults invokeAction(com.brimemex.appserver.WORequest request, com.brimemex.appserver.WOContext context) {
    	try {
	        // With no action-type binding there is nothing to invoke.
	        if(_action == null && _altAction == null && _shiftAction == null && _altShiftAction == null
	                && _href == null && _actionClass == null && _directActionName == null)
	            return null;
	        Object result = null;
	        String xCoordString = null;
	        String yCoordString = null;
	        URL url = null;
	        WOComponent component = context.component();
	
	        // check if this is default or not.
	        boolean isDefault = _isDefault == null ? false : Boolean.TRUE.equals((Boolean)_isDefault.valueInComponent(component));
	        // The three flags are read from the context's user info under these keys; any value
	        // other than Boolean.TRUE, including an absent key, counts as false.
	        boolean enterKeyPressed = Boolean.TRUE.equals(context._userInfo().objectForKey("enterKeyPressed")); 
	        boolean shiftKeyPressed = Boolean.TRUE.equals(context._userInfo().objectForKey("shiftKeyPressed")); 
	        boolean altKeyPressed = Boolean.TRUE.equals(context._userInfo().objectForKey("altKeyPressed"));
	        if (enterKeyPressed && !isDefault) { return null; } // there was another default
	        
	        // The child ID with an appended zero component is the one appendAttributesToResponse
	        // uses for the src URL of a value-bound image. A sender ID equal to it means the
	        // browser is fetching the image, so the value binding's result is returned. The extra
	        // component is removed on both paths, so the context's element ID is back at this
	        // element's own ID.
	        context.appendZeroElementIDComponent();
	        String elementID = context.elementID();
	        if (elementID != null && elementID.equals(context.senderID())) {
	            context.deleteLastElementIDComponent();
	            if (_value != null)
	            	return (WOActionResults)_value.valueInComponent(component);
	            return (WOActionResults)null;
	        }
	        context.deleteLastElementIDComponent();
	        // Re-read so that elementID is this element's own ID for the ismap sender check below.
	        elementID = context.elementID();
	        // A disabled element invokes nothing, even when the request names it.
	        if (disabledInComponent(component))
	            return null;
	        // For the default element under Enter there are no coordinates, so the modifiers
	        // choose the action. Shift and Alt together pick altShiftAction, then Shift picks
	        // shiftAction, then Alt picks altAction, and otherwise action is used. Each step needs
	        // its binding: Shift+Alt with only altAction bound picks altAction.
	        WOAssociation chosenAction = null;
	
	        // check if the default element was chosen or not
	        if (isDefault && enterKeyPressed) {
	        	// take alt and shift into consideration
        		if (shiftKeyPressed && altKeyPressed && _altShiftAction != null)
        			chosenAction = _altShiftAction;
        		else if (shiftKeyPressed && _shiftAction != null)
	        		chosenAction = _shiftAction;
        		else if (altKeyPressed && _altAction != null)
	        		chosenAction = _altAction;
        		else
        			chosenAction = _action;
	        } 
	        else {
		        // An image input in a submitted form sends the coordinates as the element name
		        // plus .x and .y, so a name n is read as n.x and n.y. The y field is only looked
		        // up when x is present.
		        if (context.isInForm() && context._wasFormSubmitted()) {
		            String name = nameInContext(context, component);
		            String xFieldName = (new StringBuilder(String.valueOf(name))).append(".x").toString();
		            xCoordString = request.stringFormValueForKey(xFieldName);
		            if (xCoordString != null) {
		                String yFieldName = (new StringBuilder(String.valueOf(name))).append(".y").toString();
		                yCoordString = request.stringFormValueForKey(yFieldName);
		            }
		        } else if (elementID != null && elementID.equals(context.senderID())) {
		            // Outside a form, the link was clicked only when the sender ID is this
		            // element's ID. The coordinates then arrive as one "x,y" value under
		            // WOIsmapCoords. The comma must be neither first nor last: "12,34" gives x
		            // "12" and y "34", while ",34" or "12," leave both null and nothing is chosen.
		            String ismapCoords = request.stringFormValueForKey("WOIsmapCoords");
		            if (ismapCoords != null) {
		                int commaIndex = ismapCoords.indexOf(',');
		                if (commaIndex > 0 && commaIndex < ismapCoords.length() - 1) {
		                    xCoordString = ismapCoords.substring(0, commaIndex);
		                    yCoordString = ismapCoords.substring(commaIndex + 1);
		                }
		            }
		        }
		        // Without both coordinates no association is chosen and nothing is invoked, because
		        // the href and direct-action branches below need a click on this image.
		        if (xCoordString != null && yCoordString != null) {
		            NSMutableArray regions = null;
		            // A bound map file is looked up among the application resources first, then in
		            // the framework bound to this image, and a name that is bound but not found
		            // throws. A null file name leaves regions null, so hitTest falls back to the
		            // action bindings.
		            if (_file != null) {
		                String mapFileName = (String) _file.valueInComponent(component);
		                if (mapFileName != null) {
		                    WOResourceManager resourceManager = WOApplication.application().resourceManager();
		                    url = resourceManager.pathURLForResourceNamed(mapFileName, null, context._languages());
		                    if (url == null) {
		                        String frameworkName = _frameworkNameInComponent(_framework, component);
		                        if (frameworkName != null) {
		                            url = resourceManager.pathURLForResourceNamed(mapFileName, frameworkName, context._languages());
		                            if (url == null)
		                                throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> : Mapfile '").append(mapFileName).append("' specified but not found in either the application or where the image is (").append(frameworkName).append(".framework).").toString());
		                        }
		                    }
		                    // Still null here only when no framework name was found, so the
		                    // shorter message applies.
		                    if (url == null)
		                        throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> : Mapfile '").append(mapFileName).append("' specified but not found.").toString());
		                    // Region order from the map file sets hit priority in hitTest.
		                    regions = WOImagemapRegion.imagemapRegionsWithPathURL(url);
		                }
		            }
		            // A coordinate that is not a plain integer, such as "3,4" taken from "12,3,4",
		            // makes parseInt throw; the catch block logs that and rethrows it.
		            WOPoint point = new WOPoint(Integer.parseInt(xCoordString), Integer.parseInt(yCoordString));
		            // The coordinates are stored in the bindings before any action runs, so the
		            // action method can read where the image was clicked.
		            if (_xAssoc != null && _yAssoc != null) {
		                Integer xValue = WOShared.unsignedIntNumber(point.x);
		                Integer yValue = WOShared.unsignedIntNumber(point.y);
		                _xAssoc.setValue(xValue, component);
		                _yAssoc.setValue(yValue, component);
		            }
		            chosenAction = hitTest(point, regions, shiftKeyPressed);
		        }
	        }
	        if (chosenAction != null) {
	            // Key-path and binding-name associations are evaluated in the component, which
	            // runs the bound action method. Any other association, such as one returned by a
	            // region, holds a "Class/action" string. "Main/login" splits at the first slash
	            // into class Main and action login, and the class is then created with the request
	            // as its only constructor argument.
	            if ((chosenAction instanceof WOKeyValueAssociation) || (chosenAction instanceof WOBindingNameAssociation)) {
	                result = (WOActionResults) chosenAction.valueInComponent(component);
	            } else {
	                String actionString = (String) chosenAction.valueInComponent(component);
	                int slashIndex = actionString.indexOf('/');
	                String className = actionString.substring(0, slashIndex);
	                String actionName = actionString.substring(slashIndex + 1);
	                Class directActionClass = _NSUtilities.classWithName(className);
	                if (directActionClass == null) {
	                    throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> Unable to find direct action class named \"").append(className).append("\" parsed from imagemap string \"").append(actionString).append("\" in imagemap \"").append(url).append("\".").toString());
	                }
	                WODirectAction directAction = (WODirectAction) _NSUtilities.instantiateObject(directActionClass, ONE_REQUEST_PARAM, new Object[] { request }, true, WOApplication.application().isDebuggingEnabled());
	                result = directAction.performActionNamed(actionName);
	            }
	            // Marks the request as handled; a null result keeps the user on the current page.
	            context._setActionInvoked(true);
	            if (result == null)
	                result = context.page();
	        } else if (xCoordString != null && yCoordString != null && _href != null) {
	            Object hrefValue = _href.valueInComponent(component);
	            if (hrefValue != null) {
	                String hrefString = hrefValue.toString();
	                if (WOStaticURLUtilities.isRelativeURL(hrefString)
	                		&& !WOStaticURLUtilities.isFragmentURL(hrefString)) {
	                    String resourceURL = context._urlForResourceNamed(hrefString, null, true);
	                    if (resourceURL != null) {
	                        hrefString = resourceURL;
	                    } else {
	                        StringBuilder builder = new StringBuilder(String.valueOf(component.baseURL()));
	                        builder.append("/").append(hrefString);
	                        hrefString = builder.toString();
	                    }
	                }
	                context._setActionInvoked(true);
	                result = WOResponse._redirectionResponseForAbsoluteURL(hrefString, false);
	            }
	        } else if(xCoordString != null && yCoordString != null && (_actionClass != null || _directActionName != null)) {
	            String className;
	            if(_actionClass != null)
	                className = (String)_actionClass.valueInComponent(component);
	            else
	                className = "DirectAction";
	            Class directActionClass = WOActionRequestHandler._actionClassForName(className);
	            if(directActionClass == null)
	                throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> Unable to find direct action class named \"").append(className).append("\" during attempt to invoke default direct action specified by: actionClass=").append(_actionClass).append(" directAction=").append(_directActionName).toString());
	            String actionName;
	            if(_directActionName != null)
	                actionName = (String)_directActionName.valueInComponent(component);
	            else
	                actionName = "default";
	            WODirectAction directAction = (WODirectAction)_NSUtilities.instantiateObject(directActionClass, ONE_REQUEST_PARAM, new Object[] {
	                request
	            }, true, WOApplication.application().isDebuggingEnabled());
	            result = directAction.performActionNamed(actionName);
	        }
	        // Null when no association was chosen and neither fallback applied.
	        return (WOActionResults)result;
    	}
    	catch(Exception ex) {
			// Every failure is logged here. Runtime exceptions are rethrown as they are, and
			// checked ones are wrapped in RuntimeException because the method declares none.
			_logger.error("MDSDefaultableActiveImage.invokeAction(): "+ex, ex);
    		if(ex instanceof RuntimeException)
    			throw (RuntimeException)ex;
    		throw new RuntimeException(ex);
    	}
    }

    /**
     * A true inForm means the element is rendered as a form input (type=image). A false one means
     * an image inside a link, with ismap so the browser sends click coordinates. Disabled elements
     * get neither.
     */
    public void appendAttributesToResponse(WOResponse response, WOContext context, WOComponent component, boolean inForm) {
        // Holds the src binding's value; a value that is not a String fails the cast.
        Object src = null;
        response._appendTagAttributeAndValue("border", "0", false);
        appendURLAttributesToResponse(response, context);
        if (!disabledInComponent(component)) {
            if (inForm)
                response.appendContentString(" type=image");
            else {
                response.appendContentCharacter(' ');
                response._appendContentAsciiString("ismap");
            }
        }
        if (_src != null)
            src = (String) _src.valueInComponent(component);
        // Without filename, width and height are written here; the filename helper receives them
        // and writes them itself.
        if (_filename == null)
            WOImage._appendImageSizetoResponseInContext(response, context, _width, _height);
        if (_filename != null)
            WOImage._appendFilenameToResponseInContext(response, context, _framework, _filename, _width, _height);
        else if (_value != null) {
            // A value-bound image gets a component action URL for the child ID ending in zero,
            // which invokeAction answers with the value binding's result. The ID component is
            // removed right after, so later elements keep their IDs.
            context.appendZeroElementIDComponent();
            response._appendTagAttributeAndValue("src", context.componentActionURL(), false);
            context.deleteLastElementIDComponent();
        } else if (src != null) {
            // A relative, non-fragment src uses a matching resource URL when one exists, and is
            // otherwise written after the component's base URL and a slash, so "img/a.gif" becomes
            // base + "/img/a.gif". Absolute and fragment URLs are written unchanged.
            if (WOStaticURLUtilities.isRelativeURL(((String) (src)))
            		&& !WOStaticURLUtilities.isFragmentURL(((String) (src)))) {
                String resourceURL = context._urlForResourceNamed(((String) (src)), null, true);
                if (resourceURL != null) {
                    response._appendTagAttributeAndValue("src", resourceURL, false);
                } else {
                    response.appendContentCharacter(' ');
                    response._appendContentAsciiString("src");
                    response.appendContentCharacter('=');
                    response.appendContentCharacter('"');
                    response._appendContentAsciiString(component.baseURL());
                    response.appendContentCharacter('/');
                    response.appendContentString(((String) (src)));
                    response.appendContentCharacter('"');
                }
            } else {
                response._appendTagAttributeAndValue("src", ((String) (src)), false);
            }
        } else if (_data != null && _mimeType != null)
            WOURLValuedElementData._appendDataURLAttributeToResponse(response, context, _key, _data, _mimeType, "src", component);
        else
            NSLog.err.appendln("<WOActiveImage> : 'src' or 'data' or 'name' attribute evaluated to null.");
    }

    /**
     * A disabled element renders a bare img with no link or input, so it offers nothing to click.
     * Outside a form the image is wrapped in an anchor, and inside a form it becomes an input
     * element.
     */
    public void appendToResponse(WOResponse response, WOContext context) {
        WOComponent component = context.component();
        boolean inForm = false;
        if (disabledInComponent(component))
            response._appendContentAsciiString("<img");
        else {
            inForm = context.isInForm();
            if (!inForm) {
                response._appendContentAsciiString("<a");
                // A direct action URL is used only when no map file is bound. With a map file, the
                // click must come back through invokeAction as a component action so the regions
                // can be tested. Action and href links also use the component action URL, and
                // invokeAction then redirects for href.
                if (_file == null && (_actionClass != null || _directActionName != null)) {
                    _appendCGIActionURLToResponse(response, context);
                } else {
                    // While secure is bound, the context builds complete URLs just for this href
                    // and switches back to relative URLs right after, so later URLs are
                    // unaffected.
                    if (_secure != null)
                        context._generateCompleteURLs();
                    response._appendTagAttributeAndValue("href", context._componentActionURL(_secure != null
                    		&& _secure.booleanValueInComponent(context.component())), false);
                    if (_secure != null)
                        context._generateRelativeURLs();
                }
                // The name and the other attributes go on the anchor; the inner img only gets the
                // image attributes plus ismap.
                appendConstantAttributesToResponse(response, context);
                super._appendNameAttributeToResponse(response, context);
                appendNonURLAttributesToResponse(response, context);
                if (_target != null) {
                    String target = (String) _target.valueInComponent(component);
                    if (target != null)
                        response._appendTagAttributeAndValue("target", target, true);
                }
                // The img is written with inForm false, so it carries ismap and the browser sends
                // the click coordinates with the link.
                response._appendContentAsciiString("><img");
                appendAttributesToResponse(response, context, component, false);
                response._appendContentAsciiString("></a>");
                return;
            }
            // Inside a form the same attributes go on an input element, which
            // appendAttributesToResponse marks as type=image.
            response._appendContentAsciiString("<input");
        }
        appendConstantAttributesToResponse(response, context);
        super._appendNameAttributeToResponse(response, context);
        appendNonURLAttributesToResponse(response, context);
        appendAttributesToResponse(response, context, component, inForm);
        response.appendContentCharacter('>');
    }

    /**
     * Builds the direct action href from actionClass and directActionName, with the same switch to
     * complete URLs while secure is bound.
     */
    protected void _appendCGIActionURLToResponse(WOResponse response, WOContext context) {
        String actionString = computeActionStringInContext(_actionClass, _directActionName, context);
        if (_secure != null)
            context._generateCompleteURLs();
        response._appendTagAttributeAndValue("href", context._directActionURL(actionString, null, _secure != null
        		&& _secure.booleanValueInComponent(context.component())), false);
        if (_secure != null)
            context._generateRelativeURLs();
    }
}
