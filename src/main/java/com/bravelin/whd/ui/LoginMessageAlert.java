/*
 * Builds a login-screen notice that counts the current subscriber's public messages. message()
 * picks a singular or plural translated text and puts the count into the plural one.
 * clientMessages and translationDict are read lazily from the session or the bindings, and all
 * three caches are cleared before each render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

public class LoginMessageAlert extends ERXComponent  {
    public LoginMessageAlert(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    private static final String _TRANSLATION_DICT_KEY = "translationDictionary";


    /**
     * PUBLIC inherited
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        _clientMessages = null;
        _translationDict = null;
        _message = null;
        super.appendToResponse ( aResponse, aContext );
    }



    private NSDictionary _translationDict = null;
    /**
     * Prefers a dictionary passed in the 'translationDictionary' binding and falls back to the
     * session's own.
     */
    public NSDictionary translationDict() {
        if (_translationDict == null) {
            _translationDict = (NSDictionary)valueForBinding(_TRANSLATION_DICT_KEY);
            if (_translationDict == null) {
                _translationDict = ((Session)session()).translationDict();
            }
        }
        return _translationDict;
    }

    // cache for the client messages
    private NSArray _clientMessages = null;
    /**
     * Stays null when the session has no preference. A null result is not cached, so the lookup
     * runs again on each call.
     */
    public NSArray clientMessages() {
        if (_clientMessages == null) {
            Preference preference = ((Session)session()).aPreference();
            if (preference != null) {
                _clientMessages = preference.subscriber().publicMessages();
            }
        }
        return _clientMessages;
    }

    // message displayed to the user
    public String _message = null;
    /**
     * Three messages take the plural text, and replaceVar puts "3" into variable 1. A single
     * message uses the singular text unchanged. When no text is set, _message stays null and is
     * worked out again on the next call.
     */
    public String message() {
        if (_message == null) { // don't redo search
            NSArray clientMessages = clientMessages();
            if (!MDSUtils.isEmptyOrNullArray(clientMessages)) {
                if (clientMessages.count() == 1) {
                    _message = (String)translationDict().objectForKey("login.msg.publicMessageSingular");
                } else {
                    _message = (String)translationDict().objectForKey("login.msg.publicMessagePlural");
                    _message = LocalizationUtils.replaceVar(_message, 1, "" + clientMessages.count());
                }
            }   
        }
        return _message;
    }


}
