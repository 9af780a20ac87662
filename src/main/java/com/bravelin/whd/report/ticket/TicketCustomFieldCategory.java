/*
 * Groups report tickets by the value of one custom field. For each non-empty option of the field
 * definition it builds a category item whose qualifier matches that option, then adds one last
 * item for tickets with no value. The definition is kept by id, and the object itself is
 * transient, so it is fetched again lazily through the report's editing context, or through a
 * private context when no report is set. createCategoryItems needs both a report and a definition
 * it can resolve, and throws if either is missing.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

public class TicketCustomFieldCategory extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private Number _customFieldDefId;
    /**
     * Not serialized; after deserialization it is null and _customFieldDefinition re-fetches it
     * from _customFieldDefId.
     */
    private transient CustomFieldDefinition _customFieldDef;
    
    private EOEditingContext _ec;
    /**
     * The report's context wins on every call; the private "report" context is created once and
     * used only while no report is attached.
     */
    private EOEditingContext _ec() {
        if (this.report() != null) return this.report().editingContext();
        if (_ec == null) {
            _ec = MDSEditingContext.newEditingContext("report");
        }
        return _ec;
    }
    
    public TicketCustomFieldCategory() {
    }
    
    public TicketCustomFieldCategory(CustomFieldDefinition customFieldDef) {
        _customFieldDefId = customFieldDef.id();
        _customFieldDef = customFieldDef;
    }
    
    public TicketCustomFieldCategory(Report report, HelpdeskUser currentUser, CustomFieldDefinition customFieldDef,
    NSDictionary<String,String> translationDict) {
        super(report, currentUser, translationDict);
        _customFieldDefId = customFieldDef.id();
        _customFieldDef = customFieldDef;
    }
    
    public Number customFieldDefinitionId() { return _customFieldDefId; }
    
    /**
     * Throws if no id is known. If the fetch finds no row, null is returned and the cache stays
     * empty, so the next call fetches again.
     */
    private CustomFieldDefinition _customFieldDefinition() {
        if (_customFieldDef == null) {
            if (_customFieldDefId == null) throw new RuntimeException("INTERNAL ERROR: "
                + "TicketCustomFieldCategory has no custom field definition id.");
            NSDictionary bindings = new NSDictionary(_customFieldDefId, "id");
            NSArray results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this._ec(),
                "CustomFieldDefinition", "CustomFieldDefinitions", bindings);
            if (results.count() > 0) {
                _customFieldDef = (CustomFieldDefinition)results.objectAtIndex(0);
            }
        }
        return _customFieldDef;
    }
    
    @Override
    public String name() {
        CustomFieldDefinition def = _customFieldDefinition();
        // A definition that no longer exists gives a placeholder label instead of an exception.
        return (def == null) ? "[Unrecognized custom field]" : def.label();
    }
    
    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        // Equal only when the inherited check passes and both carry the same non-null definition
        // id; a null id never compares equal, not even to the same object.
        if (super.equals(object)) {
            equals = (customFieldDefinitionId() != null) &&
                customFieldDefinitionId().equals(((TicketCustomFieldCategory)object).customFieldDefinitionId());
        }
        return equals;
    }
    
    @Override
    public int categoryId() { return 111; }
    
    @Override
    public int sqlFetchPriority() { return 0; }
    
    @Override
    protected NSArray createCategoryItems() {
        Report report = this.report();
        if (report == null) throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems" +
            " without setting report for category " + this);
        CustomFieldDefinition def = this._customFieldDefinition();
        if (def == null) throw new RuntimeException("INTERNAL ERROR: Attempt to create " +
            "TicketCustomFieldCategory with null custom field definition id.");
        report.subscriber();
        Number displayOrder = def.displayOrder();
        String customFieldHandlerKey;
        // The key path depends on where the field lives. With display order 3, a ticket field
        // gives "customFieldHandler.custom3" and a client field gives
        // "clientReporter.customFieldHandler.custom3".
        if (CustomFieldDefinitionAccessor.TICKET_TYPE.equals(def.type())) {
            customFieldHandlerKey = "customFieldHandler";
        } else if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(def.type())) {
            customFieldHandlerKey = "clientReporter.customFieldHandler";
        } else if (CustomFieldDefinitionAccessor.LOCATION_TYPE.equals(def.type())) {
            customFieldHandlerKey = "location.customFieldHandler";
        } else {
            String ticketLbl = this.translationDict().objectForKey("lbl.ticket");
            throw new RuntimeException("INTERNAL ERROR: Unsupported custom field type for " + ticketLbl + " report: "
                + def.type() + " (" + def.label() + ")");
        }
        String customFieldKey = customFieldHandlerKey + "." + "custom" + displayOrder;
        // Display styles without options yield no option items, which leaves only the Unassigned
        // item.
        NSArray options = (def.displayStyleRequiresOptions()) ? def.optionsArray() : new NSArray();
        NSMutableArray catItems = new NSMutableArray();
        for (Enumeration objEnum = options.objectEnumerator(); objEnum.hasMoreElements(); ) {
            String option = (String)objEnum.nextElement();
            // Blank options are skipped, so they never become a category of their own.
            if (MDSUtils.isEmptyOrNullString(option)) continue;
            String qualFormatStr;
            NSArray qualArgs;
            // Option values are passed as bound arguments so quotes in them cannot break the qualifier format
            if (def.isCheckBoxType()) {
                // Checkbox values are matched as a "; "-separated list. For option "A" the four
                // patterns "A", "A;*", "*; A;*" and "*; A" match it as the whole value, or as the
                // first, a middle or the last entry.
                qualFormatStr = "(" + customFieldKey + " = %@) or (" + customFieldKey + " like %@)" +
                    " or (" + customFieldKey + " like %@) or (" + customFieldKey + " like %@)";
                qualArgs = new NSArray(new Object[] {option, option + ";*", "*; " + option + ";*", "*; " + option});
            } else {
                qualFormatStr = customFieldKey + " = %@";
                qualArgs = new NSArray(option);
            }
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(qualFormatStr, qualArgs);
            // The item key joins the category id, the definition id and the option, for example
            // "111_42_Red" for definition 42.
            catItems.addObject(new CategoryItem(report, this, option, option, qual,
                this.categoryId()+"_"+def.id()+"_"+option));
        }
        // Then add a special category 'unassigned'
        String emptyQualExp = "(" + customFieldKey + " = nil) or (" + customFieldKey + " = '')";
        // Has a null value and the key suffix -1, and matches tickets whose field is nil or an
        // empty string.
        catItems.addObject(new CategoryItem(report, this, null, "Unassigned",
            EOQualifier.qualifierWithQualifierFormat(emptyQualExp, null),
            this.categoryId() + "_" + def.id() + "_" + new Integer(-1)));
        return catItems;
    }

}
