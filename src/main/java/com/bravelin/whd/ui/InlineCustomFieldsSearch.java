/*
 * Builds a panel of search inputs for custom fields and turns the values entered there into a
 * fetch qualifier. Bindings (tech, definition accessor, column count, clear flag, label width) are
 * read lazily and cached for one request–response cycle. customSearchFields() makes one
 * CustomSearchField per searchable definition. It reuses the previous cycle's objects when the
 * definitions line up, so entered values survive between requests. takeValuesFromRequest ORs the
 * per-field qualifiers and pushes the result and the fields to the parent. The static filter then
 * keeps only objects whose custom fields match every search field at once, and the row helpers lay
 * the inputs out in columns.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOKeyValueCoding;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InlineCustomFieldsSearch extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger( InlineCustomFieldsSearch.class );
 
    public InlineCustomFieldsSearch( WOContext context ) {
        super( context );
    }
    
    
    /**
     * Binding values are not copied in automatically, so each one is read through valueForBinding
     * and cached in a field until appendToResponse clears it.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    
    /* (non-javadoc)
     * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clears the per-cycle caches so the next request reads its bindings afresh; labelWidth is
        // not among them.
        _tech = null;
    	_numColumns = null;
        // Keeps this cycle's field objects so the next customSearchFields() can hand the same
        // objects back, with their entered values, to the form.
        _prevCustomSearchFields = _customSearchFields;
    	_customSearchFields = null;
        // Restarts the cell counter so row layout begins at the first cell on every render.
        _count = 0;
        _clearFields = null;
        _defsAccessor = null;

        super.appendToResponse(aResponse, aContext);    	
    }

    /* (non-Javadoc)
     * @see com.brimemex.appserver.WOComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	
    	// The superclass runs first so the values taken from the form are already held by the
    	// search fields when the qualifier is built below.
    	super.takeValuesFromRequest(aRequest, aContext);

        // Pushes the search qualifier and the search fields up to the containing component.
        setValueForBinding(_searchQualifier(), _QUALIFIER_KEY);
        setValueForBinding(customSearchFields(), _CUSTOM_SEARCH_FIELDS_KEY);
    }
    
    /*-------------------
     * Objects
     *-------------------*/


    private static final String _TECH_KEY = "tech";
    /* Tech bound to this component. */
    private Tech _tech;
    /**
     * Cached for the cycle; a null binding is not remembered, so it is read again on every call.
     */
    public Tech tech() {
        if (_tech == null) {
            _tech = (Tech) valueForBinding(_TECH_KEY);
        }
        return _tech;
    }

    
    private static final String _DEFS_ACCESSOR = "customFieldDefinitionAccessor";
    /* Accessor for qualifying for custom field definition's to display */
    private CustomFieldDefinitionAccessor _defsAccessor;
    /**
     * A required binding: a null value throws at first use instead of failing later inside
     * customSearchFields().
     */
    CustomFieldDefinitionAccessor defsAccessor() {
        if (_defsAccessor == null) {
            _defsAccessor = (CustomFieldDefinitionAccessor) valueForBinding(_DEFS_ACCESSOR);
            if (_defsAccessor == null) {
                throw new RuntimeException("INTERNAL ERROR: '" + _DEFS_ACCESSOR + "' is a required binding for " + this.getClass().getName());
            }
        }
        return _defsAccessor;
    }

    
    
    /*-------------------
     * Simple Properties
     *-------------------*/

    
    private static final String _QUALIFIER_KEY = "qualifier";
    
    
    private static final String _NUM_COLUMNS_KEY = "numColumns";
    /* Number of columns in the search panel. */
    private Number _numColumns;
    /**
     * Falls back to one column when the binding is absent or null; the boxed Number is cached and
     * unboxed on each call.
     */
    public int numColumns() {
        if (_numColumns == null) {
            _numColumns = (Number) valueForBinding(_NUM_COLUMNS_KEY);
        }
        if (_numColumns == null) {
            _numColumns = new Integer(1);
        }
        return _numColumns.intValue();
    }
    

    private static final String _CUSTOM_SEARCH_FIELDS_KEY = "customSearchFields";
    private static final String _CLEAR_FIELDS_KEY = "clearFields";
    /* Get/set the value of the 'clearFields' binding. */
    public Boolean _clearFields;
    /**
     * Read once per cycle and defaulted to FALSE. When the binding is settable, FALSE is written
     * back, so a TRUE set by the parent clears the fields for one cycle only. The cached TRUE
     * still holds for the rest of this cycle, so every reused field in the current build is
     * cleared.
     */
    public Boolean clearFields() {
        if (_clearFields == null) {

            _clearFields = (Boolean) valueForBinding(_CLEAR_FIELDS_KEY);
            
            _logger.debug("InlineCustomFieldsSearch.clearFields() has binding? " + hasBinding(_CLEAR_FIELDS_KEY));
            _logger.debug("InlineCustomFieldsSearch.clearFields() = " + valueForBinding(_CLEAR_FIELDS_KEY));

            if (_clearFields == null) _clearFields = Boolean.FALSE;

            if (canSetValueForBinding(_CLEAR_FIELDS_KEY)) {
                setValueForBinding(Boolean.FALSE, _CLEAR_FIELDS_KEY);
            }
        }
        return _clearFields;
    }
    
    private static final String _LABEL_WIDTH_KEY = "labelWidth";
    /* Width of the label cells. */
    private String _labelWidth;
    /**
     * Only a non-null binding is cached, as its toString(); appendToResponse does not clear it, so
     * the first value found is kept for the component's lifetime.
     */
    public String labelWidth() {
        if (_labelWidth == null) {
            Object binding = valueForBinding(_LABEL_WIDTH_KEY);
            if (binding != null) _labelWidth = binding.toString();
        }
        return _labelWidth;
    }
        
    /**
     * Pairs one custom field definition with the value entered for it and an optional qualifier
     * that the static filter tests against an object's custom field values.
     */
    public static class CustomSearchField {
        
        public Object value;
        public CustomFieldDefinition fieldDef;
        public EOQualifier valueQualifier;

        /**
         * Derived from valueQualifier by valueQualifierWithParentKeyRemoved(); only clear() resets
         * it.
         */
        private EOQualifier _valueQualifierWithParentKeyRemoved;
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            // Shows the value when one is set, otherwise the qualifier, so fields matched by
            // qualifier alone still log something readable.
            if (this.value == null) return this.fieldDef.label() + " qualifier = '" + this.valueQualifier + "'";
            else return this.fieldDef.label() + " = '" + this.value + "'";
        }
        
        
        /**
         * Clears the search value and its qualifiers; the field definition is kept.
         */
        public void clear() {
            this.value = null;
            this.valueQualifier = null;
            _valueQualifierWithParentKeyRemoved = null;
        }
        
        
        /**
         * @return a custom field qualifier that can be evaluated with a "CustomFieldType" object
         */
        public EOQualifier valueQualifierWithParentKeyRemoved() {
            
            // Built once and then returned from the cache; stays null while valueQualifier is
            // null. Assigning a new valueQualifier without clear() keeps returning the old result.
            if (_valueQualifierWithParentKeyRemoved == null && valueQualifier != null) {
                
                if (valueQualifier instanceof EOKeyValueQualifier) {
                    _valueQualifierWithParentKeyRemoved = qualifierWithParentKeyRemoved((EOKeyValueQualifier)valueQualifier);
                    
                } else if (valueQualifier instanceof EOOrQualifier) {
                    // Each child of the OR must be an EOKeyValueQualifier; each one is rebuilt
                    // with its short key and the set is recombined with OR, keeping the original
                    // logic.
                    NSArray<EOKeyValueQualifier> repairedQualifiers = new NSMutableArray<EOKeyValueQualifier>();
                    NSArray<EOKeyValueQualifier> orQualifiers = ((EOOrQualifier) valueQualifier).qualifiers();
                    for (EOKeyValueQualifier qualifier : orQualifiers) {
                        repairedQualifiers.add(qualifierWithParentKeyRemoved(qualifier));
                    }
                    _valueQualifierWithParentKeyRemoved = ERXQ.or(repairedQualifiers);
                    
                } else if (valueQualifier instanceof EOAndQualifier) {
                    // Same rebuild as the OR branch, recombined with AND; the children must again
                    // be key-value qualifiers.
                    NSArray<EOKeyValueQualifier> repairedQualifiers = new NSMutableArray<EOKeyValueQualifier>();
                    NSArray<EOKeyValueQualifier> orQualifiers = ((EOAndQualifier) valueQualifier).qualifiers();
                    for (EOKeyValueQualifier qualifier : orQualifiers) {
                        repairedQualifiers.add(qualifierWithParentKeyRemoved(qualifier));
                    }
                    _valueQualifierWithParentKeyRemoved = ERXQ.and(repairedQualifiers);
                    
                } else {
                    // Any other qualifier type, such as a nested NOT, is rejected instead of being
                    // evaluated with its parent keys intact.
                    throw new IllegalStateException("Unrecognized qualifier type: '" + valueQualifier.getClass().getName() + "' for qualifier: " + valueQualifier);
                }
                
            }
            return _valueQualifierWithParentKeyRemoved;
        }
        
        /**
         * Returns the same instance when the key has no parent part. Otherwise it copies the
         * selector and value under the short key, e.g. "customFields.numberValue" becomes
         * "numberValue".
         */
        private EOKeyValueQualifier qualifierWithParentKeyRemoved(EOKeyValueQualifier keyValueQualifier) {
            final String key = keyValueQualifier.key();
            final String keyWithParentKeyRemoved = keyWithParentKeyRemoved(key);
            final EOKeyValueQualifier qualifier;
            if (StringUtils.equals(keyWithParentKeyRemoved, key)) {
                qualifier = keyValueQualifier;
            } else {
                // create a new qualifier to work with the reduced key
                qualifier = new EOKeyValueQualifier(keyWithParentKeyRemoved, keyValueQualifier.selector(), keyValueQualifier.value());
            }
            return qualifier;
        }
    }
    
    
    /**
     * Strips out anything up to and including the final '.' in the keyPath
     * @param key
     * @return key without any parent key
     */
    public static String keyWithParentKeyRemoved(String key) {
        if (key == null) return key;
        final String keyWithParentKeyRemoved;
        // Examples: "a.b.c" gives index 3 and beginIndex 4, so "c"; "value" gives -1 and
        // beginIndex 0, so it is unchanged.
        final int beginIndex = key.lastIndexOf('.') + 1;
        // The upper bound covers a trailing dot: "a." gives beginIndex 2, equal to its length, so
        // the key is returned as is instead of as an empty string.
        if (beginIndex > 0 && beginIndex < key.length()) {
            keyWithParentKeyRemoved = key.substring(beginIndex,key.length());
        } else {
            keyWithParentKeyRemoved = key;
        }
        return keyWithParentKeyRemoved;
    }
    
        
    private NSArray<CustomSearchField> _prevCustomSearchFields = null;
    private NSArray<CustomSearchField> _customSearchFields = null;
    /* Search fields for the searchable definitions; the previous fields are reused while the definitions match. */
    public NSArray<CustomSearchField> customSearchFields() {
        // Rebuilt once per cycle, because appendToResponse sets the cache back to null.
        if (_customSearchFields == null) {
            
            NSMutableArray<CustomSearchField> searchFields = new NSMutableArray<CustomSearchField>();
            
            NSMutableArray<CustomFieldDefinition> fieldDefs = new NSMutableArray<CustomFieldDefinition>();
            // Only definitions whose searchable equals Integer 1 are kept; a null searchable
            // compares unequal and is dropped.
            for (CustomFieldDefinition aDef : this.defsAccessor().definitionsFilteredForUserHandlerAndBindings(this.tech(), null, null)) {
                if (new Integer(1).equals(aDef.searchable())) fieldDefs.addObject(aDef);
            }
            
            // On the first cycle there is nothing to reuse, so an empty array stands in and every
            // field is created new.
            if (_prevCustomSearchFields == null) _prevCustomSearchFields = new NSArray<CustomSearchField>();
            final int prevCount = _prevCustomSearchFields.count();
            final int curCount = fieldDefs.count();
            for (int i = 0; i < fieldDefs.count(); i++) {
                
                // An old field is reused only when both the total count and the definition at the
                // same position match. Adding, removing or reordering a definition therefore
                // creates fresh fields and drops the values entered earlier.
                if (prevCount == curCount && 
                        MDSUtils.eoEqualsEo(fieldDefs.objectAtIndex(i), _prevCustomSearchFields.objectAtIndex(i).fieldDef)) {
                    CustomSearchField prevSearchField = _prevCustomSearchFields.objectAtIndex(i);
                    // The clear flag is consulted only for reused fields; new fields are already
                    // empty.
                    if (Boolean.TRUE.equals(clearFields())) {
                        prevSearchField.clear();
                    }
                    searchFields.addObject(prevSearchField);
                    
                } else {
                    CustomSearchField searchField = new CustomSearchField();
                    searchField.fieldDef = fieldDefs.objectAtIndex(i);
                    // A new field is kept only when searchable equals 1. Otherwise it is dropped.
                    if (new Integer(1).equals(searchField.fieldDef.searchable())) {
                        searchFields.addObject(searchField);
                    }
                }
            }
            _customSearchFields = searchFields;
        }
        return _customSearchFields;
    }

    
    /**
     * Number of cells handed out since the last render; the row helpers depend on it.
     */
    private int _count = 0;

    public boolean isStartingRow() {
        // Post-increment: the test uses the count before this cell. With 3 columns, cells 0, 3 and
        // 6 start rows.
        return _count++ % numColumns() == 0;
    }
    public boolean isEndingRow() {
        // Uses the count after isStartingRow has incremented it, so it must be called after
        // isStartingRow for the same cell. With 3 columns, cells 3 and 6 end rows.
        return _count % numColumns() == 0;
    }

    /**
     * The outer modulo turns a full last row into 0: 6 cells in 3 columns gives (3 - 0) % 3 = 0.
     */
    public int numEmptyCells() {
        // Cells left empty in the last row; 5 cells in 3 columns gives 1.
        return (numColumns() - _count % numColumns()) % numColumns();
    }
    
    
    public String labelOtherTagString() {
        // Produces e.g. width="120" class="label"; without a width it is just the class attribute
        // with a leading space.
        return labelWidthString() + " class=\"label\"";
    }

    public String labelWidthString() {
        String result = "";
        if (!MDSUtils.isEmptyOrNullString(labelWidth())) {
            result = "width=\"" + labelWidth() + "\"";
        }    
        return result;
    }
    
    /**
     * Constructs the search qualifier based on the searchable custom fields.
     * @return EO qualifier
     */
    private EOQualifier _searchQualifier() {

        // One qualifier is collected per field that has a value. They are joined with OR below, so
        // the fetch returns objects matching any single field, and
        // objectsFilteredForMultipleCustomSearchFields narrows them afterwards.
        NSMutableArray<EOQualifier> unlimitedCustomFieldQuals = new NSMutableArray<EOQualifier>();
        
        NSArray<CustomSearchField> customSearchFields = customSearchFields();
        
        for (CustomSearchField aSearchField : customSearchFields) {
            
            final DisplayStyle displayStyle = aSearchField.fieldDef.displayStyle();
            
            // For text and option styles, null or empty values are skipped, and the value is cast
            // to String, so these fields must hold strings.
            if (displayStyle.isTextType() || displayStyle.isOptionsType()) {
                if (!MDSUtils.isEmptyOrNullString(aSearchField.value)) {
                    final Object searchFieldValue = CustomFieldHelper.getSearchFieldValue(aSearchField.fieldDef, (String) aSearchField.value);
                    // Definitions flagged for long strings are matched on stringValue, the rest on
                    // shortStringValue.
                    final String stringValueKey = aSearchField.fieldDef.useLongStringBoolean() ? 
                                                    "stringValue" : "shortStringValue";
                    unlimitedCustomFieldQuals.addObject(EOQualifier.qualifierWithQualifierFormat(
                    "(customFields.definition = %@) and (customFields." + stringValueKey + " caseInsensitiveLike %@)", 
                                                        new NSArray(new Object [] { aSearchField.fieldDef, searchFieldValue })));
                }
                
            } else if (aSearchField.value != null) {
                
                // Only reached for non-text, non-option styles with a non-null value; fields
                // without a value never hit the default case.
                switch (aSearchField.fieldDef.displayStyle()) {
                
                    case NUMBER:
                    case CURRENCY:
                        // Exact equality against the stored number.
                        unlimitedCustomFieldQuals.addObject(
                                ERXQ.equals("customFields.definition", aSearchField.fieldDef).and(
                                        ERXQ.equals("customFields.numberValue", aSearchField.value)));
                        break;
                        
                    case DATE:
                    case DATE_TIME:
                        
                        // Date equality on timeValue is built by the helper from the timestamp.
                        unlimitedCustomFieldQuals.addObject(
                                ERXQ.equals("customFields.definition", aSearchField.fieldDef).and(
                                        MDSDatabaseUtils.dateEqualsQualfierForKeyAndValue(
                                                "customFields.timeValue", 
                                                (NSTimestamp)aSearchField.value)));
                        break;
                        
                    case TIME_PERIOD:
                        
                        MDSTimePeriod timePeriod = (MDSTimePeriod) aSearchField.value;
                        
                        // A "never" period adds no condition, so that field does not narrow the
                        // search.
                        if (!timePeriod.isNever()) {

                            // The period is matched against the range stored across numberValue
                            // and numberValue2 with an EQ comparison.
                            unlimitedCustomFieldQuals.addObject(
                                    ERXQ.equals("customFields.definition", aSearchField.fieldDef).and(
                                            AbstractQueryConditionDescriptor.TimePeriodDescriptor.qualifierForTimePeriod(
                                                    timePeriod, 
                                                    "customFields.numberValue", 
                                                    "customFields.numberValue2", 
                                                    AbstractQueryConditionDescriptor.TimePeriodComparisonDescriptor.Type.EQ, 
                                                    true)));
                        }
                        break;
                        
                    default:
                        // Any other style with a value aborts the whole search instead of being
                        // ignored.
                        throw new RuntimeException("Unsupported display style '" + displayStyle + 
                                "' for custom field '" + aSearchField.fieldDef.label() + "'");
                }
            }
        }
        // With no values entered, the list is empty and the result is an OR with no parts.
        EOQualifier qualifier = new EOOrQualifier(unlimitedCustomFieldQuals);
        _logger.debug("Qualifier: " + qualifier);
        
        return qualifier;
    }
    
    
    /**
     * Filters a list of objects of the same type based on whether all search fields match simultaneously.
     * So for instance if you search for a Department = x and Division = y, the method will look for
     * items that have Department = x and Division = y in the same custom field handler, as opposed to
     * Department = x in one custom field handler and Division = y in another.
     * @param <T>
     * @param objects      The objects to filter
     * @param qualifier    The broad fetch qualifier
     * @param customSearchFields    The search fields that make up the parts of the qualifier that involve 
     *                     search fields
     * @return filtered list
     */
    @SuppressWarnings({ "unchecked", "serial" })
    public static <T extends EOEnterpriseObject> NSArray< T > objectsFilteredForMultipleCustomSearchFields (
            NSArray< T > objects,       
            EOQualifier qualifier,
            NSArray< CustomSearchField > customSearchFields) {

        // An empty input returns the same array, before any editing context is read from it.
        if (objects.count() == 0) return objects;
        
        final EOEditingContext ec = objects.objectAtIndex(0).editingContext();

        NSMutableArray< T > filteredObjects = new NSMutableArray< T >();
        
        // Every search field goes in, keyed by its definition id, whether or not it has a value.
        NSDictionary< Number, CustomSearchField > searchFieldsDict = _customSearchFieldsKeyedByCustomFieldDefId(ec, customSearchFields);

        /*
         * with fewer than two search fields no filtering is done
         */
        final NSArray<Number> keys = searchFieldsDict.allKeys();
        // The count is of distinct definition ids, not of fields with values, so two or more
        // fields always trigger filtering; fields without a qualifier are then ignored in the
        // loop.
        if (keys.count() < 2) {
            _logger.debug("Qualifier does not include multiple search fields; returning all objects.");
            return objects;
        }
        
        _logger.debug("InlineCustomFieldsSearch: search field dict from qualifier: " + searchFieldsDict);

        for (T eo : objects) {

            boolean objectMatches = true;
            
            // Each object must answer "customFieldHandler" through key-value coding.
            CustomFieldHandler handler = (CustomFieldHandler) eo.valueForKey("customFieldHandler");
            NSArray<CustomFieldProvider> customFields = handler.readOnlyCustomFields();

            // An object that occurs twice in the input is added only once.
            if (filteredObjects.contains(eo)) continue;
            
            Enumeration<CustomFieldProvider> fieldEnum = customFields.objectEnumerator();
            // Stops at the first custom field that fails; objectMatches starts true, so an object
            // with no searched definitions is kept.
            while (objectMatches && fieldEnum.hasMoreElements()) {
                
                CustomFieldProvider aCustomField = fieldEnum.nextElement();

                if (aCustomField == null) continue;
                
                _logger.debug("Looking up search field entry for custom field def " + aCustomField.definition().label() + "...");
                final Number defId = aCustomField.definition().id();
                final CustomSearchField searchField = searchFieldsDict.objectForKey(defId);
                // Custom fields whose definition is not searched, or whose search field has no
                // qualifier, leave the match result unchanged.
                if (searchField != null && searchField.valueQualifier != null) {
                    
                    _logger.debug("  Checking whether " + searchField.fieldDef.label() + " value '" + aCustomField.value() + 
                            "' matches '" + searchField.value + "' ...");
                    
                    // An empty custom field value counts as a mismatch; the continue then ends the
                    // loop, because objectMatches is false.
                    if (MDSUtils.isEmptyOrNullString(aCustomField.value())) {
                        objectMatches = false;
                        continue;
                    }
                    
                    // A new wrapper per custom field so the qualifier's parent key path lands on
                    // this field.
                    ParentKeyIgnoringWrapper customFieldWrapper = new ParentKeyIgnoringWrapper(aCustomField);
                    final EOQualifier valueQualifier = searchField.valueQualifier;
                    
                    // evaluateWithObject will break if the qualifier uses a parent key (e.g. "customFields.value" 
                    // fails since it can't do "customFields" on a custom field object; in this case the value would 
                    // have to be just "value")
                    // Rather than tampering with the actual valueQualifier, we'll wrap aCustomField so even if
                    // the qualifier examines customFields.value, it really just gets aCustomField.value back.
                    objectMatches = valueQualifier.evaluateWithObject(customFieldWrapper);
                    
                    _logger.debug("    Matches? " + objectMatches);
                    
                } else {
                    _logger.debug("  No search field for this def.");
                }
            }
            if (objectMatches) {
                _logger.debug("  Object matches!");
                filteredObjects.addObject(eo);
            } else {
                _logger.debug("  Object doesn't match.");
            }
        }
        
        
        return filteredObjects;
    }
    
    
    /**
     * Answers every key read with the wrapped object. Because the qualifier's key path is resolved
     * one step at a time, "customFields.value" resolves "customFields" to the custom field and
     * then reads "value" from it. All writing and other key-value coding methods throw
     * NotImplementedException, so it serves only qualifier evaluation.
     */
    private static class ParentKeyIgnoringWrapper implements EOKeyValueCoding {

        private Object _object;
        
        public ParentKeyIgnoringWrapper(Object object) {
            _object = object;
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#storedValueForKey(java.lang.String)
         */
        public Object storedValueForKey(String key) {
            throw new NotImplementedException();
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#takeStoredValueForKey(java.lang.Object, java.lang.String)
         */
        public void takeStoredValueForKey(Object value, String key) {
            throw new NotImplementedException();
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#takeValueForKey(java.lang.Object, java.lang.String)
         */
        public void takeValueForKey(Object value, String key) {
            throw new NotImplementedException();
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#valueForKey(java.lang.String)
         */
        public Object valueForKey(String key) {
            // The key is ignored; the wrapped object is always returned.
            return _object;
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#handleQueryWithUnboundKey(java.lang.String)
         */
        public Object handleQueryWithUnboundKey(String key) {
            throw new NotImplementedException();
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#handleTakeValueForUnboundKey(java.lang.Object, java.lang.String)
         */
        public void handleTakeValueForUnboundKey(Object value, String key) {
            throw new NotImplementedException();
        }

        /* (non-Javadoc)
         * @see com.brimemex.eocontrol.EOKeyValueCoding#unableToSetNullForKey(java.lang.String)
         */
        public void unableToSetNullForKey(String key) {
            throw new NotImplementedException();
        }
        
    }

    
    /**
     * Maps definition id to search field; when two fields share an id, the later one replaces the
     * earlier.
     */
    private static NSDictionary<Number, CustomSearchField > _customSearchFieldsKeyedByCustomFieldDefId (
            EOEditingContext ec,
            NSArray< CustomSearchField > customSearchFields) {
        
        NSMutableDictionary< Number, CustomSearchField > dict = new NSMutableDictionary< Number, CustomSearchField >();
        
        Enumeration< CustomSearchField > objEnum = customSearchFields.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            final CustomSearchField searchField = objEnum.nextElement();
            dict.setObjectForKey(searchField, searchField.fieldDef.id());
        }
        return dict;
    }
    
    
}
