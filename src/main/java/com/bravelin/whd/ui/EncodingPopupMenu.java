package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

/**
 * EncodingPopupMenu is a menu of character encodings. It displays a list of all known character set encodings,
 * enhanced by "special" encodings such as <code>MDS-UTF-16LE-BOM</code> which is used to export Unicode data as
 * Microsoft Excel spreadsheet.
 *
 * <h2>Edit Mode</h2>
 * When <code>editMode</code> is set to <code>false</code>, a string label for the selected value is displayed instead
 * of a pop-up menu.
 *
 * <h2>Restrict Choice of Encodings</h2>
 * If the binding <code>encodingGroup</code> is set to one of the following numbers, the range of possible encoding
 * values is reduced to a hand-picked subset. Otherwise all available encodings are shown.
 *
 * <table border="1">
 * <thead>
 * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
 * </thead>
 * <tbody>
 * <tr><td>ALL_ENCODINGS_GROUP</td><td>0</td><td>Show all available encodings (default)</td></tr>
 * <tr><td>FILE_ENCODING_GROUP</td><td>1</td><td>Show a small subset with widespread use in files</td></tr>
 * <tr><td>HTTP_ENCODING_GROUP</td><td>2</td><td>Show a small set of usual HTTP encodings</td></tr>
 * </tbody>
 * </table>
 */
public class EncodingPopupMenu extends ERXComponent {
    /** Constant for displaying all available encodings */
    public static final int ALL_ENCODINGS_GROUP = 0;
    /** Constant for displaying a small subset with widespread use in files */
    public static final int FILE_ENCODING_GROUP = 1;
    /** Constant for displaying a small set of usual HTTP encodings */
    public static final int HTTP_ENCODING_GROUP = 2;
    /** Constant for reading a binding containing the numeric encoding group */
    private static final String _ENCODING_GROUP_KEY = "encodingGroup";
    /** Constant for reading a binding that holds the selected value */
    private static final String _SELECTION_KEY = "selection";
    /** Constant for reading a binding indicating whether the field is in edit mode */
    private static final String _IS_EDIT_MODE_KEY = "editMode";
    /** Array of readable (mostly) English labels for the pop-up values */
    public NSMutableArray labels;
    /** Array of character encodings for the pop-up values */
    public NSMutableArray values;
    /** Selected character encoding */
    public String selectedEncodingValue;
    
    /**
     * The label and value arrays for each group are parallel: the label at index i names the value
     * at index i. The file group removes index 1 from both arrays, so "MDS-UTF-16LE-BOM" must stay
     * second in its value array and its label must stay second too.
     */
    private static final String[] _fileEncodingLabels = { "ASCII", "MS Excel Unicode (UTF-16)" };
    private static final String[] _fileEncodingValues = { "US-ASCII", "MDS-UTF-16LE-BOM" };
    private static final String[] _httpEncodingLabels = { "Western (ISO Latin 1)", "Unicode (UTF-8)" };
    private static final String[] _httpEncodingValues = { "ISO-8859-1", "UTF-8" };
    
    // The array of available character sets is cached so it is only looked up once.
    private static NSArray _availableCharsets = null;
    
    /**
     * Returns an <code>NSArray</code> with all character sets available on the <code>WOApplication</code> host.
     * 
     * @return an <code>NSArray</code> with all character sets available on the <code>WOApplication</code> host.
     */
    public static synchronized NSArray availableCharsets() {
        // The lookup runs once, under the class lock, on the first call. All instances then share
        // that array for the life of the JVM, so character sets added to the host later are not
        // picked up.
        if (_availableCharsets == null) {
            _availableCharsets = MDSUtils.availableCharsets();
        }
        return _availableCharsets;
    }

    /**
     * Public constructor.
     *
     * @param   context     WOContext
     */
    public EncodingPopupMenu(WOContext context) {
        super(context);
    }

    /**
     * Bindings are read and written manually.
     *
     * @return  <code>false</code>
     */
    public boolean synchronizesVariablesWithBindings() {
        // With automatic synchronization off, the selection reaches the parent only through the
        // explicit setValueForBinding in takeValuesFromRequest.
        return false;
    }

