package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import er.ajax.AjaxDynamicElement;

/*
 * Creates an element that will post a form when clicked
 * Multiple forms on a page easily handled.
 */
public class MDSSubmitLink extends AjaxDynamicElement
{
	// Flag used to detect shift key pressed in form
	private static final String _SHIFT_KEY_FLAG_NAME = "MDSForm__ShiftKeyPressed";

	// Flag used to detect alt key pressed in form
	private static final String _ALT_KEY_FLAG_NAME = "MDSForm__AltKeyPressed";

	private static String ActionKey = "action";	   // Next page button takes you to
	private static String ShiftActionKey = "shiftAction";	   // Action to take if shift key pressed
	private static String AltActionKey = "altAction";	   // Action to take if alt key pressed
	private static String AltShiftActionKey = "altShiftAction";	// Action to take if alt and shift both pressed
	private static String ConfirmMessageKey = "confirmMessage";		// If set, confirmation dialog asks this question
	private static String OnClickKey = "onclick";	// Extra javascript code run on click
	private static String UseDivKey = "useDiv";		// Boolean, chooses between div and link for the action container
	private static String IsDefaultKey = "isDefault";	// Set to true to make this the default button for this form
	private static String TitleKey = "title";		// Becomes a tooltip for the html link
	private static String ClassKey = "class";		// Applied to the clickable object
	private static String FormNameKey = "formName";	// Name of parent form for js submit action
	private static String IdKey = "id";				// Html Id
	private static String TargetKey = "target";		// Html target
	private static String NewWindow = "newWindow";	// Boolean to open new window
	private static String UpdateContainer = "updateContainer";	// ID of div to update. 

	private WOAssociation _action;
	private WOAssociation _shiftAction;
	private WOAssociation _altAction;
	private WOAssociation _altShiftAction;
	private WOAssociation _confirmMessage;
	private WOAssociation _onClick;
	private WOAssociation _useDiv;
	private WOAssociation _isDefault;
	private WOAssociation _title;
	private WOAssociation _class;
	private WOAssociation _formName;
	private WOAssociation _id;
	private WOAssociation _target;
	private WOAssociation _newWindow;
	private WOAssociation _updateContainer;
	private WOElement _template;

	public MDSSubmitLink( String aName, NSDictionary associations, WOElement template )
	{
		super( aName, associations, template );

		_action = (WOAssociation)associations.objectForKey( ActionKey );
		_shiftAction = (WOAssociation)associations.objectForKey( ShiftActionKey );
		_altAction = (WOAssociation)associations.objectForKey( AltActionKey );
		_altShiftAction = (WOAssociation)associations.objectForKey( AltShiftActionKey );
		_confirmMessage = (WOAssociation)associations.objectForKey( ConfirmMessageKey );
		_onClick = (WOAssociation)associations.objectForKey( OnClickKey );
		_useDiv = (WOAssociation)associations.objectForKey( UseDivKey );
		_isDefault = (WOAssociation)associations.objectForKey( IsDefaultKey );
		_title = (WOAssociation)associations.objectForKey( TitleKey );
		_class = (WOAssociation)associations.objectForKey( ClassKey );
		_formName = (WOAssociation)associations.objectForKey( FormNameKey );
		_id = (WOAssociation)associations.objectForKey( IdKey );
		_target = (WOAssociation)associations.objectForKey( TargetKey );
		_newWindow = (WOAssociation)associations.objectForKey( NewWindow );
		_updateContainer = (WOAssociation)associations.objectForKey( UpdateContainer );

		_template = template;
	}


	protected void addRequiredWebResources( WOResponse res, WOContext context )
	{
		addScriptResourceInHead( context, res, "prototype.js" );
		addScriptResourceInHead( context, res, "effects.js");
	}


	public WOActionResults handleRequest( WORequest request, WOContext context )
	{
		WOComponent component = context.component();
		// Not sure about the checks on action invocation here
		return (WOActionResults)valueForBinding( ActionKey, component );
	}


	@Override
    public void takeValuesFromRequest( WORequest woRequest, WOContext woContext )
	{
		super.takeValuesFromRequest( woRequest, woContext );
	}


