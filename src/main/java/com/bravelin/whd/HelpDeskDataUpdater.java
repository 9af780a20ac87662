package com.bravelin.whd;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.FrontBaseUniqueUpdater;
import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.report.ReportRegistry;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXObjectStoreCoordinator;
import er.extensions.eof.ERXQ;
import java.util.Collection;
import java.util.Enumeration;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

/**
 * Helper class used to update and maintain data that may be present from
 * previous installations of the HelpDesk.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

  protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

  public HelpDeskDataUpdater() {
    // The updater has its own coordinator, so its editing context doesn't share an object store
    // with contexts made elsewhere.
    this.coordinator = new ERXObjectStoreCoordinator(true);
    this.ec = MDSEditingContext.newEditingContext(coordinator, "dataUpdateEc");
  }

  /** @see com.bravelin.util.MDSDataUpdater#preUpdateAction() */
  public void preUpdateAction() {
    // The editing context is locked for the whole step and unlocked in finally, so an exception
    // can't leave it locked.
    ec.lock();
    try {
      if (AppProperties.isHosted()) {
        _disableSubscribersMissingPreference(ec);
      }
    } finally {
      ec.unlock();
    }
  }

  /**
   * Updates all necessary data to keep different WHD installations up to date,
   * no matter their previous states.
   */
  public synchronized void updateAtEachStartup() {
    ec.lock();
    try {
      // The flag is set after the block whether it ran or was skipped, so the steps run at most
      // once per process. If a step throws, the flag stays unset and the next call runs every step
      // again. The method is synchronized so two concurrent callers can't both pass this check.
      if (!AppProperties.hasPerformedStartupDataUpdate()) {
        _updateUniqueSettingsForFrontBase();
        // This runs before the later steps because they fetch "ActiveSubscribers". Subscribers
        // inactivated here are left out of plugin preferences and sample reports.
        if (AppProperties.isHosted()) {
          _disableSubscribersMissingPreference(ec);
        }
        _removeEmptyOrDeletedCustomFields(ec);
        ReportRegistry.getDefaultInstance().updatePluginData(ec);
        _createPluginPreferencesIfNecessaryForPluginRegistry(DiscoveryRegistry
            .getDefaultInstance());
        DiscoveryRegistry.getDefaultInstance().updatePluginData(ec);
        _createFirstLevelForTechGroupsIfNecessary();
        _createAdminOnlyTechGroupIfNecessary();
        _createDefaultEmailTemplatePrefsIfNecessary(ec);
        if (!AppProperties.isHosted()) {
          _updateSavedLoginUrl(ec);
        }

        _createDefaultTechPermissionIfNecessary(ec);
        APNDeviceManager.sharedManager().checkApnFeedback(ec);
      }

      AppProperties.setHasPerformedStartupDataUpdate(true);
    } finally {
      ec.unlock();
    }
  }

  /** Used to update the unique indices of the "dbwhd" model in the FrontBase DB */
  private void _updateUniqueSettingsForFrontBase() {
    MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor
      = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
    // The unique-index update applies only when the current database is FrontBase; other databases
    // skip it.
    if (descriptor instanceof MDSDatabaseConnectionDescriptors.MDSFrontBaseDatabaseConnectionDescriptor) {
      FrontBaseUniqueUpdater uniqueUpdater = new FrontBaseUniqueUpdater();
      uniqueUpdater.updateUniqueSettingsForModel(
          EOModelGroup.defaultGroup().modelNamed("dbwhd"));
    }
  }

  /**
   * Creates default email template preferences for all Preference subscriber
   * preference objects, working in this updater's own editing context.
   */
  private void _createDefaultEmailTemplatePrefsIfNecessary(EOEditingContext editingContext) {
    Collection preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
    Enumeration objEnum = ((NSArray) preferences).objectEnumerator();
    while (objEnum.hasMoreElements()) {
      Preference preference = (Preference) objEnum.nextElement();
      preference.setupDefaultEmailTemplatePrefsIfNecessary(ec);
    }
    ec.saveChanges();
  }

  /**
   * Fills in any necessary data for sample reports.
   */
  public void postUpdateAction() {
    ec.lock();
    try {
      _createSampleReportsIfReportsListIsEmpty();
    } finally {
      ec.unlock();
    }
  }

  /**
   * @param ec the editing context to update things in
   */
  public void _updateSavedLoginUrl(EOEditingContext ec) {
    // Each preference's current loginUrl is copied into savedLoginUrl. This runs only for
    // non-hosted installs.
    for (Preference aPreference : (Collection<Preference>)EOUtilities.objectsForEntityNamed(ec, "Preference")) {
      aPreference.setSavedLoginUrl(aPreference.loginUrl());
    }
    ec.saveChanges();
  }
  /** Inactivates any subscribers not having a Preference object. */
  public void _disableSubscribersMissingPreference(EOEditingContext ec) {
    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        Subscriber.class, "ActiveSubscribers", null);
    for (Subscriber aSubscriber : (NSArray<Subscriber>)subscribers) {
      Preference aPreference = null;
      boolean noPreferenceFound = true;
      try {
        // A preference relationship whose row can't be loaded throws here. The catch treats that
        // the same as a null preference, so the subscriber is inactivated either way.
        aPreference = ((Subscriber)aSubscriber).preference();
        if (aPreference != null) {
          noPreferenceFound = false;
        }
      }
      catch (EOObjectNotAvailableException e) {
        ;
      }

      if (noPreferenceFound) {
        _logger.error("No Preference object found for subscriber "
              + ((Subscriber)aSubscriber).id() + ". Inactivating subscriber account.");
        ((Subscriber)aSubscriber).setActive(new Integer(0));
      }
    }

    ec.saveChanges();
  }

  public void _createPluginPreferencesIfNecessaryForPluginRegistry(
      PluginRegistry registry) {
    NSArray descriptors = registry.getDescriptors();
    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        "Subscriber", "ActiveSubscribers", null);

    for (Subscriber aSubscriber : (NSArray<Subscriber>)subscribers) {
      NSMutableDictionary bindings = new NSMutableDictionary();
      bindings.setObjectForKey(aSubscriber.id(),
          "subscriberId");
      NSArray existingPrefs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "SubscriberPluginPreference", "SubscriberPluginPreferences", bindings);
      // This yields one pluginId per existing preference, and containsObject below compares them
      // with equals.
      NSArray existingPrefsPluginIds = (NSArray)existingPrefs
          .valueForKey("pluginId");
      for (PluginRegistry.PluginDescriptor aDescriptor : (NSArray<PluginRegistry.PluginDescriptor>)descriptors) {
        // Only plugins without an existing preference get one, so repeated runs don't create
        // duplicates.
        if (!existingPrefsPluginIds.containsObject(aDescriptor.pluginId)) {
          registry.createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber(
              ec, aDescriptor, aSubscriber);
        }
      }
    }

    ec.saveChanges();
  }

  /**
   * Creates default sample reports for each subscriber who currently has no
   * reports.
   */
  public void _createSampleReportsIfReportsListIsEmpty() {
    NSMutableArray subscribersToAddReportsFor = new NSMutableArray();

    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        "Subscriber", "ActiveSubscribers", null);
    for (java.util.Enumeration objEnum = subscribers.objectEnumerator(); objEnum
        .hasMoreElements();) {
      Subscriber aSubscriber = (Subscriber)objEnum.nextElement();
      NSArray reports = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "Report", "Reports", new NSDictionary(aSubscriber.id(),
          "subscriberId"));
      // Subscribers with at least one report are left alone. The list may be empty when every
      // subscriber already has reports.
      if (reports.count() == 0) {
        subscribersToAddReportsFor.addObject(aSubscriber);
      }
    }

    ReportRegistry.getDefaultInstance().createSampleReportsForSubscribers(ec,
        subscribersToAddReportsFor);
    // A failed save doesn't stop startup. The exception is only logged, and the context's objects
    // are refaulted.
    saveChangesIgnoringExceptions(ec);

  }

  private void _createDefaultTechPermissionIfNecessary(EOEditingContext ec) {
    Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec,
        "Preference");
    for (Preference aPreference : preferences) {
      EOFetchSpecification techPermissionFetchSpec =
        new ERXFetchSpecification("TechPermission",
            ERXQ.equals("subscriber",
                aPreference.subscriber()), null, false, false, null);
      NSArray<TechPermission> techPermissions = (NSArray<TechPermission>)ec
          .objectsWithFetchSpecification(techPermissionFetchSpec);
      // Only subscribers with no TechPermission at all get the locked "Default" one. The save
      // happens per preference.
      if (techPermissions.count() == 0) {
        TechPermission aTechPermission = new TechPermission();
        ec.insertObject(aTechPermission);
        aTechPermission.addObjectToBothSidesOfRelationshipWithKey(
            aPreference.subscriber(), "subscriber");
        aTechPermission.setLocked(new Integer(1));
        // TODO - Localize
        aTechPermission.setName("Default");
        ec.saveChanges();
      }
    }
  }

  @SuppressWarnings("unused")
  private void insertObjectIgnoringExceptions(EOEditingContext ec, EOEnterpriseObject obj) {
    try {
      ec.insertObject(obj);
    } catch (Throwable e) {
      _logger.info("Ignoring exception during data-update insertion: " + e, e);
    }
  }
  
  /**
   * This catches Throwable, so errors as well as exceptions are logged at info and swallowed.
   */
  private void saveChangesIgnoringExceptions(EOEditingContext ec) {
    try {
      ec.saveChanges();
    } catch (Throwable e) {
      _logger.info("Ignoring exception during data-update save changes: " + e, e);
      ec.refaultAllObjects();
    }
  }
  
  /**
   * Removes custom field records that are marked as deleted or that have no
   * value in any of their value columns. These are no longer considered valid
   * custom fields.
   *
   * @param ec the editing context to work in
   */
  private void _removeEmptyOrDeletedCustomFields(EOEditingContext ec) {
    String[] entities = {"AssetCustomField",
        "ClientCustomField",
        "LocationCustomField",
        "DepartmentCustomField",
        "POCustomField",
        "TicketCustomField"};

    // Rows are deleted through the coordinator that backs ec, passed in place of the editing
    // context itself.
    EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator)ec.rootObjectStore();
    // A row matches if deleted is 1, or if all five value columns are empty, where a string column
    // counts as empty when it is null or "". For example, a row with stringValue "" and every
    // other column null is removed. A row whose numberValue is 0 is kept.
    EOQualifier qualifier = ERXQ.or(new EOQualifier[] {
        ERXQ.equals("deleted", new Integer(1)),
        ERXQ.and(new EOQualifier[] {
              ERXQ.isNull("stringValue")
              .or(ERXQ.equals("stringValue", "")),
              ERXQ.isNull("shortStringValue")
              .or(ERXQ.equals("shortStringValue", "")),
              ERXQ.isNull("numberValue"),
              ERXQ.isNull("numberValue2"),
              ERXQ.isNull("timeValue")
              })
    });

    for (String entity : entities) {
      _logger.info("Removing " + entity +
          " records that are empty, null, or marked for deletion...");
      int count = MDSDatabaseUtils.deleteQualifiedRows(entity, qualifier, osc);
      _logger.info("  ...removed " + count + " records.");
    }
  }

  /**
   * Goes through each Preference object and locates the Subscriber associated
   * with it, then creates an Admin-Only tech group for this subscriber if one
   * doesn't exist already.
   */
  private void _createAdminOnlyTechGroupIfNecessary() {
    Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec,
        "Preference");
    for (Preference aPreference : preferences) {
      Subscriber subscriber = aPreference.subscriber();
      // Preferences without a subscriber are skipped. Each subscriber's changes are saved on their
      // own.
      if (subscriber != null) {
        subscriber.createAdminOnlyTechGroupIfNecessary(ec);
        ec.saveChanges();
      }
    }
  }

  /**
   * Goes through each tech group and, if it has no level one, creates one and
   * assigns the tech group's techs to it. Also creates the manager and lead
   * tech levels for those tech groups where they don't exist.
   */
  private void _createFirstLevelForTechGroupsIfNecessary() {
    Collection preferences = EOUtilities.objectsForEntityNamed(ec,
        "Preference");
    for (java.util.Iterator prefsIter = preferences.iterator(); prefsIter
        .hasNext();) {
      Preference aPreference = (Preference)prefsIter.next();
      status.setStatus("Creating tech group levels...");

      Collection techGroups;
      techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "TechGroup", "TechGroups",
          new NSDictionary(aPreference.subscriberId(),
          "subscriberId"));
      for (java.util.Iterator iter = techGroups.iterator(); iter.hasNext();) {
        TechGroup aTechGroup = (TechGroup)iter.next();
        if (aTechGroup.levelOne() == null) {
          _logger.info("Creating Level 1 for tech group '" + aTechGroup.name()
              + "' (" + aPreference.whdLicenseName() + ")...");
          // Set up the tech group.
          aTechGroup.setUseLocationGroupMgrBoolean(new Integer(0)
              .equals(aPreference.__techGroupEscalation()));

          // Set up level record.
          TechGroupLevel level = new TechGroupLevel();
          ec.insertObject(level);
          level.setLevel(new Integer(1));
          // Every client of the tech group becomes a level-one tech.
          level.setTechs(aTechGroup.clients());
          level.setTechGroup(aTechGroup);
          // Setup client emails
          if (new Integer(1).equals(aPreference.defaultSendClientEmail())) {
            level.setSendClientEmailBoolean(true);
          }

          // Setup tech emails
          if (new Integer(1).equals(aPreference.defaultSendTechEmail())) {
            // An autoAssign of 0 sends email to the whole level. Any other value, including null,
            // sends it to the assigned tech.
            if (new Integer(0).equals(aTechGroup.__autoAssign())) {
              level.setSendLevelTechEmailBoolean(true);
              level.setSendClientUpdateToLevelTechsBoolean(true);
            } else {
              level.setSendTechEmailBoolean(true);
              level.setSendClientUpdateToTechBoolean(true);
            }
          }
        }
        // The manager and lead tech levels are checked on their own, so groups that already had a
        // level one still get whichever of these levels is missing.
        if (aTechGroup.managerLevel() == null) {
          TechGroupLevel managerLevel;
          managerLevel = new TechGroupLevel();
          ec.insertObject(managerLevel);
          managerLevel.setManagerLevel(new Integer(1));
          managerLevel.setTechGroup(aTechGroup);
        }
        if (aTechGroup.leadTechLevel() == null) {
          // No lead tech level yet - create it.
          TechGroupLevel leadTechLevel;
          leadTechLevel = new TechGroupLevel();
          ec.insertObject(leadTechLevel);
          leadTechLevel.setLeadTechLevel(new Integer(1));
          leadTechLevel.setTechGroup(aTechGroup);
        }
        ec.saveChanges();
      }
      // Cached objects are turned back into faults after each preference's groups are saved, so
      // later preferences reread their data from the store.
      ec.refaultAllObjects();
    }
  }

  /**
   * This matches tags such as "<var3>" or "< var12 >". Spaces are allowed inside the brackets, but
   * not between "var" and the digits.
   */
  @SuppressWarnings("unused")
  private Pattern _pattern = Pattern.compile("<\\s*var\\d+\\s*>");

  public static final String DEFAULT_APPROVE_TICKET_MSG =
    "REPLACE THIS TEXT WITH THE EXPLANATION FOR APPROVING TICKET <ticket_id>. " +
    "Do not include your signature.";
  public static final String DEFAULT_DENY_TICKET_MSG =
    "REPLACE THIS TEXT WITH THE EXPLANATION FOR DENYING TICKET <ticket_id>. " +
    "Do not include your signature.";

  private void createLocalizedTemplates(EOEditingContext ec,
      NSArray<ULocale> locales,
      Subscriber subscriber,
      EmailTemplate parentTemplate,
      String templateKey,
      String subjectKey,
      NSDictionary<Integer, String> subjectVariableMappings) {
    // Localized templates are created only for non-hosted installs.
    if (!AppProperties.isHosted()) {
      for (ULocale locale : locales) {
        NSMutableDictionary<String, String> translationDict =
          LocalizationUtils.translationDictionaryForLocale(locale).dictWithSubstitutions();
        String localizedMsg = translationDict.objectForKey(templateKey);
        // A locale with no translation for templateKey gets no localized template.
        if (localizedMsg != null) {
          localizedMsg = substituteOldVarsForNewVars(localizedMsg, subjectVariableMappings);
          EmailTemplate localizedTempl = new EmailTemplate();
          ec.insertObject(localizedTempl);
          localizedTempl.setLocaleObject(locale);
          localizedTempl.setSubscriber(subscriber);
          localizedTempl.setParentTemplate(parentTemplate);
          // Both sides of the parent relationship are set so the parent's list includes the new
          // template without a refetch.
          parentTemplate.addToLocalizedTemplates(localizedTempl);
          localizedTempl.setTemplateText(localizedMsg);
          moveSubjectFromTranslationDict(
              localizedTempl, translationDict, subjectKey, subjectVariableMappings);
        }
      }
    }
  }

  private void moveSubjectFromTranslationDict(EmailTemplate template,
      NSMutableDictionary<String, String> translationDict,
      String subjectKey,
      NSDictionary<Integer, String> subjectVariableMappings) {
    // With a null subjectKey, or no translation for it, the template's subject is left unset.
    if (subjectKey != null) {
      String localizedSubject = translationDict.objectForKey(subjectKey);
      if (localizedSubject != null) {
        localizedSubject = substituteOldVarsForNewVars(localizedSubject, subjectVariableMappings);
        template.setSubject(localizedSubject);
      }
    }
  }

  private String substituteOldVarsForNewVars(String subject,
      NSDictionary<Integer, String> subjectVariableMappings) {
    // Null mappings return the text unchanged. Otherwise each key is a variable number that is
    // replaced by its mapped value.
    if (subjectVariableMappings != null) {
      NSArray<Integer> keys = subjectVariableMappings.allKeys();
      for (Integer variableNum : keys) {
        subject = LocalizationUtils.replaceVar(subject,
            variableNum, subjectVariableMappings.objectForKey(variableNum));
      }
    }
    return subject;
  }

  public void updateDataToVersion10_0_18_2() {
    NSArray<Preference> prefs = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
    for (Preference pref : prefs) {
      HostedAccountInitializer.createDefaultCustomFooterTemplate(ec, pref);
    }
  }

  public void updateDataToVersion10_0_17() {

    NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(
        ec, Subscriber.class);
    for (Subscriber subscriber : subscribers) {

      try {

        EOQualifier qualifier = ERXQ.equals("jobticket.subscriber", subscriber)
            .and(ERXQ.contains("noteText", "img src"));

        NSArray<TechNote> possibleCulprits =
          MDSDatabaseUtils.objectsMatchingQualifier(ec, TechNote.class, qualifier);
        for (TechNote techNote : possibleCulprits) {
          // The text is written back through its own setter so that the setter's handling applies
          // to text already stored. The warning below calls this encoding img tags. Only rows
          // whose text contains "img src" are touched.
          techNote.setNoteText(techNote.noteText());
        }

        NSArray<ClientNote> clientNotes =
          MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientNote.class, qualifier);
        for (ClientNote clientNote : clientNotes) {
          clientNote.setNoteText(clientNote.noteText());
        }

        EOQualifier ticketQualifier = ERXQ.equals("subscriber", subscriber).and(ERXQ.contains("questionText", "img src"));
        NSArray<JobTicket> tickets = MDSDatabaseUtils.objectsMatchingQualifier(ec, JobTicket.class, ticketQualifier);
        for (JobTicket ticket : tickets) {
          ticket.setQuestionText(ticket.questionText());
        }

        ec.saveChanges();
      } catch (Exception e) {
        _logger.warn("Unable to encode img tags in notes for subscriber " + subscriber.id(), e);
      }

      try {
        Preference pref = subscriber.preference();
        if (pref != null) {
          
          // A hosted subscriber without a licenseKey skips only the license step. Its note changes
          // were already saved above.
          if (AppProperties.isHosted() && MDSUtils.isEmptyOrNullString(pref.licenseKey())) {
            _logger.error("Hosted subscriber " + subscriber.id() +
            " has an empty Preference.licenseKey. Skipping license upgrade.");
            continue;
          }
          
          String whdLicenseKey = pref.whdLicenseKey();
          if (MDSUtils.isEmptyOrNullString(whdLicenseKey)) {
            WHDLicense whdLicense = WHDLicense.licenseForPreference(pref);
            if (whdLicense != null) {
              if (AppProperties.isHosted() || AppProperties.isHostedStandalone()) {
                // re-create the license from its own key
                whdLicense = WHDLicense.licenseFromLicenseKey(whdLicense.key(), true);
              }
              pref.setWhdLicenseKey(whdLicense.key());
              ec.saveChanges();
            } else {
                // This RuntimeException isn't caught by the InvalidKeyException handler, so it
                // stops the whole update for the remaining subscribers.
                throw new RuntimeException("Unable to create new WHD license from " +
                        "old license");
            }
          } else if (AppProperties.isHosted() || AppProperties.isHostedStandalone()) {
              // re-create the license from the stored key
              WHDLicense whdLicense = WHDLicense.licenseFromLicenseKey(whdLicenseKey, true);
              pref.setWhdLicenseKey(whdLicense.key());
              ec.saveChanges();
          }
        }
      } catch (InvalidKeyException e) {
        // An invalid key also aborts the loop; subscribers after this one aren't processed.
        throw new RuntimeException("Encountered error while attempting to " +
        "convert old license to new license", e);
      }
    }
  }

  /**
   * These are inner, non-static classes, so creating one needs an enclosing HelpDeskDataUpdater
   * instance.
   */
  public class SchemaOnlySelectedException extends RuntimeException {
    public SchemaOnlySelectedException() {
      super();
    }

    public SchemaOnlySelectedException(String message) {
      super(message);
    }
  };

  public class InvalidDatabaseVersionException extends Exception {
    public InvalidDatabaseVersionException() {
      super();
    }

    public InvalidDatabaseVersionException(String message) {
      super(message);
    }
  };

  private MDSProgressStatus status = new MDSProgressStatus();
  private EOEditingContext ec = null;
  private final EOObjectStoreCoordinator coordinator;

}
