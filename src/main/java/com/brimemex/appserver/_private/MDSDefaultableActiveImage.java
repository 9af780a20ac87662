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
 * Image element that works like an active image but adds an isDefault binding, so an Enter-key
 * form submission can fire this image's action. Shift and alt variants are chosen from the key
 * states in the context's userInfo.
 */
public class MDSDefaultableActiveImage extends WOInput {

    /** holds the Logger */
    private static Logger _logger = LoggerUtils.getLogger(MDSDefaultableActiveImage.class);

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

    private static final Class ONE_REQUEST_PARAM[] = { com.brimemex.appserver.WORequest.class };
    private static final Class _CLASS = WOActiveImage.class;

    public MDSDefaultableActiveImage(String s, NSDictionary nsdictionary, WOElement woelement) {
        // Works on a mutable copy of the bindings so the removals below leave the caller's
        // dictionary untouched. Every binding removed here is handled by this class and is not
        // rendered as a plain attribute.
        super("", (NSDictionary)nsdictionary.mutableClone(), null);

		// remove the isDefault binding so it is not rendered as an attribute
		_isDefault = (WOAssociation)_associations.removeObjectForKey("isDefault");
		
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
        // Exactly one kind of target is allowed: action, href, or a direct action (actionClass
        // and/or directActionName). shiftAction, altAction and altShiftAction do not count toward
        // this requirement.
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
        // Exactly one image source is allowed: filename (framework only with it), data (needs
        // mimeType), a non-constant value, or src.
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
        // x and y must be bound together and be settable, because invokeAction writes the clicked
        // coordinates into them.
        if(_xAssoc != null && _yAssoc != null) {
            if(!_xAssoc.isValueSettable() || !_yAssoc.isValueSettable())
                throw new WODynamicElementCreationException("<" + getClass().getName() + "> :'x' and 'y' can not be constants.");
        } else if(_xAssoc != null || _yAssoc != null)
            throw new WODynamicElementCreationException("<" + getClass().getName() + "> :'x' and 'y' must both be specified or both be null.");
    }

    /**
     * The first region in map-file order that contains the point wins. With no hit, shiftAction is
     * used if shift is held and it is bound, otherwise action, which may be null. Alt is not
     * considered on this path.
     */
    private WOAssociation hitTest(WOPoint wopoint, NSMutableArray nsmutablearray, boolean shiftKeyPressed) {
        if (nsmutablearray != null) {
            for (Enumeration enumeration = nsmutablearray.objectEnumerator(); enumeration.hasMoreElements();) {
                WOImagemapRegion woimagemapregion = (WOImagemapRegion) enumeration.nextElement();
                WOAssociation woassociation1 = woimagemapregion.hitTest(wopoint);
                if (woassociation1 != null)
                    return woassociation1;
            }
        }

        if (shiftKeyPressed && _shiftAction != null)
        	return _shiftAction;

        return _action;
    }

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
     * Intentionally empty: coordinates are read and pushed in invokeAction instead.
     */
    @Override
	public void takeValuesFromRequest(com.brimemex.appserver.WORequest worequest, com.brimemex.appserver.WOContext wocontext) {
    }

