/*
 * Builds the search conditions offered for custom fields and turns a chosen condition into an EOF
 * qualifier. The top-level descriptor gets one child descriptor per searchable field definition,
 * picked by its display style. Each child builds a value qualifier through its own child
 * descriptor and ANDs it with an equality test on customFields.definition, prefixed by an optional
 * parent key. The top-level result is wrapped in an AND qualifier that also carries the parent key
 * and hands SQL generation to the qualifier it wraps. Any "[array]" marker in the parent key is
 * removed before use, and some child key paths add it back after customFields.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.TimeZoneProvider;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOQualifierSQLGeneration;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXEnterpriseObject;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Top-level custom field condition: the user first picks a field, and the matching child
 * descriptor from customFieldDescriptorsForDefs handles the rest of the condition.
 */
public class CustomFieldsDescriptor extends AbstractQueryConditionDescriptor.KeyDescriptor {
    
    /**
     * Parent key with every "[array]" marker removed, or null when custom fields hang off the root
     * entity.
     */
    private String _customFieldParentObjectKey;
    
    public CustomFieldsDescriptor(String customFieldParentObjectKey, Object storablePopupValue, NSArray<CustomFieldDefinition> fieldDefs, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        // The super call must come first, so the child descriptors cannot use the stripped key
        // computed below; customFieldDescriptorsForDefs strips the marker again on its own.
        super(translationDict.objectForKey("lbl.customField"), storablePopupValue, null, null, customFieldDescriptorsForDefs( fieldDefs, customFieldParentObjectKey, currentUser, translationDict), translationDict);
        
        // StringUtils.remove drops every occurrence, so "ticket[array]" becomes "ticket". A null
        // key stays null, and the child key paths then start at "customFields".
        if (customFieldParentObjectKey != null && customFieldParentObjectKey.contains("[array]")) {
            customFieldParentObjectKey = StringUtils.remove(customFieldParentObjectKey, "[array]");
        }
        
        _customFieldParentObjectKey = customFieldParentObjectKey;
    }
    
    @Override
    public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
        // A null result passes through unchanged; a non-null result must be an EOAndQualifier so
        // the wrapper can copy its subqualifiers.
        EOQualifier qualifier = super.qualifierForConditionArg(conditionArg);
        
