/*
 * Supplies, for each kind of helpdesk entity, the custom field definitions that apply to it. Each
 * accessor reads the sorted definitions for its preference and entity-type code from
 * CustomFieldDefinitionsCache, then narrows them through optional filters. The abstract base holds
 * the preference and the filter pipeline. Each nested subclass supplies a type code and entity
 * names, and some override the handler, bindings or column-set hooks. Ticket filtering joins a
 * problem-type subset and a status-type subset into one distinct list, and task elements reuse the
 * ticket definitions and the problem-type rule.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public abstract class CustomFieldDefinitionAccessor {
    /**
     * Entity-type codes. Each subclass returns one from entityType(), which becomes the cache
     * lookup key and the value compared with each definition's type in
     * sortedCustomFieldDefsForType.
     */
    public static final Integer ASSET_TYPE         = new Integer(1);
    public static final Integer CLIENT_TYPE        = new Integer(2);
    public static final Integer LOCATION_TYPE      = new Integer(3);
    public static final Integer TICKET_TYPE        = new Integer(4);
    public static final Integer DEPARTMENT_TYPE    = new Integer(5);
    public static final Integer PO_TYPE            = new Integer(6);
    public static final Integer TASK_ELEMENT_TYPE  = new Integer(7);
    public static final Integer PART_TYPE          = new Integer(8);

    /**
     * Shared by every subclass. The static filter helpers log the exceptions they swallow here
     * before falling back to the unfiltered list.
     */
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldDefinitionAccessor.class);

    /**
     * Set once by the constructor and read by definitions() on every call, so an accessor is tied
     * to one preference for its lifetime.
     */
    Preference preference;

    public CustomFieldDefinitionAccessor(Preference preference) {
        this.preference = preference;
    }

    protected Preference preference() {
        return preference;
    }

    /**
     * Reads from the cache with entityType() as the key. The base entityType() returns null, so a
     * subclass must override it to get its own definitions; every nested subclass here does.
     */
    public NSArray<CustomFieldDefinition> definitions() {
        return CustomFieldDefinitionsCache.sortedDefinitionsForPreferenceAndType(preference, entityType());
    }

    /**
     * Filters run in a fixed order: handler, then bindings, then user visibility, each skipped
     * when its argument is null. With all three null the cached list comes back as is. For a
     * ticket handler plus a user, the list is first cut to the ticket's problem-type and
     * status-type fields, then to those the user may see.
     */
    public NSArray<CustomFieldDefinition> definitionsFilteredForUserHandlerAndBindings(HelpdeskUser user,
            CustomFieldHandler handler, NSDictionary<String, Object> bindings) {
        NSArray<CustomFieldDefinition> definitions = definitions();
        if (handler != null) {
            definitions = definitionsFilteredForHandler(definitions, handler);
        }
        if (bindings != null) {
            definitions = definitionsFilteredForBindings(definitions, bindings);
        }
        if (user != null) {
            definitions = definitionsFilteredForUser(definitions, user);
        }
        return definitions;
    }
    
    /**
     * Default for accessors without column sets. Subclasses that return true from
     * isColumnSetSupportImplemented override this to return the tech's own column set.
     */
    public ColumnSet columnSetForTech(Tech tech) {
        return null;
    }

    public boolean isColumnSetSupportImplemented() {
        return false;
    }
    
    /**
     * With column-set support, only the tech's selected definitions are used. They are re-filtered
     * to this entity's type and to non-deleted entries, sorted by displayOrder, then cut to those
     * visible to the tech; a null column set gives an empty array. Without support, every
     * definition visible to the tech is returned.
     */
    public NSArray<CustomFieldDefinition> selectedColumnDefinitionsForTech(Tech tech) {
        NSArray<CustomFieldDefinition> selectedFieldDefs = NSArray.EmptyArray;
        if (isColumnSetSupportImplemented()) {
            ColumnSet columnSet = columnSetForTech(tech);
            if (columnSet != null) {
                selectedFieldDefs = definitionsFilteredForUser(sortedCustomFieldDefsForType(columnSet.selectedCustomFieldDefs(), entityType()), tech);
            }
        } else {
            selectedFieldDefs = definitionsFilteredForUser(definitions(), tech);
        }
        return selectedFieldDefs;
    }

    /**
     * Null here. Subclasses return one of the type constants above, which definitions() and the
     * column-set path depend on.
     */
    public Number entityType() {
        return null;
    }

    /**
     * These four abstract name methods return fixed strings per subclass: the base entity name, a
     * lowercase label for the relation, the custom-field entity name and a plural display label.
     */
    public abstract String baseEntityName();

    public abstract String customFieldToBaseEntityRelationshipLabel();

    public abstract String customFieldEntityName();

    public abstract String customFieldEntitiesLabel();

    /**
     * Default handler filter, which leaves the list unchanged. Ticket, Asset and TaskElement
     * accessors override it to filter by the handler's entity.
     */
    protected NSArray<CustomFieldDefinition> definitionsFilteredForHandler(NSArray<CustomFieldDefinition> customFieldDefs, CustomFieldHandler handler) {
	return customFieldDefs;
    }

    /**
     * A null user returns the same array. Otherwise a new array keeps input order and holds only
     * definitions whose isVisibleForUser is true, so empty input gives an empty result.
     */
    protected NSArray<CustomFieldDefinition> definitionsFilteredForUser(NSArray<CustomFieldDefinition> customFieldDefs, HelpdeskUser aUser) {
        if (aUser == null) {
            return customFieldDefs;
        } else {
            NSMutableArray<CustomFieldDefinition> visibleDefs = new NSMutableArray();
            
            for (CustomFieldDefinition aDef : customFieldDefs) {
                if (aDef.isVisibleForUser(aUser)) {
                    visibleDefs.addObject(aDef);
                }
            }
            
            return visibleDefs;
        }
    }

    /**
     * Default bindings filter, used by every subclass that does not override it. It applies the
     * ticket rule: with no problem type bound the list passes through. With a problem type, a
     * missing status type adds nothing, because the status step yields empty for null. A binding
     * of the wrong class throws ClassCastException at the cast.
     */
    protected NSArray<CustomFieldDefinition> definitionsFilteredForBindings(NSArray<CustomFieldDefinition> customFieldDefs, NSDictionary<String,Object> bindings) {
        ProblemType problemType = (ProblemType)bindings.objectForKey(TicketAccessor.PROBLEM_TYPE_BINDING_KEY);
        StatusType statusType = (StatusType)bindings.objectForKey(TicketAccessor.STATUS_TYPE_BINDING_KEY);
        NSArray<CustomFieldDefinition> filteredDefs;
        if (problemType == null) {
            filteredDefs = customFieldDefs;
        } else {
            filteredDefs = TicketAccessor.defsFilteredForProblemTypeAndStatusType(customFieldDefs, problemType, statusType);
        }
        return filteredDefs;
    }
    
    /**
     * Builds the qualifier text from the type's string form, so type 4 gives "((type = 4) and
     * (deleted=0 or deleted=nil))". It keeps only non-deleted definitions of that type, then sorts
     * them ascending by displayOrder.
     */
    private static NSArray<CustomFieldDefinition> sortedCustomFieldDefsForType(NSArray<CustomFieldDefinition> customFieldDefs, Number type) {
        NSArray fieldDefsForType = EOQualifier.filteredArrayWithQualifier(customFieldDefs, EOQualifier.qualifierWithQualifierFormat("((type = " + type + ") and (deleted=0 or deleted=nil))", null));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(fieldDefsForType, 
                new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
    }
    
    /**
     * Ticket accessor. Its definitions depend on the ticket's problem type and status type,
     * whether taken from the handler's ticket or from bindings.
     */
    public static class TicketAccessor extends CustomFieldDefinitionAccessor {
        /**
         * Keys callers use in the bindings dictionary. The base bindings filter reads the same
         * keys through this class.
         */
        public static final String PROBLEM_TYPE_BINDING_KEY = "ProblemType";
        public static final String STATUS_TYPE_BINDING_KEY = "StatusType";
        
        public TicketAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return TICKET_TYPE;
        }

        public String baseEntityName() {
            return "JobTicket";
        }

        public String customFieldToBaseEntityRelationshipLabel() {
            return "ticket";
        }
        
        public String customFieldEntityName() {
            return "TicketCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Ticket Custom Fields";
        }

        @Override
        public boolean isColumnSetSupportImplemented() {
            return true;
        }
        
        /**
         * The handler's entity must be a JobTicket, or the cast throws. The ticket's current
         * problem type and status type pick the subset.
         */
        protected NSArray<CustomFieldDefinition> definitionsFilteredForHandler(NSArray<CustomFieldDefinition> customFieldDefs, CustomFieldHandler handler) {
            JobTicket ticket = (JobTicket)handler.entity();
            return defsFilteredForProblemTypeAndStatusType(customFieldDefs, ticket.problemtype(), ticket.statustype());
        }

        /**
         * Same rule as the base version, read with this class's own keys. A bound status type
         * matters only when a problem type is also bound.
         */
        protected NSArray<CustomFieldDefinition> definitionsFilteredForBindings(NSArray<CustomFieldDefinition> customFieldDefs, NSDictionary<String,Object> bindings) {
            ProblemType problemType = (ProblemType)bindings.objectForKey(PROBLEM_TYPE_BINDING_KEY);
            StatusType statusType = (StatusType)bindings.objectForKey(STATUS_TYPE_BINDING_KEY);
            NSArray<CustomFieldDefinition> filteredDefs;
            if (problemType == null) {
                filteredDefs = customFieldDefs;
            } else {
                filteredDefs = defsFilteredForProblemTypeAndStatusType(customFieldDefs, problemType, statusType);
            }
            return filteredDefs;
        }

        @Override
        public ColumnSet columnSetForTech(Tech tech) {
            return tech.ticketColumnSet();
        }
        
        /**
         * A null problem type gives an empty list. A specificCustomFields value of 1 keeps only
         * definitions also in the problem type's own list, and 2 keeps none. Any other value, null
         * included, keeps all. If anything throws, the error is logged and the input comes back
         * unfiltered.
         */
        protected static NSArray<CustomFieldDefinition> ticketCustomFieldDefsFilteredForProblemType(NSArray<CustomFieldDefinition> customFieldDefs, ProblemType problemType) {
            try {
                NSArray<CustomFieldDefinition> filteredCustomFieldDefs;
                if (problemType == null) {
                    filteredCustomFieldDefs = NSArray.EmptyArray;  
                } else if (new Integer(1).equals(problemType.specificCustomFields())) {
                    filteredCustomFieldDefs = MDSUtils.eoArrayByIntersectingEOArrays(customFieldDefs, problemType.customFieldDefinitions());
                } else if (new Integer(2).equals(problemType.specificCustomFields())) {
                    filteredCustomFieldDefs = NSArray.EmptyArray;
                } else {
                    filteredCustomFieldDefs = customFieldDefs;
                }
                return filteredCustomFieldDefs;    
            } catch (Exception e) {
                _logger.error("Error while attempting to filter custom fields:", e);
                return customFieldDefs;
            }
        }

        /**
         * A null status type gives an empty list. SPECIFIC_CUSTOM_FIELDS intersects with the
         * status type's own definitions, and NO_CUSTOM_FIELDS gives none. Any other value throws.
         */
        protected static NSArray<CustomFieldDefinition> ticketCustomFieldDefsFilteredForStatusType(NSArray<CustomFieldDefinition> customFieldDefs, StatusType statusType) {
            try {
                NSArray<CustomFieldDefinition> filteredCustomFieldDefs;
                if (statusType == null) {
                    filteredCustomFieldDefs = NSArray.EmptyArray;  
                } else if (StatusType.SPECIFIC_CUSTOM_FIELDS.equals(statusType.additionalCustomFields())) {
                    NSArray<CustomFieldDefinition> statusTypeDefs = statusType.customFieldDefinitions();
                    filteredCustomFieldDefs = MDSUtils.eoArrayByIntersectingEOArrays(customFieldDefs, statusTypeDefs);
                } else if (StatusType.NO_CUSTOM_FIELDS.equals(statusType.additionalCustomFields())) {
                    filteredCustomFieldDefs = NSArray.EmptyArray;
                } else {
                    // Thrown inside the try, so it is caught below, logged, and turned into the
                    // full unfiltered list rather than reaching the caller.
                    throw new IllegalStateException("Unrecognized entry for 'Additional Activated Custom Fields' for status type '" + statusType.statusTypeName() + "': " + statusType.additionalCustomFields());
                }
                return filteredCustomFieldDefs;    
            } catch (Exception e) {
                _logger.error("Error while attempting to filter custom fields:", e);
                return customFieldDefs;
            }
        }

        /**
         * Both filters start from the same input, and their results are joined without duplicates.
         * Example: input {A,B,C}, a problem type specific to {A} and a status type specific to
         * {B,C}, gives A, B and C once each. A null status type means only the problem-type subset
         * is shown.
         */
        protected static NSArray<CustomFieldDefinition> defsFilteredForProblemTypeAndStatusType(NSArray<CustomFieldDefinition> customFieldDefs, ProblemType problemType, StatusType statusType) {
            NSArray<CustomFieldDefinition> problemTypeDefs = ticketCustomFieldDefsFilteredForProblemType(customFieldDefs, problemType);
            NSArray<CustomFieldDefinition> statusTypeDefs = ticketCustomFieldDefsFilteredForStatusType(customFieldDefs, statusType);
            return MDSUtils.arrayByJoiningDistinctObjectsFromArrays(problemTypeDefs, statusTypeDefs);
        }
    } // class TicketAccessor

    /**
     * Client accessor with column-set support through the tech's client column set. It keeps the
     * default handler filter and the ticket-key bindings filter.
     */
    public static class ClientAccessor extends CustomFieldDefinitionAccessor {
        public ClientAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return CLIENT_TYPE;
        }

        public String baseEntityName() {
            return "Client";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "client";
        }

        public String customFieldEntityName() {
            return "ClientCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Client Custom Fields";
        }

        @Override
        public boolean isColumnSetSupportImplemented() {
            return true;
        }
        
        @Override
        public ColumnSet columnSetForTech(Tech tech) {
            return tech.clientColumnSet();
        }
    } // class ClientAccessor

    /**
     * Asset accessor. Definitions depend on the asset type, taken from the asset's model or from
     * bindings, and column sets come from the tech's asset column set.
     */
    public static class AssetAccessor extends CustomFieldDefinitionAccessor {
        /**
         * Bindings key this accessor reads. Ticket keys are ignored, because this class overrides
         * the bindings filter.
         */
        public static final String ASSET_TYPE_BINDING_KEY = "AssetType";

        public AssetAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return ASSET_TYPE;
        }

        public String baseEntityName() {
            return "Asset";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "asset";
        }

        public String customFieldEntityName() {
            return "AssetCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Asset Custom Fields";
        }

        @Override
        public boolean isColumnSetSupportImplemented() {
            return true;
        }
        
        @Override
        protected NSArray<CustomFieldDefinition> definitionsFilteredForHandler(NSArray<CustomFieldDefinition> customFieldDefs, CustomFieldHandler handler) {
            NSArray<CustomFieldDefinition> definitions = customFieldDefs;
            Asset asset = (Asset)handler.entity();
            Model model = asset.model();
            if (model != null) {
                AssetType assetType = model.assettype();
                definitions = assetCustomFieldDefsFilteredForAssetType(definitions, assetType);
            }
            return definitions;
        }
        
        /**
         * When no asset type is bound the list is returned unchanged, so bindings without this key
         * do not filter.
         */
        protected NSArray<CustomFieldDefinition> definitionsFilteredForBindings(NSArray<CustomFieldDefinition> customFieldDefs, NSDictionary<String,Object> bindings) {
            AssetType assetType = (AssetType)bindings.objectForKey(ASSET_TYPE_BINDING_KEY);
            if (assetType != null) {
                customFieldDefs = assetCustomFieldDefsFilteredForAssetType(customFieldDefs, assetType);
            }
            return customFieldDefs;
        }
        
        @Override
        public ColumnSet columnSetForTech(Tech tech) {
            return tech.assetColumnSet();
        }
        
        /**
         * A null asset type gives an empty list. A specificCustomFields value of 1 intersects with
         * the asset type's own definitions, and every other value keeps all. An exception is
         * logged and the input is returned.
         */
        protected static NSArray<CustomFieldDefinition> assetCustomFieldDefsFilteredForAssetType(NSArray<CustomFieldDefinition> customFieldDefs, AssetType assetType) {
            try {
                NSArray<CustomFieldDefinition> filteredCustomFieldDefs;
                if (assetType == null) {
                    filteredCustomFieldDefs = NSArray.EmptyArray;  
                } else if (new Integer(1).equals(assetType.specificCustomFields())) {
                    filteredCustomFieldDefs = MDSUtils.eoArrayByIntersectingEOArrays(customFieldDefs, assetType.customFieldDefinitions());
                } else {
                    filteredCustomFieldDefs = customFieldDefs;
                }
                return filteredCustomFieldDefs;    
            } catch (Exception e) {
                _logger.error("Error while attempting to filter custom fields:", e);
                return customFieldDefs;
            }
        }
    } // class AssetAccessor

    /**
     * Department accessor with no column-set support, so selectedColumnDefinitionsForTech returns
     * every department definition visible to the tech.
     */
    public static class DepartmentAccessor extends CustomFieldDefinitionAccessor {
        public DepartmentAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return DEPARTMENT_TYPE;
        }

        public String baseEntityName() {
            return "Department";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "department";
        }

        public String customFieldEntityName() {
            return "DepartmentCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Department Custom Fields";
        }
    } // class DepartmentAccessor

    /**
     * Location accessor that keeps all base defaults; only its type code and names differ.
     */
    public static class LocationAccessor extends CustomFieldDefinitionAccessor {
        public LocationAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return LOCATION_TYPE;
        }

        public String baseEntityName() {
            return "Location";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "location";
        }

        public String customFieldEntityName() {
            return "LocationCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Location Custom Fields";
        }
    } // class LocationAccessor

    /**
     * Purchase-order accessor that keeps all base defaults; only its type code and names differ.
     */
    public static class POAccessor extends CustomFieldDefinitionAccessor {
        public POAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return PO_TYPE;
        }

        public String baseEntityName() {
            return "PurchaseOrder";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "purchase order";
        }

        public String customFieldEntityName() {
            return "POCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Purchase Order Custom Fields";
        }
    } // class POAccessor

    /**
     * Task-element accessor. It draws from the ticket definitions but reports its own type code
     * and entity names.
     */
    public static class TaskElementAccessor extends CustomFieldDefinitionAccessor {
        public TaskElementAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return TASK_ELEMENT_TYPE;
        }

        public String baseEntityName() {
            return "TaskElement";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "task element";
        }

        public String customFieldEntityName() {
            return "TaskElementCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Task Element Custom Fields";
        }

        /**
         * Applies only the problem-type rule, with no status step. A task element with a null
         * problem type therefore gets an empty list, and the handler's entity must be a
         * TaskElement.
         */
        protected NSArray<CustomFieldDefinition> definitionsFilteredForHandler(NSArray<CustomFieldDefinition> customFieldDefs, CustomFieldHandler handler) {
            TaskElement taskElement = (TaskElement)handler.entity();
            return TicketAccessor.ticketCustomFieldDefsFilteredForProblemType(customFieldDefs, taskElement.problemtype());
        }
        
        /**
         * entityType() still returns TASK_ELEMENT_TYPE, so only this list switches to the ticket
         * code. Without column-set support, selectedColumnDefinitionsForTech also draws from these
         * ticket definitions.
         */
        @Override
        public NSArray<CustomFieldDefinition> definitions() {
            // task elements use the ticket definitions
            return CustomFieldDefinitionsCache.sortedDefinitionsForPreferenceAndType(preference(), TICKET_TYPE);
        }
    } // class TaskElementAccessor

    /**
     * Part accessor that keeps all base defaults; only its type code and names differ.
     */
    public static class PartAccessor extends CustomFieldDefinitionAccessor {
        public PartAccessor(Preference preference) {
            super(preference);
        }

        public Number entityType() {
            return PART_TYPE;
        }

        public String baseEntityName() {
            return "Part";
        }
        
        public String customFieldToBaseEntityRelationshipLabel() {
            return "part";
        }

        public String customFieldEntityName() {
            return "PartCustomField";
        }

        public String customFieldEntitiesLabel() {
            return "Part Custom Fields";
        }
    } // class PartAccessor

} // CustomFieldDefinitionAccessor
