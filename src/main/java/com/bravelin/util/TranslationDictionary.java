/*
 * Holds translation texts in two copies, one raw and one with curly-bracket placeholders replaced
 * by values. Lookups of absent keys add them to both copies with an empty value, edits update both
 * copies, and saving writes the raw "helpMsg" entries to a properties file. Each copy is cloned
 * from the constructor's dictionary, so edits here leave the caller's dictionary unchanged.
 */
package com.bravelin.util;

import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TranslationDictionary {
	
	protected static Logger _logger = LoggerUtils.getLogger(TranslationDictionary.class);

    /**
     * Thrown only when a lookup is given a null key; the lookup methods catch it and return its
     * message as the text.
     */
    public class KeyBindingNotSetException extends Exception {

		public KeyBindingNotSetException() {
		}

		public KeyBindingNotSetException(String message) {
			super(message);
		}
    	
    }

	private NSMutableDictionary<String, String> _rawDictionary;
	private NSMutableDictionary<String, String> _dictWithSubstitutions;

	
	public TranslationDictionary(NSDictionary<String, String> translationDict) {
		this._rawDictionary = translationDict.mutableClone();
		this._dictWithSubstitutions = translationDict.mutableClone();
		// Only the second copy is rewritten here, so the raw copy keeps the placeholders.
		LocalizationUtils.substituteCurlyBracketsInDictWithValues(this._dictWithSubstitutions);
	}

	public NSMutableDictionary<String, String> dictWithSubstitutions() {
		return this._dictWithSubstitutions;
	}
	
    /**
     * Sets an empty value for the key in both the raw dictionary and the dictionary with substitutions.
     * Throws an exception if the key hasn't been set (it's null).
     * @param key the dictionary key
     */
    private void _addKeyToBothDictionaries(String key) throws KeyBindingNotSetException {
    	if (key != null) {
    		this._rawDictionary.setObjectForKey("", key);
    		this._dictWithSubstitutions.setObjectForKey("", key);
    	} else {
    		throw new KeyBindingNotSetException("Error: The dictionaryKey binding for this Help Link component was not set.");
    	}
    }
    
    /**
     * Retrieves help text from the dictionary with curly-bracket substitutions applied.
     * @param key the dictionary key
     * @return the help text message
     */
    public String helpTextForKeyWithSubstitutions(String key) {
		String helpText = _dictWithSubstitutions.objectForKey(key);
    	// On the first lookup of an absent key, helpText stays null while the key is stored with
    	// "". Later lookups of that key return "".
    	if (helpText == null) {
    		try { 
    			_addKeyToBothDictionaries(key);
    		}
    		catch (KeyBindingNotSetException e) { 
    			helpText = e.getMessage();
    		}
    	}
    	return helpText;
    }
    
    /**
     * Retrieves help text from this dictionary using the dictionaryKey, without running substitutions.
     * @param key the dictionary key
     * @return the help text message
     */
    public String rawHelpTextForKey(String key) {
		String helpText = this._rawDictionary.objectForKey(key);
    	// The raw copy is looked up, but absent keys are still added to both copies so they stay
    	// aligned.
    	if (helpText == null) {
    		try { 
    			_addKeyToBothDictionaries(key);
    		}
    		catch (KeyBindingNotSetException e) { 
    			helpText = e.getMessage();
    		}
    	}
    	return helpText;
    }

    public void setRawHelpTextForKey(String text, String key) {
    	if (text == null)
    		text = "";
    	// Save the message.
		this._rawDictionary.setObjectForKey(text, key);
		String textWithSubstitutions = LocalizationUtils.substituteCurlyBracketsInStrWithValuesFromDict(
				key, 
				text, 
				this._rawDictionary);
    	this._dictWithSubstitutions.setObjectForKey(textWithSubstitutions, key);
    }
    
    public void saveHelpMessages(String helpMessagesFilePath) {
    	_logger.debug("Saving help messages file . . .");
    	Enumeration<String> keysEnum = this._rawDictionary.keyEnumerator();
    	Properties properties = new Properties();
    	String aKey;
    	while (keysEnum.hasMoreElements()) {
    		aKey = keysEnum.nextElement();
    		// Only keys starting with "helpMsg" are saved, and their raw text is written, so
    		// placeholders survive the round trip.
    		if (aKey.startsWith("helpMsg"))
    			properties.setProperty(aKey, this.rawHelpTextForKey(aKey));
    	}
    	// The stream is closed on both success and failure. A failed write is logged and then
    	// rethrown as a RuntimeException.
    	try (FileOutputStream out = new FileOutputStream(helpMessagesFilePath)) { properties.store(out, "Web Help Desk help-messages file"); _logger.debug("Help messages saved successfully to " + helpMessagesFilePath); }
    	catch (Exception e) { _logger.error("ERROR: Unable to save properties file '" + helpMessagesFilePath + "'. Check path & permissions.", e); throw new RuntimeException("Unable to save properties file '" + helpMessagesFilePath + "'", e); }
    }

    public NSMutableArray<String> helpMessageKeysThatHaveValues() {
    	NSMutableArray<String> helpMessageKeysThatHaveValues = new NSMutableArray();
    	// Keys come from the substituted copy but are kept only if their raw value is non-empty,
    	// so keys added by lookups of absent entries are left out.
    	Enumeration<String> keysEnum = this._dictWithSubstitutions.keyEnumerator();
    	String aKey;
    	String aValue;
    	while (keysEnum.hasMoreElements()) {
    		aKey = keysEnum.nextElement();
    		if (aKey.startsWith("helpMsg")) {
        		aValue = this._rawDictionary.objectForKey(aKey);
        		if (!MDSUtils.isEmptyOrNullString(aValue))
        			helpMessageKeysThatHaveValues.addObject(aKey);
    		}
    	}
    	// The sort ignores case, and a failed sort is logged and the list is returned unsorted.
    	try { helpMessageKeysThatHaveValues.sortUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator); }
    	catch (Exception e) { _logger.warn("Could not sort help message keys" + e); }
		return helpMessageKeysThatHaveValues;
    }

}