        if (qualifier != null) {
            if (qualifier instanceof EOAndQualifier) {
                qualifier = new CustomFieldsDescriptorQualfier((EOAndQualifier)qualifier, _customFieldParentObjectKey);
            } else {
                throw new IllegalStateException("Custom field qualifier is not of expected form.");
            }
        }
        return qualifier;
    }
    
    /**
     * An AND qualifier with the same subqualifiers as the wrapped one, so in-memory evaluation
     * matches it, plus the parent key exposed through parentObjectKey. Each
     * EOQualifierSQLGeneration method forwards to the support registered for the wrapped
     * qualifier's class.
     */
    public static class CustomFieldsDescriptorQualfier
        extends EOAndQualifier
        implements EOQualifierSQLGeneration {

        private EOQualifier _delegate;
        
        private String _childObjectCustomFieldsContainerKey;

        public CustomFieldsDescriptorQualfier(EOAndQualifier qualifier, String customFieldParentObjectKey) {
            // Passes the wrapped qualifier's subqualifiers to the superclass, so this object
            // evaluates as the same conjunction.
            super(qualifier.qualifiers());
            
            // Kept so the SQL generation methods can use the wrapped qualifier's own class support
            // rather than this subclass's.
            _delegate = qualifier;
            _childObjectCustomFieldsContainerKey = customFieldParentObjectKey;
        }
        
        public String parentObjectKey() {
            return _childObjectCustomFieldsContainerKey;
        }

        public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOEntity entity, String relationshipPath) {
            // Support is looked up on every call, not cached. If no support is registered for the
            // wrapped class, an IllegalArgumentException is thrown instead of generating SQL.
            EOQualifierSQLGeneration.Support support = EOQualifierSQLGeneration.Support.supportForClass(this._delegate.getClass());
            if(support == null)
                throw new IllegalArgumentException("Qualifier " + this._delegate + " (class " + this._delegate.getClass().getName() + " (does not implement EOQualifierSQLGeneration");
            else
                return support.qualifierMigratedFromEntityRelationshipPath(this._delegate, entity, relationshipPath);
        }

        public EOQualifier schemaBasedQualifierWithRootEntity(EOEntity entity) {
            // Same lookup-and-forward pattern as above, for schema-based rewriting against the
            // root entity.
            EOQualifierSQLGeneration.Support support = EOQualifierSQLGeneration.Support.supportForClass(this._delegate.getClass());
            if(support == null)
                throw new IllegalArgumentException("Qualifier " + this._delegate + " (class " + this._delegate.getClass().getName() + " (does not implement EOQualifierSQLGeneration");
            else
                return support.schemaBasedQualifierWithRootEntity(this._delegate, entity);
        }

        public String sqlStringForSQLExpression(EOSQLExpression sqlExpression) {
            // Same lookup-and-forward pattern, producing the SQL fragment from the wrapped
            // qualifier.
            EOQualifierSQLGeneration.Support support = EOQualifierSQLGeneration.Support.supportForClass(this._delegate.getClass());
            if(support == null)
                throw new IllegalArgumentException("Qualifier " + this._delegate + " (class " + this._delegate.getClass().getName() + " (does not implement EOQualifierSQLGeneration");
            else
                return support.sqlStringForSQLExpression(this._delegate, sqlExpression);
        }

    }

    /**
     * Returns descriptors in the order of defs, one per definition whose searchable value is
     * exactly 1; definitions with 0 or null are skipped. For example, a searchable CURRENCY
     * definition yields a number descriptor with its currency flag set.
     */
    private static NSArray<? extends ConditionArgDescriptor> customFieldDescriptorsForDefs(NSArray<CustomFieldDefinition> defs, String customFieldParentObjectKey, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        if (customFieldParentObjectKey != null && customFieldParentObjectKey.contains("[array]")) {
            customFieldParentObjectKey = StringUtils.remove(customFieldParentObjectKey, "[array]");
        }
        
        NSArray<ConditionArgDescriptor> list = new NSMutableArray();
        for (CustomFieldDefinition def: defs) {
            // Calling equals on a fresh Integer means a null searchable gives false instead of a
            // NullPointerException.
            if (new Integer(1).equals(def.searchable())) {
                // displayStyle must be non-null, because a Java switch on a null enum throws
                // NullPointerException.
                switch (def.displayStyle()) {                
                case NUMBER: case CURRENCY: list.add(new CustomFieldNumberDescriptor(customFieldParentObjectKey, def, translationDict)); break;
                case DATE: case DATE_TIME: 
                    // currentUser is only dereferenced here, so it may be null only when no
                    // searchable date or date-time definition is present.
                    list.add(new CustomFieldDateComparisonDescriptor(customFieldParentObjectKey, def, translationDict, currentUser.timeZoneProvider())); break;
                case TIME_PERIOD: list.add(new CustomFieldTimePeriodComparisonDescriptor(customFieldParentObjectKey, def, translationDict)); break;
                case CHECKBOX:
                case RADIO_BUTTON:
                // Checkbox, radio button and popup fields all get the option-list selector, with
                // matching done on stored option strings.
                case POPUP: list.add(new CustomFieldPopupDescriptor(customFieldParentObjectKey, def, translationDict, true)); break;
                // Every other display style is searched as text.
                default: list.add(new CustomFieldTextDescriptor(customFieldParentObjectKey, def, translationDict)); break;
                }
            }
        }
        
        return list;
    }
    
    /**
     * Time-period custom field condition; the search key path ends in customFields.numberValue.
     */
    static class CustomFieldTimePeriodComparisonDescriptor extends AbstractQueryConditionDescriptor.TimePeriodComparisonDescriptor {

        private CustomFieldDefinition _fieldDef;
        private String _parentObjectKey;
        
        public CustomFieldTimePeriodComparisonDescriptor(String parentObjectKey, CustomFieldDefinition def, NSDictionary<String, String> translationDict) {
            super(
                    (parentObjectKey == null ? "" : parentObjectKey + ".") + "customFields.numberValue", 
                    "customFields.numberValue2", 
                    def.label(), def.primaryKey(), 
                    null, null, translationDict, true);
            _fieldDef = def;
            _parentObjectKey = parentObjectKey;
        }
        
        @Override
        public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
            // The first argument's value picks the comparison child, that child reads the next
            // argument, and the result is ANDed with the definition test.
            ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
            EOQualifier valueQualifier = childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
            
            ERXAndQualifier qualifier = customFieldQualifierForValueQualifierAndDef(_parentObjectKey, valueQualifier, _fieldDef);

            return qualifier;
        }
    }
    
    /**
     * Date and date-time custom field condition on customFields.timeValue; the user's time zone
     * provider goes to the superclass for interpreting dates.
     */
    static class CustomFieldDateComparisonDescriptor extends AbstractQueryConditionDescriptor.DateComparisonDescriptor {

        private CustomFieldDefinition _fieldDef;
        private String _parentObjectKey;
        
        public CustomFieldDateComparisonDescriptor(String parentObjectKey, 
                                                    CustomFieldDefinition def, 
                                                    NSDictionary<String, String> translationDict, 
                                                    TimeZoneProvider timeZoneProvider) {
            super(
                    (parentObjectKey == null ? "" : parentObjectKey + ".") + "customFields.timeValue", 
                    def.label(), 
                    def.primaryKey(), 
                    null, null, translationDict, timeZoneProvider);
            _fieldDef = def;
            _parentObjectKey = parentObjectKey;
        }
        
        @Override
        public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
            // Same two-step resolution as the time-period case, then scoped to this definition.
            ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
            EOQualifier valueQualifier = childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
            
            ERXAndQualifier qualifier = customFieldQualifierForValueQualifierAndDef(_parentObjectKey, valueQualifier, _fieldDef);

            return qualifier;
        }
    }
    
    /**
     * Free-text custom field condition. For parent "ticket" and a long-string definition the key
     * path is "ticket.customFields[array].stringValue"; otherwise it ends in shortStringValue.
     */
    static class CustomFieldTextDescriptor extends AbstractQueryConditionDescriptor.StringComparisonDescriptor {

        private CustomFieldDefinition _fieldDef;
        private String                _parentObjectKey;
        
        CustomFieldTextDescriptor(String parentObjectKey, CustomFieldDefinition fieldDef, NSDictionary<String, String> translationDict) {
            super(
                    (parentObjectKey == null ? "" : parentObjectKey + ".") 
                      + "customFields"
                      + "[array]"
                      + (fieldDef.useLongStringBoolean() ? 
                            ".stringValue" : ".shortStringValue"), 
                    fieldDef.label(), 
                    fieldDef.primaryKey(), 
                    translationDict, false);
            _fieldDef = fieldDef;
            _parentObjectKey = parentObjectKey;
        }
        
        @Override
        public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
            // The verb's child descriptor builds the string comparison from the following
            // argument, and the result is ANDed with the definition test.
            ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
            EOQualifier valueQualifier = childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
            
            ERXAndQualifier qualifier = customFieldQualifierForValueQualifierAndDef(_parentObjectKey, valueQualifier, _fieldDef);

            return qualifier;
        }
    }
    
    /**
     * Numeric and currency custom field condition on customFields[array].numberValue.
     */
    static class CustomFieldNumberDescriptor
        extends AbstractQueryConditionDescriptor.NumberComparisonDescriptor {

        private CustomFieldDefinition _fieldDef;
        private String _parentObjectKey;

        CustomFieldNumberDescriptor(String parentObjectKey, CustomFieldDefinition fieldDef,
                                    NSDictionary<String, String> translationDict) {
            // fieldDef.scale() must be non-null, since intValue() is called on it; the currency
            // flag comes from the display style.
            super(
                    (parentObjectKey == null ? "" : parentObjectKey + ".")
                      + "customFields"
                      + "[array]"
                      + ".numberValue", 
                    fieldDef.label(),
                    fieldDef.primaryKey(),
                    null, null, translationDict,fieldDef.scale().intValue(), fieldDef.displayStyle().isCurrencyType(), false, true, false);
            
            _fieldDef = fieldDef;
            _parentObjectKey = parentObjectKey;
        }

        @Override
        public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
            ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
            
            ConditionArg nextConditionArg = conditionArg.nextConditionArg();
            EOQualifier valueQualifier = childDescriptor.qualifierForConditionArg(nextConditionArg);
            
            // Same definition-equality-and-AND shape that
            // customFieldQualifierForValueQualifierAndDef builds, written inline here; the
            // definition path carries no "[array]" marker.
            EOQualifier customFieldDefQualifier =
                ERXQ.equals((_parentObjectKey == null ? "" : _parentObjectKey + '.') + "customFields.definition", _fieldDef);
            return ERXQ.and(customFieldDefQualifier, valueQualifier);
        }
    }    
    
    //CHECKSTYLE:OFF  - no warnings on visibility of constants
    static class CustomFieldPopupDescriptor extends AbstractQueryConditionDescriptor.SelectorDescriptor {

        private CustomFieldDefinition _fieldDef;
        private String _parentObjectKey;

        /**
         * @param def for generating label
         */
        public CustomFieldPopupDescriptor(String parentObjectKey, CustomFieldDefinition def, NSDictionary<String,String> translationDict, boolean blankIsApplicable) {
            super(def.label(), def.primaryKey(), null, null, verbDescriptorList(parentObjectKey, def, translationDict), translationDict);
            _fieldDef = def;
            _parentObjectKey = parentObjectKey;
        }

        /**
         * Value stored for the "is" verb built in verbDescriptorList.
         */
        protected static final Integer _IS          = 0;
        protected static final Integer _IS_NOT      = 1;
        protected static final Integer _IS_BLANK    = 2;

        private static <T extends ERXEnterpriseObject> NSArray<? extends ConditionArgDescriptor> verbDescriptorList(String parentObjectKey, CustomFieldDefinition def, NSDictionary<String, String> translationDict) {
            NSArray<ConditionArgDescriptor> list = new NSMutableArray();
            // negate is false, so each option descriptor builds a positive match.
            list.add(new AbstractQueryConditionDescriptor.PopupDescriptor("is", _IS, null, null, custFldDescriptorList(parentObjectKey, def, false, translationDict), translationDict));
            return list;
        }

        private static NSArray<? extends ConditionArgDescriptor> custFldDescriptorList(String parentObjectKey, CustomFieldDefinition def, boolean  negate,  NSDictionary<String, String> translationDict) {

            NSArray<AbstractQueryConditionDescriptor.ValueDescriptor> list = new NSMutableArray();
            // A null options array is logged and yields an empty list, so the "is" verb then has
            // no values to choose from.
            NSArray options = def.optionsArray();
            if (options == null) {
                _logger.warn("No options provided for " + ClassUtils.getShortClassName(def.typeClass()) + " definition: " + def.label());
            } else {
                // Cleaning a mutable clone leaves the definition's own options array unchanged.
                NSMutableArray<String> optionsArray = (NSMutableArray<String>)options.mutableClone();
                for (int i = 0; i < optionsArray.count(); i++) {
                    if (MDSUtils.isEmptyOrNullString(optionsArray.objectAtIndex(i))) {
                        optionsArray.removeObjectAtIndex(i);
                        // Stepping back re-checks the slot that the removal shifted down. For
                        // ["A","","B"], removal at i=1 sets i to 0, the loop moves it to 1, and
                        // "B" is checked, leaving ["A","B"].
                        i--;
                    }
                }   // end for (int i..)
                for (String strValue : optionsArray) {
                    list.add(new CustomFieldsDescriptor.CustomFldStringValueDescriptor(parentObjectKey, def, strValue, negate, translationDict));
                }   // end for (String strValue..)
            }   // end if...else
            return list;
        }

        @Override
        public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
            // Unlike the other descriptors, the same argument (not the next one) goes to the
            // child, because the child here is resolved and built from the same value.
            ConditionArg nextConditionArg = conditionArg;
            ConditionArgDescriptor childDescriptor = childDescriptorForValue(nextConditionArg.value());
            EOQualifier valueQualifier = childDescriptor.qualifierForConditionArg(nextConditionArg);
            EOQualifier qualifier;
            // An InternalValueDescriptor child's qualifier is returned as is; any other child's
            // qualifier is scoped to this definition.
            if (childDescriptor instanceof AbstractQueryConditionDescriptor.InternalValueDescriptor) {
                qualifier = valueQualifier;
            } else {
                qualifier = customFieldQualifierForValueQualifierAndDef(_parentObjectKey, valueQualifier, _fieldDef);
            }   // end if...else

            return qualifier;
        }
    }   // end inner class CustomFieldPopupDescriptor
    //CHECKSTYLE:ON

    /**
     * Creates an AND qualifier that will comprise a "custom fields definition" equals-qualifier anded with
     * the value-oriented qualifier passed in.  This representation is used by most of the
     * descriptor implementations for custom fields.
     */
    private static ERXAndQualifier customFieldQualifierForValueQualifierAndDef(String parentObjectKey, EOQualifier customFldValueQualifier, CustomFieldDefinition def) {
        EOQualifier customFieldDefQualifier =
            ERXQ.equals((parentObjectKey == null ? "" : parentObjectKey + '.') + "customFields.definition", def);
        // ERXQ.and combines the definition test and the value test in that order.
        ERXAndQualifier qualifier = ERXQ.and(customFieldDefQualifier, customFldValueQualifier);
        
        return qualifier;
    }
    
    /**
     * For the given qualifier constructed via customFieldQualifierForValueQualifierAndDef(), determine
     * if the custom field value is negated or not.
     */
    private static boolean isNegated(EOQualifier customFldValueQualifier) {
        return (customFldValueQualifier instanceof EOOrQualifier);
    }

    //CHECKSTYLE:OFF  - no warnings on visibility of constants
    public static class CustomFldStringValueDescriptor
        extends AbstractQueryConditionDescriptor.ValueDescriptor {

        CustomFldStringValueDescriptor(final String parentObjectKey, final CustomFieldDefinition def, String strValue, boolean negate, NSDictionary<String, String> translationDict) {
            super(new AbstractQueryConditionDescriptor.QualifierBuilder(
                  (parentObjectKey == null ? "" : parentObjectKey + ".")
                  + "customFields"
                    + "[array]"
                    + (def.useLongStringBoolean() ? ".stringValue" : ".shortStringValue"),
                    ERXQ.ILIKE,
                    negate) {

                @Override
                EOQualifier qualifierForValue(Object value) {
                    // The raw value is first turned into the stored search form by
                    // CustomFieldHelper; a null value becomes the string "null" through
                    // String.valueOf.
                    String searchStr = CustomFieldHelper.getSearchFieldValue(def, String.valueOf(value));
                    return super.qualifierForValue(searchStr);
                }
            }, strValue, strValue, null, null, translationDict);    // strValue == value String as it'll exist in UI, no descriptors to provide for child
        }

        /**
         * Reports INTERNAL_VALUE as its component type.
         */
        public ConditionArgDescriptor.ComponentType componentType() {
            return ConditionArgDescriptor.ComponentType.INTERNAL_VALUE;
        }
    }   // end inner class CustomFldStringValueDescriptor
    //CHECKSTYLE:ON
}
