package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import java.text.Format;

import org.apache.log4j.Logger;

/**
 * 
 * This component displays a "sticky" note style dialog.
 * 
 * In a form, this component would be used in one of two ways:
 * 
 * 	1) As a stand-alone element (<WOComponent name="StickyNoteComponent" bindings="text=noteText,noteColor=noteColor,useSmallerFont=smallFlag" />), or
 * 
 *  2) To encapsulate other content (<WOComponent name="StickyNoteComponent" bindings="noteColor=noteColor,useSmallerFont=smallFlag" >MORE CONTENT</WOComponent>)
 * 
 * Bindings
 * --------
 * text 		Text to be displayed in the note.
 * 
 * noteColor	Optional color, as defined below in public NOTE_[COLOR] constants.
 * 
 * useSmallerFont	boolean to indicate whether to show the text in a smaller font.
 * 
 * maxWordLength    Maximum number of characters length of a single word. If a longer string of characters (i.e., a word) is 
 *                  encountered, spaces are forced in. This is to prevent situations where no space exists in a
 *                  long string, causing horizontal scrollbars to be displayed.
 *                  
 * date 			An NSTimestamp date object to be displayed at the bottom of the sticky note.
 * 
 * ec				An EOEditingContext to be used for fetching any Attachment objects.
 * 
 * preferenceForAttachments		A Preference object to be used to resolve the details of any related Attachment objects.
 * 
 * attachments		An NSArray of Attachment objects.
 * 
 * formatter		Optional java.text.Format object, which will be used on the text for output.
 * 
 */

public class StickyNoteComponent extends ERXComponent {

    public MDSUtils.BrowserInfo browserInfo;

