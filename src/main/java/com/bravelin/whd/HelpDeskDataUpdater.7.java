package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSRange;
import com.brimemex.foundation.NSTimestamp;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;
import java.util.Enumeration;
import org.apache.log4j.Logger;

public class HelpDeskDataUpdater extends MDSDataUpdater {
    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

    /**
     * Initializes the custom field records of the accessor's base entity in batches of 1000,
     * reporting progress through status.
     */
    private void _createUnlimitedCustomFieldRecordsForAccessor(CustomFieldDefinitionAccessor accessor) {
        accessor.entityType();
        String entityName = accessor.baseEntityName();
        try {
            
            TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
            
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                    
                    status.setStatus("Enabling unlimited " + accessor.customFieldEntitiesLabel().toLowerCase() + "...");
                    
                    // Only rows that are not deleted (deleted is 0 or nil), have a subscriber and
                    // still have a nil initializedCustomFields are fetched.
                    EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat("((deleted=0) or (deleted=nil)) and initializedCustomFields=nil and not (subscriberId = nil)", null);
                    NSArray _objects = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));
                    
                    final int OBJECTS_PER_BATCH = 1000;
                    
                    int lastIdx = 0;
                    int objectCount = _objects.count();
                    // Progress counts objects across all batches, so currentCount reaches
                    // stopCount after the last batch.
                    status.stopCount = objectCount;
                    while (lastIdx < objectCount) {
                        // The last batch takes whatever is left. With 2500 objects the ranges are
                        // 0-1000, 1000-2000 and 2000-2500.
                        int objectCountThisBatch = Math.min(OBJECTS_PER_BATCH, objectCount - lastIdx);
                        final NSRange _range = new NSRange(lastIdx, objectCountThisBatch);
                        _logger.info("Enabling unlimited " + accessor.customFieldEntitiesLabel().toLowerCase() + " for " + lastIdx + "-" + (lastIdx + objectCountThisBatch) + " of " + objectCount + " objects...");
                    
                        // Each batch runs in its own temporary editing context and is saved on its
                        // own, so one context never holds every object; if a later batch throws,
                        // batches already saved stay in the database.
                        TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
                            public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                // The fetched objects belong to the outer context, so they are
                                // brought into this batch's context, where ec.saveChanges() below
                                // saves the changes made to them.
                                NSArray curObjects = EOUtilities.localInstancesOfObjects(ec, _objects.subarrayWithRange(_range));
                                Enumeration objEnum = curObjects.objectEnumerator();
                                while (objEnum.hasMoreElements()) {
                                    CustomFieldsContainer container = (CustomFieldsContainer)objEnum.nextElement();
                                    try {
                                        CustomFieldHandler handler = container.customFieldHandler();
                                        // called for its side effect of initializing the object's custom field records
                                        @SuppressWarnings("unused")
                                        NSArray writeableFields = handler.writableCustomFieldsFilteredForUser(null);
                                    }
                                    catch (RuntimeException e) {
                                        _logger.error("ERROR while updating " + entityName + " custom fields (object = " + container + "): " + e, e);
                                        // Rethrowing ends this batch before its save and skips all
                                        // remaining batches.
                                        throw e;
                                    }
                                    status.currentCount++;
                                }
                                _logger.info("  Saving changes to database...");
                                ec.saveChanges();
                            }
                        });
                        lastIdx += objectCountThisBatch;
                        // free memory between batches
                        System.gc();
                    }
                }
            });
            
            System.gc();
        }
        catch (Throwable t) {
            // RuntimeExceptions pass through unchanged. Any other Throwable is wrapped, and the
            // original is kept as the cause.
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            else {
                throw new RuntimeException(MDSUtils.beautifiedMessageForThrowable(t), t);
            }
        }
    }

    /**
     * Copies the old custom1Attribute to custom4Attribute mappings into customFieldAttributesDict.
     * Each is keyed by the id string of the definition with the same client label. A mapping is
     * dropped when the attribute, its old label or a matching definition is missing.
     */
    private void _migrateLdapConnectionCustomFieldMappings(LdapConnection lc) {
        if (lc == null) {
            _logger.warn("Encountered NULL ldap connection in fetch results while migrating custom field " + " mappings.");
            return;
        }
        if (lc.subscriber() == null) {
            _logger.info("Encountered null subscriber for ldap connection '" + lc.displayName() + "'.");
            // In hosted mode a missing subscriber aborts the migration; otherwise subscriber 1 is
            // assigned.
            if (AppProperties.isHosted()) {
                // this should never happen in a hosted environment
                throw new RuntimeException("Null subscriber encountered for LDAP connection '" + lc.displayName() + "'.");
            }
            // fall back to subscriber 1 for non-hosted installations
            Subscriber subscriber = (Subscriber)EOUtilities.objectWithPrimaryKey(ec, "Subscriber", new NSDictionary(new Integer(1), "id"));
            lc.setSubscriber(subscriber);
        }
        _logger.info("Updating LDAP connection '" + lc.displayName() + "' (subscriber " + lc.subscriber().id() + ") to use unlimited custom fields...");
        NSArray fieldDefs = lc.customFieldDefinitions();
        NSMutableDictionary mappings = lc.customFieldAttributesDict();
        // Index 0 reads custom1Attribute and clientCustom1Label; index 3 reads custom4Attribute
        // and clientCustom4Label.
        for (int oldCustomFieldIdx = 0; oldCustomFieldIdx < 4; oldCustomFieldIdx++) {
            String oldMapping = (String)lc.valueForKey("custom" + (oldCustomFieldIdx + 1) + "Attribute");
            if (oldMapping != null) {
                String oldLabel = (String)lc.preference().valueForKey("clientCustom" + (oldCustomFieldIdx + 1) + "Label");
                if (oldLabel != null) {
                    CustomFieldDefinition def = _customFieldDefinitionForLabel(oldLabel, fieldDefs);
                    if (def != null) {
                        // An existing mapping for the same definition id is replaced.
                        mappings.setObjectForKey(oldMapping, def.id().toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the first definition whose label equals the given one exactly, or null when none
     * matches or the label is null.
     */
    private CustomFieldDefinition _customFieldDefinitionForLabel(String label, NSArray customFieldDefs) {
        CustomFieldDefinition def = null;
        Enumeration objEnum = customFieldDefs.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            CustomFieldDefinition aDef = (CustomFieldDefinition)objEnum.nextElement();
            if (aDef.label().equals(label)) {
                def = aDef;
                break;
            }
        }
        return def;
    }

    /**
     * Indexed by the entity type's int value. Only 1, 2 and 4 have a prefix, and a value above 4
     * throws ArrayIndexOutOfBoundsException.
     */
    private String _fieldTypePrefixes[] = { null, "asset", "client", null, "ticket" };

    /**
     * Returns the old field numbers 1 to 4, ascending, whose "<prefix>CustomNEnabled" value is
     * above zero. For example, prefix "ticket" with N = 2 reads "ticketCustom2Enabled". The result
     * is empty when every value is nil or zero.
     */
    private NSArray _getActiveCustomFieldNumbersForType(Preference preference, Number entityType) {
        NSMutableArray attrs = new NSMutableArray();
        for (int i = 0; i < 4; i++) {
            String attrName = _fieldTypePrefixes[entityType.intValue()] + "Custom" + (i + 1);
            Number enabled = (Number)preference.valueForKey(attrName + "Enabled");
            if (enabled != null && enabled.intValue() > 0) {
                attrs.addObject(new Integer(i + 1));
            }
        }
        return attrs;
    }

    /**
     * Client visibility is always HIDE for types other than client and ticket; client and ticket
     * fields keep the old value.
     */
    private Number _newClientVisibilityForOldVisibilityAndType(Number oldVisibility, Number entityType) {
        Number newVisibility = Permission.HIDE;
        if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(entityType) || CustomFieldDefinitionAccessor.TICKET_TYPE.equals(entityType)) {
            //only changes relevant for tickets or client custom fields
            newVisibility = oldVisibility;
        }
        return newVisibility;
    }

    /**
     * For client and ticket fields, every value except REQUIRED becomes EDIT. Other types keep the
     * old value.
     */
    private Number _newTechVisibilityForOldVisibilityAndType(Number oldVisibility, Number entityType) {
        Number newVisibility = oldVisibility;
        if (CustomFieldDefinitionAccessor.CLIENT_TYPE.equals(entityType) || CustomFieldDefinitionAccessor.TICKET_TYPE.equals(entityType)) {
            //only changes relevant for tickets or client custom fields
            if (Permission.REQUIRED.equals(oldVisibility) == false) {
                newVisibility = Permission.EDIT;
            }
        }
        return newVisibility;
    }

    /**
     * Creates a definition for each enabled old numbered field whose label matches no existing
     * definition, so labels already converted get nothing new. New definitions are only inserted
     * into the preference's editing context; nothing is saved here.
     */
    private void _migrateCustomFieldDefsForPreferenceAndAccessor(Preference preference, CustomFieldDefinitionAccessor accessor) {
        Number entityType = accessor.entityType();
        _logger.info("Updating account '" + preference.whdLicenseName() + "' (subscriber " + preference.subscriber().id() + ") to enable unlimited " + accessor.customFieldEntitiesLabel() + "...");
        NSArray defs = accessor.definitions();
        // Display order continues after the existing definitions. With 3 definitions, the new ones
        // get 4, 5 and so on, in ascending old field number.
        int newFieldNumber = defs.count() + 1;
        NSArray activeCustomFieldNumbers = _getActiveCustomFieldNumbersForType(preference, entityType);
        Enumeration objEnum = activeCustomFieldNumbers.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Number fieldNum = (Number)objEnum.nextElement();
            String attrRoot = _fieldTypePrefixes[entityType.intValue()] + "Custom" + fieldNum;
            String customFieldLabel = (String)preference.valueForKey(attrRoot + "Label");
            // A nil label matches no definition, so a definition with a nil label is created.
            CustomFieldDefinition def = _customFieldDefinitionForLabel(customFieldLabel, defs);
            if (def == null) {
                // only fields whose label has no definition yet are created
                Number visibility = (Number)preference.valueForKey(attrRoot + "Enabled");
                String options = (String)preference.valueForKey(attrRoot + "Selections");
                CustomFieldDefinition newDef = (CustomFieldDefinition)EOUtilities.createAndInsertInstance(preference.editingContext(), "CustomFieldDefinition");
                newDef.setType(entityType);
                newDef.setPreference(preference);
                preference.addToCustomFieldDefs(newDef);
                newDef.setDisplayOrder(new Integer(newFieldNumber++));
                newDef.setLabel(customFieldLabel);
                newDef.setClientVisibility(_newClientVisibilityForOldVisibilityAndType(visibility, entityType));
                newDef.setTechVisibility(_newTechVisibilityForOldVisibilityAndType(visibility, entityType));
                newDef.setCreationTime(new NSTimestamp());
                newDef.setOptions(options);
                newDef.setOldCustomFieldNumber(fieldNum);
            }
        }
        // clear so that next acccessor.definitions list will include new guys
        CustomFieldDefinitionsCache.clear();
    }

    private MDSProgressStatus status = new MDSProgressStatus();

    /**
     * Every update method calls this directly, so it must be set before any of them runs.
     */
    private EOEditingContext ec = null;

    /**
     * For each preference, this links its subscriber to it. When the preference has no e-mail
     * account, it creates a default one from the old mail settings. It also gives each tech group
     * from the subscriber's "Unlocked" fetch that lacks an account an empty account.
     */
    public void updateDataToVersion7_3_0_5() {

        _logger.info("Updating to version 7.3.0.5");

        status.setStatus("Enabling e-mail accounts for tech groups...");

        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();
        Enumeration prefEnum = preferences.objectEnumerator();
        while (prefEnum.hasMoreElements()) {
            Preference aPreference = (Preference)prefEnum.nextElement();
           
            // EOUtilities.objectWithPrimaryKey throws when no subscriber has this id.
            Subscriber aSubscriber = (Subscriber)EOUtilities.objectWithPrimaryKey(ec, "Subscriber", new NSDictionary(aPreference.subscriberId(), "id"));
            aSubscriber.setPreference(aPreference);

            // create a default e-mail account from the preference's mail settings
            if (aPreference.emailAccount() == null) {
                EmailAccount defaultAccount = new EmailAccount();
                ec.insertObject(defaultAccount);
                defaultAccount.setSubscriber(aSubscriber);
                defaultAccount.setEmailEnabled(aPreference.emailTicketsEnabled());
                defaultAccount.setMailTicketsEmail(aPreference.oldMailTicketsEmail());
                defaultAccount.setEmailHost(aPreference.mailTicketsHost());
                defaultAccount.setUserName(aPreference.mailTicketsAccount());
                defaultAccount.setPasswordDES(aPreference.mailTicketsPassword());
                defaultAccount.setMailTicketsProtocol(aPreference.mailTicketsProtocol());
                
                // Since each email account is associated with a problem type, we connect it up to the sample problem
                ERXAndQualifier defaultRequestTypeQualifier = ERXQ.equals("problemTypeName", "Sample Problem").and(ERXQ.equals("subscriber", aSubscriber));
                NSArray<ProblemType> requestTypes = MDSDatabaseUtils.objectsMatchingQualifier(ec, ProblemType.class, defaultRequestTypeQualifier);
                
                // Exactly one "Sample Problem" type per subscriber is required. None or several
                // aborts the update for all remaining preferences.
                if (MDSUtils.isEmptyOrNullArray(requestTypes)) {
                    throw new RuntimeException("No Sample problem type could be found in the DB");
                }
     

              // More than one sample problem? got a duplicate problem
                if (requestTypes.size() > 1) {
                   throw new RuntimeException("More than one sample problem type was found in the DB");
                }

                 ProblemType sampleRequestType = (ProblemType) requestTypes.lastObject();
                 defaultAccount.setProblemType(sampleRequestType);
                saveChangesIgnoringExceptions(ec);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultAccount, "emailAccount");
                saveChangesIgnoringExceptions(ec);
            }
            
            // The "Unlocked" fetch specification is bound to this preference's subscriber, so only
            // that subscriber's tech groups are visited.
            NSArray techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TechGroup", "Unlocked", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
            Enumeration techGroupEnum = techGroups.objectEnumerator();
            while (techGroupEnum.hasMoreElements()) {
                TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
                if (aTechGroup.emailAccount() == null) {
                    EmailAccount emailAccount = new EmailAccount();
                    ec.insertObject(emailAccount);
                    emailAccount.setSubscriber(aSubscriber);
                    saveChangesIgnoringExceptions(ec);
                    // The relationship is set from both sides, with key "techgroup" on the account
                    // and "emailAccount" on the group.
                    emailAccount.addObjectToBothSidesOfRelationshipWithKey(aTechGroup, "techgroup");
                    aTechGroup.addObjectToBothSidesOfRelationshipWithKey(emailAccount, "emailAccount");
                    saveChangesIgnoringExceptions(ec);
                }
            }
            
            status.currentCount++;
        }
    }

    /**
     * Any mapped attribute whose value is exactly "ou" becomes "ou_dn". All other values,
     * including nil, stay as they are. Changes are saved once per connection.
     */
    public void updateDataToVersion7_3_0_2() {
        _logger.info("Updating to version 7.3.0.2");
        status.setStatus("Updating to version 7.3.0.2...");
        String[] mappableAttributes = new String[] { "loginAttribute", "firstNameAttribute", "lastNameAttribute", "emailAttribute", "phoneAttribute", "phone2Attribute", "locationAttribute", "roomAttribute", "departmentAttribute", "fullNameAttribute", "custom1Attribute", "custom2Attribute", "custom3Attribute", "custom4Attribute" };
        NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        Enumeration objEnum = ldapConnections.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            LdapConnection aLdapConnection = (LdapConnection)objEnum.nextElement();
            _logger.info("Defaulting ou mapping to ou_dn for " + aLdapConnection.displayName() + "...");
            for (int i = 0; i < mappableAttributes.length; i++) {
                Object obj = aLdapConnection.valueForKey(mappableAttributes[i]);
                if ("ou".equals(obj)) {
                    aLdapConnection.takeValueForKey("ou_dn", mappableAttributes[i]);
                }
            }
            saveChangesIgnoringExceptions(ec);
        }
    }

    public static String DEFAULT_ADD_NOTE_MSG = "REPLACE THIS TEXT WITH YOUR NOTE FOR TICKET <ticket_id>. Do not include your signature.";

    public static String DEFAULT_CANCEL_TKT_MSG = "Send this message to cancel Ticket <ticket_id>. The message body will be ignored.";

    /**
     * Overwrites both client e-mail messages on every preference, including customized ones, and
     * saves once at the end.
     */
    public void updateDataToVersion7_2_2_1() {
        _logger.info("Updating to version 7.2.2.1");
        status.setStatus("Updating to version 7.2.2.1...");
        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        Enumeration prefEnum = preferences.objectEnumerator();
        while (prefEnum.hasMoreElements()) {
            Preference aPreference = (Preference)prefEnum.nextElement();
            aPreference.setClientEmailAddNoteMessage(DEFAULT_ADD_NOTE_MSG);
            aPreference.setClientEmailCancelTktMessage(DEFAULT_CANCEL_TKT_MSG);
        }
        saveChangesIgnoringExceptions(ec);
    }

    /**
     * Skipped while the database is being initialized. For every to-one relationship of every
     * model in the default group, foreign key statements come from the "dbwhd" adaptor's
     * synchronization factory and run through that model's channel.
     */
    public void updateDataToVersion7_2_0_1() {

        _logger.info("Updating to version 7.2.0.1");
        status.setStatus("Creating indexes for foreign keys...");

        if (!isInitializingDatabase()) {

            EOAdaptorChannel adaptorChannel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModelNamed((EOObjectStoreCoordinator)ec.rootObjectStore(), "dbwhd");
            EOSynchronizationFactory syncFactory = (EOSynchronizationFactory)adaptorChannel.adaptorContext().adaptor().synchronizationFactory();

            Enumeration modelsEnum = EOModelGroup.defaultGroup().models().objectEnumerator();
            while (modelsEnum.hasMoreElements()) {

                EOModel model = (EOModel)modelsEnum.nextElement();

                Enumeration entitiesEnum = model.entities().objectEnumerator();
                while (entitiesEnum.hasMoreElements()) {
                    EOEntity entity = (EOEntity)entitiesEnum.nextElement();
                    Enumeration relationshipsEnum = entity.relationships().objectEnumerator();
                    while (relationshipsEnum.hasMoreElements()) {

                        EORelationship relationship = (EORelationship)relationshipsEnum.nextElement();
                        if (!relationship.isToMany()) {
                            NSArray fkStatements = syncFactory.foreignKeyConstraintStatementsForRelationship(relationship);
                            _logger.info("Creating foreign key constraints and indexes for " + entity.name() + "." + relationship.name() + "...");
                            try {
                                MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(fkStatements, false, adaptorChannel);
                            }
                            catch (Exception e) {
                                // failures are logged and the remaining relationships are still processed
                                _logger.info("Exception occured while attempting to create index: " + e, e);
                            }
                        }
                    }
                }
            }
        }
    }
}
