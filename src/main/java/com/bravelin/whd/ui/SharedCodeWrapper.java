package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.commons.lang.ClassUtils;

/**
 * This component does 3 jobs at the same time:
 *  1. determines if its shared code should be written out
 *  2. wrap the content if code must be written
 *  3. sets the "__<<ComponentName>>_sharedCode__" flag to support #1 above
 *  
 *  Note that the "<<ComponentName>>" above must match the class name for
 *  the component's parent.
 *  
 *  This component optionally includes the <script></script> tags within
 *  its output.
 *  
 *  This component is expected to be used around code that should be OUTSIDE
 *  of a the &lt;head&gt; &lt;/head&gt; block if possible.
 *  
 *  However, any code that *should* be within the &lt;head&gt; &lt;/head&gt;
 *  block should NOT be wrapped in this component.
 *
 */
public class SharedCodeWrapper extends ERXComponent {

	/**
	 * Use if the parent scopes its shared code with &lt;script&gt;&lt;/script&gt; tags
	 */
	public static final String IS_WITHIN_SCRIPT_TAGS_KEY = "isWithinScriptTags";

	public SharedCodeWrapper(WOContext context) {
		super(context);
	}
	
	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public String sharedCodeHasBeenWrittenFlag() {
		// Example: a parent class named TicketEditor gives "__TicketEditor_sharedCode__". Only the
		// short class name is used, so classes with the same simple name in different packages
		// share one flag.
		return "__" + ClassUtils.getShortClassName(parent().getClass()) + "_sharedCode__";
	}
	
	public boolean isFirstInstanceOfCode() {
		final String sharedCodeHasBeenWrittenFlag = sharedCodeHasBeenWrittenFlag();
		// Searches everything written to the response so far, so this stays true until the flag
		// text has been written out with the first copy of the code. Each call scans the whole
		// page content up to this point.
		return context().response().contentString().indexOf(sharedCodeHasBeenWrittenFlag) == -1;
	}
	
	public boolean isWithinScriptTags() {
		// An unbound value counts as false, so script tags are not added unless requested.
		return booleanValueForBinding(IS_WITHIN_SCRIPT_TAGS_KEY, false);
	}
	
}