    static protected Logger _logger = LoggerUtils.getLogger(StickyNoteComponent.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY =true;
    /*-----------------------------------------------------------
     *   note-color constants
     -----------------------------------------------------------*/

    public static final String NOTE_GRAY   = "gray";
    public static final String NOTE_GREEN  = "green";
    public static final String NOTE_BLUE   = "blue";
    /**
     * Besides the constant itself, an unbound color and "yellow" in any case both become this
     * value. Any unrecognized color also gets the yellow background.
     */
    public static final String NOTE_YELLOW = "";  // displays as yellow if it's not one of the others

    /*------------------------------------------------------------
	 |   BINDING KEYS
	 ------------------------------------------------------------*/
    private static final String   _EC_KEY                    = "ec";
    private static       String   _TEXT                      = "text";
    private static       String   _NOTE_COLOR_KEY            = "noteColor";
    private static       String   _USE_SMALLER_FONT          = "useSmallerFont";
    private static       String   _MAX_WORD_LEN_KEY          = "maxWordLength";
    private static       String   _FORMATTER_KEY             = "formatter";
    private static final String   _DATE_KEY                  = "date";
    private static final String   _ATTACHMENTS_KEY           = "attachments";
    private static final String   _PREFERENCE_KEY            = "preferenceForAttachments";

    /*-----------------------------------------------------------
     *   W O   B i n d i n g   A c c e s s o r s
     -----------------------------------------------------------*/
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public StickyNoteComponent (WOContext context) {
        super(context);
    }

    /**
     * Override appendToResponse so cached binding values are re-read.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The cached binding values are cleared on each render so that a reused component instance
        // picks up the current bindings. Within one render each binding is read once.
        // useSmallerFont and date are not cached and are read on every call.
        _ecCache        	 = null;
        _text            	 = null;
        _noteColor           = null;
        _noteColorFirstCharUpper = null;
        _formatter       	 = null;
        _attachments         = null;
        _preference          = null;

        // Browser info is detected only once per component instance, from the first request that
        // renders it.
        if (browserInfo == null) browserInfo = MDSUtils.browserInfo(aContext.request());
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /*-----------------------------------------------------------
     *   A C C E S S O R S
     -----------------------------------------------------------*/

    private EOEditingContext _ecCache    = null;
    public EOEditingContext ec() {

        if (_ecCache == null) {

            // Without an ec binding, the session's default editing context is used.
            _ecCache = ( EOEditingContext ) valueForBinding(_EC_KEY);
            if ( _ecCache == null) {
                _logger.debug("StickyNoteComponent: No 'ec' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }

        }
        return _ecCache;
    }

    private String _text            	 = null;
    public String text() {
        if (_text == null) {
            _text = ( String ) valueForBinding( _TEXT );

            // The formatter runs before word breaking, so spaces are also forced into long words
            // produced by the formatter.
            Format formatter = formatter();
            if ( formatter != null ) {
                _text = formatter.format( _text );
            }

            Number maxWordLength = (Number) valueForBinding( _MAX_WORD_LEN_KEY );
            if ( maxWordLength == null ) {
                // The default is 60, so only runs of more than 60 characters without a space get
                // spaces forced in.
                maxWordLength = new Integer(60);  // Force spaces into anything more than 60 characters (word length).
            }
            _text = new WordBreakerFormatter(maxWordLength.intValue()).format(_text);
        }
        return _text;
    }

    private       String _noteColor           = null;
    public  String noteColor() {
        if (_noteColor == null) {
            _noteColor = (String) valueForBinding( _NOTE_COLOR_KEY );
        }

        // The null check and the "yellow" check both lead to NOTE_YELLOW, so an unbound color and
        // "yellow" produce the same class names and background.
        if (_noteColor == null) {
            _noteColor = NOTE_YELLOW;
        }

        if ("yellow".equalsIgnoreCase(_noteColor)) {
            _noteColor = NOTE_YELLOW;
        }
        return _noteColor;
    }

    private       String _noteColorFirstCharUpper = null;
    public String noteColorFirstCharUpper() {

        if ( _noteColorFirstCharUpper == null ) {
            // For example, "BLUE" or "bLuE" both become "Blue".
            _noteColorFirstCharUpper = _toFirstCharUpper( noteColor() );
        }
        return _noteColorFirstCharUpper;
    }

    public boolean useSmallerFont() {
        // Only Boolean.TRUE selects the smaller font. An unbound value or false gives normal size.
        return Boolean.TRUE.equals( (Boolean) valueForBinding( _USE_SMALLER_FONT ));
    }

    private Format _formatter               = null;
    private NSArray<Attachment> _attachments = null;
    private Preference _preference           = null;
    public Attachment anAttachment;

    public Format formatter() {
        if (_formatter == null) {
            _formatter = (Format) valueForBinding( _FORMATTER_KEY );
        }
        return _formatter;
    }
    public NSTimestamp date() {
        return (NSTimestamp) valueForBinding( _DATE_KEY );
    }

    public NSArray<Attachment> attachments() {
        if ( _attachments == null ) {
            _attachments = (NSArray) valueForBinding(_ATTACHMENTS_KEY);
        }
        return _attachments;
    }

    public Preference preference() {
        if ( _preference == null ) {
            _preference = (Preference) valueForBinding( _PREFERENCE_KEY );
        }
        return _preference;
    }

    /*-----------------------------------------------------------
     * Derived properties
     -----------------------------------------------------------*/

    public String stickyNoteClass() {
        // For example, green with the smaller font gives "stickyNoteGreenSmall".
        return "stickyNote" + noteColorFirstCharUpper() + (useSmallerFont()? "Small":"");
    }

    public String noteRightColClass() {
        return "noteRightCol" + noteColorFirstCharUpper();
    }

    public String noteLeftBorderClass() {
        return "noteLeftBorder" + noteColorFirstCharUpper();
    }

    public String noteBottomBorderClass() {
        return "noteBottomBorder" + noteColorFirstCharUpper();
    }

    public String noteNumberDivClass() {
        return "noteNumber" + noteColorFirstCharUpper();
    }
    
    public String noteTableClass() {
    	// This class, like noteTextClass, depends only on the font size and never on the color.
    	return "stickyNote" + (useSmallerFont()? "Small" : "");
    }
    
    public String noteTopClass() {
    	return "noteTop"+noteColorFirstCharUpper();
    }
    
    public String noteTopWindowsClass() {
    	return "noteTopWindows"+noteColorFirstCharUpper();
    }
    
    public String noteCornerClass() {
    	return "noteCorner"+noteColorFirstCharUpper();
    }
    
    public String noteBodyClass() {
    	return "noteBody"+noteColorFirstCharUpper();
    }
    
    public String noteTextClass() {
    	return "noteText" + (useSmallerFont()? "Small" : "");
    }

    public String plainHtmlBackgroundColor() {

        String backgroundColor;

        // The comparisons ignore case, so "Blue" matches NOTE_BLUE. Any other value gets the
        // yellow background, yet its name still goes into the class names, so "purple" gives the
        // class "stickyNotePurple" with a yellow background.
        if ( NOTE_GRAY.equalsIgnoreCase(noteColor()) ) {
            backgroundColor = "#F7F7F7";

        } else if ( NOTE_GREEN.equalsIgnoreCase(noteColor()) ) {
            backgroundColor = "#C4EEC2";

        } else if ( NOTE_BLUE.equalsIgnoreCase(noteColor()) ) {
            backgroundColor = "#C9DCFE";
        } else {
            backgroundColor = "#FFFEC6";  // Yellow
        }
        return backgroundColor;
    }

    /*-----------------------------------------------------------
     * Utility Methods
     -----------------------------------------------------------*/
    /**
     *
     * @param str A string.
     * @return A string where only the first letter will be upper cased.
     */
    private String _toFirstCharUpper(String str) {

        String newStr = "";
        // Input that isEmptyOrNullString rejects yields an empty result. A one-character string is
        // only upper-cased, and longer ones are lower-cased after the first letter, so "gRAY"
        // becomes "Gray".
        if ( ! MDSUtils.isEmptyOrNullString(str) ) {
            newStr = str.toUpperCase().substring(0,1);
            if ( str.length() > 1 ) {
                newStr += str.toLowerCase().substring(1);
            }
        }
        return newStr;
    }

}