	private WOActionResults _actionResultsForComponent( WOComponent aComponent, boolean isDefault, boolean enterKeyPressed, boolean shiftKeyPressed, boolean altKeyPressed )
	{
		WOAssociation chosenAction = null;

		// Precedence is alt+shift, then shift, then alt, then the main action. With both keys held
		// and no altShiftAction bound, shiftAction wins over altAction. _action is never null here
		// because invokeAction only calls this when it is bound.
		if( shiftKeyPressed && altKeyPressed && _altShiftAction != null )
			chosenAction = _altShiftAction;	// Both alt and shift pressed, non null action, use it...
		else if( shiftKeyPressed && _shiftAction != null )
			chosenAction = _shiftAction;	// Just shift pressed, non null action, use it
		else if( altKeyPressed && _altAction != null )
			chosenAction = _altAction;	// just alt pressed, non null action, use it
		else
			chosenAction = _action;	// otherwise use main action

		return (WOActionResults)chosenAction.valueInComponent( aComponent );
	}


	public WOActionResults invokeAction( WORequest aRequest, WOContext aContext )
	{
		WOActionResults nextPage = null;
		WOComponent aComponent = aContext.component();
		// isDefault is true only when bound to Boolean.TRUE.
		boolean isDefault = (_isDefault == null) ? false : (Boolean.TRUE.equals( (Boolean)_isDefault.valueInComponent( aComponent ) ));
		// These flags are read from the context's user info; a missing entry counts as not
		// pressed.
		boolean enterKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey( "enterKeyPressed" ) );
		boolean shiftKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey( "shiftKeyPressed" ) );
		boolean altKeyPressed = Boolean.TRUE.equals( aContext._userInfo().objectForKey( "altKeyPressed" ) );

		// Returning null lets the enter-key submit fall through to the element marked isDefault
		// instead of firing every link in the form.
		if( enterKeyPressed && (isDefault == false) )
		{
			// If enter key pressed, only perform the event if this is the default button
			nextPage = null;
		}
		else
		{
			// If the enter key pressed, then this is the default button which, unfortunately, doesn't
			// store the elementID which is used to detect button pressess for form submits.
			boolean performAction = false;
			// An enter-key submit never runs the click script, so no element ID is posted; the
			// default button must act without that check.
			if( enterKeyPressed && isDefault )
				performAction = true;
			else
				performAction = aContext._isMultipleSubmitForm()
					? (aRequest.formValueForKey( aContext.elementID() ) != null)
					: true;

			if( performAction )
			{
				// Marks the action as taken for this request before the bound method runs.
				aContext._setActionInvoked( true );
				if( _action != null )
					nextPage = _actionResultsForComponent( aComponent, isDefault, enterKeyPressed, shiftKeyPressed, altKeyPressed );
				// A missing action or a null result keeps the user on the current page.
				if( nextPage == null )
					nextPage = aContext.page();
			}
		}
		return nextPage;
	}


	private String _sharedJavaScript()
	{
		/*
		 The submit function sets the shift/alt key flag fields if those keys were held,
		 renames the hidden input of the clicked element to its element ID so the
		 button press can be detected, optionally targets a popup window, and then
		 submits the form.
		 */

		String script = "<script language=\"JavaScript\">\n";
		// The marker written as a JavaScript comment is what _isFirstOfThisComponentTypeOnPage
		// searches for. Without it the function would be written again for every link on the page.
		script += "// " + _sharedJavaScriptHasBeenWrittenFlag + "\n";
		// The popup is opened before submit() so the form's target names an existing window.
		script +=
			  "function MDSSubmitLink_submitAction( event, formName, elementId, newWindow, closeNewWindow ) {"
			  + "\n"
			  + "       if( event.shiftKey ) {"
			  + "\n"
			  + "          fields = document.getElementsByName( \"" + _SHIFT_KEY_FLAG_NAME + "\" );"
			  + "\n"
			  + "          for( i = 0; i < fields.length; ++i )"
			  + "\n"
			  + "\t\t\t\tfields[i].value = \"1\";"
			  + "\n"
			  + "        }"
			  + "\n"
			  + "       if( event.altKey ) {"
			  + "\n"
			  + "          fields = document.getElementsByName( \"" + _ALT_KEY_FLAG_NAME + "\" );"
			  + "\n"
			  + "          for( i = 0; i < fields.length; ++i )"
			  + "\n"
			  + "\t\t\t\tfields[i].value = \"1\";"
			  + "\n"
			  + "        }"
			  + "\n"
			  + "  var inputObj = document.forms[formName].elements[\"MDSSubmitLink\" + elementId];"
			  + "\n"
			  + "  inputObj.setAttribute( \"name\", elementId );"
			  + "\n"
			  + "  if ( newWindow) {"
			  + "\n"
			  + "\t\tdocument.forms[formName].setAttribute(\"target\", \"" + "popupWindow" + "\");"
			  + "\n"
			  + "\t\tpopupWindow = window.open('', '" + "popupWindow"
			  + "', 'scrollbars=auto,menubar=yes,height=768,width=1024,resizable=yes,toolbar=no,status=no');"
			  + "\n"
			  + "  }"
			  + "\n"
			  + "  document.forms[formName].submit();"
			  + "\n"
			  + "  return false;"
			  + "}\n" + " function nullUpdate() { return false;}";

		script += "</script>\n";
		return script;
	}


	/**
	 * Construct the opening tag for the button
	 * @param useDiv
	 * @param onClick
	 * @param submitCall
	 * @param context
	 * @return the opening tag
	 */
	private String _openTag( boolean useDiv, String onClick, String submitCall ,WOContext context)
	{
		String titleStr = (_title == null) ? "" : (String)_title.valueInComponent( context.component() );
		// A null or empty value leaves the attribute out; otherwise it is escaped and padded with
		// spaces so it can be concatenated.
		if( MDSUtils.isEmptyOrNullString( titleStr ) ) titleStr = ""; else titleStr = " title=\"" + MDSUtils.escapeHTML( titleStr ) + "\" ";

		String targetStr = (_target == null) ? "" : (String)_target.valueInComponent( context.component() );
		if( MDSUtils.isEmptyOrNullString( targetStr ) ) targetStr = ""; else targetStr = " target=\"" + MDSUtils.escapeHTML( targetStr ) + "\" ";

		String classStr = (_class == null) ? "" : (String)_class.valueInComponent( context.component() );
		if( MDSUtils.isEmptyOrNullString( classStr ) ) classStr = ""; else classStr = " class=\"" + MDSUtils.escapeHTML( classStr ) + "\" ";

		String idStr = (_id == null) ? "" : (String)_id.valueInComponent( context.component() );
		if( MDSUtils.isEmptyOrNullString( idStr ) ) idStr = ""; else idStr = " id=\"" + MDSUtils.escapeHTML( idStr ) + "\" ";

		String hrefPreText = null;
		if( useDiv)
		{
			// In div mode the caller's onclick code runs before the submit call, joined by a
			// semicolon.
			if( onClick == null ) onClick = ""; else onClick += ";";
			hrefPreText = "<div style=\"cursor: pointer;\" onClick=\"javascript:" + onClick + submitCall + "\""
			+ titleStr + classStr + idStr + targetStr + ">";
			
		}
		else
		{
			if( onClick == null )
				onClick = "";
			else
				onClick = " onClick=\"" + onClick + "\"";

			// In link mode the caller's onclick is written as a separate attribute after the
			// submit call's.
			hrefPreText = "<a name=\""	+ context.elementID() + "\"" + " onClick=\"" + submitCall + "\"" + onClick
					+ titleStr + classStr + idStr + targetStr + " >";
		}
		
		return hrefPreText;
	}
	
	
	/**
	 * construct the closing tag
	 * @param useDiv
	 * @return the closing tag
	 */
	private String _closeTag( boolean useDiv )
	{
		String closeTag;
		if ( useDiv )
			closeTag = "</div>";
		else
			closeTag = "</a>";
		
		return closeTag;
	}

	
	public void appendToResponse( WOResponse aResponse, WOContext aContext )
	{
		// Hit this just to initialize response content.
		aContext.componentActionURL();

		// Only write the shared javascript to the response if this is the first
		// MDSSubmitLink on the page. The flag marking this is stored in the response content.
		if( _isFirstOfThisComponentTypeOnPage( aContext ) )
		{
			aResponse._appendContentAsciiString( _sharedJavaScript() );
			addRequiredWebResources( aResponse, aContext);			
		}		
		
		// With no template, only the shared script and resources are written, with no link.
		if ( _template == null )
			return;

		// Check if we're using a div or a link
		Boolean useDivObject = (_useDiv == null) ? Boolean.FALSE : (Boolean)_useDiv.valueInComponent( aContext.component() );
		boolean useDiv = useDivObject.booleanValue();

		String confirmMessage = (_confirmMessage == null) ? null :	(String)_confirmMessage.valueInComponent( aContext.component() );
		
		// The message sits in a JavaScript string inside an HTML attribute, so it is HTML-escaped
		// and then JavaScript-escaped. The if guards the submit call that follows it.
		String confirmationStr = (confirmMessage == null) ? "" : "if(confirm('" + MDSUtils.escapeJavaScriptText(  MDSUtils.escapeHTML( confirmMessage ) ) + "'))";

		String formName = (_formName == null) ?  null : (String)_formName.valueInComponent( aContext.component() );
		// An unbound form name is emitted as the text null inside quotes, giving the string 'null'
		// in the call.
		String formNameStr = (formName == null) ? "null" : MDSUtils.escapeHTML( MDSUtils.escapeJavaScriptText( formName ) );

		String onClick = (_onClick == null) ? null : (String)_onClick.valueInComponent( aContext.component() );
		
		// Appends a call to the container's update function, so "results" gives
		// "resultsUpdate();".
		String updateContainer = ( _updateContainer  == null ) ? "" : (String)_updateContainer.valueInComponent( aContext.component() ) +"Update();";

		boolean newWindow = ( _newWindow == null) ? false : (Boolean.TRUE.equals((Boolean)_newWindow.valueInComponent( aContext.component() )));

		// For form "f", element "0.1.3" and no new window this gives MDSSubmitLink_submitAction(
		// event, 'f','0.1.3', false);
		String submitCall = confirmationStr
			+ "MDSSubmitLink_submitAction( event, '"
			+ formNameStr
			+ "','"
			+ aContext.elementID()
			+ "', " + newWindow + ");"
			+ updateContainer;

		// The JavaScript renames this field to the bare element ID on click, so the posted form
		// carries a value under the element ID and invokeAction can tell which link was pressed.
		// Any value works as long as the field is sent.
		aResponse._appendContentAsciiString( "<input type=\"hidden\" name=\"" + "MDSSubmitLink" + aContext.elementID() + "\" value=\"DUMMY\">" );

		aResponse._appendContentAsciiString( _openTag( useDiv,  onClick,  submitCall, aContext ));

		_template.appendToResponse( aResponse, aContext );

		aResponse._appendContentAsciiString(_closeTag( useDiv));
	}


	@SuppressWarnings("unused")
	private int _formCount( WOContext aContext )
	{
		String contentString = aContext.response().contentString().toLowerCase();
		// Starting at -1 makes the result the zero-based index of the last opened form, e.g. 0 for
		// one form and -1 for none.
		int formCount = -1;
		int nextFormIdx = 0;
		do
		{
			nextFormIdx = contentString.indexOf( "<form" );
			if( nextFormIdx != -1 )
			{
				++formCount;
				contentString = contentString.substring( nextFormIdx + 5 );
			}
		} while( nextFormIdx != -1 );
		return formCount;		
	}
	
	
	private boolean _isFirstOfThisComponentTypeOnPage( WOContext aContext )
	{
		// Searches all response content produced so far, so detection depends on the marker
		// already being in this response.
		return aContext.response().contentString().indexOf( _sharedJavaScriptHasBeenWrittenFlag ) == -1;
	}


	private static String _sharedJavaScriptHasBeenWrittenFlag = "__MDSSubmitLink_sharedJavaScript__";

}
