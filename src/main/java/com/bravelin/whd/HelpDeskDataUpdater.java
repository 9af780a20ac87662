/*
 * Brings the help-desk database forward from older data layouts: a long run of public
 * updateDataToVersion methods each migrates records for one release, while preUpdateAction,
 * updateAtEachStartup and postUpdateAction run repeatable maintenance passes. Every method works
 * in the single editing context ec, created in the constructor on a coordinator owned by this
 * updater, and the public entry points lock that context around their work; the per-version
 * methods do not lock it themselves. updateData reads the stored version through currentDBVersion
 * and hands it to the superclass, and logVersionUpdate records each applied version as a
 * DatabaseInfo row that the next version check reads. Progress is reported through the shared
 * status object, which updateData replaces with the caller's so the caller can watch the counters
 * move.
 */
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
import com.bravelin.whd.util.helper.ClientAdminPermissionHelper;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXKeyValueQualifier;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import com.bravelin.whd.util.MessageCreator;
import java.io.IOException;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.SimpleDateFormatToStrftimeConverter;
import com.bravelin.whd.util.HelpdeskDatabaseUtils;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;
import java.math.BigDecimal;
import com.bravelin.util.TemporaryEditingContext;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSRange;
import com.bravelin.util.WorkCalendar;
import com.brimemex.foundation.NSKeyValueCoding;
import com.bravelin.util.HostAddressFinder;
import java.util.Date;
import com.bravelin.util.Keyboard;
import com.bravelin.util.MD5;