    @Override
	public WOActionResults invokeAction(com.brimemex.appserver.WORequest worequest, com.brimemex.appserver.WOContext wocontext) {
    	try {
	        if(_action == null && _altAction == null && _shiftAction == null && _altShiftAction == null
	                && _href == null && _actionClass == null && _directActionName == null)
	            return null;
	        Object obj = null;
	        String xCoordString = null;
	        String yCoordString = null;
	        URL url = null;
	        WOComponent wocomponent = wocontext.component();
	
	        // check if this is default or not.
	        boolean isDefault = _isDefault == null ? false : Boolean.TRUE.equals((Boolean)_isDefault.valueInComponent(wocomponent));
	        boolean enterKeyPressed = Boolean.TRUE.equals(wocontext._userInfo().objectForKey("enterKeyPressed")); 
	        boolean shiftKeyPressed = Boolean.TRUE.equals(wocontext._userInfo().objectForKey("shiftKeyPressed")); 
	        boolean altKeyPressed = Boolean.TRUE.equals(wocontext._userInfo().objectForKey("altKeyPressed"));
	        // An Enter submission is left to the element whose isDefault is true. This check runs
	        // before the image-fetch check below.
	        if (enterKeyPressed && !isDefault) { return null; } // there was another default
	        
	        // The zero child element ID names the image URL generated for a value-bound image. A
	        // matching senderID means the browser is fetching the image, not clicking it. The ID
	        // component must be removed on both paths to keep element IDs in step.
	        wocontext.appendZeroElementIDComponent();
	        String s = wocontext.elementID();
	        if (s != null && s.equals(wocontext.senderID())) {
	            wocontext.deleteLastElementIDComponent();
	            if (_value != null)
	            	return (WOActionResults)_value.valueInComponent(wocomponent);
	            return (WOActionResults)null;
	        }
	        wocontext.deleteLastElementIDComponent();
	        s = wocontext.elementID();
	        // Disabled elements never fire an action, although a value-bound image is still served
	        // above.
	        if (disabledInComponent(wocomponent))
	            return null;
	        WOAssociation woassociation = null;
	
	        // check if the default element was chosen or not
	        if (isDefault && enterKeyPressed) {
	        	// take alt and shift into consideration
        		if (shiftKeyPressed && altKeyPressed && _altShiftAction != null)
        			woassociation = _altShiftAction;
        		else if (shiftKeyPressed && _shiftAction != null)
	        		woassociation = _shiftAction;
        		else if (altKeyPressed && _altAction != null)
	        		woassociation = _altAction;
        		else
        			woassociation = _action;
	        } 
	        else {
		        // Inside a form the browser submits "name.x" and "name.y" for an image input. y is
		        // read only if x is present.
		        if (wocontext.isInForm() && wocontext._wasFormSubmitted()) {
		            String s2 = nameInContext(wocontext, wocomponent);
		            String s3 = (new StringBuilder(String.valueOf(s2))).append(".x").toString();
		            xCoordString = worequest.stringFormValueForKey(s3);
		            if (xCoordString != null) {
		                String s4 = (new StringBuilder(String.valueOf(s2))).append(".y").toString();
		                yCoordString = worequest.stringFormValueForKey(s4);
		            }
		        } else if (s != null && s.equals(wocontext.senderID())) {
		            // Outside a form, the coordinates come as "x,y", e.g. "12,34" gives "12" and
		            // "34". A comma at the start or end, or no comma, leaves both null.
		            String s5 = worequest.stringFormValueForKey("WOIsmapCoords");
		            if (s5 != null) {
		                int i = s5.indexOf(',');
		                if (i > 0 && i < s5.length() - 1) {
		                    xCoordString = s5.substring(0, i);
		                    yCoordString = s5.substring(i + 1);
		                }
		            }
		        }
		        // Without both coordinates no association is chosen and nothing is invoked, because
		        // the href and direct-action branches below need a click on this image.
		        if (xCoordString != null && yCoordString != null) {
		            NSMutableArray nsmutablearray = null;
		            if (_file != null) {
		                // The map file is resolved on every click: first in the application, then
		                // in the framework named by the framework binding. A missing file throws
		                // IllegalStateException.
		                String s6 = (String) _file.valueInComponent(wocomponent);
		                if (s6 != null) {
		                    WOResourceManager woresourcemanager = WOApplication.application().resourceManager();
		                    url = woresourcemanager.pathURLForResourceNamed(s6, null, wocontext._languages());
		                    if (url == null) {
		                        String s7 = _frameworkNameInComponent(_framework, wocomponent);
		                        if (s7 != null) {
		                            url = woresourcemanager.pathURLForResourceNamed(s6, s7, wocontext._languages());
		                            if (url == null)
		                                throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> : Mapfile '").append(s6).append("' specified but not found in either the application or where the image is (").append(s7).append(".framework).").toString());
		                        }
		                    }
		                    if (url == null)
		                        throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> : Mapfile '").append(s6).append("' specified but not found.").toString());
		                    nsmutablearray = WOImagemapRegion.imagemapRegionsWithPathURL(url);
		                }
		            }
		            // Non-numeric coordinates make parseInt throw NumberFormatException, which is
		            // logged and rethrown below.
		            WOPoint wopoint = new WOPoint(Integer.parseInt(xCoordString), Integer.parseInt(yCoordString));
		            if (_xAssoc != null && _yAssoc != null) {
		                Integer integer = WOShared.unsignedIntNumber(wopoint.x);
		                Integer integer1 = WOShared.unsignedIntNumber(wopoint.y);
		                _xAssoc.setValue(integer, wocomponent);
		                _yAssoc.setValue(integer1, wocomponent);
		            }
		            // x and y are pushed into the component before the hit test, so the action
		            // sees the click position.
		            woassociation = hitTest(wopoint, nsmutablearray, shiftKeyPressed);
		        }
	        }
	        if (woassociation != null) {
	            // Key-path and binding-name associations are evaluated as component actions. Any
	            // other association is read as "ClassName/actionName", e.g. "DirectAction/login".
	            // A string with no '/' makes substring throw.
	            if ((woassociation instanceof WOKeyValueAssociation) || (woassociation instanceof WOBindingNameAssociation)) {
	                obj = (WOActionResults) woassociation.valueInComponent(wocomponent);
	            } else {
	                String s8 = (String) woassociation.valueInComponent(wocomponent);
	                int j = s8.indexOf('/');
	                String s9 = s8.substring(0, j);
	                String s10 = s8.substring(j + 1);
	                Class class1 = _NSUtilities.classWithName(s9);
	                if (class1 == null) {
	                    throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> Unable to find direct action class named \"").append(s9).append("\" parsed from imagemap string \"").append(s8).append("\" in imagemap \"").append(url).append("\".").toString());
	                }
	                WODirectAction wodirectaction = (WODirectAction) _NSUtilities.instantiateObject(class1, ONE_REQUEST_PARAM, new Object[] { worequest }, true, WOApplication.application().isDebuggingEnabled());
	                obj = wodirectaction.performActionNamed(s10);
	            }
	            wocontext._setActionInvoked(true);
	            // A null action result redisplays the current page.
	            if (obj == null)
	                obj = wocontext.page();
	        } else if (xCoordString != null && yCoordString != null && _href != null) {
	            Object obj1 = _href.valueInComponent(wocomponent);
	            if (obj1 != null) {
	                String s11 = obj1.toString();
	                // A relative, non-fragment href is resolved as a resource URL first. Otherwise
	                // it is prefixed with the component's base URL, e.g. "img/a.png" becomes
	                // baseURL + "/img/a.png". A null href yields a null result.
	                if (WOStaticURLUtilities.isRelativeURL(s11)
	                		&& !WOStaticURLUtilities.isFragmentURL(s11)) {
	                    String s12 = wocontext._urlForResourceNamed(s11, null, true);
	                    if (s12 != null) {
	                        s11 = s12;
	                    } else {
	                        StringBuilder stringbuilder = new StringBuilder(String.valueOf(wocomponent.baseURL()));
	                        stringbuilder.append("/").append(s11);
	                        s11 = stringbuilder.toString();
	                    }
	                }
	                wocontext._setActionInvoked(true);
	                obj = WOResponse._redirectionResponseForAbsoluteURL(s11, false);
	            }
	        } else if(xCoordString != null && yCoordString != null && (_actionClass != null || _directActionName != null)) {
	            String s13;
	            // Defaults are class "DirectAction" and action "default".
	            if(_actionClass != null)
	                s13 = (String)_actionClass.valueInComponent(wocomponent);
	            else
	                s13 = "DirectAction";
	            Class class2 = WOActionRequestHandler._actionClassForName(s13);
	            if(class2 == null)
	                throw new IllegalStateException((new StringBuilder("<")).append(getClass().getName()).append("> Unable to find direct action class named \"").append(s13).append("\" during attempt to invoke default direct action specified by: actionClass=").append(_actionClass).append(" directAction=").append(_directActionName).toString());
	            String s14;
	            if(_directActionName != null)
	                s14 = (String)_directActionName.valueInComponent(wocomponent);
	            else
	                s14 = "default";
	            WODirectAction wodirectaction1 = (WODirectAction)_NSUtilities.instantiateObject(class2, ONE_REQUEST_PARAM, new Object[] {
	                worequest
	            }, true, WOApplication.application().isDebuggingEnabled());
	            obj = wodirectaction1.performActionNamed(s14);
	        }
	        return (WOActionResults)obj;
    	}
    	catch(Exception ex) {
			_logger.error("MDSDefaultableActiveImage.invokeAction(): "+ex, ex);
    		// Every failure is logged with its stack trace. Runtime exceptions are rethrown
    		// unchanged; checked ones are wrapped.
    		if(ex instanceof RuntimeException)
    			throw (RuntimeException)ex;
    		throw new RuntimeException(ex);
    	}
    }

    /**
     * A true flag means the element is rendered as a form input (type=image). A false flag means
     * an image inside a link, with ismap so the browser sends click coordinates. Disabled elements
     * get neither.
     */
    public void appendAttributesToResponse(WOResponse woresponse, WOContext wocontext, WOComponent wocomponent, boolean flag) {
        Object obj = null;
        WOResourceManager woresourcemanager = WOApplication.application().resourceManager();
        woresponse._appendTagAttributeAndValue("border", "0", false);
        appendURLAttributesToResponse(woresponse, wocontext);
        if (!disabledInComponent(wocomponent)) {
            if (flag)
                woresponse.appendContentString(" type=image");
            else {
                woresponse.appendContentCharacter(' ');
                woresponse._appendContentAsciiString("ismap");
            }
        }
        if (_src != null)
            obj = (String) _src.valueInComponent(wocomponent);
        // Size attributes are added here only without filename, because the filename path appends
        // width and height itself.
        if (_filename == null)
            WOImage._appendImageSizetoResponseInContext(woresponse, wocontext, _width, _height);
        if (_filename != null)
            WOImage._appendFilenameToResponseInContext(woresponse, wocontext, _framework, _filename, _width, _height);
        else if (_value != null) {
            // Uses the same zero child element ID that invokeAction checks, so the image request
            // is routed back to the value binding.
            wocontext.appendZeroElementIDComponent();
            woresponse._appendTagAttributeAndValue("src", wocontext.componentActionURL(), false);
            wocontext.deleteLastElementIDComponent();
        } else if (obj != null) {
            if (WOStaticURLUtilities.isRelativeURL(((String) (obj)))
            		&& !WOStaticURLUtilities.isFragmentURL(((String) (obj)))) {
                String s = wocontext._urlForResourceNamed(((String) (obj)), null, true);
                if (s != null) {
                    woresponse._appendTagAttributeAndValue("src", s, false);
                } else {
                    woresponse.appendContentCharacter(' ');
                    woresponse._appendContentAsciiString("src");
                    woresponse.appendContentCharacter('=');
                    woresponse.appendContentCharacter('"');
                    woresponse._appendContentAsciiString(wocomponent.baseURL());
                    woresponse.appendContentCharacter('/');
                    woresponse.appendContentString(((String) (obj)));
                    woresponse.appendContentCharacter('"');
                }
            } else {
                woresponse._appendTagAttributeAndValue("src", ((String) (obj)), false);
            }
        } else if (_data != null && _mimeType != null)
            WOURLValuedElementData._appendDataURLAttributeToResponse(woresponse, wocontext, _key, _data, _mimeType, "src", wocomponent);
        else
            NSLog.err.appendln("<WOActiveImage> : 'src' or 'data' or 'name' attribute evaluated to null.");
    }

    /**
     * Three renderings: a bare img when disabled, an img wrapped in a link outside a form, and an
     * image input inside a form.
     */
    public void appendToResponse(WOResponse woresponse, WOContext wocontext) {
        WOComponent wocomponent = wocontext.component();
        boolean inForm = false;
        if (disabledInComponent(wocomponent))
            woresponse._appendContentAsciiString("<img");
        else {
            inForm = wocontext.isInForm();
            if (!inForm) {
                woresponse._appendContentAsciiString("<a");
                // A direct-action href is used only without a map file. With a map file the click
                // must return as a component action so the point can be hit-tested.
                if (_file == null && (_actionClass != null || _directActionName != null)) {
                    _appendCGIActionURLToResponse(woresponse, wocontext);
                } else {
                    // Complete URLs are switched on only while generating this href, so a secure
                    // scheme can be requested when secure is true. Relative URLs are always
                    // restored afterwards.
                    if (_secure != null)
                        wocontext._generateCompleteURLs();
                    woresponse._appendTagAttributeAndValue("href", wocontext._componentActionURL(_secure != null
                    		&& _secure.booleanValueInComponent(wocontext.component())), false);
                    if (_secure != null)
                        wocontext._generateRelativeURLs();
                }
                appendConstantAttributesToResponse(woresponse, wocontext);
                super._appendNameAttributeToResponse(woresponse, wocontext);
                appendNonURLAttributesToResponse(woresponse, wocontext);
                if (_target != null) {
                    String s = (String) _target.valueInComponent(wocomponent);
                    if (s != null)
                        woresponse._appendTagAttributeAndValue("target", s, true);
                }
                woresponse._appendContentAsciiString("><img");
                appendAttributesToResponse(woresponse, wocontext, wocomponent, false);
                woresponse._appendContentAsciiString("></a>");
                // Returns here because the link branch closes its own tags. Falling through would
                // append a second set of attributes.
                return;
            }
            woresponse._appendContentAsciiString("<input");
        }
        appendConstantAttributesToResponse(woresponse, wocontext);
        super._appendNameAttributeToResponse(woresponse, wocontext);
        appendNonURLAttributesToResponse(woresponse, wocontext);
        appendAttributesToResponse(woresponse, wocontext, wocomponent, inForm);
        woresponse.appendContentCharacter('>');
    }

    protected void _appendCGIActionURLToResponse(WOResponse woresponse, WOContext wocontext) {
        String s = computeActionStringInContext(_actionClass, _directActionName, wocontext);
        // Same complete/relative URL switching as the component-action href.
        if (_secure != null)
            wocontext._generateCompleteURLs();
        woresponse._appendTagAttributeAndValue("href", wocontext._directActionURL(s, null, _secure != null
        		&& _secure.booleanValueInComponent(wocontext.component())), false);
        if (_secure != null)
            wocontext._generateRelativeURLs();
    }
}
