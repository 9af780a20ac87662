/*
 * Renders an HTML form whose submission can be routed by how the user submitted it, including
 * Enter combined with Shift or Alt. A page script sets three hidden flag inputs when Enter is
 * pressed. takeValuesFromRequest reads those flags into instance fields, and invokeAction uses
 * them to choose among the Enter-key action bindings whenever no child element handled the submit.
 * While rendering, the form picks its action URL from href, a component action, or a direct
 * action, and can rewrite that URL to HTTPS with a given port and host. The key flags carry over
 * from the take-values phase to the invoke phase and are cleared at the next render.
 */
package com.brimemex.appserver._private;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation._NSDictionaryUtilities;

import er.extensions.appserver.ERXWOContext;

import java.util.Enumeration;

import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class MDSForm extends WOHTMLDynamicElement {

	private static Logger _logger = LoggerUtils.getLogger(MDSForm.class);
	private WOAssociation _action;
	private WOAssociation _href;
	private WOAssociation _multipleSubmit;
	private WOAssociation _actionClass;
	private WOAssociation _queryDictionary;
	/**
	 * Holds the '?'-prefixed bindings gathered in the constructor, or null when there were none,
	 * so that code can test it for null instead of checking for an empty dictionary.
	 */
	private NSDictionary _otherQueryAssociations;
  private WOAssociation _directActionName;
  private WOAssociation _enterKeyAction;
  private WOAssociation _shiftEnterKeyAction;
  private WOAssociation _altEnterKeyAction;
  private WOAssociation _altShiftEnterKeyAction;
  private WOAssociation _secure;
  private WOAssociation _fragmentIdentifier;
  private WOAssociation _securePort;
  private WOAssociation _hostName;
  private WOAssociation _insecurePort;
  private WOAssociation _enctype;
  /**
   * These three flags are set in takeValuesFromRequest, read in invokeAction and reset in
   * appendToResponse, so they carry per-request state on this element instance between phases.
   */
  private boolean _enterKeyPressed;
  private boolean _shiftKeyPressed;
  private boolean _altKeyPressed;
  /**
   * Reset on every take-values pass; appendAttributesToResponse rewrites the action to HTTPS only
   * while this is false.
   */
  private boolean _cancelSecurity = false;

	/**
	 * These names are shared by the hidden inputs, the generated script and takeValuesFromRequest,
	 * and a value of "1" means the key was held.
	 */
	private static final String _ENTER_KEY_FLAG_NAME = "MDSForm__EnterKeyPressed";
	private static final String _SHIFT_KEY_FLAG_NAME = "MDSForm__ShiftKeyPressed";
	private static final String _ALT_KEY_FLAG_NAME = "MDSForm__AltKeyPressed";
	
	/**
	 * Written as a comment inside the script so that a later form can find it in the response and
	 * skip adding a second copy.
	 */
	private static final String _JAVA_SCRIPT_INCLUDED_FLAG = "MDSForm__JavaScript";
	
  /** @param name  element name (unused, the tag is always "form")
    @param associations bindings dictionary
    @param children  children **/
  public MDSForm(String name, NSDictionary associations, WOElement children) {
      super("form", associations, children);
      _enterKeyPressed = false;
      // An empty result is stored as null to match the null checks that come later.
      _otherQueryAssociations = _NSDictionaryUtilities.extractObjectsForKeysWithPrefix(_associations, "?", true);
      if(_otherQueryAssociations.count() == 0)
          _otherQueryAssociations = null;
      // Each recognised binding is removed from _associations, so the superclass does not also
      // write it out as a plain HTML attribute.
      _action = (WOAssociation)_associations.removeObjectForKey("action");
      _enterKeyAction = (WOAssociation)_associations.removeObjectForKey("enterKeyAction");
      _shiftEnterKeyAction = (WOAssociation)_associations.removeObjectForKey("shiftEnterKeyAction");
      _altEnterKeyAction = (WOAssociation)_associations.removeObjectForKey("altEnterKeyAction");
      _altShiftEnterKeyAction = (WOAssociation)_associations.removeObjectForKey("altShiftEnterKeyAction");
      _hostName = (WOAssociation)_associations.removeObjectForKey("hostName");
      _insecurePort = (WOAssociation)_associations.removeObjectForKey("insecurePort");
      _secure = (WOAssociation)_associations.removeObjectForKey("secure");
      _securePort = (WOAssociation)_associations.removeObjectForKey("securePort");
      _fragmentIdentifier = (WOAssociation)_associations.removeObjectForKey("fragmentIdentifier");
      _enctype = (WOAssociation)_associations.removeObjectForKey("enctype");
      _href = (WOAssociation)_associations.removeObjectForKey("href");
      _multipleSubmit = (WOAssociation)_associations.removeObjectForKey("multipleSubmit");
      _actionClass = (WOAssociation)_associations.removeObjectForKey("actionClass");
      _queryDictionary = (WOAssociation)_associations.removeObjectForKey("queryDictionary");
      _directActionName = (WOAssociation)_associations.removeObjectForKey("directActionName");
      // Defaults the method to post only when none of the three spellings is bound.
      if(_associations.objectForKey("method") == null && _associations.objectForKey("Method") == null && _associations.objectForKey("METHOD") == null)
          _associations.setObjectForKey(new WOConstantValueAssociation("post"), "method");
      // At most one of action, href and directActionName may be bound, and actionClass is refused
      // together with action or href; directActionName with actionClass is allowed, and cgiAction
      // combines the two. Binding both action and href, for example, throws here.
      if(_action != null && _href != null || _action != null && _directActionName != null || _href != null && _directActionName != null || _action != null && _actionClass != null || _href != null && _actionClass != null)
          throw new WODynamicElementCreationException("<" + getClass().getName() + ">: At least two of these conflicting attributes are present: 'action', 'href', 'directActionName', 'actionClass'");
      // The action is resolved against the component in invokeAction, so a constant value is
      // refused as soon as the element is created.
      if(_action != null && _action.isValueConstant())
          throw new WODynamicElementCreationException("<" + getClass().getName() + ">: 'action' is a constant.");
  }

  public String toString() {
      return "<" + getClass().getName() + " action: " + (_action == null ? "null" :_action.toString()) + " enterKeyAction: " + (_enterKeyAction == null ? "null" :_enterKeyAction.toString()) + " actionClass: " + (_actionClass == null ? "null" : _actionClass.toString()) + " directActionName: " + (_directActionName == null ? "null" : _directActionName.toString()) + " href: " + (_href == null ? "null" : _href.toString()) + " multipleSubmit: " + (_multipleSubmit == null ? "null" : _multipleSubmit.toString()) + " queryDictionary: " + (_queryDictionary == null ? "null" : _queryDictionary.toString()) + " otherQueryAssociations: " + (_otherQueryAssociations == null ? "null" : _otherQueryAssociations.toString()) + " >";
  }

  private void _enterFormInContext(WOContext context) {
      context.setInForm(true);
      // The form counts as submitted only when the request's sender ID equals this form's element
      // ID; invokeAction needs that before it will fire the form's own actions.
      if(context.elementID().equals(context.senderID()))
          context._setFormSubmitted(true);
  }

  /**
   * Both flags are cleared so that elements rendered after the form do not think they are inside a
   * submitted form.
   */
  private void _exitFormInContext(WOContext context) {
      context.setInForm(false);
      context._setFormSubmitted(false);
  }

  /**
   * Returns null when enctype is unbound.
   */
  protected String _enctype(WOContext context) {
      return _enctype != null ? (String)_enctype.valueInComponent(context.component()) : null;
  }

  /**
   * The value is stored in lower case in the per-request context dictionary, where other code in
   * the same request can read it.
   */
  protected void _setEnctype(String enctype) {
      ERXWOContext.contextDictionary().setObjectForKey(enctype.toLowerCase(), "enctype");
  }

  protected void _clearEnctype() {
      ERXWOContext.contextDictionary().removeObjectForKey("enctype");
  }

  /**
   * A flag is set only when its field holds exactly "1". It is never set back to false here, and
   * appendToResponse does the reset.
   */
  public void takeValuesFromRequest(WORequest request, WOContext context) {
      _enterFormInContext(context);
      Object enterKeyPressedFlag = request.formValueForKey(_ENTER_KEY_FLAG_NAME);
      Object shiftKeyPressedFlag = request.formValueForKey(_SHIFT_KEY_FLAG_NAME);
      Object altKeyPressedFlag = request.formValueForKey(_ALT_KEY_FLAG_NAME);
      _cancelSecurity = false;
      if("1".equals(enterKeyPressedFlag)) {
          _enterKeyPressed = true;
          context._userInfo().setObjectForKey(Boolean.TRUE, "enterKeyPressed");
      }
      if("1".equals(shiftKeyPressedFlag)) {
          _shiftKeyPressed = true;
          context._userInfo().setObjectForKey(Boolean.TRUE, "shiftKeyPressed");
      }
      if("1".equals(altKeyPressedFlag)) {
          _altKeyPressed = true;
          context._userInfo().setObjectForKey(Boolean.TRUE, "altKeyPressed");
      }
      // Children take their values while the context still says the form is entered, and the form
      // is exited only afterwards.
      super.takeValuesFromRequest(request, context);
      _exitFormInContext(context);
  }

  public WOActionResults invokeAction(WORequest request, WOContext context) {
      _enterFormInContext(context);
      String enctype = _enctype(context);
      if(enctype != null)
          _setEnctype(enctype);
      // Cleared before the children run, so that after super returns the context shows whether any
      // child, such as a submit button, invoked its own action.
      context._setActionInvoked(false);
      // An unbound multipleSubmit counts as false.
      context._setIsMultipleSubmitForm(_multipleSubmit == null ? false : _multipleSubmit.booleanValueInComponent(context.component()));
      Object result = super.invokeAction(request, context);
      // The form's own bindings are used only if no child acted and this form was the one
      // submitted.
      if(!context._wasActionInvoked() && context._wasFormSubmitted()) {
          // Checked in order: Alt+Shift, Shift, Alt, then plain Enter. If Shift and Alt are both
          // held but only shiftEnterKeyAction is bound, the Shift branch runs. If Enter was
          // pressed and no Enter binding fits, action is not used and result stays as returned by
          // super.
          if(_enterKeyPressed) {
              if(_shiftKeyPressed && _altKeyPressed && _altShiftEnterKeyAction != null)
                  result = (WOActionResults)_altShiftEnterKeyAction.valueInComponent(context.component());
              else if(_shiftKeyPressed && _shiftEnterKeyAction != null)
                  result = (WOActionResults)_shiftEnterKeyAction.valueInComponent(context.component());
              else if(_altKeyPressed && _altEnterKeyAction != null)
                  result = (WOActionResults)_altEnterKeyAction.valueInComponent(context.component());
              else if(_enterKeyAction != null)
                  result = (WOActionResults)_enterKeyAction.valueInComponent(context.component());
          } else if(_action != null)
              result = (WOActionResults)_action.valueInComponent(context.component());
          // A null result from the binding, or no matching binding, falls back to the current
          // page, which is then rendered again.
          if(result == null)
              result = context.page();
      }
      // Reset so elements outside this form are not treated as part of a multiple-submit form.
      context._setIsMultipleSubmitForm(false);
      _exitFormInContext(context);
      return (WOActionResults)result;
  }

  private void _appendHiddenFieldsToResponse(WOResponse response, WOContext context) {
      boolean isActionClass = _actionClass != null;
      // Each entry of the computed query dictionary becomes one hidden input, so its values are
      // sent back along with the form.
      NSDictionary queryDictionary = computeQueryDictionaryInContext(_actionClass, _directActionName, _queryDictionary, isActionClass, _otherQueryAssociations, context);
      if(queryDictionary.count() > 0) {
          for(Enumeration keys = queryDictionary.keyEnumerator(); keys.hasMoreElements();) {
              String key = (String)keys.nextElement();
              Object value = queryDictionary.objectForKey(key);
              response._appendContentAsciiString("<input type=hidden");
              response._appendTagAttributeAndValue("name", key, false);
              response._appendTagAttributeAndValue("value", value.toString(), true);
              response._appendContentAsciiString(">\n");
          }
      }
      // The flags are always written as "0"; only the page script changes them to "1" before the
      // form is submitted.
      response.appendContentString("<input type=\"hidden\" name=\"" + _ENTER_KEY_FLAG_NAME + "\" value=\"0\">");
      response.appendContentString("<input type=\"hidden\" name=\"" + _SHIFT_KEY_FLAG_NAME + "\" value=\"0\">");
      response.appendContentString("<input type=\"hidden\" name=\"" + _ALT_KEY_FLAG_NAME + "\" value=\"0\">");
}

  private void _appendJavaScriptToResponse(WOResponse aResponse, WOContext aContext) {
	  // Searches the response built so far for the marker, so a page with several forms gets only
	  // one copy of the script.
	  if(aResponse.contentString().indexOf(_JAVA_SCRIPT_INCLUDED_FLAG) == -1) {
      // The script relies on Prototype's Event.observe. For key code 13 or 3 it sets the Shift and
      // Alt flags even inside a textarea, but sets the Enter flag only outside one. Fields are
      // looked up by name, so the flags in every form on the page are changed. It submits on its
      // own only when the page has exactly one form.
      String js = "<script language=\"JavaScript\">\n" +
			"/* " + _JAVA_SCRIPT_INCLUDED_FLAG + " */\n" +
			"	Event.observe(window, 'load', function() { \n" +
			"		Event.observe(document,'keypress', function(e){ \n" +
			"  var evt = e ? e : (event ? event : null);\n" +
			"  if( evt ) {\n" +
			"    var keyCode = evt.charCode ? evt.charCode : (evt.keyCode ? evt.keyCode : (evt.which ? evt.which : 0));\n" +
			"    var eventTarget = e ? e.target : event.srcElement;\n" +
			"    var isTextArea = eventTarget.type == 'textarea';\n" +
			"    var fields;\n" +
			"    var i;\n" +
			"    if( keyCode == 13 || keyCode == 3 ) {\n" +
			"       if( evt.shiftKey ) {\n" +
			"          fields = document.getElementsByName( \"" + _SHIFT_KEY_FLAG_NAME + "\" );\n" +
			"          for( i = 0; i < fields.length; ++i )\n" +
			"				fields[i].value = \"1\";\n" +
			"        }\n" +
			"       if( evt.altKey ) {\n" +
			"          fields = document.getElementsByName( \"" + _ALT_KEY_FLAG_NAME + "\" );\n" +
			"          for( i = 0; i < fields.length; ++i )\n" +
			"				fields[i].value = \"1\";\n" +
			"        }\n" +
			"        if ( ! isTextArea ) {\n" +
			"          var fields = document.getElementsByName( \"" + _ENTER_KEY_FLAG_NAME + "\" );\n" +
			"          for( i = 0; i < fields.length; ++i )\n" +
			"                 fields[i].value = \"1\";\n" +
			"        }\n" +
			"      if( document.forms.length == 1 && ! isTextArea ) {\n" +
			"        document.forms[0].submit();\n" +
			"        return false;\n" +
			"      }\n" +
			"    }\n" +
			"  }\n" +
			"});\n" +
			"});\n" +
			"</script>\n";
			// The script goes into the response as it stands; appendToResponse calls this before
			// super writes the form tag.
			aResponse.appendContentString(js);
    }
  }

  public void appendToResponse(WOResponse response, WOContext context) {
      // The key flags are reset before rendering. The script is written before super renders
      // the form tag, so it sits ahead of the form.
      context.setInForm(true);
      _enterKeyPressed = false;
      _shiftKeyPressed = false;
      _altKeyPressed = false;
      _appendJavaScriptToResponse(response, context);
      super.appendToResponse(response, context);
      // Marks the form as exited once its tag, children and hidden fields have been written.
      context.setInForm(false);
      // Removes the enctype stored during attribute rendering, so it does not carry over to
      // elements rendered later in the request.
      _clearEnctype();
  }

  public void appendChildrenToResponse(WOResponse response, WOContext context) {
      super.appendChildrenToResponse(response, context);
      // Called after the children and before the closing tag, so the hidden query and flag inputs
      // end up inside the form.
      _appendHiddenFieldsToResponse(response, context);
  }

  @SuppressWarnings("deprecation")
  protected String cgiAction(WOResponse response, WOContext context) {
      // directActionName and actionClass are merged into one action string, and the URL is built
      // with a null query dictionary because the query values travel as hidden fields.
      String actionString = computeActionStringInContext(_actionClass, _directActionName, context);
      return context.directActionURLForActionNamed(actionString, null);
  }

  public void appendAttributesToResponse(WOResponse response, WOContext context) {
      Object actionURL = null;
      // secure, securePort and hostName are read before any output so the URL rewrite below uses
      // values from the same component state.
      boolean isSecure = _secure != null && _secure.booleanValueInComponent(context.component());
      Number securePort =  _securePort == null ? null : (Number)_securePort.valueInComponent(context.component());
      String hostName = _hostName == null ? null : (String)_hostName.valueInComponent(context.component());     
      String enctype = _enctype(context);
      if(enctype != null) {
          _setEnctype(enctype);
          // Written here directly because the constructor removed enctype from the bindings the
          // superclass writes.
          response._appendTagAttributeAndValue("enctype", enctype, false);
      }
      WOComponent component = context.component();
      super.appendAttributesToResponse(response, context);
      // Full URLs are needed so the generated action URL has a scheme and host that the rewrite
      // below can replace.
      if(!_cancelSecurity && isSecure)
          context._generateCompleteURLs();
      // href comes first; a component action URL is used when neither direct-action binding is
      // present; otherwise a direct-action URL is built.
      if(_href != null)
          actionURL = _href.valueInComponent(component);
      else if(_directActionName == null && _actionClass == null)
          actionURL = context.componentActionURL();
      else
          actionURL = cgiAction(response, context);
      if(actionURL != null) {
          String url = actionURL.toString();
          Object anchor = _fragmentIdentifier != null ? _fragmentIdentifier.valueInComponent(context.component()) : null;
	        if(!_cancelSecurity && isSecure) {
	         	url = url.replaceFirst("http://", "https://");
	          if(securePort != null) {
	              // A secure port of 443 becomes null before it is passed to the port helper. The
	              // host is replaced only when securePort is also bound.
	              if(new Integer(443).equals(securePort))
	                  securePort = null;
                if(hostName != null)
                    url = MDSUtils.replaceHostInUrlWithHost(url, hostName);
                url = MDSUtils.replacePortInUrlWithPort(url, securePort);
	          }
	        }
          // An anchor of "top", for example, turns ".../page" into ".../page#top".
          if(anchor != null)
              url = (new StringBuilder(String.valueOf(url))).append("#").append(anchor).toString();
          response._appendTagAttributeAndValue("action", url, false);
      } else {
          // When the URL resolves to null, no action attribute is written and an error is logged.
          NSLog.err.appendln("<WOForm> : action attribute evaluates to null");
      }
      // Switches the context back to relative URLs whenever secure is true, so later elements do
      // not keep producing full URLs.
      if(isSecure)
          context._generateRelativeURLs();
  }

}
