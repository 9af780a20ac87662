/*
 * Edits one argument of a qualifier condition, reading the editing context, descriptor and
 * ConditionArg from bindings on demand and caching them until the caches are cleared at the start
 * of each takeValues or render phase. The argument's stored value selects a child descriptor.
 * setChildDescriptor writes the chosen descriptor's storable value back, sets the condition's
 * custom-field flag, and drops the following argument chain when the value type changes.
 * nextConditionArg extends that chain with a new argument at the next display index. Multi-select
 * choices are stored as a ";"-delimited string in textValue, and multiselectSize sizes the list
 * from a third of the popup choices, kept within 3 to 10.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.QualifierCondition;
import com.bravelin.whd.Session;
import com.bravelin.whd.TimeZoneProvider;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionArgDescriptor;
import com.bravelin.whd.util.helper.ConditionArgHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import java.text.Format;

public class ConditionArgComponent extends ERXComponent {

    public static final String EC_KEY = "ec";
    public static final String CONDITION_ARG_DESCRIPTOR_KEY = "conditionArgDescriptor";
    public static final String CONDITION_ARG_KEY = "conditionArg";

    /**
     * Bounds for the visible row count of the multi-select list; multiselectSize clamps its result
     * between them.
     */
    public static final int MIN_MULTISELECT_SIZE = 3;
    public static final int MAX_MULTISELECT_SIZE = 10;

    private EOEditingContext _ec;
    private ConditionArgDescriptor _descriptor;
    private ConditionArg _conditionArg;
    public ConditionArgDescriptor aDescriptor;
    private ConditionArgDescriptor _childDescriptor;
    private NSArray<ConditionArgDescriptor> _childDescriptors;
    private HelpdeskUser _currentUser;

    public ConditionArgComponent(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // clear cached values so they are re-read from the bindings
        _ec = null;
        _descriptor = null;
        _conditionArg = null;
        _childDescriptor = null;
        _childDescriptors = null;
        _currentUser = null;

        // super call
        super.appendToResponse(response, context);

        // js resources
        AjaxUtils.addScriptResourceInHead(context, response,
            "/helpdesk/js/jquery.min.js");
        AjaxUtils.addScriptResourceInHead(context, response,
            "/helpdesk/js/jquery-ui-pulsate.js");
    }

    /**
     * One instance serves every row of the qualifier builder's repetition, so the cached values
     * are cleared before each row takes its values, as appendToResponse does before each row renders.
     */
    @Override
    public void takeValuesFromRequest(WORequest request, WOContext context) {
        _ec = null;
        _descriptor = null;
        _conditionArg = null;
        _childDescriptor = null;
        _childDescriptors = null;
        _currentUser = null;
        super.takeValuesFromRequest(request, context);
    }

    /**
     * Returning false stops the framework from pushing and pulling bindings automatically, so
     * values are read only through valueForBinding in the accessors below and edits go straight
     * into the ConditionArg.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public EOEditingContext ec() {
        if (_ec == null) {
            _ec = (EOEditingContext) valueForBinding(EC_KEY);
        }
        return _ec;
    }

    public ConditionArgDescriptor descriptor() {
        if (_descriptor == null) {
            _descriptor = (ConditionArgDescriptor) valueForBinding(CONDITION_ARG_DESCRIPTOR_KEY);
        }
        return _descriptor;
    }

    public ConditionArg conditionArg() {
        if (_conditionArg == null) {
            _conditionArg = (ConditionArg) valueForBinding(CONDITION_ARG_KEY);

            if (_conditionArg != null) {
                // Fills in a default only the first time the argument is read after a cache reset,
                // so a value the user has already chosen is never overwritten.
                initializeConditionArgIfNecessary(_conditionArg, descriptor());
            }
        }
        return _conditionArg;
    }

    private void initializeConditionArgIfNecessary(ConditionArg conditionArg,
                                                   ConditionArgDescriptor descriptor) {
        // Applies only to popup descriptors whose argument has no value yet, and only when the
        // descriptor names a default child; otherwise the value stays null.
        if (conditionArg.value() == null
                && descriptor instanceof AbstractQueryConditionDescriptor.PopupDescriptor) {
            ConditionArgDescriptor defaultChildDescriptor = ((AbstractQueryConditionDescriptor.PopupDescriptor) descriptor).defaultChildDescriptor();
            if (defaultChildDescriptor != null) {
                conditionArg.setValue(defaultChildDescriptor.storablePopupValue());
            }
        }
    }

    /**
     * Returns the existing next argument when there is one; otherwise it creates one at the
     * following display index (0 gives 1) and links it to the same condition from both sides.
     */
    public ConditionArg nextConditionArg() {
        ConditionArg nextArg = conditionArg().nextConditionArg();
        if (nextArg == null) {
            nextArg = new ConditionArg();
            nextArg.setDisplayIndex(conditionArg().displayIndex().intValue() + 1);

            QualifierCondition condition = conditionArg().condition();
            condition.addToConditionArgs(nextArg);
            nextArg.setCondition(condition);
        }
        return nextArg;
    }

    public ConditionArgDescriptor childDescriptor() {
        if (_childDescriptor == null) {
            ConditionArg conditionArg = conditionArg();
            ConditionArgDescriptor descriptor = descriptor();
            // Derived from the argument's current value and cached until it is set again or the next render.
            _childDescriptor = descriptor.childDescriptorForValue(conditionArg.value());
        }
        return _childDescriptor;
    }

    public void setChildDescriptor(ConditionArgDescriptor newChildDescriptor) {
        // The previous child is read before the value changes, because childDescriptor() derives
        // it from the current value and would otherwise return the new choice.
        ConditionArgDescriptor prevChildDescriptor = childDescriptor();

        Object newValue = newChildDescriptor == null
                ? null : newChildDescriptor.storablePopupValue();
        ConditionArg conditionArg = conditionArg();
        conditionArg.setValue(newValue);
        // Clears the cache so the next childDescriptor() call derives the child from the value
        // just stored.
        _childDescriptor = null;

        // update QualifierCondition.forCustomField if necessary
        if (newChildDescriptor != null
                && newChildDescriptor.isForCustomField() != null) {

            // A descriptor that states a custom-field flag sets the condition's flag to 1 or 0.
            // When no descriptor is chosen, or it states no flag, only the first argument (display
            // index 0) resets the flag to 0, and later arguments leave it unchanged.
            if (newChildDescriptor.isForCustomField()) {
                conditionArg.condition().setForCustomField( new Integer(1) );
            } else {
                conditionArg.condition().setForCustomField( new Integer(0) );
            }

        } else if (conditionArg.displayIndex().intValue() == 0) {
            conditionArg.condition().setForCustomField( new Integer(0) );
        }

        // if the saved child descriptor is not the same type as the newly selected child
        // descriptor, then there is no need to persist any subsequent query args, since
        // they will no longer be displayed
        if (prevChildDescriptor == null
            || newChildDescriptor == null
            || !prevChildDescriptor.acceptsSameValueType(newChildDescriptor)) {
            // A null on either side also counts as a type change, so clearing the selection
            // removes the following arguments as well.
            ConditionArg oldNextArg = conditionArg.nextConditionArg();
            ConditionArgHelper.deleteConditionArgAndChildren(oldNextArg);
        }
    }

    public NSArray<ConditionArgDescriptor> childDescriptors() {
        if (_childDescriptors == null) {
            // textValue holds the stored values joined by ";", for example "12;40", which the
            // descriptor turns back into descriptors.
            String pks = conditionArg().textValue();
            _childDescriptors = descriptor().childDescriptorsForDelimitedStr(pks);
        }
        return _childDescriptors;
    }

    public void setChildDescriptors(NSArray<ConditionArgDescriptor> descriptors) {
        NSArray<String> pks = new NSMutableArray();
        for (ConditionArgDescriptor descriptor : descriptors) {
            // Each storable popup value must be a String here, or the cast fails. Two descriptors
            // with values "12" and "40" are stored as "12;40".
            String primaryKey = (String) descriptor.storablePopupValue();
            pks.add(primaryKey);
        }
        conditionArg().setTextValue(
                CollectionUtils.toDelimitedString(pks, ";"));
        // Clears the cache so the next childDescriptors() call re-parses the text just stored.
        _childDescriptors = null;
    }

    public ProblemType selectedProblemType() {
        return conditionArg().entityValue(
                ProblemType.class, "problemTypeId");
    }

    public void setSelectedProblemType(ProblemType selectedProblemType) {
        conditionArg().setValue(selectedProblemType);
    }

    public HelpdeskUser currentUser() {
        if (_currentUser == null) {
            _currentUser = ((Session) session()).currentUser();
        }
        return _currentUser;
    }

    public Format decimalFormatter() {
        // The formatter comes from the current user's provider with the descriptor's scale, so the
        // number of decimal places follows the field definition.
        TimeZoneProvider timeZoneProvider =
                currentUser().timeZoneProvider();
        int scaleForNumberType = descriptor().scaleForNumberType();
        Format formatter =
                timeZoneProvider.decimalFormatter(scaleForNumberType);
        return formatter;
    }

    public Object decimalValue() {
        return conditionArg().decimalValue();
    }

    public void setDecimalValue(Object val) {
        // The submitted value is converted to BigDecimal by NumberHelper before it is stored.
        conditionArg().setDecimalValue(NumberHelper.objectToBigDecimal(val));
    }

    public int multiselectSize() {
        NSArray<? extends ConditionArgDescriptor> popupList = descriptor().popupList();
        int multiselectSize;
        if (MDSUtils.isEmptyOrNullArray(popupList)) {
            multiselectSize = MIN_MULTISELECT_SIZE;
        } else {
            int count = popupList.count();
            // Integer division by 3, then clamped: 7 choices give 2, which is raised to 3; 20 give
            // 6; 45 give 15, which is lowered to 10.
            multiselectSize = count / 3;
            if (multiselectSize < MIN_MULTISELECT_SIZE) {
                multiselectSize = MIN_MULTISELECT_SIZE;
            } else if (multiselectSize > MAX_MULTISELECT_SIZE) {
                multiselectSize = MAX_MULTISELECT_SIZE;
            }
        }
        return multiselectSize;
    }
}