/**
 * Helper class used to update and maintain data that may be present from
 * previous installations of the HelpDesk.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

  /**
   * Shared by every instance; the startup, migration and helper methods log progress through it at
   * info level and use warn or error for records they skip, repair or cannot handle.
   */
  protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

  /**
   * Each updater builds its own coordinator and a context named "dataUpdateEc" on it, so all
   * fetches and saves below go through objects this updater alone owns; finalize disposes both in
   * reverse order.
   */
  public HelpDeskDataUpdater() {
    this.coordinator = new ERXObjectStoreCoordinator(true);
    this.ec = MDSEditingContext.newEditingContext(coordinator, "dataUpdateEc");
  }

  /** @see com.bravelin.util.MDSDataUpdater#preUpdateAction() */
  public void preUpdateAction() {
    // The lock is held through the finally block because _disableSubscribersMissingPreference both
    // fetches and saves through this same shared context.
    ec.lock();
    try {
      // The missing-preference check runs only on hosted installations, here and again inside
      // updateAtEachStartup.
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
    // One lock covers every step and the flag change, so another thread using ec cannot interleave
    // with the startup pass; the method is also synchronized on the updater.
    ec.lock();
    try {
      // Once the flag is set, later calls skip every step below and only set the flag again.
      if (!AppProperties.hasPerformedStartupDataUpdate()) {
        // Runs before any step that saves, and acts only when the current descriptor is an
        // MDSFrontBaseDatabaseConnectionDescriptor.
        _updateUniqueSettingsForFrontBase();
        if (AppProperties.isHosted()) {
          // Subscribers are inactivated before the per-subscriber steps below, which fetch
          // subscribers through the ActiveSubscribers specification.
          _disableSubscribersMissingPreference(ec);
        }
        // Deletes rows by qualifier through the coordinator rather than deleting objects fetched
        // into ec.
        _removeEmptyOrDeletedCustomFields(ec);
        // Report plugins refresh their data first; for discovery, missing
        // SubscriberPluginPreference rows are created for every active subscriber before the
        // registry updates its own plugin data.
        ReportRegistry.getDefaultInstance().updatePluginData(ec);
        _createPluginPreferencesIfNecessaryForPluginRegistry(DiscoveryRegistry
            .getDefaultInstance());
        DiscoveryRegistry.getDefaultInstance().updatePluginData(ec);
        // Adds missing level-one, manager and lead-tech levels to every tech group, then gives
        // each subscriber an admin-only tech group if it has none.
        _createFirstLevelForTechGroupsIfNecessary();
        _createAdminOnlyTechGroupIfNecessary();
        // Each Preference fills in its own missing default email template preferences; one save
        // commits them.
        _createDefaultEmailTemplatePrefsIfNecessary(ec);
        // Saved login URLs are copied only on non-hosted installations.
        if (!AppProperties.isHosted()) {
          _updateSavedLoginUrl(ec);
        }

        // Ensures every subscriber with a Preference has at least one TechPermission; the APN
        // feedback check is the last step of the pass.
        _createDefaultTechPermissionIfNecessary(ec);
        APNDeviceManager.sharedManager().checkApnFeedback(ec);
      }

      // Reached only when no step above threw, because an exception jumps straight to the finally
      // block and leaves the flag false for a later call.
      AppProperties.setHasPerformedStartupDataUpdate(true);
    } finally {
      ec.unlock();
    }
  }

  /** Used to update the unique indices of the "dbwhd" model in the FrontBase DB */
  private void _updateUniqueSettingsForFrontBase() {
    MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor
      = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
    // Any other descriptor type makes this method a no-op.
    if (descriptor instanceof MDSDatabaseConnectionDescriptors.MDSFrontBaseDatabaseConnectionDescriptor) {
      FrontBaseUniqueUpdater uniqueUpdater = new FrontBaseUniqueUpdater();
      // The unique settings are applied to the model named "dbwhd" from the default model group,
      // the same model name the raw SQL helpers below use.
      uniqueUpdater.updateUniqueSettingsForModel(
          EOModelGroup.defaultGroup().modelNamed("dbwhd"));
    }
  }

  /**
   * Creates default email template preferences for all Preference subscriber
   * preference objects, working in this updater's own editing context.
   */
  private void _createDefaultEmailTemplatePrefsIfNecessary(EOEditingContext editingContext) {
    // Every Preference is fetched, each one sets up its missing email template preferences, and
    // the single save after the loop commits all of them together.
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
    // Locked for the same reason as the other entry points: the sample-report step fetches and
    // saves through ec.
    ec.lock();
    try {
      // Only subscribers whose Reports fetch comes back empty get samples, so running this again
      // after samples exist adds nothing.
      _createSampleReportsIfReportsListIsEmpty();
    } finally {
      ec.unlock();
    }
  }

  /**
   * @param ec the editing context to update things in
   */
  public void _updateSavedLoginUrl(EOEditingContext ec) {
    // Copies each preference's current loginUrl value into savedLoginUrl, overwriting whatever was
    // stored; the one save after the loop commits every preference.
    for (Preference aPreference : (Collection<Preference>)EOUtilities.objectsForEntityNamed(ec, "Preference")) {
      aPreference.setSavedLoginUrl(aPreference.loginUrl());
    }
    ec.saveChanges();
  }
  /** Inactivates any subscribers not having a Preference object. */
  public void _disableSubscribersMissingPreference(EOEditingContext ec) {
    // ActiveSubscribers is a named fetch specification on Subscriber run with no bindings; only
    // the subscribers it returns are checked.
    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        Subscriber.class, "ActiveSubscribers", null);
    for (Subscriber aSubscriber : (NSArray<Subscriber>)subscribers) {
      Preference aPreference = null;
      boolean noPreferenceFound = true;
      // Both a null relationship and an EOObjectNotAvailableException while resolving it count as
      // no preference; the exception is swallowed so one broken subscriber does not stop the loop.
      try {
        aPreference = aSubscriber.preference();
        if (aPreference != null) {
          noPreferenceFound = false;
        }
      }
      catch (EOObjectNotAvailableException e) {
        ;
      }

      if (noPreferenceFound) {
        _logger.error("No Preference object found for subscriber "
              + aSubscriber.id() + ". Inactivating subscriber account.");
        // Active is an Integer flag and 0 marks the subscriber inactive; the change is committed
        // only by the save after the loop.
        aSubscriber.setActive(new Integer(0));
      }
    }

    // One save for all inactivated subscribers; when none changed there is nothing to write.
    ec.saveChanges();
  }

  /**
   * For each active subscriber, compares the pluginId values of its existing
   * SubscriberPluginPreference rows with the registry's descriptors and asks the registry to
   * create a preference for every descriptor not yet covered. Example: descriptors A, B and C with
   * existing rows for A and C produce one new row, for B. Repeated runs create nothing new, and
   * all inserts are saved together at the end.
   */
  public void _createPluginPreferencesIfNecessaryForPluginRegistry(
      PluginRegistry registry) {
    NSArray descriptors = registry.getDescriptors();
    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        "Subscriber", "ActiveSubscribers", null);

    for (Subscriber aSubscriber : (NSArray<Subscriber>)subscribers) {
      // The subscriber id is bound to "subscriberId" so the SubscriberPluginPreferences fetch
      // returns only this subscriber's rows.
      NSMutableDictionary bindings = new NSMutableDictionary();
      bindings.setObjectForKey(aSubscriber.id(),
          "subscriberId");
      NSArray existingPrefs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "SubscriberPluginPreference", "SubscriberPluginPreferences", bindings);
      // valueForKey on the array gathers the pluginId of every row into a new array, so membership
      // below is tested by id value rather than by object.
      NSArray existingPrefsPluginIds = (NSArray)existingPrefs
          .valueForKey("pluginId");
      for (PluginRegistry.PluginDescriptor aDescriptor : (NSArray<PluginRegistry.PluginDescriptor>)descriptors) {
        if (!existingPrefsPluginIds.containsObject(aDescriptor.pluginId)) {
          // The registry creates and inserts the preference in ec; nothing is saved until the loop
          // over all subscribers ends.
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
    // Subscribers are collected first and handed to the registry in one call instead of creating
    // reports inside the fetch loop.
    NSMutableArray subscribersToAddReportsFor = new NSMutableArray();

    NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
        "Subscriber", "ActiveSubscribers", null);
    for (java.util.Enumeration objEnum = subscribers.objectEnumerator(); objEnum
        .hasMoreElements();) {
      Subscriber aSubscriber = (Subscriber)objEnum.nextElement();
      // A subscriber qualifies only when the Reports specification bound to its id returns zero
      // rows.
      NSArray reports = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "Report", "Reports", new NSDictionary(aSubscriber.id(),
          "subscriberId"));
      if (reports.count() == 0) {
        subscribersToAddReportsFor.addObject(aSubscriber);
      }
    }

    // An empty list reaches the registry too when every subscriber already has reports.
    ReportRegistry.getDefaultInstance().createSampleReportsForSubscribers(ec,
        subscribersToAddReportsFor);
    // Failures while saving sample reports are logged, not thrown, so postUpdateAction still
    // completes and releases its lock.
    saveChangesIgnoringExceptions(ec);

  }

  /**
   * For each Preference, fetches the TechPermission rows whose subscriber is that preference's
   * subscriber; when there are none it inserts a locked permission named "Default" and saves at
   * once, so each new permission is committed before the next preference is checked.
   */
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
      if (techPermissions.count() == 0) {
        TechPermission aTechPermission = new TechPermission();
        ec.insertObject(aTechPermission);
        // Sets the subscriber and the inverse relationship in one call, so the subscriber's side
        // also lists the new permission.
        aTechPermission.addObjectToBothSidesOfRelationshipWithKey(
            aPreference.subscriber(), "subscriber");
        // Locked is an Integer flag; 1 marks this default permission locked.
        aTechPermission.setLocked(new Integer(1));
        // TODO - Localize
        aTechPermission.setName("Default");
        ec.saveChanges();
      }
    }
  }

  /**
   * Any Throwable from insertObject is logged at info level and swallowed; the 6.x initial-data
   * methods insert through it so one failed insert does not stop the run.
   */
  @SuppressWarnings("unused")
  private void insertObjectIgnoringExceptions(EOEditingContext ec, EOEnterpriseObject obj) {
    try {
      ec.insertObject(obj);
    } catch (Throwable e) {
      _logger.info("Ignoring exception during data-update insertion: " + e, e);
    }
  }
  
  /**
   * Any Throwable from saveChanges, errors included, is logged at info level and swallowed, and
   * the context is then refaulted; callers carry on with their next step, so a failed save shows
   * up only in the log.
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
    // The six custom field entity names processed; every one is cleaned with the same qualifier
    // built below.
    String[] entities = {"AssetCustomField",
        "ClientCustomField",
        "LocationCustomField",
        "DepartmentCustomField",
        "POCustomField",
        "TicketCustomField"};

    // Rows are removed by qualifier through the coordinator, not by deleting objects fetched into
    // ec.
    EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator)ec.rootObjectStore();
    // A row matches when deleted is 1, or when all five value columns are empty: stringValue and
    // shortStringValue each null or the empty string, and numberValue, numberValue2 and timeValue
    // null. Example: a row with deleted 0, stringValue "" and every other value column null is
    // removed; the same row with numberValue 5 is kept.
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
      // deleteQualifiedRows returns the number of rows it removed, used here only in the log line.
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
      // Preferences without a subscriber are skipped; each subscriber creates its own admin-only
      // group if needed, and the context is saved after every subscriber.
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
    // Runs per Preference, fetching that subscriber's tech groups through the TechGroups
    // specification bound to subscriberId.
    Collection preferences = EOUtilities.objectsForEntityNamed(ec,
        "Preference");
    for (java.util.Iterator prefsIter = preferences.iterator(); prefsIter
        .hasNext();) {
      Preference aPreference = (Preference)prefsIter.next();
      // The same status text is set on each preference pass; no progress counts are reported.
      status.setStatus("Creating tech group levels...");

      Collection techGroups;
      techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
          "TechGroup", "TechGroups",
          new NSDictionary(aPreference.subscriberId(),
          "subscriberId"));
      for (java.util.Iterator iter = techGroups.iterator(); iter.hasNext();) {
        TechGroup aTechGroup = (TechGroup)iter.next();
        // Level one is created only when the group has none, while manager and lead-tech levels
        // are checked independently below, so a group that already has level one still gets any
        // missing manager or lead-tech level.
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
          // The new level takes the group's current clients as its techs.
          level.setTechs(aTechGroup.clients());
          level.setTechGroup(aTechGroup);
          // Setup client emails
          if (new Integer(1).equals(aPreference.defaultSendClientEmail())) {
            level.setSendClientEmailBoolean(true);
          }

          // Setup tech emails
          if (new Integer(1).equals(aPreference.defaultSendTechEmail())) {
            // With __autoAssign equal to 0 the level-wide tech flags are set; any other value,
            // including null, sets the assigned-tech flags instead. Example: defaultSendTechEmail
            // 1 and __autoAssign 1 turn on sendTechEmail and sendClientUpdateToTech.
            if (new Integer(0).equals(aTechGroup.__autoAssign())) {
              level.setSendLevelTechEmailBoolean(true);
              level.setSendClientUpdateToLevelTechsBoolean(true);
            } else {
              level.setSendTechEmailBoolean(true);
              level.setSendClientUpdateToTechBoolean(true);
            }
          }
        }
        if (aTechGroup.managerLevel() == null) {
          TechGroupLevel managerLevel;
          managerLevel = new TechGroupLevel();
          ec.insertObject(managerLevel);
          // Manager and lead-tech levels are marked by an Integer flag of 1 and linked to the
          // group; they get no level number and no techs.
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
        // Saved once per tech group, after all three checks have run.
        ec.saveChanges();
      }
      ec.refaultAllObjects();
    }
  }

  @SuppressWarnings("unused")
  private Pattern _pattern = Pattern.compile("<\\s*var\\d+\\s*>");

  /**
   * Default body for the approve-vote incoming-mail template; updateDataToVersion9_3_0 writes the
   * same text as a literal.
   */
  public static final String DEFAULT_APPROVE_TICKET_MSG =
    "REPLACE THIS TEXT WITH THE EXPLANATION FOR APPROVING TICKET <ticket_id>. " +
    "Do not include your signature.";
  /**
   * Default body for the deny-vote incoming-mail template; updateDataToVersion9_3_0 writes the
   * same text as a literal.
   */
  public static final String DEFAULT_DENY_TICKET_MSG =
    "REPLACE THIS TEXT WITH THE EXPLANATION FOR DENYING TICKET <ticket_id>. " +
    "Do not include your signature.";

  /**
   * Adds one child EmailTemplate per locale whose translation dictionary has templateKey, linking
   * it to parentTemplate in both directions, setting locale and subscriber, and filling the body
   * and, when subjectKey is given, the subject with numbered variables replaced through
   * subjectVariableMappings. Locales without the key are skipped and nothing is created on hosted
   * installations. Nothing is saved here; the caller's next saveChanges commits the children.
   */
  private void createLocalizedTemplates(EOEditingContext ec,
      NSArray<ULocale> locales,
      Subscriber subscriber,
      EmailTemplate parentTemplate,
      String templateKey,
      String subjectKey,
      NSDictionary<Integer, String> subjectVariableMappings) {
    if (!AppProperties.isHosted()) {
      for (ULocale locale : locales) {
        NSMutableDictionary<String, String> translationDict =
          LocalizationUtils.translationDictionaryForLocale(locale).dictWithSubstitutions();
        String localizedMsg = translationDict.objectForKey(templateKey);
        if (localizedMsg != null) {
          // The body goes through the same variable substitution as the subject; with null
          // mappings it is returned unchanged.
          localizedMsg = substituteOldVarsForNewVars(localizedMsg, subjectVariableMappings);
          EmailTemplate localizedTempl = new EmailTemplate();
          ec.insertObject(localizedTempl);
          localizedTempl.setLocaleObject(locale);
          localizedTempl.setSubscriber(subscriber);
          localizedTempl.setParentTemplate(parentTemplate);
          // Both sides of the parent link are set by hand: setParentTemplate on the child and
          // addToLocalizedTemplates on the parent.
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
    // Does nothing when subjectKey is null or the dictionary has no entry for it, leaving the
    // template's subject as it was.
    if (subjectKey != null) {
      String localizedSubject = translationDict.objectForKey(subjectKey);
      if (localizedSubject != null) {
        localizedSubject = substituteOldVarsForNewVars(localizedSubject, subjectVariableMappings);
        template.setSubject(localizedSubject);
      }
    }
  }

  /**
   * Applies LocalizationUtils.replaceVar once per mapping key, each call replacing that numbered
   * variable with the mapped text; keys are taken in allKeys order and null mappings return the
   * text unchanged. Example: with the mapping 1 to "<helpdesk_name>", variable 1 in the translated
   * text becomes the tag "<helpdesk_name>".
   */
  private String substituteOldVarsForNewVars(String subject,
      NSDictionary<Integer, String> subjectVariableMappings) {
    if (subjectVariableMappings != null) {
      NSArray<Integer> keys = subjectVariableMappings.allKeys();
      for (Integer variableNum : keys) {
        subject = LocalizationUtils.replaceVar(subject,
            variableNum, subjectVariableMappings.objectForKey(variableNum));
      }
    }
    return subject;
  }

  /**
   * Asks HostedAccountInitializer to create the default custom footer template for every
   * Preference in ec.
   */
  public void updateDataToVersion10_0_18_2() {
    NSArray<Preference> prefs = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
    for (Preference pref : prefs) {
      HostedAccountInitializer.createDefaultCustomFooterTemplate(ec, pref);
    }
  }

  /**
   * Runs two passes per Subscriber. The first re-sets note and question texts containing "img src"
   * through their setters and saves, logging any exception as a warning and moving on. The second
   * fills in or regenerates the stored license key; an InvalidKeyException there is wrapped and
   * rethrown, which ends the whole method for the remaining subscribers.
   */
  public void updateDataToVersion10_0_17() {

    NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(
        ec, Subscriber.class);
    for (Subscriber subscriber : subscribers) {

      try {

        // Matches notes whose ticket belongs to this subscriber and whose text contains "img src";
        // the same qualifier serves TechNote and ClientNote because both are matched on the
        // jobticket and noteText keys.
        EOQualifier qualifier = ERXQ.equals("jobticket.subscriber", subscriber)
            .and(ERXQ.contains("noteText", "img src"));

        NSArray<TechNote> possibleCulprits =
          MDSDatabaseUtils.objectsMatchingQualifier(ec, TechNote.class, qualifier);
        for (TechNote techNote : possibleCulprits) {
          // Assigning the text to itself runs it through setNoteText again, so whatever the setter
          // does to a value is applied to notes stored before it.
          techNote.setNoteText(techNote.noteText());
        }

        NSArray<ClientNote> clientNotes =
          MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientNote.class, qualifier);
        for (ClientNote clientNote : clientNotes) {
          clientNote.setNoteText(clientNote.noteText());
        }

        // Tickets are matched on their own subscriber key and questionText, so they need a
        // separate qualifier.
        EOQualifier ticketQualifier = ERXQ.equals("subscriber", subscriber).and(ERXQ.contains("questionText", "img src"));
        NSArray<JobTicket> tickets = MDSDatabaseUtils.objectsMatchingQualifier(ec, JobTicket.class, ticketQualifier);
        for (JobTicket ticket : tickets) {
          ticket.setQuestionText(ticket.questionText());
        }

        // One save per subscriber covers all three entity types; a failure is logged with the
        // subscriber id and the license pass still runs.
        ec.saveChanges();
      } catch (Exception e) {
        _logger.warn("Unable to encode img tags in notes for subscriber " + subscriber.id(), e);
      }

      try {
        Preference pref = subscriber.preference();
        if (pref != null) {
          
          // Hosted subscribers with an empty licenseKey skip the license step; continue moves on
          // to the next subscriber.
          if (AppProperties.isHosted() && MDSUtils.isEmptyOrNullString(pref.licenseKey())) {
            _logger.error("Hosted subscriber " + subscriber.id() +
            " has an empty Preference.licenseKey. Skipping license upgrade.");
            continue;
          }
          
          // Three cases: with no whdLicenseKey yet, one is derived from the preference and stored,
          // throwing when none can be derived; with a stored key on hosted or hosted-standalone
          // installations, the license is rebuilt from that key and re-stored; with a stored key
          // anywhere else nothing changes.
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
        // Wraps InvalidKeyException in an unchecked exception, which stops the loop for all
        // remaining subscribers.
        throw new RuntimeException("Encountered error while attempting to " +
        "convert old license to new license", e);
      }
    }
  }

  /**
   * Unchecked; updateDataToVersion6_1_7 throws it when only schema initialization was selected, so
   * no initial records are created. Being a non-static inner class, an instance needs an enclosing
   * HelpDeskDataUpdater.
   */
  public class SchemaOnlySelectedException extends RuntimeException {
    public SchemaOnlySelectedException() {
      super();
    }

    public SchemaOnlySelectedException(String message) {
      super(message);
    }
  };

  /**
   * Checked; currentDBVersion throws it when the database holds data but neither a version record
   * nor an "E-Mail Reports" tech group, and updateData passes it on to its caller.
   */
  public class InvalidDatabaseVersionException extends Exception {
    public InvalidDatabaseVersionException() {
      super();
    }

    public InvalidDatabaseVersionException(String message) {
      super(message);
    }
  };

  /**
   * Progress object written by most methods through setStatus or the statusStr, stopCount and
   * currentCount fields; updateData swaps in the caller's object so the caller sees the updates.
   */
  private MDSProgressStatus status = new MDSProgressStatus();
  /**
   * The one editing context shared by all methods: created in the constructor, locked by the
   * public entry points and disposed in finalize.
   */
  private EOEditingContext ec = null;
  /**
   * Created in the constructor for this updater alone and disposed in finalize after ec.
   */
  private final EOObjectStoreCoordinator coordinator;
	
  // Email templates: 
  // If the 'New Account Greeting' template is named 'New Account Greeting', rename it to 'New Account Message'. 
  // If the 'Reset/Forgot Password Greeting' template is named 'Reset/Forgot Password Greeting', rename it to
  // 'Reset/Forgot Password Message'.
  // Create the validate-email templates if they don't exist yet.
	public void updateDataToVersion10_0_10() {
		// Per subscriber: renames the new-account and password-reset templates when they still
		// carry the old names, creates the two validate-email templates when the lookup reports
		// them missing, and saves.
		NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
		for (Subscriber subscriber : subscribers) {
			// Renaming happens only on an exact match of the old name, so templates a user has
			// renamed keep their names.
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
			if ("New Account Greeting".equals(template.name())) {
				template.setName("New Account Message");
			}
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
			if ("Reset/Forgot Password Greeting".equals(template.name())) {
				template.setName("Reset/Forgot Password Message");
			}
			
			// The lookup's result is discarded; it is called only to see whether it throws
			// EOObjectNotAvailableException, which is the signal to create the template.
			try {
				EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE);
			}
			catch (EOObjectNotAvailableException e) {
		  	// A 'Validate New Account Email' didn't exist. Create it now.
		  	EmailTemplate confirmEmailTemplate = new EmailTemplate();
		  	ec.insertObject(confirmEmailTemplate);
		  	confirmEmailTemplate.setName("Validate-Email Message - New Account");
		  	confirmEmailTemplate.setSubscriber(subscriber);
		  	confirmEmailTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE);
		  	confirmEmailTemplate.setTemplateText("Hello <first_name>,\n\nA new <helpdesk_name> account has been created for you. " +
		  		"Please validate your e-email address by clicking here: <validate_email_url>.\n\nOnce confirmed, you may then log in at\n\n\t<login_url>\n\n" +
		  		"using the following:\n\n\tLogin ID:  <login_id>\n\tPassword:  <password>\n");  
		  	confirmEmailTemplate.setSubject("New <helpdesk_name> account - PLEASE CONFIRM");
		  	confirmEmailTemplate.setUseSpecificProblemTypes(0); // false
		  	confirmEmailTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForNewAccount");
			}			
			
			try {
				EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE);   
			}
			catch (EOObjectNotAvailableException e) {
		  	// A 'Validate Email' didn't exist. Create it now.
		  	EmailTemplate confirmEmailChangeTemplate = new EmailTemplate();
		  	ec.insertObject(confirmEmailChangeTemplate);
		  	confirmEmailChangeTemplate.setName("Validate-Email Message - Existing Account");
		  	confirmEmailChangeTemplate.setSubscriber(subscriber);
		  	confirmEmailChangeTemplate.setTypeObj(EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE);
		  	confirmEmailChangeTemplate.setTemplateText("Hello <first_name>,\n\nA new e-mail address has been entered for your " +
		  		"<helpdesk_name> account. Please validate the e-email address by clicking here: <validate_email_url>.");  
		  	confirmEmailChangeTemplate.setSubject("New e-mail for your <helpdesk_name> account - PLEASE CONFIRM");
		  	confirmEmailChangeTemplate.setUseSpecificProblemTypes(0); // false
		  	confirmEmailChangeTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.confirmEmailForExistingAccount");
			}
			
			// One save per subscriber covers the renames and both created templates.
			ec.saveChanges();
		}  // Next Subscriber.
		
		// Add SHORT_STRING_VALUE values to custom field columns.
		copyStringValuesToShortStringColumnForTable("TICKET_CUSTOM_FIELD", TicketCustomField.class);
		// Like the ticket table call above, each of the seven custom field tables gets
		// SHORT_STRING_VALUE filled from STRING_VALUE, cut to the shortStringValue width of its
		// own entity.
		copyStringValuesToShortStringColumnForTable("ASSET_CUSTOM_FIELD", AssetCustomField.class);
		copyStringValuesToShortStringColumnForTable("CLIENT_CUSTOM_FIELD", ClientCustomField.class);
		copyStringValuesToShortStringColumnForTable("DEPARTMENT_CUSTOM_FIELD", DepartmentCustomField.class);
		copyStringValuesToShortStringColumnForTable("LOCATION_CUSTOM_FIELD", LocationCustomField.class);
		copyStringValuesToShortStringColumnForTable("PO_CUSTOM_FIELD", POCustomField.class);
		copyStringValuesToShortStringColumnForTable("PART_CUSTOM_FIELD", PartCustomField.class);		
		
		// For custom field definitions with 'options' type display, determine whether the options string
		// exceeds the length for the short-string column. If so, we'll set the 'useLongString' column to YES.
		int columnWidth = MDSDatabaseUtils.widthOfAttributeInEntity("shortStringValue", "TicketCustomField");
		
		// The column width above is measured on TicketCustomField only and appears just in the log
		// messages; each options-type definition recalculates its own useLongString flag.
		NSArray<CustomFieldDefinition> customFieldDefs = MDSDatabaseUtils.objectsForEntityNamed(ec, CustomFieldDefinition.class);
		for (CustomFieldDefinition def : customFieldDefs) {
			if (def.displayStyle().isOptionsType()) {
				Number useLongStringBefore = def.useLongString();
				// Before and after values are compared so only definitions whose flag actually
				// changed are logged; ObjectUtils.equals treats two nulls as equal.
				def.updateUseLongStringPropertyAccordingToOptions();
				Number useLongStringAfter = def.useLongString();
				if (!ObjectUtils.equals(useLongStringBefore, useLongStringAfter)) {
					// A new value of 1 means the longest option no longer fits the short column,
					// so searches move to STRING_VALUE; any other new value moves them to
					// SHORT_STRING_VALUE.
					if (NumberUtils.INTEGER_ONE.equals(useLongStringAfter)) {
						_logger.warn("The 'options' specified for " + ClassUtils.getShortClassName(def.typeClass()) + 
							" with label '" + def.label() + "' has a max value that exceeds " + columnWidth + " characters." + 
							" Changed 'useLongString' column of the definition to indicate that searches should be performed on the" + 
							" STRING_VALUE column rather than the SHORT_STRING_VALUE column.");
						
					}
					else {
						_logger.warn("The 'options' specified for " + ClassUtils.getShortClassName(def.typeClass()) + 
							" with label '" + def.label() + "' has a max value that does not exceed " + columnWidth + " characters." +
							" Changed 'useLongString' column of the definition to indicate that searches should be performed on the " + 
							"SHORT_STRING_VALUE column rather than the STRING_VALUE column.");
					}
				}
			}
		}
		
		// Saves the useLongString changes; the template changes were already saved per subscriber
		// inside the loop above.
		ec.saveChanges();
	}
	

	
	/**
	 * Copies the long string values of a custom field table to short-string column, reducing
	 * longer than the max as needed.
	 */
	private <T extends CustomField> void copyStringValuesToShortStringColumnForTable(String customFieldTableName, Class<T> customFieldClass) {
		// The entity name is taken as the class's simple name, for example TicketCustomField, to
		// look up the width of its shortStringValue column.
		String entityName = customFieldClass.getSimpleName();
		int columnWidth = MDSDatabaseUtils.widthOfAttributeInEntity("shortStringValue", entityName);
		
		// Three SQL forms are tried in turn because databases differ in substring syntax: the
		// standard "substring(x from 1 for n)", then "substr(x,1,n)", then "substring(x,1,n)".
		// Example: with a column width of 100 the first statement sets SHORT_STRING_VALUE to the
		// first 100 characters of STRING_VALUE in every row of the table.
		String rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substring(STRING_VALUE from 1 for " + columnWidth + ")";
		try {
			MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
		}
    catch (Exception e) {
    	// Drat... that didn't work. Try a different syntax...
    	rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substr(STRING_VALUE,1," + columnWidth + ")";
    	try {
    		MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
			}
    	catch (Exception e1) {
      	rawSql = "update " + customFieldTableName + " set SHORT_STRING_VALUE = substring(STRING_VALUE,1," + columnWidth + ")";
      	try {
      		MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
  			}
      	catch (Exception e2) {
      		// Drats again! We'll implement it the old fashioned way.
      		NSArray<T> customFields = MDSDatabaseUtils.objectsForEntityNamed(ec, customFieldClass);
      		for (T customField : customFields) {
      			String stringValue = customField.stringValue();
      			customField.setShortStringValue(stringValue);
      		}
      		
      		ec.saveChanges();
      	}
    	}
    }
	}
	
	
	/**
	 * Removes duplicate indexes that may have been inserted into the tables.
	 */
	private void removeDuplicateIndexes() {		
    // Lists every table of the "dbwhd" database and cleans each one in turn; the table name is
    // read from the "TABLES_IN_WHD" column of each result row, and any failure ends the scan with
    // one error log line.
    String showTablesSql = "SHOW TABLES;";
		try {
	  	NSArray<NSDictionary<String, String>> rows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(showTablesSql, "dbwhd");
	  	for (NSDictionary<String, String> rowDict : rows) {
	  		String tableName = rowDict.objectForKey("TABLES_IN_WHD");
	  		removeDuplicateIndexesFromTable(tableName);
	  	}
		}
		catch (Exception e) {
			_logger.error("BORK!!!");		
		}
	}
	

	/**
	 * Drops the indexes of the given table whose names end with an underscore and a number.
	 */
	private void removeDuplicateIndexesFromTable(String tableName) {
		// Reads each index name from the KEY_NAME column and drops those matching ^.*?_\d+$, that
		// is, ending in an underscore followed by digits. Example: an index named "IDX_TICKET_2"
		// is dropped while "IDX_TICKET" is kept.
		String showIndexesSql = "SHOW INDEX FROM " + tableName + ";";               
		try {
	  	NSArray<NSDictionary<String, String>> indexRows = MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(showIndexesSql, "dbwhd");
	  	for (NSDictionary<String, String> rowDict : indexRows) {
	  		String indexName = rowDict.objectForKey("KEY_NAME");
	  		if (indexName.matches("^.*?_\\d+$")) {   // Duplicate indexes end with _x where x is some incrementing number.
	  			// Delete this duplicate index.
	  			String deleteIndexSql = "ALTER TABLE " + tableName + " DROP INDEX " + indexName + ";";
	  			MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(deleteIndexSql, "dbwhd");
	  		}
	  	}
		}
		catch (Exception e) {
			_logger.error("BORK!!!", e);
		}
		System.out.println("done");		
	}	
	
	
  /**
   * Problem types whose specificCustomFields equals 2 lose every link to custom field definitions,
   * removed from both sides; other values are untouched, and one save covers all problem types.
   */
  public void updateDataToVersion10_0_6_2() {
    NSArray<ProblemType> problemTypes = MDSDatabaseUtils.objectsForEntityNamed(ec, ProblemType.class);
    for (ProblemType problemType : problemTypes) {
    	if (new Integer(2).equals(problemType.specificCustomFields())) {
    		// Remove all custom field definitions for this problem type...
    		NSArray<CustomFieldDefinition> customFieldDefs = problemType.customFieldDefinitions();
    		if (!MDSUtils.isEmptyOrNullArray(customFieldDefs)) {
    			problemType.removeObjectsFromBothSidesOfRelationshipWithKey(customFieldDefs, "customFieldDefinitions");
    		}
    	}
    }
    
    ec.saveChanges();
  }		
	
	/**
	 * Per subscriber, makes sure each admin contact of each location and department has exactly
	 * one ClientAdminPermission for that place: a missing one is created, and when several exist
	 * the first in fetch order is kept and the rest are deleted through
	 * ClientAdminPermissionHelper. Example: three permissions found for one client and location
	 * delete those at indices 1 and 2.
	 */
	public void updateDataToVersion10_0_6_1() {
  	NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
  	for (Subscriber subscriber : subscribers) {
    	// Deal with Client-admin permission records for locations.
  		ERXKeyValueQualifier subscriberQual = ERXQ.equals("subscriber", subscriber);
  		
  		NSArray<Location> locations = MDSDatabaseUtils.objectsMatchingQualifier(ec, Location.class, subscriberQual);
    	for (Location location : locations) {
    		// A null adminContacts relationship skips the location; an empty one simply loops zero
    		// times.
    		NSArray<Client> adminContacts = location.adminContacts();
    		if (adminContacts != null) {
      		ERXKeyValueQualifier locationQual = ERXQ.equals("location", location);
      		
    			for (Client client : adminContacts) {
    	  		ERXAndQualifier clientQual = ERXQ.equals("client", client).and(locationQual);
    	  		
    	  		// The qualifier combines client and location equality, so the same client's
    	  		// permissions at other locations are not counted.
    	  		NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
    	  		if (MDSUtils.isEmptyOrNullArray(permissions)) {
    	  	  	// No Client-admin permission found for this client and this location. Create one now.
    	  	  	_logger.warn("No Client-admin permission found for client '" + client.displayName() + 
    	  	  		"' and location '" + location.locationName() + "'. Creating...");
    	  	  	ClientAdminPermission permission = new ClientAdminPermission();
    	  	  	ec.insertObject(permission);
    	  	  	permission.setClient(client);
    	  	  	permission.setLocation(location);
    	  	  	// Saved as soon as each permission is created, so a later lookup in the same run
    	  	  	// finds it.
    	  	  	ec.saveChanges();
    	  		}
    	  		else if (permissions.count() > 1) {
    	  	  	// We found duplicate Client-admin permissions for the client and location. 
    	  	  	// We'll keep the first one and remove the rest.
    	  	  	_logger.warn("Found duplicate Client-admin permissions for client '" + client.displayName() + 
    	  	  		"' and location '" + location.locationName() + "'. Removing excess...");
    	  	  	
    	  	  	// The loop starts at index 1, so the permission at index 0 is the one kept.
    	  	  	for (int i = 1; i < permissions.count(); i++) {
    	  	  		ClientAdminPermission permission = permissions.get(i);
    	  	  		ClientAdminPermissionHelper.deletePermission(ec, permission);
    	  	  	}
    	  	  	
    	  	  	ec.saveChanges();
    	  		}
    			}
    		}
    	}
    	
    	// Now do the same for departments.
  		NSArray<Department> departments = MDSDatabaseUtils.objectsMatchingQualifier(ec, Department.class, subscriberQual);
    	// Same rules as the location loop, with department equality in the qualifier instead of
    	// location equality.
    	for (Department department : departments) {
    		NSArray<Client> adminContacts = department.adminContacts();
    		if (adminContacts != null) {
      		ERXKeyValueQualifier departmentQual = ERXQ.equals("department", department);
      		
    			for (Client client : adminContacts) {
    	  		ERXAndQualifier clientQual = ERXQ.equals("client", client).and(departmentQual);
    	  		
    	  		NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
    	  		if (MDSUtils.isEmptyOrNullArray(permissions)) {
    	  	  	// No Client-admin permission found for this client and this department. Create one now.
    	  	  	_logger.warn("No Client-admin permission found for client '" + client.displayName() + 
    	  	  		"' and department '" + department.name() + "'. Creating...");
    	  	  	ClientAdminPermission permission = new ClientAdminPermission();
    	  	  	ec.insertObject(permission);
    	  	  	permission.setClient(client);
    	  	  	permission.setDepartment(department);
    	  	  	ec.saveChanges();
    	  		}
    	  		else if (permissions.count() > 1) {
    	  	  	// We found duplicate Client-admin permissions for the client and department. 
    	  	  	// We'll keep the first one and remove the rest.
    	  	  	_logger.warn("Found duplicate Client-admin permissions for client '" + client.displayName() + 
    	  	  		"' and department '" + department.name() + "'. Removing excess...");
    	  	  	
    	  	  	for (int i = 1; i < permissions.count(); i++) {
    	  	  		ClientAdminPermission permission = permissions.get(i);
    	  	  		ClientAdminPermissionHelper.deletePermission(ec, permission);
    	  	  	}
    	  	  	
    	  	  	ec.saveChanges();
    	  		}
    			}
    		}
    	}
  	}
	}
	
	
  /**
   * Fills emailAttachmentFilter only where it is null; the value is a case-insensitive regular
   * expression matching "smime.p7s". Each changed preference is saved on its own.
   */
  public void updateDataToVersion10_0_6() {
  	NSArray<Preference> prefs = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
  	for (Preference pref : prefs) {
  		if (pref.emailAttachmentFilter() == null) {
  			pref.setEmailAttachmentFilter("(?i)smime\\.p7s");
  			ec.saveChanges();
  		}
  	}
  }	
	
	
	/**
	 * Per subscriber, renames the approved and denied ticket greetings when they still carry the
	 * old names, creates an approval-request template with an empty body when the lookup throws
	 * EOObjectNotAvailableException, and saves.
	 */
	public void updateDataToVersion10_0_5() {
  	NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
  	for (Subscriber subscriber : subscribers) {
    	// Rename ticket approval templates...
    	EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVED_TICKET_GREETING);
    	if ("Ticket Approval Greeting".equals(template.name())) {
    		template.setName("Approved-Ticket Greeting");
      }
    	
    	template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DENIED_TICKET_GREETING);
    	if ("Ticket Denial Greeting".equals(template.name())) {
    		template.setName("Denied-Ticket Greeting");
      }
    	
    	try {
    		EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVAL_REQUEST_GREETING);   // Make the method call that would cause an exception to be raised if not found.
    	}
    	catch (EOObjectNotAvailableException e) {
    		// The new template's name is the default-dictionary translation of
    		// "lbl.approvalRequestGreeting", read with a null locale, so the name follows the
    		// translation files rather than a literal.
    		NSMutableDictionary<String, String> translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();

    		// A 'Ticket Approval Request' didn't exist. Create it now.
        String templateName = translationDict.objectForKey("lbl.approvalRequestGreeting");
        EmailTemplate tktApprovalTemplate = new EmailTemplate();
        ec.insertObject(tktApprovalTemplate);
        tktApprovalTemplate.setName(templateName);
        tktApprovalTemplate.setSubscriber(subscriber);
        tktApprovalTemplate.setTypeObj(EmailTemplate.Type.APPROVAL_REQUEST_GREETING);
        tktApprovalTemplate.setTemplateText("");  
        tktApprovalTemplate.setUseSpecificProblemTypes(0); // false
        tktApprovalTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.tktApprovalRequest");
    	}
    	
    	ec.saveChanges();
  	}
	}

	/**
	 * Per Preference: creates the overdue-assets template when missing, creates six incoming-mail
	 * templates when the subscriber has none marked forIncomingMail, sets subjects on the
	 * new-account, password-reset and two error-reply templates, adds localized children where a
	 * template has none, and creates missing ClientAdminPermissions. Afterwards it switches
	 * embedded email images to web mode and gives untyped qualifiers the ticket type.
	 */
	public void updateDataToVersion9_3_0() {
		_logger.info("Updating data to version 9.3.0");
		status.setStatus("Updating to version 9.3.0...");
		// alternateLocales stays null on hosted installations, and every localized-template step
		// below is then skipped through the isEmptyOrNullArray checks.
		NSArray<ULocale> alternateLocales = null;
		if (!AppProperties.isHosted()) {
			// Hosted instances have no resource bundles in a WAR file,
			// so they get only English e-mails.
			alternateLocales = LocalizationUtils.alternateLocalesAmongResourceBundles();
		}
		// The default translations supply the overdue-assets subject label and the new-account and
		// password-reset subjects.
		NSDictionary<String, String> defaultTranslationDict = LocalizationUtils.defaultTranslationDictionary();
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		for (Preference pref : preferences) {
			Subscriber subscriber = pref.subscriber();
			// Bindings for the TemplateForType specification: the subscriber object and the
			// numeric id of the overdue-assets type.
			NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
			bindings.takeValueForKey(subscriber, "subscriber");
			bindings.takeValueForKey(EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE.id, "type");
			NSArray<EmailTemplate> templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailTemplate.class, "TemplateForType", bindings);
			if (MDSUtils.isEmptyOrNullArray(templates)) {
				EmailTemplate template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Overdue Assets Message");
				template.setSubscriber(subscriber);
				template.setTypeObj(EmailTemplate.Type.OVERDUE_ASSETS_TEMPLATE);
				template.setTemplateText(HelpDeskDataUpdater.defaultOverdueAssetsMessage());
				template.setSubject(defaultTranslationDict.objectForKey("lbl.assets") + " overdue: <asset_num_list>");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.greetings.overdueAssets");
				ec.saveChanges();
			}
			// The six incoming-mail templates are created as a group, and only when the subscriber
			// has no template whose forIncomingMail flag is true; if any such template exists,
			// none are added.
			EOQualifier qualifier = ERXQ.and(ERXQ.equals("subscriber", subscriber), MDSDatabaseUtils.booleanQualifierForNumberField("forIncomingMail", true));
			templates = MDSDatabaseUtils.objectsMatchingQualifier(ec, EmailTemplate.class, qualifier);
			if (MDSUtils.isEmptyOrNullArray(templates)) {
				EmailTemplate template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when adding a client note");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.ADD_CLIENT_NOTE_TEMPLATE);
				// Bodies come from the preference's older message fields, so earlier
				// customizations carry over into the new templates.
				template.setTemplateText(pref.clientEmailAddNoteMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.addClientNoteMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					// Localized children use the matching "email.msg" key with no subject key and
					// no variable mappings.
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailAddNoteMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when canceling a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.CANCEL_TICKET_TEMPLATE);
				template.setTemplateText(pref.clientEmailCancelTktMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.cancelTktMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailCancelTktMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when confirming a resolved ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.CONFIRM_RESOLUTION_TEMPLATE);
				template.setTemplateText(pref.clientEmailConfResMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.confirmTktResMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailConfResMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when rejecting a resolved ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.REJECT_RESOLUTION_TEMPLATE);
				template.setTemplateText(pref.clientEmailRejectResMessage());
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.rejectTktResMsg");
				if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.clientEmailRejectResMessage", null, null);
				}
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when voting to approve a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.APPROVE_TICKET_TEMPLATE);
				// The approve and deny templates get fixed English text and no localized children.
				template.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR APPROVING TICKET <ticket_id>. Do not include your signature.");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.approveTktMsg");
				template = new EmailTemplate();
				ec.insertObject(template);
				template.setName("Message body when voting not to approve a ticket");
				template.setSubscriber(subscriber);
				template.setForIncomingMail(new Integer(1));
				template.setTypeObj(EmailTemplate.Type.DENY_TICKET_TEMPLATE);
				template.setTemplateText("REPLACE THIS TEXT WITH THE EXPLANATION FOR DENYING TICKET <ticket_id>. Do not include your signature.");
				template.setUseSpecificProblemTypes(0);
				template.setHelpMessageKey("helpMsg.pref.email.sending.denyTktMsg");
				// One save commits all six templates and any localized children created for them.
				ec.saveChanges();
			}
			// New account templates get a subject line built from the default translations.
			EmailTemplate template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
			// The NSDictionary constructor takes the object first and the key second, so this maps
			// variable 1 to "<helpdesk_name>".
			NSDictionary<Integer, String> subjVarMappings = new NSDictionary<Integer, String>("<helpdesk_name>", 1);
			String subject = defaultTranslationDict.objectForKey("email.msg.newAcctSubject");
			// When the default dictionary lacks the subject key a fixed English subject is used;
			// otherwise variable 1 in the translation becomes the helpdesk-name tag. The subject
			// is set either way, replacing any existing one.
			if (subject == null) {
				subject = "<helpdesk_name> Account Information";
			} else {
				subject = substituteOldVarsForNewVars(subject, subjVarMappings);
			}
			template.setSubject(subject);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				// Localized children are added only when the template has none, so a rerun does
				// not duplicate them.
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.newAccountMessage", "email.msg.newAcctSubject", subjVarMappings);
				}
			}
			// Password reset templates get a subject line built from the default translations.
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
			subject = defaultTranslationDict.objectForKey("email.msg.passwordResetSubject");
			if (subject == null) {
				subject = "<helpdesk_name> Account Information";
			} else {
				subject = substituteOldVarsForNewVars(subject, subjVarMappings);
			}
			template.setSubject(subject);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.passwordResetMessage", "email.msg.passwordResetSubject", subjVarMappings);
				}
			}
			// Both error-reply templates get the same fixed subject, overwriting any earlier
			// subject.
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
			template.setSubject("ERROR: Your support request could not be processed");
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE);
			template.setSubject("ERROR: Your support request could not be processed");
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.APPROVED_TICKET_GREETING);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.emailGreetingApprovedTicket", null, null);
				}
			}			
			template = EmailTemplateHelper.templateForSubscriberAndType(subscriber, EmailTemplate.Type.DENIED_TICKET_GREETING);
			if (!MDSUtils.isEmptyOrNullArray(alternateLocales)) {
				if (MDSUtils.isEmptyOrNullArray(template.localizedTemplates())) {
					createLocalizedTemplates(ec, alternateLocales, subscriber, template, "email.msg.emailGreetingDeniedTicket", null, null);
				}
			}			
			// Commits the subject changes and localized children before the permission pass
			// starts.
			ec.saveChanges(); // done with these e-mail templates
			// Create ClientAdminPermissions for existing Locations
			ERXKeyValueQualifier subscriberQual = ERXQ.equals("subscriber", pref.subscriber());
			NSArray<Location> locations = MDSDatabaseUtils.objectsMatchingQualifier(ec, Location.class, subscriberQual);
			for (Location location : locations) {
				NSArray<Client> adminContacts = location.adminContacts();
				if (adminContacts != null) {
					ERXKeyValueQualifier locationQual = ERXQ.equals("location", location);
					for (Client client : adminContacts) {
						ERXAndQualifier clientQual = ERXQ.equals("client", client).and(locationQual);
						NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
						if (MDSUtils.isEmptyOrNullArray(permissions)) {
							ClientAdminPermission permission = new ClientAdminPermission();
							ec.insertObject(permission);
							permission.setClient(client);
							permission.setLocation(location);
							ec.saveChanges();
						}
					}
				}
			}
			// Create ClientAdminPermissions for existing Departments
			NSArray<Department> departments = MDSDatabaseUtils.objectsMatchingQualifier(ec, Department.class, subscriberQual);
			for (Department department : departments) {
				NSArray<Client> adminContacts = department.adminContacts();
				if (adminContacts != null) {
					ERXKeyValueQualifier departmentQual = ERXQ.equals("department", department);
					for (Client client : adminContacts) {
						ERXAndQualifier clientQual = ERXQ.equals("client", client).and(departmentQual);
						NSArray<ClientAdminPermission> permissions = MDSDatabaseUtils.objectsMatchingQualifier(ec, ClientAdminPermission.class, clientQual);
						if (MDSUtils.isEmptyOrNullArray(permissions)) {
							ClientAdminPermission permission = new ClientAdminPermission();
							ec.insertObject(permission);
							permission.setClient(client);
							permission.setDepartment(department);
							ec.saveChanges();
						}
					}
				}
			}
		}
		// Remove old embedded graphics options
		removeEmbeddedEmailGraphicsOptions();
		// Set the qualifier type to be ticket type for any existing qualifiers
		initializeTypeOnExistingQualifiers();
	}
	
	// Set the qualifier type to be ticket type for any existing qualifiers
	private void initializeTypeOnExistingQualifiers() {
		// Only qualifiers whose type is null change; one save covers them all.
		NSArray<Qualifier> qualifiers = MDSDatabaseUtils.objectsForEntityNamed(ec, Qualifier.class);
		for (Qualifier qualifier : qualifiers) {
			if (qualifier.type() == null) {
				qualifier.setType(Qualifier.TICKET_TYPE);
			}
		}
		ec.saveChanges();
	}
	
	// Remove old embedded graphics options
	private void removeEmbeddedEmailGraphicsOptions() {
		// Preferences, techs and clients each have the embedded image mode replaced by web mode,
		// compared through the Preference constants in all three passes; other modes stay, and one
		// save at the end commits every change.
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		for (Preference pref : preferences) {
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(pref.defaultEmailImageDisplayMode())) {
				pref.setDefaultEmailImageDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		NSArray<Tech> techs = MDSDatabaseUtils.objectsForEntityNamed(ec, Tech.class);
		for (Tech tech : techs) {
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(tech.htmlEmailDisplayMode())) {
				tech.setHtmlEmailDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		NSArray<Client> clients = MDSDatabaseUtils.objectsForEntityNamed(ec, Client.class);
		for (Client client : clients) {
			if (Preference.EMAIL_IMAGES_EMBEDDED.equals(client.htmlEmailDisplayMode())) {
				client.setHtmlEmailDisplayMode(Preference.EMAIL_IMAGES_WEB);
			}
		}
		ec.saveChanges();
	}
	
	// Default body of the overdue assets message
	public static String defaultOverdueAssetsMessage() {
		// Built from the default translation of "lbl.assets" so the asset wording matches the
		// overdue-assets subject; the text ends with the <asset_list> tag.
		NSDictionary<String, String> translationDict = LocalizationUtils.defaultTranslationDictionary();
		String assetsLbl = translationDict.objectForKey("lbl.assets"),
			msg = "Hello <first_name>,\n\n";

		msg += "Our records indicate that you have not yet returned the following " + assetsLbl + " (due on <due_date>):\n\n"; 
		msg += "<asset_list>";

		return msg;
	}
	
	/**
	 * Acts only while isInitializingDatabase reports true; then each subscriber's default email
	 * account, when one exists, has email disabled, and one save covers all subscribers.
	 */
	public void updateDataToVersion9_2_1_11() {
		_logger.info("Updating data to version 9.2.1.11");
		status.setStatus("Updating to version 9.2.1.11...");
		// Disable the default e-mail account of each subscriber while the database is being initialized
		if (isInitializingDatabase()) {
			NSArray<Subscriber> subscribers = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class);
			for (Subscriber subscriber : subscribers) {
				EmailAccount defaultAccount = EmailAccount.defaultEmailAccountForSubscriber(subscriber);
				if (defaultAccount != null) {
					defaultAccount.setEmailEnabled(0);
				}
			}
			ec.saveChanges();
		}
	}

	/**
	 * Manufacturers whose short name is null take their full name as name.
	 */
	public void updateDataToVersion9_2_1_10() {
		_logger.info("Updating data to version 9.2.1.10");
		status.setStatus("Updating to version 9.2.1.10...");
		
		// Fill in missing manufacturer names from their full names
		EOQualifier qual = ERXQ.isNull("name");
		// NSArray.EmptyArray as the sort orderings leaves the fetched manufacturers unsorted.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("Manufacturer", qual, NSArray.EmptyArray);
		NSArray<Manufacturer> manufacturers = ec.objectsWithFetchSpecification(fetchSpec);
		for (Manufacturer aManufacturer : manufacturers) {
			aManufacturer.setName(aManufacturer.fullName());
		}
		ec.saveChanges();
	}

	/**
	 * Per Preference: copies the auto-close interval and unit onto the resolved status type, turns
	 * on its resolution prompt and saves; then, only when the subscriber has no email templates at
	 * all, creates eleven templates from the preference's older message fields and saves them
	 * together.
	 */
	public void updateDataToVersion9_2_1_8() {
		_logger.info("Updating data to version 9.2.1.8");
		status.setStatus("Updating to version 9.2.1.8...");
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		for (Preference pref : preferences) {
			// Copy the preference's auto-close settings onto the "Resolved" status type
			StatusType resolvedStatusType = pref.statusTypeResolved();
			if(resolvedStatusType != null) {
				resolvedStatusType.setAutoExpireInterval(pref.autoCloseInterval());
				resolvedStatusType.setAutoExpireIntervalUnit(pref.autoCloseIntervalUnit());
				resolvedStatusType.setPromptForResolutionConfirmation(1);
				resolvedStatusType.setDescription("Status for Resolved Tickets");
				ec.saveChanges();
			}
			
			Subscriber subscriber = pref.subscriber();
			NSDictionary<String,Subscriber> bindings = new NSDictionary<String,Subscriber>(subscriber,"subscriber");
			NSArray<EmailTemplate> templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailTemplate.class, "TemplatesForSubscriber", bindings);
			// A subscriber with even one template gets none of these, so a partly migrated
			// subscriber is not filled in.
			if(MDSUtils.isEmptyOrNullArray(templates)) {
				
				// Default New Account Template
				EmailTemplate newAcctTemplate = new EmailTemplate();
				ec.insertObject(newAcctTemplate);
				newAcctTemplate.setName("New Account Message");
				newAcctTemplate.setSubscriber(subscriber);
				newAcctTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
				newAcctTemplate.setTemplateText(pref.accountCreationMessage());
				newAcctTemplate.setUseSpecificProblemTypes(0);
				newAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.newAcct");
				
				// Default Password Reset Template
				EmailTemplate forgotPasswordTempl= new EmailTemplate();
				ec.insertObject(forgotPasswordTempl);
				forgotPasswordTempl.setName("Reset/Forgot Password Message");
				forgotPasswordTempl.setSubscriber(subscriber);
				forgotPasswordTempl.setTypeObj(EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
				forgotPasswordTempl.setTemplateText(pref.passwordResetMessage());
				forgotPasswordTempl.setUseSpecificProblemTypes(0);
				forgotPasswordTempl.setHelpMessageKey("helpMsg.pref.email.greetings.password");
				
				// Default Unrecognized Email Template
				EmailTemplate unrecTemplate = new EmailTemplate();
				ec.insertObject(unrecTemplate);
				unrecTemplate.setName("Unrecognized E-Mail Reply");
				unrecTemplate.setSubscriber(subscriber);
				unrecTemplate.setTypeObj(EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
				unrecTemplate.setTemplateText(pref.unrecognizedEmailMessage());
				unrecTemplate.setUseSpecificProblemTypes(0);
				unrecTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.unrecognizedEmail");
				
				// Default Disabled Account Template
				EmailTemplate disabledAcctTemplate = new EmailTemplate();
				ec.insertObject(disabledAcctTemplate);
				disabledAcctTemplate.setName("Disabled Account Reply");
				disabledAcctTemplate.setSubscriber(subscriber);
				disabledAcctTemplate.setTypeObj(EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE);
				disabledAcctTemplate.setTemplateText(pref.disabledAccountMessage());
				disabledAcctTemplate.setUseSpecificProblemTypes(0);
				disabledAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.disabledAccount");
				
				// Create Approved Ticket Greeting
				EmailTemplate tktApprovalTemplate = new EmailTemplate();
				ec.insertObject(tktApprovalTemplate);
				tktApprovalTemplate.setName("Approved-ticket Greeting");
				tktApprovalTemplate.setSubscriber(subscriber);
				tktApprovalTemplate.setTypeObj(EmailTemplate.Type.APPROVED_TICKET_GREETING);
				tktApprovalTemplate.setTemplateText(pref.emailGreetingApprovedTicket());
				tktApprovalTemplate.setUseSpecificProblemTypes(0);
				tktApprovalTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.approvedTkt");
				
				// Create Denied Ticket Greeting
				EmailTemplate tktDenialGreeting = new EmailTemplate();
				ec.insertObject(tktDenialGreeting);
				tktDenialGreeting.setName("Denied-ticket Greeting");
				tktDenialGreeting.setSubscriber(subscriber);
				tktDenialGreeting.setTypeObj(EmailTemplate.Type.DENIED_TICKET_GREETING);
				tktDenialGreeting.setTemplateText(pref.emailGreetingDeniedTicket());
				tktDenialGreeting.setUseSpecificProblemTypes(0);
				tktDenialGreeting.setHelpMessageKey("helpMsg.pref.email.greetings.deniedTkt");
				
				// Create SMS Message Template
				EmailTemplate smsTemplate = new EmailTemplate();
				ec.insertObject(smsTemplate);
				smsTemplate.setName("SMS Message");
				smsTemplate.setSubscriber(subscriber);
				smsTemplate.setTypeObj(EmailTemplate.Type.SMS_TEMPLATE);
				smsTemplate.setTemplateText(pref.smsMessageTemplate());
				smsTemplate.setUseSpecificProblemTypes(0);
				smsTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.smsMessage");
				
				// The default greeting has no status type; the next three share
				// STATUS_TYPE_GREETING and differ only by the status type they point to.
				EmailTemplate otherStatusTemplate = new EmailTemplate();
				ec.insertObject(otherStatusTemplate);
				otherStatusTemplate.setName("Default Ticket Greeting");
				otherStatusTemplate.setSubscriber(subscriber);
				otherStatusTemplate.setTypeObj(EmailTemplate.Type.DEFAULT_TICKET_GREETING);
				otherStatusTemplate.setTemplateText(pref.emailGreetingOtherTicket());
				otherStatusTemplate.setUseSpecificProblemTypes(0);
				otherStatusTemplate.setHelpMessageKey("helpMsg.pref.email.templates.defaultTicket");
				
				EmailTemplate openTemplate = new EmailTemplate();
				ec.insertObject(openTemplate);
				openTemplate.setName("Open Ticket Greeting");
				openTemplate.setSubscriber(subscriber);
				openTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				openTemplate.setTemplateText(pref.emailGreetingOpenTicket());
				openTemplate.setStatusType(pref.statusTypeOpen());
				openTemplate.setUseSpecificProblemTypes(0);
				
				EmailTemplate resolvedTemplate = new EmailTemplate();
				ec.insertObject(resolvedTemplate);
				resolvedTemplate.setName("Resolved Ticket Greeting");
				resolvedTemplate.setSubscriber(subscriber);
				resolvedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				resolvedTemplate.setTemplateText(pref.emailGreetingResolvedTicket());
				// resolvedStatusType is the one read at the top of the loop and may be null, in
				// which case this template has no status type.
				resolvedTemplate.setStatusType(resolvedStatusType);
				resolvedTemplate.setUseSpecificProblemTypes(0);
				
				EmailTemplate closedTemplate = new EmailTemplate();
				ec.insertObject(closedTemplate);
				closedTemplate.setName("Closed Ticket Greeting");
				closedTemplate.setSubscriber(subscriber);
				closedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				closedTemplate.setTemplateText(pref.emailGreetingClosedTicket());
				closedTemplate.setStatusType(pref.statusTypeClosed());
				closedTemplate.setUseSpecificProblemTypes(0);
				
				ec.saveChanges();
			}	// End-IF template array is empty
		}		// end-for each Preferences object
	}

	/**
	 * Encrypts stored passwords entity by entity, saving after each entity type, then saves the
	 * database connection descriptors through the configuration provider; an IOException there is
	 * only logged.
	 */
	public void updateDataToVersion9_2_1_7() {
		_logger.info("Updating data to version 9.2.1.7");
		status.setStatus("Updating to version 9.2.1.7...");
		
		for (SmtpServer smtpServer : MDSDatabaseUtils.objectsForEntityNamed(ec, SmtpServer.class)) {
			smtpServer.encryptPasswordIfNecessary();
		}
		ec.saveChanges();

		
		for (EmailAccount emailAccount : MDSDatabaseUtils.objectsForEntityNamed(ec, EmailAccount.class)) {
			// Read before encryptPasswordIfNecessary runs; a confirmed account then has its
			// confirmed settings recomputed from accountSettingsStr after encryption, and an
			// unconfirmed one gets the empty string.
			boolean confirmed = emailAccount.settingsAreConfirmed();
			emailAccount.encryptPasswordIfNecessary();
			if(confirmed)
				emailAccount.setConfirmedAccountSettings(emailAccount.accountSettingsStr());
			else
				emailAccount.setConfirmedAccountSettings("");
		}
		ec.saveChanges();

		for (LdapConnection anLdapConnection : MDSDatabaseUtils.objectsForEntityNamed(ec, LdapConnection.class)) {
			anLdapConnection.encryptMgrPasswordIfNecessary();
		}
		ec.saveChanges();

		for (DiscoveryConnection aDiscoveryConnection : MDSDatabaseUtils.objectsForEntityNamed(ec, DiscoveryConnection.class)) {
			aDiscoveryConnection.encryptPasswordIfNecessary();
		}
		ec.saveChanges();
		
		try {
			HelpDeskDatabaseConfigurationProvider.databaseConnectionDescriptors().saveChangesToConfigurationProvider();
		} catch (IOException e) {
			_logger.warn("Error while encrypting database connection password: " + e, e);
		}
	}
	
	/**
	 * Per Preference: marks its email account as default, makes sure the subscriber has exactly
	 * one default SMTP server built from the old preference settings, then deletes empty disabled
	 * accounts and repairs the rest. Afterwards every locked problem type stops showing the client
	 * field.
	 */
	public void updateDataToVersion9_2_1_6() {
		_logger.info("Updating data to version 9.2.1.6");
		status.setStatus("Updating to version 9.2.1.6...");
		
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference pref : preferences) {
			Subscriber subscriber = pref.subscriber();
			EmailAccount defaultEmailAccount = pref.emailAccount();
			if(defaultEmailAccount != null) {
				// The preference's email account is marked default and saved before the SMTP
				// lookup.
				defaultEmailAccount.setIsDefault(1);
				ec.saveChanges();
			} 
			
			// The same bindings serve both the DefaultSmtpServer and AccountsForSubscriber
			// specifications.
			NSDictionary<String,Subscriber> bindings = new NSDictionary<String,Subscriber>(subscriber,"subscriber");
			NSArray<SmtpServer> smtpServers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, SmtpServer.class, "DefaultSmtpServer", bindings);
			// No default SMTP server: one is built from the preference's SMTP settings and linked
			// both ways to the default email account. More than one: the method throws and stops.
			// Exactly one: nothing is created.
			if(MDSUtils.isEmptyOrNullArray(smtpServers)) {
				SmtpServer smtpServer = new SmtpServer();
				ec.insertObject(smtpServer);
				smtpServer.setSubscriber(subscriber);
				smtpServer.setIsDefault(new Integer(1));
				smtpServer.setAuthTypeId(pref.smtpAuthTypeId());
				smtpServer.setConnectionStatus(pref.smtpStatus());
				if(defaultEmailAccount != null) {
					defaultEmailAccount.setSmtpServer(smtpServer);
					smtpServer.addToEmailAccounts(defaultEmailAccount);
				}
				smtpServer.setEmailAddress(pref.email());
				smtpServer.setFriendlyName(pref.emailAccountName());
				// On hosted installations a host address containing the relay name tested below is
				// dropped, leaving the server with a null host.
				String hostAddress = pref.smtpHostAddressPreference();
				if(AppProperties.isHosted() && hostAddress != null && hostAddress.contains("smtp.mailrelay.example"))
					hostAddress = null;				// Nullify hosted values
				smtpServer.setHost(hostAddress);
				smtpServer.setPasswordDES(pref.smtpPassword());
				smtpServer.setPort(pref.smtpPortPreference());
				smtpServer.setUserName(pref.smtpUsername());
				smtpServer.setUseSsl(pref.smtpUseSsl());
				ec.saveChanges();
			} else if(smtpServers.count()>1) {
				throw new RuntimeException("Found more than 1 DEFAUTLT SMTP Server while updating database.");
			}
			// Looked up after the possible insert, so the accounts below get either the server
			// just created or the existing one.
			SmtpServer defaultSmtpServer = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			
			NSArray<EmailAccount> emailAccounts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailAccount.class, "AccountsForSubscriber", bindings);
			for (EmailAccount emailAccount : emailAccounts) {
				// An account is deleted when email is disabled, both its tickets address and host
				// are empty, and it is not the preference's default account; every other account
				// is kept and repaired.
				if(!emailAccount.emailEnabledBoolean() && MDSUtils.isEmptyOrNullString(emailAccount.mailTicketsEmail()) && MDSUtils.isEmptyOrNullString(emailAccount.emailHost()) && !MDSUtils.eoEqualsEo(defaultEmailAccount, emailAccount)) {
					TechGroup techGroup = emailAccount.techgroup();
					if(techGroup != null) {
						techGroup.setEmailAccount(null);
						Object emailAccountsValue = techGroup.emailAccounts();
						// The old emailAccounts value is captured first so the warning can show
						// its class and contents if removal fails with IllegalArgumentException.
						try {
							techGroup.removeFromEmailAccounts(emailAccount);
						} catch(IllegalArgumentException e) {
							_logger.warn("Error while attempting to remove disabled email account: emailAccounts =  (" + (emailAccountsValue==null ? "null" : emailAccountsValue.getClass().getName()) + ")" + emailAccountsValue, e);
						}
					}
					// The tech group change is saved first, the account is refreshed from the
					// database, and only then is it deleted and saved again.
					ec.saveChanges();
					ec.refreshObject(emailAccount);
					ec.deleteObject(emailAccount);
					ec.saveChanges();
					
				} else {
					
					if(emailAccount.smtpServer() == null) {
						emailAccount.setSmtpServer(defaultSmtpServer);
					}
					// Accounts without a problem type are disabled, whatever they were before.
					if(emailAccount.problemType() == null)
						emailAccount.setEmailEnabled(0);	// cannot enable if no problem type
					ec.saveChanges();
				}
			}
		}
		
		// Locked problem types stop showing the client field; each one is saved on its own.
		NSArray<ProblemType> problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
		for (ProblemType problemType : problemTypes) {
			if(new Integer(1).equals(problemType.locked())) {
				problemType.setShowClient(0);
				ec.saveChanges();
			}
		}
	}
	
	/**
	 * Skipped while the database is being initialized; among client types from the Techs
	 * specification, the name "Technician" becomes "Tech".
	 */
	public void updateDataToVersion9_2_0_12() {
		_logger.info("Updating data to version 9.2.0.12");
		status.setStatus("Updating to version 9.2.0.12...");
		
		if(!isInitializingDatabase()) {
			// Correct incorrect Client Type
			NSArray<ClientType> clientTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, ClientType.class, "Techs", null);
			for (ClientType clientType : clientTypes) {
				if("Technician".equals(clientType.clientType()))
					clientType.setClientType("Tech");
			}
			ec.saveChanges();
		}
	}
	
	/**
	 * Skipped during initialization. Deletes active sessions that have no subscriber and every
	 * session history entry, saves, then gives each subscriber without a TechPermission a locked
	 * one named "Default", the same step _createDefaultTechPermissionIfNecessary performs at
	 * startup.
	 */
	public void updateDataToVersion9_2_0_11() {
		_logger.info("Updating data to version 9.2.0.11");
		status.setStatus("Updating to version 9.2.0.11...");
		
		if(!isInitializingDatabase()) {
			NSArray<ActiveSession> activeSessions = EOUtilities.objectsForEntityNamed(ec, "ActiveSession");
			for (ActiveSession activeSession : activeSessions) {
				if(activeSession.subscriber() == null)
					activeSession.delete();
			}
			
			NSArray<SessionHistoryEntry> sessionHistoryEntries = EOUtilities.objectsForEntityNamed(ec, "SessionHistoryEntry");
			for (SessionHistoryEntry historyEntry : sessionHistoryEntries) {
				historyEntry.delete();
			}
			ec.saveChanges();
			
			// Make sure at least one TechPermission dataObject is defined per account.
			Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			for (Preference aPreference : preferences) {
				EOFetchSpecification techPermissionFetchSpec = new ERXFetchSpecification("TechPermission", ERXQ.equals("subscriber", aPreference.subscriber()), null, false, false, null);
				NSArray<TechPermission> techPermissions = ec.objectsWithFetchSpecification(techPermissionFetchSpec);
				if(techPermissions.count()==0) {
					TechPermission aTechPermission = new TechPermission();
					ec.insertObject(aTechPermission);
					aTechPermission.addObjectToBothSidesOfRelationshipWithKey(aPreference.subscriber(), "subscriber");
					aTechPermission.setLocked(new Integer(1));
					aTechPermission.setName("Default");
					ec.saveChanges();
				}
			}
		}
	}
	
	/**
	 * Skipped during initialization. For both the client and the tech email template preference, a
	 * showRecipientsSection other than 1, including null, sets the recipients display order to 0;
	 * a missing template preference is skipped.
	 */
	public void updateDataToVersion9_2_0_6() {
		_logger.info("Updating data to version 9.2.0.6");
		status.setStatus("Updating to version 9.2.0.6...");
		if(!isInitializingDatabase()) {
			NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			for (Preference preference : preferences) {
				_logger.info("Updating recipients setting for " + preference.whdLicenseName() + " (" + preference.subscriberId() + ")...");
				if(preference.clientEmailTemplatePref() != null)
					if(!new Integer(1).equals(preference.clientEmailTemplatePref().showRecipientsSection()))
						preference.clientEmailTemplatePref().setRecipientsDisplayOrder(new Integer(0));
				if(preference.techEmailTemplatePref() != null)
					if(!new Integer(1).equals(preference.techEmailTemplatePref().showRecipientsSection()))
						preference.techEmailTemplatePref().setRecipientsDisplayOrder(new Integer(0));
			}
		}
	}

	/**
	 * Skipped during initialization. A subscriber with at least one scheduled task that is not
	 * deleted, deleted being 0 or null, gets one admin message asking for its tasks to be
	 * rescheduled; one save at the end commits the messages.
	 */
	public void updateDataToVersion9_2_0_2() {
		_logger.info("Updating to version 9.2.0.2");
		status.setStatus("Updating to version 9.2.0.2...");
		if(!isInitializingDatabase()) {
			
			NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			EOFetchSpecification fetchSpec;
			for (Preference preference : preferences) {
				EOQualifier qual = ERXQ.and(new EOQualifier[] { ERXQ.or(new EOQualifier[]{ERXQ.equals("deleted", new Integer(0)), ERXQ.isNull("deleted")}), 
						ERXQ.equals("subscriberId", preference.subscriber().id()), ERXQ.equals("scheduled", new Integer(1)) });
				fetchSpec = new EOFetchSpecification("Task", qual, null);
				NSArray<Task> scheduledTasks = ec.objectsWithFetchSpecification(fetchSpec);
				if(scheduledTasks.count()>0) {
					MessageCreator.newAdminMessage(ec, preference.subscriber(), "As of version 9.2.0.2, the scheduling settings for Tasks have been changed to provide greater "
						+ "flexibility. Unfortunately, it is necessary to reschedule any previously scheduled tasks. Please go to [b]Tickets > Task Manager[/b] and reschedule your scheduled tasks.");
				}
			}
			ec.saveChanges();
		}
	}

	/**
	 * Default approved and denied ticket greetings are written only where the preference's value
	 * is null.
	 */
	public void updateDataToVersion9_1_22() {
		_logger.info("Updating to version 9.1.22");
		status.setStatus("Updating to version 9.1.22...");
		NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference preference : preferences) {
			if(preference.emailGreetingApprovedTicket() == null)
				preference.setEmailGreetingApprovedTicket("Ticket <ticket_id> has been approved. You can check the status at\n\n\t<login_url>\n");
			if(preference.emailGreetingDeniedTicket() == null)
				preference.setEmailGreetingDeniedTicket("Ticket <ticket_id> has been denied. You can check the status at\n\n\t<login_url>\n");
		}
		ec.saveChanges();
	}
	
	/**
	 * Skipped during initialization. Every enabled email account is marked as needing confirmation
	 * and its current settings string recorded as confirmed, so existing accounts count as
	 * confirmed as they stand.
	 */
	public void updateDataToVersion9_1_21() {
		_logger.info("Updating to version 9.1.21");
		status.setStatus("Updating to version 9.1.21...");
		if(!isInitializingDatabase()) {
			NSArray<EmailAccount> accounts = EOUtilities.objectsForEntityNamed(ec, "EmailAccount");
			for (EmailAccount emailAccount : accounts) {
				if(emailAccount.emailEnabledBoolean()) {
					emailAccount.setConfirmationNeededToEnable(new Integer(1));
					emailAccount.setConfirmedAccountSettings(emailAccount.accountSettingsStr());
				}
			}
			ec.saveChanges();
		}
	}
	
	/**
	 * Default confirm-resolution body, written over every preference by updateDataToVersion9_1_20
	 * and later copied into a template by updateDataToVersion9_3_0.
	 */
	public static String DEFAULT_CONFIRM_RESOLUTION_MSG = "Send this message to confirm that Ticket <ticket_id> was resolved.";
	/**
	 * Default reject-resolution body, written over every preference by updateDataToVersion9_1_20
	 * and later copied into a template by updateDataToVersion9_3_0.
	 */
	public static String DEFAULT_REJECT_RESOLUTION_MSG = "REPLACE THIS TEXT WITH YOUR NOTE FOR TICKET <ticket_id>. Do not include your signature. The ticket will be re-opened.";
	
	/**
	 * Overwrites both messages on every preference, whatever they held before.
	 */
	public void updateDataToVersion9_1_20() {
		_logger.info("Updating to version 9.1.20");
		status.setStatus("Updating to version 9.1.20...");
		NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			aPreference.setClientEmailConfResMessage(DEFAULT_CONFIRM_RESOLUTION_MSG);
			aPreference.setClientEmailRejectResMessage(DEFAULT_REJECT_RESOLUTION_MSG);
		}
		ec.saveChanges();
	}

	/**
	 * storedValueForKey reads the raw stored value, so a null enabled column is seen as null and
	 * set to true.
	 */
	public void updateDataToVersion9_1_6() {
		_logger.info("Updating to version 9.1.6");
		status.setStatus("Updating to version 9.1.6...");
		NSArray<ReportSchedule> reportSchedules = EOUtilities.objectsForEntityNamed(ec, "ReportSchedule");
		for (ReportSchedule aSchedule : reportSchedules) {
			if(aSchedule.storedValueForKey("enabled") == null)
				aSchedule.setEnabledBoolean(true);
		}
		ec.saveChanges();
	}

	/**
	 * Tickets with a parent are labeled as incidents, counting progress per ticket; outside
	 * initialization, business zones then get custom date and time formats where they have none.
	 */
	public void updateDataToVersion9_0_4() {
		_logger.info("Updating to version 9.0.4");
		status.setStatus("Updating to version 9.0.4...");
		status.setStatus("Labeling children of hot tickets as incidents...");
		EOFetchSpecification ticketFetchSpec = new ERXFetchSpecification<JobTicket>("JobTicket", ERXQ.isNotNull("parent"), null, false, false, null);

		NSArray<JobTicket> tickets = ec.objectsWithFetchSpecification(ticketFetchSpec);
		status.setStatusStopCount(tickets.count());

		for (JobTicket aJobTicket : tickets) {
			aJobTicket.setIsHot(JobTicket.INCIDENT);
			status.incrementCount();
		}

		ec.saveChanges();

		if (!isInitializingDatabase()) {

			// convert business zones to customer-settable date-time formats
			status.setStatus("Updating date and time formats...");
			@SuppressWarnings("unchecked")
			Collection<BusinessZone> businessZones = EOUtilities.objectsForEntityNamed(ec, "BusinessZone");
			status.setStatusStopCount(businessZones.size());

			for (BusinessZone aBusinessZone : businessZones) {
				// An empty or null stored customDateFormat is filled by converting the old
				// strftime-style DateFormat string, such as "%m/%d/%Y", into a SimpleDateFormat
				// pattern; zones without a DateFormat stay empty.
				if (MDSUtils.isEmptyOrNullString(aBusinessZone.storedValueForKey("customDateFormat"))) {
					if (aBusinessZone.__dateformat() != null) {
						aBusinessZone.setCustomDateFormat(SimpleDateFormatToStrftimeConverter.toSimpleDateFormat(aBusinessZone.__dateformat().formatString()));
					}
				}

				if (MDSUtils.isEmptyOrNullString(aBusinessZone.storedValueForKey("customTimeFormat"))) {
					// A __use24HourTime of 0 gives the 12-hour pattern "h:mm a", any other value
					// the 24-hour pattern "H:mm".
					aBusinessZone.setCustomTimeFormat(aBusinessZone.__use24HourTime().intValue() == 0 ? "h:mm a" : "H:mm");
				}

				status.incrementCount();
			}
		}

		// Commits the business zone changes; during initialization it runs with nothing pending.
		ec.saveChanges();

	}

	/**
	 * Splits any ":port" suffix off each preference's host address and sets the plain and SSL
	 * ports from it and the HTTPS setting; each preference is saved on its own.
	 */
	public void updateDataToVersion8_4_3_4() {
		_logger.info("Updating to version 8.4.3.4");
		status.setStatus("Updating to version 8.4.3.4...");

		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			String hostAddress = aPreference.hostAddress();

			int hostPort = -1;
			if (hostAddress == null) {
				hostAddress = "";
			}

			// The part after the first ':' is parsed as the port and cut off the stored address.
			// Example: "deskhost:8443" becomes "deskhost" with hostPort 8443; "deskhost:" becomes
			// "deskhost" with hostPort -1; "deskhost:abc" logs the parse error and keeps -1.
			int portIdx = hostAddress.indexOf(':');
			if (portIdx != -1) {
				if (hostAddress.length() > (portIdx + 1)) {
					String portStr = hostAddress.substring((portIdx + 1));
					try {
						hostPort = Integer.parseInt(portStr);
					} catch (NumberFormatException e) {
						_logger.error("Error while parsing port from host address '" + hostAddress + "': " + e, e);
					}
				}
				hostAddress = hostAddress.substring(0, portIdx);
				aPreference.setHostAddress(hostAddress);
			}

			// With HTTPS forced, a parsed port becomes the SSL port and the plain port is 80;
			// otherwise it becomes the plain port and SSL stays 443. Example: "deskhost:8443"
			// gives 80 and 8443 under forced HTTPS, 8443 and 443 otherwise; with no port both
			// cases give 80 and 443.
			if (Preference.FORCE_HTTPS_ALWAYS.equals(aPreference.useHttps())) {
				aPreference.setHostPort(new Integer(80));
				aPreference.setHostPortSsl(new Integer((hostPort == -1) ? 443 : hostPort));
			} else {
				aPreference.setHostPort(new Integer((hostPort == -1) ? 80 : hostPort));
				aPreference.setHostPortSsl(new Integer(443));
			}
			ec.saveChanges();
		}
	}

	/**
	 * Tax rates with a null isDefault become default; one save covers all.
	 */
	public void updateDataToVersion8_4_2_4() {
		_logger.info("Updating to version 8.4.2.4");
		status.setStatus("Updating to version 8.4.2.4...");

		@SuppressWarnings("unchecked")
		Collection<TaxRate> taxRates = EOUtilities.objectsForEntityNamed(ec, "TaxRate");
		for (TaxRate aTaxRate : taxRates) {
			if (aTaxRate.isDefault() == null) {
				aTaxRate.setIsDefault(new Integer(1));
			}
		}
		ec.saveChanges();
	}

	public void updateDataToVersion8_4_1_10() {
		_logger.info("Updating to version 8.4.1.10");
		status.setStatus("Updating to version 8.4.1.10...");

		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			// copy the reminder interval to each priority type, or clear it when reminders are disabled
			@SuppressWarnings("unchecked")
			Collection<PriorityType> priorityTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "PriorityType", "PriorityTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			for (PriorityType aPriorityType : priorityTypes) {
				// Unless the preference's __reminderEnabled equals 1, null counting as disabled,
				// every priority type of the subscriber gets an empty MDSTimePeriod; otherwise it
				// gets the preference's client reminder period.
				if (!Integer.valueOf(1).equals(aPreference.__reminderEnabled())) {
					aPriorityType.setClientReminderIntervalPeriod(new MDSTimePeriod());
				} else {
					aPriorityType.setClientReminderIntervalPeriod(aPreference.__clientReminderIntervalPeriod());
				}
			}

			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_4_1_3() {
		_logger.info("Updating to version 8.4.1.3");
		status.setStatus("Updating to version 8.4.1.3...");

		// assign the 'First Response Date' based on the existence of a first
		// technote for every ticket
		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			// Per subscriber, fetches tickets that are not deleted and have no first response
			// date.
			EOQualifier qual = ERXQ.equals("subscriberId", aPreference.subscriberId()).and(ERXQ.isNull("firstResponseDate")).and(ERXQ.isNull("deleted").or(ERXQ.equals("deleted", new Integer(0))));

			EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
			@SuppressWarnings("unchecked")
			NSArray ticketsForSubscriber = ec.objectsWithFetchSpecification(fetchSpec);
			_logger.info("Checking " + ticketsForSubscriber.size() + " tickets for incorrect first response date");

			int count = ticketsForSubscriber.count();
			// Sets the status text with 0 as the start and the ticket count as the total; the loop
			// reports the index through setStatusCurrentCount.
			status.setStatus("Checking incorrect first response dates for " + (AppProperties.isHosted() ? (aPreference.whdLicenseName() + " ") : "") + " tickets...", 0, count);
			for (int i = 0; i < count; i++) {
				JobTicket aJobTicket = (JobTicket) ticketsForSubscriber.objectAtIndex(i);
				_logger.info("Ticket: " + aJobTicket.jobTicketId());
				if (aJobTicket.firstTechNote() != null && aJobTicket.firstTechNote().creationDate() != null) {
					try {
						// A ticket takes its first tech note's creation date when it has no first
						// response date or when its stored date is later.
						if (aJobTicket.firstResponseDate() == null || aJobTicket.firstResponseDate().after(aJobTicket.firstTechNote().creationDate())) {
							aJobTicket.setFirstResponseDate(aJobTicket.firstTechNote().creationDate());
						}
					} catch (Exception ex) {
						_logger.info("Error updating ticket " + aJobTicket.jobTicketId());
					}
				}

				status.setStatusCurrentCount(i);

				// save after every 100 changes
				if (i > 0 && i % 100 == 0) {
					// Saves at i = 100, 200 and so on; the i > 0 test avoids saving at the very
					// first ticket.
					ec.saveChanges();
				}
			}
		}
	}

	/**
	 * Runs three passes over every Preference after _createFirstLevelForTechGroupsIfNecessary has
	 * given tech groups a level one: tickets without a tech group level get level one and the open
	 * status type gets load balancing; subscribers without a default business zone get one built
	 * from the preference's old time fields; and status types other than closed, cancelled and
	 * resolved are shown on the calendar.
	 */
	public void updateDataToVersion8_4_0_1() {
		_logger.info("Updating to version 8.4.0.1");
		status.setStatus("Updating to version 8.4.0.1...");

		// Create a tech group level for every tech group
		_createFirstLevelForTechGroupsIfNecessary();

		// assign the proper Tech Group Level to every ticket associated with a
		// tech group
		@SuppressWarnings("unchecked")
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference aPreference : preferences) {
			EOQualifier qual = HelpdeskDatabaseUtils.qualifierRestrictedToUndeletedObjectsForSubscriber(ERXQ.isNull("techGroupLevel"), "JobTicket", aPreference.subscriber());
			EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
			@SuppressWarnings("unchecked")
			NSArray ticketsForSubscriber = ec.objectsWithFetchSpecification(fetchSpec);
			_logger.info("Updating " + ticketsForSubscriber.size() + " tickets for " + aPreference.whdLicenseName() + " with Tech Group Levels");

			int count = ticketsForSubscriber.count();
			status.setStatus("Assigning tech group levels to " + (AppProperties.isHosted() ? (aPreference.whdLicenseName() + " ") : "") + " tickets...", 0, count);
			for (int i = 0; i < count; i++) {
				JobTicket aJobTicket = (JobTicket) ticketsForSubscriber.objectAtIndex(i);
				// Every fetched ticket loses its escalation level, whether or not a level is
				// assigned below.
				aJobTicket.setEscalationLevel(null);
				// The level assigned comes from the ticket's problem type's tech group;
				// aJobTicket.techGroup() is only tested for null.
				if (aJobTicket.techGroup() != null && aJobTicket.techGroupLevel() == null) {
					_logger.info("job_ticket_id=" + aJobTicket.jobTicketId() + " - problemtype: " + aJobTicket.problemtype().problemTypeName() + ", techgroup: " + aJobTicket.problemtype().techgroup().name() + ", levelOne: " + (aJobTicket.problemtype().techgroup().levelOne() != null ? aJobTicket.problemtype().techgroup().levelOne().levelName() : null));
					if (aJobTicket.problemtype().techgroup().levelOne() != null) {
						aJobTicket.setTechGroupLevel(aJobTicket.problemtype().techgroup().levelOne());
					}
				}

				status.setStatusCurrentCount(i);

				// save after every 100 changes
				if (i > 0 && i % 100 == 0) {
					// Saves at every hundredth ticket; the save after the loop commits the
					// remainder.
					ec.saveChanges();
				}
			}

			ec.saveChanges();

			// Load balancing is turned on for the subscriber's open status type and saved at once.
			aPreference.statusTypeOpen().setLoadBalance(new Integer(1));
			ec.saveChanges();
		}

		// create the first default BusinessZone, assigned to the current
		// Preference
		for (Preference aPreference : preferences) {
			_logger.info("Creating default BusinessZone object for " + aPreference.whdLicenseName() + "...");

			if (aPreference.defaultBusinessZone() == null) {
				// The zone copies the preference's date format, 24-hour flag, time zone, business
				// hours and weekend setting, and is named after the time zone's ID.
				BusinessZone defaultZone = (BusinessZone) EOUtilities.createAndInsertInstance(ec, "BusinessZone");

				defaultZone.__setDateformat(aPreference.__dateformat());
				defaultZone.__setUse24HourTime(aPreference.__use24HourTime());
				defaultZone.setTimeZone(aPreference.__timeZone());
				defaultZone.setBizEndTime(aPreference.__bizEndTime());
				defaultZone.setBizStartTime(aPreference.__bizStartTime());
				defaultZone.setBizWeekendsIncluded(aPreference.__bizWeekendsIncluded());
				defaultZone.setName(aPreference.__timeZoneObject().getID());
				defaultZone.setIsDefaultBoolean(true);
				defaultZone.setSubscriberId(aPreference.subscriberId());

				// The zone is saved before it is linked to the preference, and the link is saved
				// again; both saves only log failures.
				saveChangesIgnoringExceptions(ec);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultZone, "defaultBusinessZone");
				saveChangesIgnoringExceptions(ec);
			}
		}

		for (Preference aPreference : preferences) {
			_logger.info("Updating status types for calendar display for " + aPreference.whdLicenseName() + "...");
			@SuppressWarnings("unchecked")
			Collection<StatusType> statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypes", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			for (StatusType aStatusType : statusTypes) {
				// Closed, cancelled and resolved status types keep their calendar setting; every
				// other type is enabled.
				if (!aStatusType.isClosedStatusType() && !aStatusType.isCancelledStatusType() && !aStatusType.isResolvedStatusType()) {
					aStatusType.setCalendarEnabled(new Integer(1));
				}
			}
			ec.saveChanges();
		}
	}

	/**
	 * The importer charset name "UTF-16LE-BOM" is replaced by "MDS-UTF-16LE-BOM" using raw stored
	 * values; each changed preference is saved on its own.
	 */
	public void updateDataToVersion8_3_5() {
		_logger.info("Updating to version 8.3.5");
		status.setStatus("Updating to version 8.3.5...");

		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			if ("UTF-16LE-BOM".equals(aPreference.storedValueForKey("importerCharset"))) {
				aPreference.takeStoredValueForKey("MDS-UTF-16LE-BOM", "importerCharset");
				ec.saveChanges();
			}
		}
	}

	/**
	 * Per Preference: creates an admin-only tech group when the subscriber has none, sets the list
	 * filter type on its active status types, and appends the contact-info and original-content
	 * tags to the unrecognized-email and disabled-account messages that lack them.
	 */
	public void updateDataToVersion8_3_0_5() {
		_logger.info("Updating to version 8.3.0.5");
		status.setStatus("Updating to version 8.3.0.5...");

		// create an 'Admin' group where none exists
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			try {
				// The AdminOnly lookup's result is unused; EOObjectNotAvailableException from it
				// is the signal that the subscriber has no admin group, and the catch block
				// creates one.
				TechGroup adminGroupExists = (TechGroup) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(aPreference.subscriber(), "subscriber"));

			} catch (EOObjectNotAvailableException ex) {
				TechGroup adminGroup = new TechGroup();
				ec.insertObject(adminGroup);
				adminGroup.setSubscriber(aPreference.subscriber());
				adminGroup.setAdminOnly(new Integer(1));
				adminGroup.setName("Admin Group");
				ec.saveChanges();
			}

			// ActiveStatusTypes is bound to the subscriber and to the ids of its closed, cancelled
			// and resolved types; each type it returns gets listFilterType 1.
			NSMutableDictionary statusBindings = new NSMutableDictionary(aPreference.subscriberId(), "subscriberId");
			statusBindings.setObjectForKey(aPreference.statusTypeClosed().statusTypeId(), "closedTypeId");
			statusBindings.setObjectForKey(aPreference.statusTypeCancelled().statusTypeId(), "cancelledTypeId");
			statusBindings.setObjectForKey(aPreference.statusTypeResolved().statusTypeId(), "resolvedTypeId");

			NSArray activeStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "ActiveStatusTypes", statusBindings);
			Enumeration statusEnum = activeStatusTypes.objectEnumerator();
			while (statusEnum.hasMoreElements()) {
				StatusType aStatusType = (StatusType) statusEnum.nextElement();
				aStatusType.setListFilterType(new Integer(1));
			}
			ec.saveChanges();

			// update any existing error messages to include the
			// '<original_email_content>' tag
			String str = aPreference.unrecognizedEmailMessage();
			// Tags are appended only when the message is non-null and lacks
			// "<original_email_content>", so a rerun does not append them twice.
			if (str != null && str.indexOf("<original_email_content>") == -1) {
				aPreference.setUnrecognizedEmailMessage(str + "\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>");
			}
			str = aPreference.disabledAccountMessage();
			if (str != null && str.indexOf("<original_email_content>") == -1) {
				aPreference.setDisabledAccountMessage((aPreference.disabledAccountMessage() + "\n\n<helpdesk_contact_info>\n\n----------------\n\n<original_email_content>"));
			}
			ec.saveChanges();
		}
	}

	public void updateDataToVersion8_3_0_1() {
		_logger.info("Updating to version 8.3.0.1");
		status.setStatus("Updating to version 8.3.0.1...");

		// for every preference, create a default unassignment report group
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			NSMutableDictionary bindings;
			NSArray unassignedReportGroups;
			Preference aPreference = (Preference) objEnum.nextElement();

			bindings = new NSMutableDictionary();
			bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
			bindings.setObjectForKey(new Integer(1), "isUnassignmentGroup");

			// A subscriber gets an "[Unassigned]" report group only when no ReportGroup matches
			// both its subscriberId and isUnassignmentGroup 1.
			unassignedReportGroups = EOUtilities.objectsMatchingValues(ec, "ReportGroup", bindings);
			if (unassignedReportGroups.count() == 0) {
				_logger.info("Creating Unassigned report group for " + aPreference.whdLicenseName() + "...");
				ReportGroup unassignedReportGroup = (ReportGroup) EOUtilities.createAndInsertInstance(ec, "ReportGroup");
				unassignedReportGroup.setIsUnassignmentGroupBoolean(true);
				unassignedReportGroup.setName("[Unassigned]");
				unassignedReportGroup.setSubscriber(aPreference.subscriber());
				unassignedReportGroup.setSubscriberId(aPreference.subscriberId());
				ec.saveChanges();
			}
		}

	}

	/**
	 * Non-hosted installations only: preferences without an init code get a new one from
	 * Preference.newInitCode, each saved on its own.
	 */
	public void updateDataToVersion8_2_4_1() {
		_logger.info("Updating data to version 8.2.4.1");
		status.setStatus("Updating to version 8.2.4.1...");

		// create init codes for non-hosted installations only
		if (!AppProperties.isHosted()) {
			NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			Enumeration objEnum = preferences.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				Preference aPreference = (Preference) objEnum.nextElement();
				if (aPreference.initCode() == null) {
					aPreference.setInitCode(Preference.newInitCode());
					ec.saveChanges();
				}
			}
		}
	}

	/**
	 * Preferences with no value for showing the scheduled date in email get 1; each changed
	 * preference is saved on its own.
	 */
	public void updateDataToVersion8_2_1_5() {
		_logger.info("Updating to version 8.2.1.5");
		status.setStatus("Updating to version 8.2.1.5...");

		// turn on showing the scheduled date in emails wherever it is unset
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference) objEnum.nextElement();
			if (aPreference.showScheduledDateInEmail() == null) {
				aPreference.setShowScheduledDateInEmail(new Integer(1));
				ec.saveChanges();
			}
		}
	}
	
	/**
	 * Three passes: subscribers without tax rates get TaxRate rows built from their old parts and
	 * labor rates, tech notes with billing minutes have their costs recomputed, and every ticket
	 * with parts has its job cost recomputed.
	 */
	public void updateDataToVersion8_2_0 () {
		_logger.info ("Updating to version 8.2.0");
		// ================
		// Tax rate changes
		// ================
		status.setStatus ("Updating to version 8.2.0...");
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement ();
			_logger.info ("Setting tax rates for existing tickets for " + aPreference.whdLicenseName() + "...");
			if (AppProperties.isHosted())
				status.setStatus ("Enabling multiple tax rates for " + aPreference.whdLicenseName() + "...");
			else
				status.setStatus ("Enabling multiple tax rates...");
			// Populate the new taxRates array from the old tax rate settings
			NSArray currentTaxRates = EOUtilities.objectsWithFetchSpecificationAndBindings (ec, "TaxRate", "TaxRates", new NSDictionary(aPreference.subscriber().id(), "subscriberId"));
			// If there's no tax rates...
			if (currentTaxRates.count() == 0) {
				// Old parts and labor rates become TaxRate rows only when the subscriber has none.
				// Equal non-zero rates give one "Tax" rate on parts and labor; otherwise a
				// non-zero parts rate gives "Parts Tax" at order 1 and a non-zero labor rate
				// "Labor Tax" at the next order. Example: parts 5 and labor 8 give orders 1 and 2;
				// parts 0 and labor 8 give "Labor Tax" at order 1; both 0 give nothing.
				BigDecimal partsTax = aPreference.__partsTaxRate();
				BigDecimal laborTax = aPreference.__laborTaxRate();
				NSMutableArray taxRates = new NSMutableArray();
				boolean applyTaxToTravel = new Integer(1).equals(aPreference.applyTravelTax());
				// The travel flag decides whether labor tax includes travel labor; it applies to
				// the combined rate and to the labor rate, while the parts-only rate is not
				// applied to labor.
				Number applyToLaborValue = applyTaxToTravel ? TaxRate.INCLUDE_TRAVEL_LABOR : TaxRate.EXCLUDE_TRAVEL_LABOR;
				// Just create a single tax rate if the tax rates are equal
				if (!MDSUtils.isZeroOrNull(partsTax) && laborTax != null && partsTax.compareTo(laborTax) == 0) {
					TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
					taxRate.setRate (partsTax);
					taxRate.setName ("Tax");
					taxRate.setDisplayOrder (new Integer(1));
					taxRate.setSubscriber (aPreference.subscriber());
					taxRate.setSubscriberId (aPreference.subscriber().id());
					taxRate.setApplyToLabor (applyToLaborValue);
					taxRate.setApplyToParts (new Integer(1));
					taxRate.setApplyToShipping (new Integer(0));
					taxRates.addObject (taxRate);
				} else {
					// Add tax rate for parts only if non-zero
					if (!MDSUtils.isZeroOrNull(partsTax)) {
						TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
						taxRate.setRate (partsTax);
						taxRate.setName ("Parts Tax");
						taxRate.setDisplayOrder (new Integer(1));
						taxRate.setSubscriber (aPreference.subscriber());
						taxRate.setSubscriberId (aPreference.subscriber().id());
						taxRate.setApplyToLabor (new Integer(0));
						taxRate.setApplyToParts (new Integer(1));
						taxRate.setApplyToShipping (new Integer(0));
						taxRates.addObject (taxRate);
					}
					// Add tax rate for labor only if non-zero
					if (!MDSUtils.isZeroOrNull(laborTax)) {
						TaxRate taxRate = (TaxRate)EOUtilities.createAndInsertInstance(ec, "TaxRate");
						taxRate.setRate (laborTax);
						taxRate.setName ("Labor Tax");
						taxRate.setDisplayOrder (new Integer(taxRates.count() + 1));
						taxRate.setSubscriber (aPreference.subscriber());
						taxRate.setSubscriberId (aPreference.subscriber().id());
						taxRate.setApplyToLabor (applyToLaborValue);
						taxRate.setApplyToShipping (new Integer(0));
						taxRates.addObject (taxRate);
					}
				}
				ec.saveChanges ();
				currentTaxRates = taxRates;
			}
		}
		// ================
		// TechNote Costs
		// ================
		// Ensure that all billing data for existing tech notes is accurate
		EOQualifier qual = EOQualifier.qualifierWithQualifierFormat ("(billingMinutes > 0)", null);
		// Every tech note with billingMinutes above 0 is refetched with refreshed values, its cost
		// recomputed and its ticket's job cost updated.
		EOFetchSpecification fetchSpec = new EOFetchSpecification ("TechNote", qual, null);
		fetchSpec.setRefreshesRefetchedObjects (true);
		NSArray techNotesWithBilling = ec.objectsWithFetchSpecification (fetchSpec);
		status.setStatus ("Optimizing tech note billing data...");
		// currentCount is not reset here or before the part loop, so it keeps counting from its
		// previous value and the every-500 save test uses that running total.
		status.stopCount = techNotesWithBilling.count();
		objEnum = techNotesWithBilling.objectEnumerator ();
		while (objEnum.hasMoreElements()) {
			TechNote aTechNote = (TechNote)objEnum.nextElement();
			aTechNote.updateNoteCost ();
			if (aTechNote.jobticket() != null) {
				aTechNote.jobticket().updateJobCost ();
			}
			status.currentCount ++;
			if (status.currentCount % 500 == 0) {
				_logger.info ("Updating " + status.currentCount + " of " + status.stopCount + " tech notes with billing...");
				ec.saveChanges ();
			}
		}
		ec.saveChanges ();
		// ================
		// Ticket Part Costs
		// ================
		// Ensure that all ticket part usage data for existing tickets is accurate
		NSArray jobTicketParts = EOUtilities.objectsForEntityNamed (ec, "JobTicketPart");
		// Every ticket part's ticket has its job cost recomputed, so a ticket with several parts
		// is recomputed once per part.
		status.setStatus ("Optimizing ticket part usage data...");
		status.stopCount = jobTicketParts.count();
		objEnum = jobTicketParts.objectEnumerator ();
		while (objEnum.hasMoreElements()) {
			JobTicketPart aTicketPart = (JobTicketPart)objEnum.nextElement();
			if (aTicketPart.jobTicket() != null) {
				aTicketPart.jobTicket().updateJobCost ();
			}
			status.currentCount ++;
			if (status.currentCount % 500 == 0) {
				_logger.info ("Updating " + status.currentCount + " of " + status.stopCount + " tickets with parts...");
				ec.saveChanges ();
			}
		}
		ec.saveChanges ();
	}
	
	
	public void updateDataToVersion8_1_8 () {
		_logger.info ("Updating to version 8.1.8");
		status.setStatus ("Updating to version 8.1.8...");
		
		// Locations that already have service time blocks get service time enabled; one save that
		// only logs failures.
		NSArray locations = EOUtilities.objectsForEntityNamed (ec, "Location");
		Enumeration enumerator = locations.objectEnumerator ();
		while (enumerator.hasMoreElements()) {
			Location aLocation = (Location)enumerator.nextElement();
			if (aLocation.hasServiceTimeBlocks()) {
				aLocation.setServiceTimeEnabled (new Integer(1));
			}
		}
		
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion8_0_20 () {
		_logger.info ("Updating to version 8.0.20");
		status.setStatus ("Enabling multiple assets per ticket...");
		// Each ticket from the ticketsWithAsset specification has its single asset added to its
		// many-valued "assets" relationship.
		NSArray tickets = EOUtilities.objectsWithFetchSpecificationAndBindings (ec, "JobTicket", "ticketsWithAsset", null);
		status.stopCount = tickets.count();
		Enumeration enumerator = tickets.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			JobTicket aTicket = (JobTicket)enumerator.nextElement ();
			Asset anAsset = aTicket.asset ();
			// A null assetId on the related object marks a foreign key with no ASSET row, and such
			// tickets are only logged. A failure while adding the asset is logged and rethrown,
			// ending the method before its save.
			if (anAsset.assetId() == null) {
				_logger.warn ("While updating database to 8.0.20, encountered ticket " + aTicket.jobTicketId() + " having an ASSET_ID foreign key that could not be resolved in the ASSET table.");
			} else {
				try { aTicket.addObjectToBothSidesOfRelationshipWithKey (anAsset, "assets"); }
				catch (Exception e) {
					String msg = "Error while attempting to add asset for ticket " + aTicket.jobTicketId() + " to the multi-assets table: " + MDSUtils.beautifiedMessageForThrowable (e);
					_logger.error (msg, e);
					throw new RuntimeException (msg, e);
				}
			}
			status.currentCount ++;
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	/**
	 * Location supervisors and department billing contacts are added to their adminContacts; each
	 * pass ends with a save that only logs failures.
	 */
	public void updateDataToVersion7_5_0 () {
		_logger.info ("Updating to version 7.5.0");
		status.setStatus ("Updating to version 7.5.0...");
		
		// ================
		// Location Admins
		// ================
		NSArray locations = EOUtilities.objectsForEntityNamed (ec, "Location");
		Enumeration enumerator = locations.objectEnumerator ();
		while (enumerator.hasMoreElements()) {
			Location aLocation = (Location)enumerator.nextElement();
			if (aLocation.supervisor() != null) {
				aLocation.addObjectToBothSidesOfRelationshipWithKey (aLocation.supervisor(), "adminContacts");
			}
		}
		saveChangesIgnoringExceptions (ec);
		
		// ================
		// Department Admins
		// ================
		NSArray departments = EOUtilities.objectsForEntityNamed (ec, "Department");
		Enumeration departmentEnum = departments.objectEnumerator ();
		while (departmentEnum.hasMoreElements()) {
			Department aDepartment = (Department)departmentEnum.nextElement();
			if (aDepartment.billingContact() != null) {
				aDepartment.addObjectToBothSidesOfRelationshipWithKey (aDepartment.billingContact(), "adminContacts");
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	/**
	 * Inserts five DateFormat rows, each pairing a display pattern with the strftime-style format
	 * string it stands for, and saves after each one.
	 */
	public void updateDataToVersion7_4_5 () {
		_logger.info ("Updating to version 7.4.5");
		status.setStatus ("Updating to version 7.4.5...");
		// Add missing date formats
		DateFormat dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("mm.dd.yy");
		dateFormat.setFormatString ("%m.%d.%y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("mm.dd.yyyy");
		dateFormat.setFormatString ("%m.%d.%Y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("dd.mm.yy");
		dateFormat.setFormatString ("%d.%m.%y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("dd.mm.yyyy");
		dateFormat.setFormatString ("%d.%m.%Y");
		ec.saveChanges ();
		
		dateFormat = (DateFormat)EOUtilities.createAndInsertInstance (ec, "DateFormat");
		dateFormat.setDisplayString ("yyyy-mm-dd");
		dateFormat.setFormatString ("%Y-%m-%d");
		ec.saveChanges ();
	}
	
	
	/**
	 * Survey questions without an explanation label and surveys without a thank-you message get
	 * defaults; existing values are kept.
	 */
	public void updateDataToVersion7_4_3_2 () {
		_logger.info ("Updating to version 7.4.3.2");
		status.setStatus ("Updating to version 7.4.3.2...");
		// Add default value for surveys and survey questions
		NSArray surveyQuestions = EOUtilities.objectsForEntityNamed (ec, "SurveyQuestion");
		Enumeration questionEnum = surveyQuestions.objectEnumerator ();
		while (questionEnum.hasMoreElements()) {
			SurveyQuestion aQuestion = (SurveyQuestion)questionEnum.nextElement();
			if (aQuestion.explanationLbl() == null)
				aQuestion.setExplanationLbl ("Please explain:");
		}
		
		NSArray surveys = EOUtilities.objectsForEntityNamed (ec, "Survey");
		Enumeration surveyEnum = surveys.objectEnumerator ();
		while (surveyEnum.hasMoreElements()) {
			Survey aSurvey = (Survey)surveyEnum.nextElement();
			if (aSurvey.thankYouMessage() == null)
				aSurvey.setThankYouMessage (Survey.DEFAULT_THANK_YOU_MESSAGE);
		}
		
		saveChangesIgnoringExceptions (ec);
	}
	
	
	/**
	 * Messages without a scheduled start date get the current time, so they count as starting when
	 * this update ran.
	 */
	public void updateDataToVersion7_4_3 () {
		_logger.info ("Updating to version 7.4.3");
		status.setStatus ("Updating to version 7.4.3...");
		// Add scheduledStartDate entries to pre-existing messages if not already set.
		NSArray messages = EOUtilities.objectsForEntityNamed (ec, "Message");
		Enumeration msgEnum = messages.objectEnumerator ();
		while (msgEnum.hasMoreElements()) {
			Message aMessage = (Message)msgEnum.nextElement();
			if (aMessage.scheduledStartDate() == null) {
				aMessage.setScheduledStartDate (new NSTimestamp());	
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	public void updateDataToVersion7_3_3 () {
		_logger.info ("Updating to version 7.3.3");
		status.setStatus ("Updating to version 7.3.3...");
		// Default sender filter: a comma-separated list of wildcard patterns for automated and
		// mailing-list addresses, written only where a preference has none.
		String defaultEmailFilter = "postmaster@*, mailer@*, mailer-daemon@*, majordomo@*, *-admin@, " +
			"*-administrator@*, *-bounces@*, *-confirm@*, *-join@*, *-leave@*, *-owner@*, *-request@*, " +
			"*-subscribe@*, *-unsubscribe@*, root@*, listserv@*";
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement ();
			if (aPreference.emailFilter() == null)
				aPreference.setEmailFilter (defaultEmailFilter);
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	/**
	 * Gives the preferences' email accounts, and then the tech groups' email accounts, a problem
	 * type where they lack one; each pass ends with a save that only logs failures.
	 */
	public void updateDataToVersion7_3_0_18 () {
		_logger.info ("Updating to version 7.3.0.18");
		status.setStatus ("Updating to version 7.3.0.18...");
		// Set the subscriber's E-Mail Report problem type on each preference's email account
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			_logger.info ("  Setting E-Mail Report problem type for emailAccount() of preference '" + aPreference.whdLicenseName() + "'...");
			// A preference whose email account already has a problem type is left alone. Otherwise
			// the first result of EmailProblemType for the subscriber is used; with no result a
			// warning is logged and continue moves on to the next preference.
			if (aPreference.emailAccount().problemType() == null) {
				NSArray results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings (ec, "ProblemType", "EmailProblemType", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
				ProblemType emailReportProblemType = null;
				if (results.count() == 0) {
					_logger.warn ("No email report type found for subscriber " + aPreference.subscriber().id() + " (" + aPreference.whdLicenseName() + ")!");
					continue;
				} else {
					emailReportProblemType = (ProblemType)results.objectAtIndex (0);
					aPreference.emailAccount().setProblemType (emailReportProblemType);
				}
			}
		}
		saveChangesIgnoringExceptions (ec);
		
		// Copy each tech group's stored email problem type to its email account
		NSArray techGroups = EOUtilities.objectsForEntityNamed (ec, "TechGroup");
		Enumeration techGroupEnum = techGroups.objectEnumerator();
		while (techGroupEnum.hasMoreElements()) {
			TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
			_logger.info ("  Setting emailAccount() to existing problem type for tech group '" + aTechGroup.name() + "'...");
			// If the tech group has an email account...
			if (aTechGroup.emailAccount() != null) {
				// ...without a problem type, use the tech group's email problem type
				if (aTechGroup.emailAccount().problemType() == null) {
					// The tech group's old emailProblemType is read as a stored value and copied
					// only when the account lacks a problem type.
					ProblemType curType = (ProblemType)aTechGroup.storedValueForKey("emailProblemType");
					if (curType != null)
						aTechGroup.emailAccount().setProblemType (curType);
				}
			}
		}
		saveChangesIgnoringExceptions (ec);
	}
	
	
	/**
	 * Maps the four PASSWORD_RESET_CUSTOM constants to custom field numbers 1 to 4; a preference
	 * whose password reset attribute is one of them is pointed at the matching migrated client
	 * custom field definition, and any other value is left alone.
	 */
	public void updateDataToVersion7_3_0_17 () {
		_logger.info ("Updating to version 7.3.0.17");
		status.setStatus ("Updating to version 7.3.0.17...");
		// Update all password reset custom fields to reflect the new custom field attribute
		NSMutableDictionary customFieldNumbers = new NSMutableDictionary ();
		customFieldNumbers.setObjectForKey(new Integer(1), Preference.PASSWORD_RESET_CUSTOM1);
		customFieldNumbers.setObjectForKey(new Integer(2), Preference.PASSWORD_RESET_CUSTOM2);
		customFieldNumbers.setObjectForKey(new Integer(3), Preference.PASSWORD_RESET_CUSTOM3);
		customFieldNumbers.setObjectForKey(new Integer(4), Preference.PASSWORD_RESET_CUSTOM4);
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			_logger.info ("  Updating password reset preference for '" + aPreference.whdLicenseName() + "'...");
			Number customFieldNumber = (Number)customFieldNumbers.objectForKey(aPreference.passwordResetAttribute());
			if (customFieldNumber != null)
				_updatePasswordResetAttributeForCustomFieldNumber (aPreference, customFieldNumber.intValue());
		}
	}
	
	
	/**
	 * Filters the client custom field definitions on oldCustomFieldNumber. Exactly one match
	 * switches the preference to PASSWORD_RESET_CUSTOM_FIELD with that definition, brought into
	 * ec; zero or several matches fall back to PASSWORD_RESET_RANDOM. Example: two definitions
	 * with old number 3 give RANDOM. Only the one-match branch saves.
	 */
	private void _updatePasswordResetAttributeForCustomFieldNumber (Preference aPreference, int customFieldNumber) {
		NSArray clientFieldDefs = aPreference.customFieldDefinitionAccessors().clientDefsAccessor().definitions ();
		NSArray filteredDefs = EOQualifier.filteredArrayWithQualifier (clientFieldDefs, EOQualifier.qualifierWithQualifierFormat ("oldCustomFieldNumber = " + customFieldNumber, null));
		if (filteredDefs.count() == 0 || filteredDefs.count() > 1) {
			_logger.error ("  Found " + filteredDefs.count() + " client custom field definitions for old custom field number " + customFieldNumber + ". Setting password reset value to RANDOM...");
			aPreference.setPasswordResetAttribute (Preference.PASSWORD_RESET_RANDOM);
		} else {
			CustomFieldDefinition fieldDef = (CustomFieldDefinition)filteredDefs.objectAtIndex (0);
			fieldDef = MDSUtils.localInstanceOfObject (ec, fieldDef);
			aPreference.setPasswordResetAttribute (Preference.PASSWORD_RESET_CUSTOM_FIELD);
			aPreference.setPasswordResetCustomFieldDef (fieldDef);
			saveChangesIgnoringExceptions (ec);
		}
	}
	
	
	/**
	 * Moves the old fixed custom fields to unlimited definitions and records, then remaps LDAP
	 * connections, clears every tech's column preferences and stores each query's text as binary
	 * data, saving after each pass.
	 */
	public void updateDataToVersion7_3_0_7 () {
		_logger.info ("Updating to version 7.3.0.7");
		Number entityTypes[] = {CustomFieldDefinitionAccessor.ASSET_TYPE, CustomFieldDefinitionAccessor.CLIENT_TYPE, CustomFieldDefinitionAccessor.TICKET_TYPE};
		String cfContainerEntities[] = {"Asset", "Client", "JobTicket"};
		// Copy existing custom field definitions to new, more dynamic ones
		NSArray preferences = EOUtilities.objectsForEntityNamed (ec, "Preference");
		status.setStatus ("Creating definitions for new custom fields...");
		// Three accessors per preference, asset, client and ticket, hence three progress steps for
		// each one.
		status.stopCount = preferences.count() * 3;
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Preference aPreference = (Preference)objEnum.nextElement();
			
			CustomFieldDefinitionAccessor[] accessors = {
				aPreference.customFieldDefinitionAccessors().assetDefsAccessor(),
				aPreference.customFieldDefinitionAccessors().clientDefsAccessor(),
				aPreference.customFieldDefinitionAccessors().ticketDefsAccessor()
			};
			for (CustomFieldDefinitionAccessor accessor : accessors) {
				// The accessor's definitions are migrated, and the definitions cache cleared,
				// before its objects' custom field records are initialized.
				_migrateCustomFieldDefsForPreferenceAndAccessor (aPreference, accessor);
				_createUnlimitedCustomFieldRecordsForAccessor (accessor);
				status.currentCount ++;
			}
		}
		ec.saveChanges ();
		
		// Update LDAP connections for removed columns
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed (ec, "LdapConnection");
		status.setStatus ("Updating LDAP connections to use unlimited custom fields...");
		status.stopCount = ldapConnections.count ();
		objEnum = ldapConnections.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			LdapConnection lc = (LdapConnection)objEnum.nextElement();
			_migrateLdapConnectionCustomFieldMappings (lc);
			status.currentCount ++;
		}
		ec.saveChanges ();
		
		// Update Tech column selection preferences
		NSArray techs = EOUtilities.objectsForEntityNamed (ec, "Tech");
		status.setStatus ("Updating Tech custom field column selections...");
		status.stopCount = techs.count();
		objEnum = techs.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Tech aTech = (Tech)objEnum.nextElement();
			// Reset the column preferences
			aTech.setColumnPrefs (null);
			aTech.setTicketColumnPrefs (null);
			status.currentCount++;
		}
		saveChangesIgnoringExceptions (ec);
		
		// Convert queries to binary objects
		NSArray queries = EOUtilities.objectsForEntityNamed (ec, "Query");
		status.setStatus ("Converting queries...");
		status.stopCount = queries.count ();
		objEnum = queries.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			Query aQuery = (Query)objEnum.nextElement();
			// Empty or null query strings are skipped; getBytes encodes with the platform default
			// charset.
			if (!MDSUtils.isEmptyOrNullString (aQuery.queryString()))
				aQuery.setQueryObject (new NSData(aQuery.queryString().getBytes()));
			status.currentCount ++;
		}
		saveChangesIgnoringExceptions (ec);
	}

    /**
     * Initializes custom field records for every object of the accessor's base entity that is not
     * deleted, has a subscriber and has initializedCustomFields nil. An outer temporary context
     * fetches the objects and each batch of up to 1000 is handled and saved in its own inner
     * temporary context. Example: 2500 objects run as 0-1000, 1000-2000 and 2000-2500. Runtime
     * exceptions pass through unchanged; other throwables are wrapped in a RuntimeException.
     */
    private void _createUnlimitedCustomFieldRecordsForAccessor(CustomFieldDefinitionAccessor accessor) {
        accessor.entityType();
        String entityName = accessor.baseEntityName();
        try {
            
            TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
            
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                    
                    // The ec parameter here shadows the field, so the fetch below runs in the
                    // temporary context.
                    status.setStatus("Enabling unlimited " + accessor.customFieldEntitiesLabel().toLowerCase() + "...");
                    
                    EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat("((deleted=0) or (deleted=nil)) and initializedCustomFields=nil and not (subscriberId = nil)", null);
                    NSArray _objects = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, qualifier, null));
                    
                    final int OBJECTS_PER_BATCH = 1000;
                    
                    int lastIdx = 0;
                    int objectCount = _objects.count();
                    status.stopCount = objectCount;
                    while (lastIdx < objectCount) {
                        // The last batch takes what remains: with 2500 objects and lastIdx 2000,
                        // min(1000, 500) is 500.
                        int objectCountThisBatch = Math.min(OBJECTS_PER_BATCH, objectCount - lastIdx);
                        final NSRange _range = new NSRange(lastIdx, objectCountThisBatch);
                        _logger.info("Enabling unlimited " + accessor.customFieldEntitiesLabel().toLowerCase() + " for " + lastIdx + "-" + (lastIdx + objectCountThisBatch) + " of " + objectCount + " objects...");
                    
                        TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(), new TemporaryEditingContext.Client() {
                            public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                // localInstancesOfObjects brings the batch slice into the inner
                                // context, so the changes are saved there and not in the outer
                                // context.
                                NSArray curObjects = EOUtilities.localInstancesOfObjects(ec, _objects.subarrayWithRange(_range));
                                Enumeration objEnum = curObjects.objectEnumerator();
                                while (objEnum.hasMoreElements()) {
                                    CustomFieldsContainer container = (CustomFieldsContainer)objEnum.nextElement();
                                    // A RuntimeException for one object is logged with that object
                                    // and rethrown, ending the batch before its save.
                                    try {
                                        CustomFieldHandler handler = container.customFieldHandler();
                                        // called for its side effect of initializing the object's custom field records
                                        @SuppressWarnings("unused")
                                        NSArray writeableFields = handler.writableCustomFieldsFilteredForUser(null);
                                    }
                                    catch (RuntimeException e) {
                                        _logger.error("ERROR while updating " + entityName + " custom fields (object = " + container + "): " + e, e);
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
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            else {
                throw new RuntimeException(MDSUtils.beautifiedMessageForThrowable(t), t);
            }
        }
    }

    /**
     * A null connection is skipped with a warning. A connection without a subscriber throws on
     * hosted installations and elsewhere is given the Subscriber with primary key 1. Each old
     * customNAttribute mapping, N being 1 to 4, is then stored in customFieldAttributesDict under
     * the id of the client definition whose label equals the preference's clientCustomNLabel;
     * mappings with a null label or no matching definition are not moved.
     */
    private void _migrateLdapConnectionCustomFieldMappings(LdapConnection lc) {
        if (lc == null) {
            _logger.warn("Encountered NULL ldap connection in fetch results while migrating custom field " + " mappings.");
            return;
        }
        if (lc.subscriber() == null) {
            _logger.info("Encountered null subscriber for ldap connection '" + lc.displayName() + "'.");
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
        // Example: for index 1 the keys read are "custom2Attribute" and "clientCustom2Label", and
        // a matching definition with id 17 gets the old mapping stored under "17".
        for (int oldCustomFieldIdx = 0; oldCustomFieldIdx < 4; oldCustomFieldIdx++) {
            String oldMapping = (String)lc.valueForKey("custom" + (oldCustomFieldIdx + 1) + "Attribute");
            if (oldMapping != null) {
                String oldLabel = (String)lc.preference().valueForKey("clientCustom" + (oldCustomFieldIdx + 1) + "Label");
                if (oldLabel != null) {
                    CustomFieldDefinition def = _customFieldDefinitionForLabel(oldLabel, fieldDefs);
                    if (def != null) {
                        mappings.setObjectForKey(oldMapping, def.id().toString());
                    }
                }
            }
        }
    }

    /**
     * Returns the first definition in array order whose label equals the given one, or null when
     * none does; later definitions with the same label are ignored.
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
     * Indexed by the entity type's int value: 1 gives "asset", 2 "client" and 4 "ticket", while
     * indices 0 and 3 hold null.
     */
    private String _fieldTypePrefixes[] = { null, "asset", "client", null, "ticket" };

    /**
     * Collects the numbers 1 to 4 of the old custom fields whose "<prefix>CustomN" plus "Enabled"
     * value on the preference is above 0. Example: with the client prefix and enabled values 1, 0,
     * null and 2, the result is [1, 4].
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
     * For client and ticket fields the old visibility is kept for clients; any other entity type,
     * such as assets, becomes hidden from clients.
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
     * For client and ticket fields every old value other than REQUIRED becomes EDIT for techs and
     * REQUIRED stays; other entity types keep their old value. Example: a client field with HIDE
     * becomes EDIT for techs.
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
     * Creates a CustomFieldDefinition for each enabled old field whose label has no definition
     * yet, numbering display order after the existing definitions. Example: with three existing
     * definitions and old fields 1 and 3 enabled and unmatched, the new definitions get orders 4
     * and 5. The old number is kept in oldCustomFieldNumber, which updateDataToVersion7_3_0_17
     * later filters on.
     */
    private void _migrateCustomFieldDefsForPreferenceAndAccessor(Preference preference, CustomFieldDefinitionAccessor accessor) {
        Number entityType = accessor.entityType();
        _logger.info("Updating account '" + preference.whdLicenseName() + "' (subscriber " + preference.subscriber().id() + ") to enable unlimited " + accessor.customFieldEntitiesLabel() + "...");
        NSArray defs = accessor.definitions();
        int newFieldNumber = defs.count() + 1;
        NSArray activeCustomFieldNumbers = _getActiveCustomFieldNumbersForType(preference, entityType);
        Enumeration objEnum = activeCustomFieldNumbers.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Number fieldNum = (Number)objEnum.nextElement();
            String attrRoot = _fieldTypePrefixes[entityType.intValue()] + "Custom" + fieldNum;
            String customFieldLabel = (String)preference.valueForKey(attrRoot + "Label");
            CustomFieldDefinition def = _customFieldDefinitionForLabel(customFieldLabel, defs);
            if (def == null) {
                // only fields whose label has no definition yet are created
                Number visibility = (Number)preference.valueForKey(attrRoot + "Enabled");
                String options = (String)preference.valueForKey(attrRoot + "Selections");
                // The definition is inserted into the preference's own editing context and linked
                // from both sides by hand; nothing is saved here.
                CustomFieldDefinition newDef = (CustomFieldDefinition)EOUtilities.createAndInsertInstance(preference.editingContext(), "CustomFieldDefinition");
                newDef.setType(entityType);
                newDef.setPreference(preference);
                preference.addToCustomFieldDefs(newDef);
                newDef.setDisplayOrder(new Integer(newFieldNumber++));
                newDef.setLabel(customFieldLabel);
                // The old enabled value is the single source of both the client and the tech
                // visibility of the new definition.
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

    /**
     * Per Preference: links the subscriber to its preference, gives the preference a default email
     * account built from its old mail-ticket settings when it has none, and gives every unlocked
     * tech group without an email account an empty one.
     */
    public void updateDataToVersion7_3_0_5() {

        _logger.info("Updating to version 7.3.0.5");

        status.setStatus("Enabling e-mail accounts for tech groups...");

        NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        status.stopCount = preferences.count();
        Enumeration prefEnum = preferences.objectEnumerator();
        while (prefEnum.hasMoreElements()) {
            Preference aPreference = (Preference)prefEnum.nextElement();
           
            Subscriber aSubscriber = (Subscriber)EOUtilities.objectWithPrimaryKey(ec, "Subscriber", new NSDictionary(aPreference.subscriberId(), "id"));
            // Sets the subscriber's preference link, found through the preference's subscriberId,
            // before anything below uses aSubscriber.
            aSubscriber.setPreference(aPreference);

            // create a default e-mail account from the preference's mail settings
            if (aPreference.emailAccount() == null) {
                // The new account is tied to the subscriber's single "Sample Problem" problem
                // type; zero or several such types throw and stop the method.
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
                
                if (MDSUtils.isEmptyOrNullArray(requestTypes)) {
                    throw new RuntimeException("No Sample problem type could be found in the DB");
                }
     

              // More than one sample problem? got a duplicate problem
                if (requestTypes.size() > 1) {
                   throw new RuntimeException("More than one sample problem type was found in the DB");
                }

                 // lastObject is the only object, since exactly one match passed the checks above.
                 ProblemType sampleRequestType = requestTypes.lastObject();
                 defaultAccount.setProblemType(sampleRequestType);
                // The account is saved before it is linked to the preference, then the link is
                // saved; failures at either save are only logged.
                saveChangesIgnoringExceptions(ec);
                aPreference.addObjectToBothSidesOfRelationshipWithKey(defaultAccount, "emailAccount");
                saveChangesIgnoringExceptions(ec);
            }
            
            // Every unlocked tech group without an email account gets an empty one, saved and then
            // linked both ways.
            NSArray techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TechGroup", "Unlocked", new NSDictionary(aPreference.subscriberId(), "subscriberId"));
            Enumeration techGroupEnum = techGroups.objectEnumerator();
            while (techGroupEnum.hasMoreElements()) {
                TechGroup aTechGroup = (TechGroup)techGroupEnum.nextElement();
                if (aTechGroup.emailAccount() == null) {
                    EmailAccount emailAccount = new EmailAccount();
                    ec.insertObject(emailAccount);
                    emailAccount.setSubscriber(aSubscriber);
                    saveChangesIgnoringExceptions(ec);
                    emailAccount.addObjectToBothSidesOfRelationshipWithKey(aTechGroup, "techgroup");
                    aTechGroup.addObjectToBothSidesOfRelationshipWithKey(emailAccount, "emailAccount");
                    saveChangesIgnoringExceptions(ec);
                }
            }
            
            status.currentCount++;
        }
    }

    /**
     * In each LDAP connection's fourteen attribute mappings the value "ou" becomes "ou_dn"; other
     * values are untouched, and each connection is saved on its own.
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

    /**
     * Default add-note body written over every preference by updateDataToVersion7_2_2_1;
     * updateDataToVersion9_3_0 later copies the preference value into a template.
     */
    public static String DEFAULT_ADD_NOTE_MSG = "REPLACE THIS TEXT WITH YOUR NOTE FOR TICKET <ticket_id>. Do not include your signature.";

    /**
     * Default cancel-ticket body written over every preference by updateDataToVersion7_2_2_1;
     * updateDataToVersion9_3_0 later copies the preference value into a template.
     */
    public static String DEFAULT_CANCEL_TKT_MSG = "Send this message to cancel Ticket <ticket_id>. The message body will be ignored.";

    /**
     * Overwrites both messages on every preference, whatever they held before.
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
     * Skipped during initialization. Creates foreign key constraints and indexes for every to-one
     * relationship of every entity in every model of the default group, logging and skipping any
     * relationship whose statements fail.
     */
    public void updateDataToVersion7_2_0_1() {

        _logger.info("Updating to version 7.2.0.1");
        status.setStatus("Creating indexes for foreign keys...");

        if (!isInitializingDatabase()) {

            // The adaptor channel for "dbwhd" supplies the synchronization factory that writes the
            // constraint SQL for this database.
            EOAdaptorChannel adaptorChannel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModelNamed((EOObjectStoreCoordinator)ec.rootObjectStore(), "dbwhd");
            EOSynchronizationFactory syncFactory = adaptorChannel.adaptorContext().adaptor().synchronizationFactory();

            Enumeration modelsEnum = EOModelGroup.defaultGroup().models().objectEnumerator();
            while (modelsEnum.hasMoreElements()) {

                EOModel model = (EOModel)modelsEnum.nextElement();

                Enumeration entitiesEnum = model.entities().objectEnumerator();
                while (entitiesEnum.hasMoreElements()) {
                    EOEntity entity = (EOEntity)entitiesEnum.nextElement();
                    Enumeration relationshipsEnum = entity.relationships().objectEnumerator();
                    while (relationshipsEnum.hasMoreElements()) {

                        EORelationship relationship = (EORelationship)relationshipsEnum.nextElement();
                        // To-many relationships are skipped; only to-one relationships produce
                        // constraint statements here.
                        if (!relationship.isToMany()) {
                            NSArray fkStatements = syncFactory.foreignKeyConstraintStatementsForRelationship(relationship);
                            _logger.info("Creating foreign key constraints and indexes for " + entity.name() + "." + relationship.name() + "...");
                            try {
                                // A failing statement batch is logged at info level and the loop
                                // goes on with the next relationship.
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

	/**
	 * Version: 7.1.0.8 </br>
	 * <ul>
	 * <li>Create Status Type for Resolved status</li>
	 * <li>Populate Resolved status with default auto-reply email</li>
	 * <li>Create TicketPermission for each subscriber's preferences</li>
	 * <li>Create AssetPermission for each subscriber's preferences</li>
	 * <li>For each ticket without a TicketStatusTime for the Open status,
	 * create one to hold the ticket's total work time</li>
	 * <li>Link ticket histories to client instead of NullTech</li>
	 * </ul>
	 */
	public void updateDataToVersion7_1_0_8()
	{
		// The top-level status text is set only on non-hosted installations, while the per-ticket
		// status text below is set on both kinds.
		_logger.info("Updating to version 7.1.0.8");
		if (!AppProperties.isHosted())
		{
			status.setStatus("Updating to version 7.1.0.8");
		}

		// Handle subscriber preferences
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();

			// Create Resolved status type
			if (aPreference.statusTypeResolved() == null)
			{
				// Existing status types are counted so the new Resolved type is displayed after
				// them: with four existing types it gets display order 5.
				NSArray existingStatusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType",
						"StatusTypes",
						new NSDictionary(aPreference.subscriberId(), "subscriberId"));
				StatusType resolvedStatus = new StatusType();
				ec.insertObject(resolvedStatus);
				resolvedStatus.setStatusTypeName("Resolved");
				resolvedStatus.setSubscriber(aPreference.subscriber());
				resolvedStatus.setSubscriberId(aPreference.subscriber().id());
				resolvedStatus.setDeleted(new Integer(0));
				resolvedStatus.setCountTime(new Integer(0));
				resolvedStatus.setDisplayOrder(new Integer(existingStatusTypes.count() + 1));
				aPreference.setStatusTypeResolved(resolvedStatus);
				// The resolved greeting is set only together with a newly created Resolved type.
				aPreference.setEmailGreetingResolvedTicket("<first_name>, thank you for using the help desk. Your ticket (<ticket_id>) has been resolved.\n\nPlease confirm the resolution.\n");
			}

			// Create TicketPermission
			if (aPreference.ticketPermission() == null)
			{
				TicketPermission tp = new TicketPermission();
				ec.insertObject(tp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(tp, "ticketPermission");
			}
			// Create AssetPermission
			if (aPreference.assetPermission() == null)
			{
				AssetPermission ap = new AssetPermission();
				ec.insertObject(ap);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(ap, "assetPermission");
			}
			// Permissions and the Resolved type are saved before the ticket pass reads
			// statusTypeOpen and the tickets.
			saveChangesIgnoringExceptions(ec);

			// Create TicketStatusTimes if needed
			NSArray tickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "JobTicket", "JobTickets",
					new NSDictionary(aPreference.subscriberId(), "subscriberId"));
			if (AppProperties.isHosted())
			{
				status.setStatus("Updating ticket open times for " + aPreference.whdLicenseName() + "...");
			}
			else
			{
				status.setStatus("Updating ticket open times...");
			}
			status.stopCount = tickets.count();
			Enumeration ticketsEnum = tickets.objectEnumerator();
			while (ticketsEnum.hasMoreElements())
			{
				JobTicket aJobTicket = (JobTicket) ticketsEnum.nextElement();
				NSArray ticketStatusTimes = aJobTicket.ticketStatusTimes();
				// Tickets that are not cancelled and have no status times get one open-status
				// record holding the work minutes from the report date until the close date, or
				// until now for tickets not closed. Example: a ticket reported at 9:00 and closed
				// at 11:30 on a day fully inside work hours records 150 minutes.
				if ((ticketStatusTimes == null || ticketStatusTimes.count() < 1) && !aJobTicket.isCancelled())
				{
					TicketStatusTime newOpenStatusTime = (TicketStatusTime) EOUtilities.createAndInsertInstance(ec,
							"TicketStatusTime");
					aJobTicket.addObjectToBothSidesOfRelationshipWithKey(newOpenStatusTime, "ticketStatusTimes");
					newOpenStatusTime.setStatusType(aPreference.statusTypeOpen());
					NSTimestamp updateTime = new NSTimestamp();
					WorkCalendar startCalendar = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
					long openMinutes;
					if (aJobTicket.isClosed())
					{
						openMinutes = startCalendar.minutesOfWorkTimeUntilDate(aJobTicket.closeDate());
					}
					else
					{
						openMinutes = startCalendar.minutesOfWorkTimeUntilDate(updateTime);
					}
					newOpenStatusTime.setTotalTimeAsOfLastUpdate(new Long(openMinutes));
					// lastStatusUpdateTime is set to the same instant used for the open-minutes
					// calculation.
					aJobTicket.setLastStatusUpdateTime(updateTime);
				}
				// Saved once per ticket, whether or not the ticket changed.
				ec.saveChanges();
				status.currentCount++;
			}
		}

		// Repair ticket history entries
		NSArray historyEntries = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "HistoryEntry",
				"NullTech", null);
		// History entries from the NullTech specification are re-pointed at their ticket's
		// reporting client when the ticket has one; each change is saved.
		status.setStatus("Updating ticket histories...");
		status.stopCount = historyEntries.count();
		Enumeration enumerator = historyEntries.objectEnumerator();
		while (enumerator.hasMoreElements())
		{
			HistoryEntry aHistoryEntry = (HistoryEntry) enumerator.nextElement();
			if (aHistoryEntry.jobticket().clientReporter() != null)
			{
				aHistoryEntry.setClient(aHistoryEntry.jobticket().clientReporter());
				ec.saveChanges();
			}
			status.currentCount++;
		}

	}

	/**
	 * Version: 7.1.0.5 </br>
	 * <ul>
	 * <li>Remove duplicate models</li>
	 * </ul>
	 */
	public void updateDataToVersion7_1_0_5()
	{
		// Finds models that share subscriber, asset type, manufacturer and name, moves their
		// assets to one surviving model and marks the others deleted; one save at the end commits
		// everything.
		_logger.info("Updating to version 7.1.0.5");

		// Remove duplicate models
		status.setStatus("Cleaning up any duplicate models...");
		NSArray models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models",
				new NSDictionary());
		status.stopCount = models.count();
		Enumeration objEnum = models.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Model aModel = (Model) objEnum.nextElement();
			_logger.info("Model ID: " + aModel.modelId());
			status.currentCount++;
			// Models already marked deleted, including duplicates marked earlier in this loop, are
			// skipped, so the first model of each duplicate set in fetch order survives.
			if (new Integer(1).equals(aModel.deleted()))
			{
				// Don't need to process deleted models
				continue;
			}

			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(aModel.subscriberId(), "subscriberId");
			// NullValue is bound for a missing asset type or manufacturer so the key is still
			// present in the bindings when the Models specification runs.
			Object assetTypeBinding = aModel.assettype();
			if (assetTypeBinding == null)
			{
				assetTypeBinding = NSKeyValueCoding.NullValue;
			}
			bindings.setObjectForKey(assetTypeBinding, "assetType");
			Object mfrBinding = aModel.manufacturer();
			if (mfrBinding == null)
			{
				mfrBinding = NSKeyValueCoding.NullValue;
			}
			bindings.setObjectForKey(mfrBinding, "manufacturer");
			Object modelNameBinding = aModel.modelName();
			if (modelNameBinding == null)
			{
				// Models without a name are not checked for duplicates.
				continue;
			}
			bindings.setObjectForKey(modelNameBinding, "modelName");

			NSArray dups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", bindings);
			Enumeration dupEnum = dups.objectEnumerator();
			while (dupEnum.hasMoreElements())
			{
				Model dupModel = (Model) dupEnum.nextElement();
				// The current model also matches its own bindings and is skipped here.
				if (dupModel.equals(aModel))
				{
					// Don't remove current model
					continue;
				}
				// Assets of each duplicate move to the surviving model before the duplicate is
				// marked deleted; no row is removed from the database.
				_logger.info("Removing duplicate model: " + dupModel);
				// Update any assets that refer to the duplicate model
				if (dupModel.assets() != null && dupModel.assets().count() > 0)
				{
					Enumeration assetEnum = dupModel.assets().objectEnumerator();
					while (assetEnum.hasMoreElements())
					{
						Asset anAsset = (Asset) assetEnum.nextElement();
						anAsset.setModel(aModel);
					}
				}
				// Mark the duplicate model deleted
				dupModel.setDeleted(new Integer(1));
			}
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.2.9 </br>
	 * <ul>
	 * <li>Create {@link ClientPermission}'s for each {@link Preference}</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_2_9()
	{
		// Each preference without a client permission gets a new one linked both ways;
		// updateDataToVersion7_0_1_12 does the same, so whichever runs second finds nothing to
		// add.
		_logger.info("Updating to version 7.0.2.9");

		status.setStatus("Updating data to version 7.0.2.9...");
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();
			_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			if (aPreference.clientPermission() == null)
			{
				_logger.debug("clientPermission() is null");
				ClientPermission cp = new ClientPermission();
				ec.insertObject(cp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
				_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.1.12 </br>
	 * <ul>
	 * <li>Create {@link ClientPermission}'s for each {@link Preference}</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_12()
	{
		// Preferences that already have a client permission are skipped, so this and
		// updateDataToVersion7_0_2_9 can both run without creating a second permission.
		_logger.info("Updating to version 7.0.1.12");

		status.setStatus("Updating data to version 7.0.1.12...");
		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		status.stopCount = preferences.count();
		Enumeration prefEnum = preferences.objectEnumerator();
		while (prefEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) prefEnum.nextElement();
			_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			if (aPreference.clientPermission() == null)
			{
				_logger.debug("clientPermission() is null");
				ClientPermission cp = new ClientPermission();
				ec.insertObject(cp);
				aPreference.addObjectToBothSidesOfRelationshipWithKey(cp, "clientPermission");
				_logger.debug("aPreference.clientPermission() = " + aPreference.clientPermission());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.1.8 </br>
	 * <ul>
	 * <li>Update client relationships to LdapConnection</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_8()
	{
		// Each LDAP connection claims the clients of its subscriber whose base DN matches its
		// normalized base DN, found through the ClientsWithBaseDN specification.
		_logger.info("Updating to version 7.0.1.8");

		status.setStatus("Updating data to version 7.0.1.8...");
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
		Enumeration objEnum = ldapConnections.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			LdapConnection aLdapConnection = (LdapConnection) objEnum.nextElement();
			_logger.info("Updating client relationships for " + aLdapConnection.displayName() + "...");
			status.setStatus("Updating client relationships for " + aLdapConnection.displayName() + "...");
			// Update the clients
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(aLdapConnection.normalizedBaseDN(), "normalizedBaseDN");
			bindings.setObjectForKey(aLdapConnection.subscriber().id(), "subscriberId");
			NSArray clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client",
					"ClientsWithBaseDN", bindings);
			status.stopCount = clients.count();
			Enumeration clientsEnum = clients.objectEnumerator();
			while (clientsEnum.hasMoreElements())
			{
				Client aClient = (Client) clientsEnum.nextElement();
				aClient.setLdapConnection(aLdapConnection);
				status.currentCount++;
			}
		}
	}

	/**
	 * Version: 7.0.1.7 </br>
	 * <ul>
	 * <li>Update TechNote creation dates</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1_7()
	{
		// Tech notes without a creation date take their note date; one save covers all notes.
		_logger.info("Updating to version 7.0.1.7");

		status.setStatus("Updating data to version 7.0.1.7...");
		NSArray techNotes = EOUtilities.objectsForEntityNamed(ec, "TechNote");
		status.stopCount = techNotes.count();
		Enumeration tnEnum = techNotes.objectEnumerator();
		while (tnEnum.hasMoreElements())
		{
			TechNote tn = (TechNote) tnEnum.nextElement();
			if (tn.creationDate() == null)
			{
				tn.setCreationDate(tn.date());
			}
			status.currentCount++;
		}
		saveChangesIgnoringExceptions(ec);

	}

	/**
	 * Version: 7.0.1 </br>
	 * <ul>
	 * <li>Update Asset hasClients field</li>
	 * <li>Update LdapConnection</li>
	 * <li>Delete Queries</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_1()
	{
		// Sets each asset's hasClients flag from whether its clients relationship is empty, saving
		// per asset, deletes every saved Query, and gives LDAP connections without an
		// authentication type the type 1.
		_logger.info("Updating to version 7.0.1");
		status.setStatus("Updating data to version 7.0.1...");

		NSArray assets = EOUtilities.objectsForEntityNamed(ec, "Asset");
		Enumeration objEnum = assets.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Asset aAsset = (Asset) objEnum.nextElement();
			_logger.debug("Asset: " + aAsset.assetId());
			if (aAsset.clients().count() != 0)
			{
				aAsset.setHasClients(new Integer(1));
			}
			else
			{
				aAsset.setHasClients(new Integer(0));
			}
			saveChangesIgnoringExceptions(ec);
		}
		NSArray queries = EOUtilities.objectsForEntityNamed(ec, "Query");
		Enumeration queryEnum = queries.objectEnumerator();
		while (queryEnum.hasMoreElements())
		{
			Query aQuery = (Query) queryEnum.nextElement();
			// Queries are deleted whatever they contain; the deletes are committed by the final
			// save.
			ec.deleteObject(aQuery);
		}
		NSArray ldapConnections = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
		Enumeration connectionEnum = ldapConnections.objectEnumerator();
		while (connectionEnum.hasMoreElements())
		{
			LdapConnection aConnection = (LdapConnection) connectionEnum.nextElement();
			if (aConnection.authenticationTypeId() == null)
			{
				aConnection.setAuthenticationTypeId(new Integer(1));
			}
		}
		saveChangesIgnoringExceptions(ec);
	}

	/**
	 * Version: 7.0.0 </br>
	 * <ul>
	 * <li>Create converted bill/travel tech notes for each tech for eligible
	 * tickets</li>
	 * </ul>
	 */
	public void updateDataToVersion7_0_0()
	{
		// Per Preference: turns on email tickets where mail posting appears configured, picks a
		// fallback tech, converts each eligible ticket's work and travel minutes into hidden tech
		// notes, then saves and refaults.
		_logger.info("Updating to version 7.0.0");
		status.setStatus("Updating data to version 7.0.0...");

		NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		Enumeration objEnum = preferences.objectEnumerator();
		while (objEnum.hasMoreElements())
		{
			Preference aPreference = (Preference) objEnum.nextElement();

			// Enable email tickets where email posting appears to be set up
			_logger.info("Creating billing/travel tech notes for " + aPreference.whdLicenseName());
			// Hosted: email tickets are enabled when the email daemon timeout counter is 0.
			// Non-hosted: they are enabled when mailTicketsHost is non-empty and differs from the
			// placeholder value in the test below.
			if (AppProperties.isHosted())
			{
				if (aPreference.emailDaemonTimeoutCounter().intValue() == 0)
				{
					aPreference.setEmailTicketsEnabled(new Integer(1));
				}
			}
			else
			// Not hosted
			{
				if (!MDSUtils.isEmptyOrNullString(aPreference.mailTicketsHost()) &&
						!"helpdesk@yourdomain.com".equals(aPreference.mailTicketsHost()))
				{
					aPreference.setEmailTicketsEnabled(new Integer(1));
				}
			}
			saveChangesIgnoringExceptions(ec);

			// Get assigned tech
			Tech assignedTech = null;
			NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
			NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
			// Just the one tech
			Enumeration techEnum = techs.objectEnumerator();
			// Only the first tech from the Technicians specification is looked at, and it becomes
			// the fallback only if it is an admin; otherwise notes for tickets without a
			// clientTech get a null tech.
			if (techEnum.hasMoreElements())
			{
				Tech aTech = (Tech) techEnum.nextElement();
				if (aTech.isAdmin())
				{
					assignedTech = aTech;
				}
			}
			if (assignedTech == null)
			{
				_logger.warn("Could not get assigned tech for subscriber " + aPreference.whdLicenseName());
			}
			// Create converted tech notes
			NSArray tickets = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "JobTicket",
					"ticketsWithTimeOrTravel", dict);
			status.currentCount = 0;
			status.stopCount = tickets.count();
			Enumeration ticketEnum = tickets.objectEnumerator();
			while (ticketEnum.hasMoreElements())
			{
				JobTicket aJobTicket = (JobTicket) ticketEnum.nextElement();
				// Ticket work time
				if (aJobTicket.jobTime().intValue() > 0)
				{
					// A positive jobTime becomes one hidden note of that many billing minutes,
					// dated the ticket's last update or, failing that, its report date, with the
					// ticket's billing rate when set and its cost recomputed.
					TechNote aTechNote = new TechNote();
					ec.insertObject(aTechNote);
					aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
					aTechNote.setNoteText("Converted Work Time");
					aTechNote
							.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
					aTechNote.setBillingMinutes(aJobTicket.jobTime());
					aTechNote.setHidden(new Integer(1));
					if (aJobTicket.__billingRate() != null)
					{
						aTechNote.setBillingRate(aJobTicket.__billingRate());
					}
					aTechNote.updateNoteCost();
					if (aJobTicket.clientTech() != null)
					{
						aTechNote.setClientTech(aJobTicket.clientTech());
					}
					else
					{
						aTechNote.setClientTech(assignedTech);
					}
				}
				// Ticket travel time
				if (aJobTicket.travelTime().intValue() > 0)
				{
					// Travel time is converted the same way; a travel rate, when present, is also
					// flagged as a travel rate.
					TechNote aTechNote = new TechNote();
					ec.insertObject(aTechNote);
					aTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
					aTechNote.setNoteText("Converted Travel Time");
					aTechNote
							.setDate(aJobTicket.lastUpdated() != null ? aJobTicket.lastUpdated() : aJobTicket.reportDate());
					aTechNote.setBillingMinutes(aJobTicket.travelTime());
					aTechNote.setHidden(new Integer(1));
					if (aJobTicket.__travelRate() != null)
					{
						aTechNote.setBillingRate(aJobTicket.__travelRate());
						aJobTicket.__travelRate().setIsTravel(new Integer(1));
					}
					aTechNote.updateNoteCost();
					if (aJobTicket.clientTech() != null)
					{
						aTechNote.setClientTech(aJobTicket.clientTech());
					}
					else
					{
						aTechNote.setClientTech(assignedTech);
					}
				}
				// Runs after both converted notes are attached to the ticket.
				aJobTicket.updateJobTimeValue();
				_logger.info("Saving ticket " + aJobTicket.jobTicketId());
				status.currentCount++;
			}
			// Saved and refaulted once per preference, after all of its tickets.
			saveChangesIgnoringExceptions(ec);
			ec.refaultAllObjects();
		}
	}

	/**
	 * Version: 6.4.2 </br>
	 * <ul>
	 * <li>Update Tech.smsRepeatingAlerts</li>
	 * <li>Update Tech.smsThresholdAlertLevel</li>
	 * <li>Update PriorityType.reminderInterval</li>
	 * <li>Update PriorityType.timeNumber</li>
	 * <li>Populate PriorityType alerts</li>
	 * <li>Populate Condition.notifyTech</li>
	 * </ul>
	 */
	public void updateDataToVersion6_4_2()
	{
		// Fills missing SMS alert settings on techs, turns zero priority type times into never,
		// and gives priority types without alerts three default alerts with three conditions each;
		// one save and a refault at the end.
		_logger.info("Updating to version 6.4.2");
		status.setStatus("Updating data to version 6.4.2...");

		NSArray techs = EOUtilities.objectsForEntityNamed(ec, "Tech");
		Enumeration techsEnum = techs.objectEnumerator();
		while (techsEnum.hasMoreElements())
		{
			Tech aTech = (Tech) techsEnum.nextElement();
			if (aTech.smsRepeatingAlerts() == null)
			{
				aTech.setSmsRepeatingAlerts(new Integer(0));
			}
			if (aTech.smsThresholdAlertLevel() == null)
			{
				// Yellow SMS alerts give threshold 1; red alone or neither gives 3.
				if (new Integer(1).equals(aTech.sendSMSForYellow()))
				{
					aTech.setSmsThresholdAlertLevel(new Integer(1));
				}
				else if (new Integer(1).equals(aTech.sendSMSForRed()))
				{
					aTech.setSmsThresholdAlertLevel(new Integer(3));
				}
				else
				{
					aTech.setSmsThresholdAlertLevel(new Integer(3));
				}
			}
		}
		NSArray priorityTypes = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
		Enumeration priorityTypesEnum = priorityTypes.objectEnumerator();
		while (priorityTypesEnum.hasMoreElements())
		{
			PriorityType aPriorityType = (PriorityType) priorityTypesEnum.nextElement();
			if (new Integer(0).equals(aPriorityType.reminderInterval()))
			{
				// Set reminder interval to "never"
				aPriorityType.setReminderInterval(MDSTimePeriod.NEVER);
			}
			if (new Integer(0).equals(aPriorityType.timeNumber()))
			{
				// Set time number to "never"
				aPriorityType.setTimeNumber(MDSTimePeriod.NEVER);
			}
			if (aPriorityType.reminderIntervalUnit() == null)
			{
				// Set reminder interval unit to "days"
				aPriorityType.setReminderIntervalUnit(MDSTimePeriod.DAYS);
			}
			// Priority types without alerts get three, levels 1 to 3, each with three conditions
			// of types 1, 2 and 3 in display order.
			if (aPriorityType.alerts() == null || aPriorityType.alerts().count() == 0)
			{
				for (int alertLevel = 1; alertLevel <= 3; alertLevel++)
				{
					// Three alerts, one for each level
					Alert anAlert = new Alert();
					ec.insertObject(anAlert);
					anAlert.setPriorityType(aPriorityType);
					aPriorityType.addToAlerts(anAlert);
					anAlert.setLevel(new Integer(alertLevel));
					// Add three default conditions
					Condition aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(1));
					aCondition.setDisplayOrder(new Integer(1));

					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(2));
					aCondition.setDisplayOrder(new Integer(2));

					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(3));
					aCondition.setDisplayOrder(new Integer(3));

					// Set specific values on yellow condition
					if (alertLevel == 1)
					{
						// aCondition now refers to the third condition, type 3, so the time period
						// and notifyTech apply to that condition only; level 1 uses the
						// preference's yellow hours, level 3 its red hours, and level 2 gets no
						// extra values.
						Integer yellowHrs = (Integer) aPriorityType.subscriber().preference().statusYellow();
						MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(
								aPriorityType, yellowHrs);
						aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
						aCondition.setNotifyTech(new Integer(1));
					}
					// Set specific values on red condition
					else if (alertLevel == 3)
					{
						Integer redHrs = (Integer) aPriorityType.subscriber().preference().statusRed();
						MDSTimePeriod notCompletePeriod = notCompletedPeriodForPriorityTypeAndHrsRemaining(
								aPriorityType, redHrs);
						aCondition.argsDict().setObjectForKey(notCompletePeriod, "timePeriod");
						aCondition.setNotifyTech(new Integer(1));
					}
				}
			}
		}
		saveChangesIgnoringExceptions(ec);
		ec.refaultAllObjects();
	}

    /**
     * Calculates the due time period for a priority type considering a given number of hours
     * had been spent on the ticket.
     * @param aPriorityType the priority type.
     * @param hrsRemaining the hours elapsed
     * @return time period for obtaining due date
     */
    private MDSTimePeriod notCompletedPeriodForPriorityTypeAndHrsRemaining(PriorityType aPriorityType, Integer hrsRemaining) {
        // Converts the due period to minutes on the preference's work calendar, subtracts the
        // remaining hours as minutes, converts back to the original unit and clamps at 0. Example:
        // a due period of 1440 minutes with 4 hours remaining gives 1440 - 240 = 1200 minutes
        // before converting back; 30 hours remaining would go negative and becomes 0. A never
        // period or null hours returns the due period itself.
        MDSTimePeriod duePeriod = aPriorityType.timePeriodUntilDue();
        if (!duePeriod.isNever() && hrsRemaining != null) {
            WorkCalendar cal = aPriorityType.subscriber().preference().__newWorkCalendarForTime(new NSTimestamp());
            Integer originalUnit = duePeriod.unit();
            // convertedToUnit returns a new period, while convertToUnit below changes alertPeriod
            // in place.
            MDSTimePeriod alertPeriod = duePeriod.convertedToUnit(MDSTimePeriod.MINUTES, cal, 1);
            alertPeriod.setAmount( new Integer(alertPeriod.amount().intValue() - hrsRemaining.intValue() * 60) );
            alertPeriod.convertToUnit(originalUnit, cal);

            if (alertPeriod.amount().intValue() < 0)    //don't go below 0
                alertPeriod.setAmount( new Integer(0) );

            return alertPeriod;
        } else {
            return duePeriod;
        }
    }

    /**
     * Update databases to version 6.4.1.9. It sets host names for any corresponding
     * preferences.
     */
    public void updateDataToVersion6_4_1_9() {
        // Preferences without a host address get the local host name from HostAddressFinder,
        // without the port that updateDataToVersion6_1_7 appends.
        _logger.info("Updating to version 6.4.1.9");
        status.setStatus("Updating data to version 6.4.1.9...");

        //need to add host names to all preferences
        NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration<Preference> objEnum = preferences.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = objEnum.nextElement();
            if (aPreference.hostAddress() == null) {
                String host = HostAddressFinder.hostName();
                aPreference.setHostAddress(host);
            }
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1.8. It changes preferences so that
     * PO Items are not editable by default, asset creation is off where asset
     * editing is off, due date is shown in e-mails, and the first technician
     * becomes the manager of each location group.
     */
    public void updateDataToVersion6_4_1_8() {
        _logger.info("Updating to version 6.4.1.8");
        status.setStatus("Updating data to version 6.4.1.8...");

        //PO Items are not editable by default, show due date in ticket email, one tech in each location group is a manager
        NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration<Preference> objEnum = preferences.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = objEnum.nextElement();
            //PO items not editable by default
            if (aPreference.allowPOEdit() == null)
                aPreference.setAllowPOEdit(new Integer(0));

            //no asset creation without asset editing
            if (aPreference.editAsset() == null || aPreference.editAsset().intValue() == 0) {
                // Asset creation is switched off when editAsset is null or 0.
                aPreference.setCreateAsset(new Integer(0));
            }

            //show due date in ticket email
            aPreference.setShowDueDateInEmail(new Integer(1));

            //set one location group manager, if there is one tech available
            NSDictionary dict = new NSDictionary(aPreference.subscriberId(), "subscriberId");
            // Every location group of the subscriber gets the first tech from the Technicians
            // specification as manager, or null when there is none, replacing any manager already
            // set.
            NSArray techs = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "Tech", "Technicians", dict);
            NSArray locationGroups = EOUtilities.objectsWithFetchSpecificationAndBindings(ec, "LocationGroup", "LocationGroups", dict);
            for (Enumeration<LocationGroup> locationGroupEnum = locationGroups.objectEnumerator(); locationGroupEnum.hasMoreElements(); ) {
                LocationGroup aLocationGroup = locationGroupEnum.nextElement();
                //defaults to the first available tech
                aLocationGroup.setManager( (techs == null || techs.count() == 0)? null : (Tech)techs.objectAtIndex(0) );
            }
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1.6. It sets specificLocations to 0 on problem types where it is missing.
     */
    public void updateDataToVersion6_4_1_6() {
        // Problem types with no specificLocations value get 0; existing values stay.
        _logger.info("Updating to version 6.4.1.6");
        status.setStatus("Updating data to version 6.4.1.6...");

        NSArray<ProblemType> problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration<ProblemType> objEnum = problemTypes.objectEnumerator(); objEnum.hasMoreElements(); ) {
            ProblemType aProblemType = objEnum.nextElement();
            if (aProblemType.specificLocations() == null)
                aProblemType.setSpecificLocations( new Integer(0) );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.1. It does three things:
     *   <ul>
     *   <li>Sets time units of priority types to hours.</li>
     *   <li>Sets missing showClient values to 1 (yes).</li>
     *   <li>Turns off supervisor ticket updates for all locations.</li>
     *     </ul>
     */
    public void updateDataToVersion6_4_1() {
        _logger.info("Updating to version 6.4.1");
        status.setStatus("Updating data to version 6.4.1...");

        //set unit=hours
        NSArray<PriorityType> priorityTypes = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
        for (Enumeration<PriorityType> priorityTypesEnum = priorityTypes.objectEnumerator(); priorityTypesEnum.hasMoreElements(); ) {
            PriorityType aPriorityType = priorityTypesEnum.nextElement();
            // Set on every priority type, whatever unit it had before.
            aPriorityType.setTimeUnit( MDSTimePeriod.HOURS );
        }

        NSArray<ProblemType> problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
        for (Enumeration<ProblemType> objEnum = problemTypes.objectEnumerator(); objEnum.hasMoreElements(); ) {
            ProblemType aProblemType = objEnum.nextElement();
            //by default shows Client field
            if (aProblemType.showClient() == null)
                aProblemType.setShowClient( new Integer(1) /*Yes*/ );
        }

        NSArray<Location> locations = EOUtilities.objectsForEntityNamed(ec, "Location");
        for (Enumeration<Location> locationsEnum = locations.objectEnumerator(); locationsEnum.hasMoreElements(); ) {
            Location aLocation = locationsEnum.nextElement();
            //Do not send supervisor emails by default
            aLocation.setSendSupervisorTktUpdates( new Integer( 0 ) );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.0.9. It simply sets the EmailAccountName to the current email.
     */
    public void updateDataToVersion6_4_0_9() {
        // Every preference's email account name is overwritten with its email address.
        _logger.info("Updating to version 6.4.0.9");
        status.setStatus("Updating data to version 6.4.0.9...");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)preferenceEnum.nextElement();
            aPreference.setEmailAccountName( aPreference.email() );
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
     * Update databases to version 6.4.0.8. It sets clientCustom3Enabled and clientCustom4Enabled
     * to 0 for all preferences.
     */
    public void updateDataToVersion6_4_0_8() {
        // Both flags are set to 0 on every preference, whatever they held before.
        _logger.info("Updating to version 6.4.0.8");
        status.setStatus("Updating data to version 6.4.0.8...");

        NSArray preferenceObjects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (Enumeration preferenceEnum = preferenceObjects.objectEnumerator(); preferenceEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)preferenceEnum.nextElement();

            //New client fields disabled by default
            aPreference.setClientCustom3Enabled(new Integer(0));
            aPreference.setClientCustom4Enabled(new Integer(0));
        }
        
        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
    }

    /**
	 * Update databases to version 6.3.5. It does the following:
	 * <ul>
	 *   <li>Updates nullable new integers to default values.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_5() {
        // Fills null alert and HTML-mail flags on techs with 0 and null calendar and HTML defaults
        // on preferences; existing values stay.
        _logger.info("Updating to version 6.3.5");
		status.setStatus("Updating data to version 6.3.5...");

        NSArray objects;
        Enumeration objEnum;

        objects = EOUtilities.objectsForEntityNamed(ec, "Tech");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Tech aTechnician = (Tech)objEnum.nextElement();

            //new nullable Integers
            //sendEmailForRed;sendEmailForYellow
            //sendSMSForRed;sendSMSForYellow;useHTMLEmail
            if (aTechnician.sendEmailForRed() == null)
                aTechnician.setSendEmailForRed(new Integer(0));
            if (aTechnician.sendEmailForYellow() == null)
                aTechnician.setSendEmailForYellow(new Integer(0));
            if (aTechnician.sendSMSForRed() == null)
                aTechnician.setSendSMSForRed(new Integer(0));
            if (aTechnician.sendSMSForYellow() == null)
                aTechnician.setSendSMSForYellow(new Integer(0));
            if (aTechnician.useHTMLEmail() == null)
                aTechnician.setUseHTMLEmail(new Integer(0));
        }

        objects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();

            // ---- 3 new nullable properties ---
            //calendarFutureMonths;calendarPreviousMonths;defaultUseHTMLEmail
            if (aPreference.calendarFutureMonths() == null)
                aPreference.setCalendarFutureMonths(new Integer(3));
            if (aPreference.calendarPreviousMonths() == null)
                aPreference.setCalendarPreviousMonths(new Integer(3));
            if (aPreference.defaultUseHTMLEmail() == null)
                aPreference.setDefaultUseHTMLEmail(new Integer(0));
        }

        saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
	}

    /**
	 * Update databases to version 6.3.4.4. It does the following:
	 * <ul>
	 *   <li>Sets a missing useDueDateOverrideInteger to 0, or to 1 where due hours manual are defined, converting them to a due date override.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_4_4() {
        _logger.info("Updating to version 6.3.4.4");
		status.setStatus("Updating data to version 6.3.4.4...");

        NSArray objects;
        Enumeration objEnum;

        objects = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
        status.stopCount = objects.count();
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)objEnum.nextElement();

            if (aJobTicket.useDueDateOverrideInteger() == null) {
                if (aJobTicket.dueHoursManual() == null) {
                    aJobTicket.setUseDueDateOverrideInteger( new Integer(0) );  //No
                } else {
                    // A manual due-hours value becomes an override date that many work hours after
                    // the report date on the ticket's work calendar: 8 hours becomes 480 work
                    // minutes ahead. Tickets that already have the flag keep their values.
                    aJobTicket.setUseDueDateOverrideInteger( new Integer(1) );  //Manual
                    //convert due hours manual to override date
                    WorkCalendar openDateCal = aJobTicket.workCalendarForDate(aJobTicket.reportDate());
                    WorkCalendar dueDateCal = openDateCal.calendarForWorkMinutesAhead( aJobTicket.dueHoursManual().intValue() * 60 );
                    aJobTicket.setDueDateOverride( new NSTimestamp( dueDateCal.getTime() ) );     //overrides even existing values
                }
            }

            status.currentCount++;
        }

		status.setStatus("Saving changes to database...");
        saveChangesIgnoringExceptions(ec);

		status.setStatus("Refaulting objects...");
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.4.3. It adds a new LdapConnection option.
	 */
    public void updateDataToVersion6_3_4_3() {
        // Connections with no detectSchema value get 1; existing values stay.
        _logger.info("Updating to version 6.3.4.3");
		status.setStatus("Updating data to version 6.3.4.3...");

        Enumeration objEnum;
        NSArray objects = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection aLdapConnection = (LdapConnection)objEnum.nextElement();
            if (aLdapConnection.detectSchema() == null)
                aLdapConnection.setDetectSchema( new Integer(1) );
        }

		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.3.2. It adds a new preference option.
	 */
    public void updateDataToVersion6_3_3_2() {
        // Preferences with no allowBugReports value get 1; existing values stay.
        _logger.info("Updating to version 6.3.3.2");
		status.setStatus("Updating data to version 6.3.3.2...");

        Enumeration objEnum;
        NSArray objects = EOUtilities.objectsForEntityNamed(ec, "Preference");
        for (objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
            if (aPreference.allowBugReports() == null)
                aPreference.setAllowBugReports( new Integer(1) );    //default Yes
        }

		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

    /**
	 * Update databases to version 6.3.2.5. There are two modifications made to the database:
	 * <ul>
	 *   <li>Copies the normalized base DN from the first LdapConnection record to LDAP clients missing a base DN.</li>
	 *   <li>Sets useFullNameAttribute to 0 for any LdapConnection missing that entry.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_3_2_5() {
        // The first connection in fetch order supplies the base DN; with no connection at all,
        // clients are not touched.
        _logger.info("Updating to version 6.3.2.5");
		status.setStatus("Updating data to version 6.3.2.5...");

        Enumeration objEnum;

        //check to see that an LDAP connection already exists, and copy its base DN
        LdapConnection firstLdapConnection = null;
        NSArray entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection lc = (LdapConnection)objEnum.nextElement();
            if (firstLdapConnection == null)
                firstLdapConnection = lc;
            if (lc.useFullNameAttribute() == null)
                lc.setUseFullNameAttribute( new Integer(0) );
        }
        if (firstLdapConnection != null) {
            entities = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "LdapClients", null);
            String normalizedBaseDN = firstLdapConnection.normalizedBaseDN();
            //Take base DN from first connection
            for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
                Client client = (Client)objEnum.nextElement();
                if (client.baseDN() == null)
                    client.setBaseDN(normalizedBaseDN);
            }
        }
		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();

	}

	/**
	 * Update databases to version 6.2.8.3. It sets default values for new
	 * LdapConnection fields where they are missing.
	 */
    public void updateDataToVersion6_2_8_3() {
        // Each missing LDAP connection field gets its default and existing values stay; one save
        // covers all connections.
        _logger.info("Updating to version 6.2.8.3");
		status.setStatus("Updating data to version 6.2.8.3...");

        Enumeration objEnum;
        NSArray entities;
        entities = EOUtilities.objectsForEntityNamed(ec, "LdapConnection");
        for (objEnum = entities.objectEnumerator(); objEnum.hasMoreElements(); ) {
            LdapConnection lc = (LdapConnection)objEnum.nextElement();
            if (lc.schemaId() == null)
                lc.setSchemaId( new Integer(1) );
            if (lc.syncDepartments() == null)
                lc.setSyncDepartments( new Integer(1) );
            if (lc.syncLocations() == null)
                lc.setSyncLocations( new Integer(1) );
            if (lc.syncRooms() == null)
                lc.setSyncRooms( new Integer(1) );
            if (lc.autoSyncMinuteOfDay() == null)
                lc.setAutoSyncMinuteOfDay( new Integer(180) );	//3 am
            if (lc.autoSyncDaysFlags() == null)
                lc.setAutoSyncDaysFlags(new Integer(0));	//auto-synch disabled
        }
		saveChangesIgnoringExceptions(ec);
        ec.refaultAllObjects();
	}

	/**
	 * Update databases to version 6.2.6. The modifications made to the database:
	 * <ul>
	 *   <li>Sets default values for priority types, including due times and reminder intervals.</li>
	 *   <li>Adds lastReminderDate to all tickets if not already existing.</li>
	 *   <li>Enables custom status types.</li>
	 *   <li>Sets default status and priority types in preferences.</li>
	 *   <li>Derives ticket mail settings from the preference e-mail address.</li>
	 *   <li>Converts purchase order item prices to decimal. Sets new price = old price.</li>
	 * </ul>
	 */
    public void updateDataToVersion6_2_6() {
        // Five passes, each followed by a save and a refault: priority type defaults,
        // last-reminder dates on tickets, status type defaults, preference status and priority
        // defaults, mail-ticket settings derived from the email address, and decimal prices for
        // purchase order items.
        _logger.info("Updating to version 6.2.6");
		this.status.statusStr = "Updating data to version 6.2.6...";

        Enumeration objEnum;
        NSArray types;

		//Step 1: priority type defaults
		types = EOUtilities.objectsForEntityNamed(ec, "PriorityType");
		for (objEnum = types.objectEnumerator(); objEnum.hasMoreElements(); ) {
			PriorityType pt = (PriorityType)objEnum.nextElement();
			// Null deleted, display order and subscriber id get defaults, display order taking the
			// type's own id; ids 1, 2 and 3 get due times of 8, 16 and 24 whatever they held.
			if (pt.deleted() == null)
				pt.setDeleted(new Integer(0));
			if (pt.displayOrder() == null)
				pt.setDisplayOrder(pt.priorityTypeId());
			if (pt.subscriberId() == null)
				pt.setSubscriberId(new Integer(1));
			if (pt.priorityTypeId().intValue() == 1)
				pt.setTimeNumber(new Integer(8));
			if (pt.priorityTypeId().intValue() == 2)
				pt.setTimeNumber(new Integer(16));
			if (pt.priorityTypeId().intValue() == 3)
				pt.setTimeNumber(new Integer(24));
			if (pt.reminderInterval() == null) {
				//reminder interval taken from the single preference's old reminder settings
				int interval = 0;
				NSArray preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
				// With other than exactly one preference the interval is 1. With one preference:
				// reminders enabled, unit 2 and an interval set copy that interval; enabled
				// otherwise gives 0; disabled with an interval divides it by 24 with a minimum of
				// 1; disabled without one gives 0. Example: disabled with 36 gives 1, with 12 also
				// 1, with 72 gives 3.
				if (preferences.count() != 1) {
					interval = 1;
				} else {
					Preference aPreference = (Preference)preferences.objectAtIndex(0);
					if (aPreference.__reminderEnabled().intValue() == 1) {
						if (aPreference.__reminderUnit().intValue() == 2 && aPreference.__reminderInterval() != null) {
							interval = aPreference.__reminderInterval().intValue();
						}
					} else if (aPreference.__reminderInterval() != null) {
						interval = aPreference.__reminderInterval().intValue() / 24;
						if (interval == 0)
							interval = 1;
					} else {
						interval = 0;
					}
				}
				pt.setReminderInterval(new Integer(interval));
			}
		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

        NSArray jobTicketsWithoutLastReminderDate = EOUtilities.objectsForEntityNamed(ec, "JobTicket");
		this.status.statusStr = "Adding last-reminder date to tickets...";
        this.status.currentCount = 0;
        this.status.stopCount = jobTicketsWithoutLastReminderDate.count();
        for (objEnum = jobTicketsWithoutLastReminderDate.objectEnumerator(); objEnum.hasMoreElements(); ) {
            JobTicket aJobTicket = (JobTicket)objEnum.nextElement();
            if (aJobTicket.lastReminderDate() == null) {
                aJobTicket.setLastReminderDate( new NSTimestamp() );
            }
            this.status.currentCount++;

            // Yields the thread every hundred tickets so other threads can run during the long
            // loop.
            if (this.status.currentCount % 100 == 0)
                Thread.yield();
        }
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//Enables custom status field
		this.status.statusStr = "Enabling custom status types...";
		// The local status shadows the field but holds the same object, so counts set through
		// either name land in the same place.
		MDSProgressStatus status = this.status;
		this.status.stopCount = 0;
		status.currentCount = 0;
		types = EOUtilities.objectsForEntityNamed(ec, "StatusType");
		for (objEnum = types.objectEnumerator(); objEnum.hasMoreElements(); ) {
            StatusType type = (StatusType)objEnum.nextElement();
			//fix new integers
			if (type.subscriberId() == null)
				type.setSubscriberId(new Integer(1));
			if (type.deleted() == null)
				type.setDeleted(new Integer(0));
			if (type.displayOrder() == null)
				type.setDisplayOrder(type.statusTypeId());	//ensures jobs are not sorted randomly

		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//sets up preferences for custom statuses
		this.status.statusStr = "Setting default preferences...";
		NSArray prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (objEnum = prefs.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
			if (aPreference.statusTypeOpen() == null) {
				// Defaults are looked up by name with objectMatchingKeyAndValue across all
				// StatusType and PriorityType rows, not per subscriber.
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Open");
				aPreference.setStatusTypeOpen (type);	//should default to open
			}
			if (aPreference.statusTypeClosed() == null) {
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Closed");
				aPreference.setStatusTypeClosed (type);	//should default to closed
			}
			if (aPreference.statusTypeCancelled() == null) {
				StatusType type = (StatusType)EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Cancelled");
				aPreference.setStatusTypeCancelled (type);	//should default to cancelled
			}
			//ticket options
			if (aPreference.defaultPriority() == null) {
				PriorityType type = (PriorityType)EOUtilities.objectMatchingKeyAndValue(ec, "PriorityType", "priorityTypeName", "Medium");
				aPreference.setDefaultPriority (type);
			}
			// Set to 0 on every preference, whatever it held before.
			aPreference.setUseMyAssets(new Integer(0));	//default No

		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//mail settings enabled
		this.status.statusStr = "Enabling new e-mail settings....";
		prefs = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (objEnum = prefs.objectEnumerator(); objEnum.hasMoreElements(); ) {
            Preference aPreference = (Preference)objEnum.nextElement();
			// A missing mail-tickets account becomes the text before the first '@' of the
			// preference's email, or the whole email when it has no '@'; a missing host becomes
			// the text after the first '@'; a null email gives empty strings. A missing address
			// copies the email, and a missing protocol becomes IMAP.
			if (aPreference.mailTicketsAccount() == null) {
				String user = aPreference.email();
				if (user == null) {
					user = "";
				} else {
					int atIdx = 0;
					if ((atIdx = user.indexOf('@')) != -1) {
						user = user.substring(0, atIdx);
					}
				}
				aPreference.setMailTicketsAccount(user);
			}
			if (aPreference.mailTicketsHost() == null) {
				String address = aPreference.email();
				if (address == null) {
					address = "";
				} else {
					int atIdx = 0;
					if ((atIdx = address.indexOf('@')) != -1) {
						try {
							address = address.substring(atIdx + 1);
						} catch (IndexOutOfBoundsException e) {}
					}
				}
				aPreference.setMailTicketsHost(address);
			}
			if (aPreference.mailTicketsEmail() == null) {
				aPreference.setMailTicketsEmail(aPreference.email());
			}
			if (aPreference.mailTicketsProtocol() == null) {
				aPreference.setMailTicketsProtocol(EmailAccount.MailProtocol.IMAP.id);
			}
		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();

		//PO items with price = null get price = oldPrice
        NSArray poItems = EOUtilities.objectsForEntityNamed(ec, "POItem");
		this.status.statusStr = "Converting Purchase Order currencies to decimal...";
        this.status.currentCount = 0;
        this.status.stopCount = poItems.count();
        for (objEnum = poItems.objectEnumerator(); objEnum.hasMoreElements(); ) {
            POItem poItem = (POItem)objEnum.nextElement();
			if (poItem.price() == null) {
				Number oldPrice = poItem.oldPrice();
				// Missing prices become the old price's integer value as a BigDecimal, or 0 when
				// the old price is null; intValue drops any fraction, so an old price of 12.75
				// becomes 12.
				poItem.setPrice(new BigDecimal( oldPrice == null ? 0 : oldPrice.intValue() ));
			}

            this.status.currentCount++;
		}
		this.status.statusStr = "Saving changes...";
        saveChangesIgnoringExceptions(ec);
		this.status.statusStr = "Refaulting objects...";
        ec.refaultAllObjects();
	}
	
	/**
	 * Rewrites the format string of the "mm/dd/yyyy" date format; a failed lookup is logged and
	 * ignored.
	 */
	public void updateDataToVersion6_2_3() {
		_logger.info("Updating to version 6.2.3");
		status.statusStr = "Updating data to version 6.2.3...";
		status.stopCount = 0;
		status.currentCount = 0;
		try {
	    	DateFormat fixFormat = (DateFormat)EOUtilities.objectMatchingKeyAndValue(ec,"DateFormat","displayString","mm/dd/yyyy");
			fixFormat.setFormatString("%m/%d/%Y");
			saveChangesIgnoringExceptions(ec);
		} catch (Exception aException) {
			_logger.error("Error while attempting to fix date formatter \"mm/dd/yyyy\": " + aException);
		}
	}
	/**
	 * Inserts four slash-separated date formats, each pairing a display pattern with its
	 * strftime-style format string, and saves them together.
	 */
	public void updateDataToVersion6_2_0() {
		_logger.info("Updating to version 6.2.0");
		status.statusStr = "Updating data to version 6.2.0...";
		status.stopCount = 0;	
		status.currentCount = 0;
		DateFormat theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("mm/dd/yy");
		theFormat.setFormatString("%m/%d/%y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("mm/dd/yyyy");
		theFormat.setFormatString("%m/%d/%Y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("dd/mm/yy");
		theFormat.setFormatString("%d/%m/%y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("dd/mm/yyyy");
		theFormat.setFormatString("%d/%m/%Y");
		saveChangesIgnoringExceptions(ec);
	}
	
	/**
	 * Populates a new database with subscriber 1 and its starting records: priority and status
	 * types, client types, a preference, an admin tech, a demo client, a sample problem type and
	 * sample asset records. When only schema initialization was selected it throws
	 * SchemaOnlySelectedException before creating anything.
	 */
	public void updateDataToVersion6_1_7() {
		if (AppProperties.isInitSchemaOnlySelected() == true) {
			throw new SchemaOnlySelectedException("Database schema has been initialized.");
		}
		
		_logger.error("Populating initial database records...");
		_logger.info("Updating to version 6.1.7");
		status.statusStr = "Populating initial database records...";
		status.currentCount = 0;
		status.stopCount = 17;
		Subscriber aSubscriber = new Subscriber();
		insertObjectIgnoringExceptions(ec, aSubscriber);
		aSubscriber.setCustomerId(new Integer(1));
		aSubscriber.setActive(new Integer(1));
		// The subscriber gets the fixed id 1, the same id
		// _migrateLdapConnectionCustomFieldMappings falls back to for connections without a
		// subscriber.
		aSubscriber.setId(new Integer(1));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		PriorityType priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Urgent");
		priorityType.setSubscriber(aSubscriber);
		Keyboard.in.pause("About to save changes in 6.1.7 updater..");
		saveChangesIgnoringExceptions(ec);
		Keyboard.in.pause("Done.");

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("High");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Medium");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Low");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		StatusType aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Open");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Pending");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Closed");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Cancelled");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		status.currentCount++;

		ClientType theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(1));
		theClientType.setClientType("Administrator");
		theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(2));
		theClientType.setClientType("Tech");
		theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(3));
		theClientType.setClientType("Client");
		saveChangesIgnoringExceptions(ec);

		status.currentCount++;
		
		// The preference is linked from both sides; its host address is the local host name with
		// ":8081" appended, which updateDataToVersion8_4_3_4 later splits into address and port.
		Preference aPreference = new Preference();
		insertObjectIgnoringExceptions(ec, aPreference);
		aPreference.setSubscriber(aSubscriber);
		aSubscriber.setPreference(aPreference);
		aPreference.setLicenseName("");
		aPreference.setLicenseKey("");
		aPreference.setUseDepartments(new Integer(0));
		aPreference.setUseDepartmentTechs(new Integer(0));
		aPreference.setSelfEnroll(Preference.SELF_ENROLL_DISABLED);
		aPreference.setClientCustom1Enabled(new Integer(0));
		aPreference.setClientCustom2Enabled(new Integer(0));
		aPreference.setAssetCustom1Enabled(new Integer(0));
		aPreference.setAssetCustom2Enabled(new Integer(0));
		aPreference.setAssetCustom3Enabled(new Integer(0));
		aPreference.setAssetCustom4Enabled(new Integer(0));
		aPreference.setUseMyAssets(new Integer(1));
		aPreference.__setReminderEnabled(new Integer(0));
		aPreference.setReminderLevel1(new Integer(1));
		aPreference.__setReminderUnit(new Integer(2));
		aPreference.setTicketCustom1Enabled(new Integer(0));
		aPreference.setTicketCustom2Enabled(new Integer(0));
		aPreference.setTicketCustom3Enabled(new Integer(0));
		aPreference.setTicketCustom4Enabled(new Integer(0));
		aPreference.setEditOthersTickets(new Integer(0));
		aPreference.setAllowProfileEdit(new Integer(0));
		aPreference.setEditAssetNumber(new Integer(0));
		aPreference.setCreateAsset(new Integer(1));
		aPreference.setUseRooms(new Integer(1));
		aPreference.setRequireRoom(new Integer(0));
		aPreference.setRoomType(new Integer(1));
		aPreference.setHostAddress(HostAddressFinder.hostName()+":8081");
		aPreference.setEmailGreetingOpenTicket("<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n");
		aPreference.setEmailGreetingClosedTicket("<first_name>, thanks for using the help desk. Your ticket (<ticket_id>) has been closed.\n");
		aPreference.setEmailGreetingOtherTicket("<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n");
		aPreference.setDfltSurveyReminderSubject("Reminder: Please respond to our survey");
		aPreference.setDfltSurveyReminderMessage("This is a reminder to take a moment to respond to our <survey_link text=\"survey\">.");
		aPreference.setAdminHasNeverLoggedIn(new Integer(1));
		aPreference.setLoginMessage("[b]Welcome to the Web Help Desk![/b]\n\nFor the next 30 days, you will have the ability to switch between [url=http://www.vendor.example/feature-detailed-checklist.html][b]Lite[/b] and [b]Pro[/b] editions[/url], with unlimited tech seats. If you have purchased a license, you may enter it at [b]Setup > General > License[/b].\n\nAfter 30 days, if you have not provided a license, the application will automatically switch to a 1-tech [b]Lite[/b] license allowing updates up to one year from today. Any tech accounts other than the initial admin account will be marked as inactive. Deactivated accounts can be reactivated by purchasing a license.\n\nTo get started, be sure to read the [url=http://downloads.vendor.example]Admin Guide[/url]. For support, best practices, and tips, please visit our [url=http://forums.vendor.example]community forum[/url]. \n\nTo log in, use [b]admin[/b] for your e-mail address and password.");
		aPreference.setShowLoginMessage(new Integer(1));
		aSubscriber.setPreference(aPreference);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		// The initial admin tech uses client type 1, inserted above as Administrator, is locked,
		// and has its password stored through MD5.encrypt.
		Tech aTech = new com.bravelin.whd.Tech();
		insertObjectIgnoringExceptions(ec, aTech);
		aTech.setSubscriber(aSubscriber);
		aTech.setSubscriber(aSubscriber);
		aTech.setEmail("admin");
		aTech.setUserName("admin");
		aTech.setPassword(MD5.encrypt("admin"));
		aTech.setFirstName("Joe");
		aTech.setLastName("Admin");
		aTech.setClientTypeId(new Integer(1));
		aTech.setOnVacation(new Integer(0));
		aTech.setLocked(new Integer(1));
		aTech.setDeleted(new Integer(0));
		aTech.setSmsEnabled(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		com.bravelin.whd.Client aClient =
			new com.bravelin.whd.Client();
		insertObjectIgnoringExceptions(ec, aClient);
		aClient.setDeleted(new Integer(0));
		aClient.setFirstName("Demo");
		aClient.setLastName("Client");
		aClient.setEmail("client");
		aClient.setUserName("client");
		aClient.setPassword("client");
		aClient.setLocked(new Integer(0));
		aClient.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		com.bravelin.whd.ProblemType	sampleType =
			new com.bravelin.whd.ProblemType();
		insertObjectIgnoringExceptions(ec, sampleType);
		sampleType.setDeleted(new Integer(0));
		// The sample problem type points at the admin tech through setClient.
		sampleType.setClient(aTech);
		sampleType.setLocked(new Integer(0));
		sampleType.setProblemTypeName("Sample Problem");
		sampleType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		AssetStatus aAssetStatus = new AssetStatus();
		insertObjectIgnoringExceptions(ec, aAssetStatus);
		aAssetStatus.setName("Deployed");
		aAssetStatus.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		WarrantyType aWarrantyType = new WarrantyType();
		insertObjectIgnoringExceptions(ec, aWarrantyType);
		aWarrantyType.setDeleted(new Integer(0));
		aWarrantyType.setTimePeriodAmount(new Integer(1));
		aWarrantyType.setTimePeriodUnit(MDSTimePeriod.YEARS);
		aWarrantyType.setWarrantyName("1 Year");
		aWarrantyType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		LeaseType aLeaseType = new LeaseType();
		insertObjectIgnoringExceptions(ec, aLeaseType);
		aLeaseType.setLeaseType("1 Year");
		aLeaseType.setTimePeriodAmount(new Integer(1));
		aLeaseType.setTimePeriodUnit(MDSTimePeriod.YEARS);
		aLeaseType.setSubscriber(aSubscriber);
		aLeaseType.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		LocationGroup aLocationGroup = new LocationGroup();
		insertObjectIgnoringExceptions(ec, aLocationGroup);
		aLocationGroup.setName("Sample Location Group");
		aLocationGroup.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		Location aLocation = new Location();
		insertObjectIgnoringExceptions(ec, aLocation);
		aLocation.setLocationName("Sample Location");
		aLocation.setSubscriber(aSubscriber);
		aLocation.setLocationgroup(aLocationGroup);
		aLocation.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		Manufacturer aManufacturer = new Manufacturer();
		insertObjectIgnoringExceptions(ec, aManufacturer);
		aManufacturer.setFullName("Sample Manufacturer");
		aManufacturer.setName("Sample");
		aManufacturer.setSubscriber(aSubscriber);
		aManufacturer.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		AssetType aAssetType = new AssetType();
		insertObjectIgnoringExceptions(ec, aAssetType);
		aAssetType.setAssetType("Sample Type");
		aAssetType.setSubscriber(aSubscriber);
		aAssetType.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		// The sample model ties together the manufacturer, warranty type and asset type created
		// above, so it has to be created after them.
		Model aModel = new Model();
		insertObjectIgnoringExceptions(ec, aModel);
		aModel.setModelName("Model Name");
		aModel.setSubscriber(aSubscriber);
		aModel.setManufacturer(aManufacturer);
		aModel.setWarrantyType(aWarrantyType);
		aModel.setAssettype(aAssetType);
		aModel.setDeleted(new Integer(0));
		status.statusStr = "Saving changes...";
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		ec.refaultAllObjects();
	}
	
	/**
	 * Disposes the context before the coordinator it was created on, then runs the superclass
	 * finalizer.
	 */
	@Override
	public void finalize() throws Throwable {
		ec.dispose();
		this.coordinator.dispose();
		super.finalize();
	}
	
	/**
	 * Adopts the caller's progress object and resets its counters, then, under the context lock,
	 * reads the stored version and passes it to the superclass's updateData; an
	 * InvalidDatabaseVersionException from the version check propagates before any update runs,
	 * and the lock is released either way.
	 */
	public void updateData(MDSProgressStatus progress) throws InvalidDatabaseVersionException {
		status = progress;
		status.statusStr = "Updating data...";
		status.stopCount = 0;
		status.currentCount = 0;
		ec.lock();
		try {
			super.updateData(currentDBVersion(ec));
		} finally {
			ec.unlock();
		}
	}
	
	/**
	 * Records an applied version as a new DatabaseInfo row stamped with the current time and saves
	 * at once; currentDBVersion reads the latest such row on the next run.
	 */
	@Override
	public void logVersionUpdate(String aVersion) {
		DatabaseInfo dbInfo = new DatabaseInfo();
		dbInfo.setVersion(aVersion);
		dbInfo.setUpdateDate(new NSTimestamp());
		ec.insertObject(dbInfo);
		ec.saveChanges();
		ec.refaultAllObjects();
	}
	
	/**
	 * The latest DatabaseInfo version is used as is when one exists. Without one, an empty
	 * database reports "0.0.0", while a database with data must contain a tech group named "E-Mail
	 * Reports" and is then treated as "6.1.7".
	 */
	private String currentDBVersion(EOEditingContext ec) throws InvalidDatabaseVersionException {
		
		String curVersion = "0.0.0";
		DatabaseInfo dbInfo = DatabaseInfo.latestDatabaseInfo(ec);
		if (dbInfo != null) {
			// Already has database update record; use as is...
			curVersion = dbInfo.version();
		} else {
			boolean hasData = dbHasAnyData();
			if (hasData == true) {
				// Existing data without an update record must at least contain the "E-Mail Reports" tech group
				NSMutableDictionary dict = new NSMutableDictionary();
				dict.setObjectForKey("E-Mail Reports", "name");
				TechGroup emailGroup = null;
				// Any exception from this lookup leaves emailGroup null, which leads to the
				// exception below.
				try {
					emailGroup = (TechGroup)EOUtilities.objectMatchingValues(ec, "TechGroup", dict);
				} catch (Exception ex) {
					// A missing group is handled below
				}
				if (emailGroup == null) {
					throw new InvalidDatabaseVersionException("Database must be upgraded to version 6.1.7 before running this version of the Web Help Desk.");
				}
			}
			// dbHasAnyData is queried a second time here; with data present the version is
			// "6.1.7", otherwise "0.0.0".
			curVersion = dbHasAnyData() ? "6.1.7" : "0.0.0";
		}
		_logger.info("Detected current DB version of " + curVersion);
		return curVersion;
	}
	/**
	 * True only when the Preference fetch returns at least one row; a fetch that throws counts as
	 * no data.
	 */
	private boolean dbHasAnyData() {
		boolean hasData = false;
		NSArray prefs = null;
		try {
			prefs = EOUtilities.objectsForEntityNamed(ec,"Preference");
			if (prefs != null && prefs.count() > 0) hasData = true;
		} catch (Exception aException) {
			hasData = false;
		}
		return hasData;
	}
}