    /**
     * Returns <code>false</code> if the character set is displayed or <code>true</code> if it's editable.
     *
     * @return  <code>false</code> if the character set is displayed or <code>true</code> if it's editable
     */
    public boolean isEditMode() {
        Boolean isEditMode = (Boolean)valueForBinding(_IS_EDIT_MODE_KEY);
        // An unbound or null editMode means the pop-up is editable.
        if (isEditMode == null) { isEditMode = new Boolean(true); }
        return isEditMode.booleanValue();
    }

    /**
     * Returns the numeric identifier of the group of encodings to observe. Possibilities are:
     * <ul>
     *    <li>0 = group all available encodings</li>
     *    <li>1 = return a small set typically used for files</li>
     *    <li>2 = return a few usual encodings for HTTP</li>
     * </ul>
     *
     * @return  the numeric identifier of the group of encodings to observe
     */
    private int _encodingGroup() {
        Number encodingGroupNumber = (Number)valueForBinding(_ENCODING_GROUP_KEY);
        // An unbound group means all encodings. Any number other than 1 or 2 also falls through to
        // the default case below.
        if (encodingGroupNumber == null) { encodingGroupNumber = new Integer(0);}
        return encodingGroupNumber.intValue();
    }

    /**
     * Returns the binding's value, most likely the selected encoding.
     *
     * @return the binding's value, most likely the selected encoding
     */
    private String _selection() {
        return (String)valueForBinding(_SELECTION_KEY);
    }

    /**
     * Each time the component refreshes, the labels and values of the pop-up menu are rebuilt for the
     * selected encoding group. A selected encoding that is not in the list is appended to it.
     */
    private void _initLabelsAndValues() {
        labels = new NSMutableArray();
        values = new NSMutableArray();
        selectedEncodingValue = _selection();
        switch (_encodingGroup()) {
            case FILE_ENCODING_GROUP:
                labels.addObjects((Object[])_fileEncodingLabels);
                values.addObjects((Object[])_fileEncodingValues);
                // The special Excel encoding is offered only if the host's charset list contains
                // it. Without it the file group shows ASCII alone.
                if (!availableCharsets().containsObject("MDS-UTF-16LE-BOM")) {
                    labels.removeObjectAtIndex(1);
                    values.removeObjectAtIndex(1);
                }
                break;
            case HTTP_ENCODING_GROUP:
                labels.addObjects((Object[])_httpEncodingLabels);
                values.addObjects((Object[])_httpEncodingValues);
                break;
            default:
                labels.addObjectsFromArray(availableCharsets());
                // Labels equal values here, but values must be a separate array. Otherwise the
                // append below would add the selection to the same array twice and the two lists
                // would differ in length.
                values = labels.mutableClone();
        }
        // A bound selection outside the group is kept as an extra entry, labelled with its raw
        // name, so rendering and posting back do not lose it. For example, the HTTP group with
        // "US-ASCII" selected has three entries.
        if (selectedEncodingValue != null && !values.containsObject(selectedEncodingValue)) {
            labels.addObject(selectedEncodingValue);
            values.addObject(selectedEncodingValue);
        }
    }

    /**
     * Generates a readable label that match the encoding provided as binding.
     *
     * @return the label for the selected encoding value.
     */
    public String labelForSelectedValue() {
        String label = "";
        if (_selection() != null) {
            // This uses the arrays built during the last render. It returns "" when the selection
            // is null or not among the values.
            int valuesIndex = values.indexOfObject(_selection());
            if (valuesIndex != NSArray.NotFound) {
                label = (String)labels.objectAtIndex(values.indexOfObject(_selection()));
            }
        }
        return label;
    }

    /**
     * Get the data from the pop-up menu and write it to the binding,
     * which should be the object holding the value of interest.
     *
     * @param   aRequest    http request
     * @param   aContext    the current context
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // The superclass pushes the posted pop-up choice into selectedEncodingValue first. Only
        // then can it be written back to the binding.
        super.takeValuesFromRequest(aRequest, aContext);
        setValueForBinding(selectedEncodingValue, _SELECTION_KEY);
    }

    /**
     * Reverify available encodings and set selected encoding.
     *
     * @param   aResponse   a WOResponse
     * @param   aContext    the current context
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Rebuilt before every render so changes to the group or selection bindings show up.
        _initLabelsAndValues();
        super.appendToResponse(aResponse, aContext);
    }
}
