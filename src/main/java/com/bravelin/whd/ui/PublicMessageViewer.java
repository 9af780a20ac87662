/*
 * Displays a bound message, optionally as a snippet, using a preference object looked up once per
 * render. appendToResponse clears the cached preference so each response resolves it again.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class PublicMessageViewer extends ERXComponent {
   
   public Message aMessage;
   
   private Preference _preference;
   
   /** ***********************************************************************************************
    *
    * Standard Methods
    * 
    **************************************************************************************************/
	
	public PublicMessageViewer(WOContext context) {
        super(context);
   }
   
   /**
    * This method is implemented (and returns 'false') for performance reason (extra caution)
    * 
    * @return <b>boolean</b> FALSE
    */
   public boolean synchronizesVariablesWithBindings() {
      return false;
   }
   
   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      _preference = null; // reset
      super.appendToResponse(aResponse, aContext);
   }
   
   /** ***********************************************************************************************
    * 
    * Bindings
    * 
    **************************************************************************************************/
   
   public boolean isSnippet() {
      // Only Boolean.TRUE counts. Null or an unbound key means false.
      return Boolean.TRUE.equals(valueForBinding("isSnippet"));
   }
   
   /**
    * Takes the "preference" binding first, then the session's preference. The session is used only
    * if one already exists, so a sessionless request never reaches session(). Throws when neither
    * source gives a value.
    */
   public Preference preference() {
      if(_preference == null) {
         _preference = (Preference)valueForBinding("preference");
         if(_preference == null && hasSession()) {
            _preference = ((Session)session()).aPreference();
         }
         if(_preference == null) {
            throw new RuntimeException("INTERNAL ERROR: Could not get preference object in PublicMessageViewer.");
         }
      }
      return _preference;
   }

	
}
