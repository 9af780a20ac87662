/*
 * Represents a subscriber record held in an editing context, exposing its attributes and many
 * to-many relationships through stored key-value accessors, and seeding related records a
 * subscriber is expected to have. A new instance marks itself new in awakeFromInsertion and stays
 * so until validateForSave succeeds; preference() reads that flag to decide whether it may fall
 * back to a database fetch. initDefaultRelationships, and separately
 * createDefaultSmtpServerIfNecessary, each run a fetch to see whether a default related record
 * exists and insert one into the supplied editing context only when the fetch returns nothing.
 * Message and survey helpers build lists from named fetches or from the stored surveys
 * relationship.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Subscriber extends MDSGenericRecord
{
    /**
     * Shared class-wide logger; preference() writes its error and debug messages here.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Subscriber.class);
        
    /** Track whether or not subscriber is being inserted. */
    private boolean _isNew;

    /**
     * Default constructor.
     */
    public Subscriber()
    {
        // Inserting the instance into an editing context afterwards triggers awakeFromInsertion,
        // which is what marks it new.
        super();
    }

    /** Awake from insertion. */
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        // Only insertion sets the flag, so objects fetched from the database start with _isNew
        // false and preference() may query for them.
        _isNew = true;
    }

    /**
     * Create an admin only tech group if necessary.
     */
    public void createAdminOnlyTechGroupIfNecessary(EOEditingContext ec)
    {
        // Runs the model's named fetch AdminOnly on TechGroup with this subscriber bound to the
        // key subscriber; any result, even more than one, means nothing is created.
        NSArray<TechGroup> results = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(this,"subscriber"));
        if (results.count() == 0)
        {
            // The group is inserted into ec before its properties are set, so the relationship and
            // attribute changes are tracked there and it is written only when ec is saved.
            TechGroup adminGroup = new TechGroup();
            ec.insertObject(adminGroup);
            adminGroup.setSubscriber(this);
            // AdminOnly is stored as the number 1, not as a boolean.
            adminGroup.setAdminOnly(new Integer(1));
            adminGroup.setName("Admin Group");
        }
    }

    /**
     * Create default tech permission if necessary.
     */
    public void createDefaultTechPermissionIfNecessary(EOEditingContext ec)
    {
        /* Fetch the subscriber's tech permissions rather than using the to-many relationship. */
        EOFetchSpecification techPermissionFetchSpec = new ERXFetchSpecification("TechPermission", ERXQ.equals("subscriber", this), null, false, false, null);
        // Any existing TechPermission whose subscriber is this object counts; only a count of zero
        // creates the default.
        NSArray<TechPermission> techPermissions = ec.objectsWithFetchSpecification(techPermissionFetchSpec);
        if (techPermissions.count() == 0)
        {
            TechPermission defaultTechPermission = new TechPermission();
            ec.insertObject(defaultTechPermission);
            // Unlike setSubscriber in the admin group path, this call also updates the inverse
            // relationship on this subscriber.
            defaultTechPermission.addObjectToBothSidesOfRelationshipWithKey(this, "subscriber");
            // Only Locked and the name are set here; other attributes of the new permission are
            // left unset.
            defaultTechPermission.setLocked(new Integer(1));
            defaultTechPermission.setName("Default");
        }
    }
    
    /**
     * Create default SMTP server if necessary.
     * It is only necessary if no default SMTP server exists for this subscriber.
     */
    public void createDefaultSmtpServerIfNecessary(EOEditingContext ec)
    {
        // The binding dictionary maps the key subscriber to this object for the DefaultSmtpServer
        // named fetch.
        NSDictionary<String,Subscriber> bindings = new NSDictionary(this,"subscriber");
        NSArray<SmtpServer> smtpServers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, SmtpServer.class, "DefaultSmtpServer", bindings);
        // Only an empty result creates a server; one or more matches leave everything unchanged.
        if (smtpServers.count() == 0)
        {
            SmtpServer server = new SmtpServer();
            ec.insertObject(server);
            server.setSubscriber(this);
            // The default flag is stored as the number 1.
            server.setIsDefault(1);
            // For a subscriber still marked new, preference() returns only the stored relationship
            // and does not fetch, so a new subscriber with no Preference assigned gets a server
            // with no email account linked.
            Preference preference = this.preference();
            /* Only link the default email account when a Preference record exists. */
            if (preference != null)
            {
                // A null account leaves the new server with no linked accounts.
                EmailAccount emailAccount = EmailAccount.defaultEmailAccountForSubscriber(this);
                if (emailAccount != null)
                {
                    // Both sides are set here so the account points at the server and the server's
                    // emailAccounts includes the account within ec before any save.
                    emailAccount.setSmtpServer(server);
                    server.addToEmailAccounts(emailAccount);
                }
            }
        }
    }

    public boolean isNew()
    {
        // True from insertion until the first validateForSave that does not throw, unless setIsNew
        // has overwritten it.
        return _isNew;
    }

    public void setIsNew(boolean newIsNew)
    {
        // Overwrites the flag directly; setting false on an unsaved subscriber lets preference()
        // run its fallback fetch using id().
        _isNew = newIsNew;
    }

    /**
     * Overriding super method in order to reset _isNew.
     */
    public void validateForSave()
    {
        // If superclass validation throws, the flag is not cleared and the subscriber stays marked
        // new.
        super.validateForSave();
        _isNew = false;
    }

    /**
     * Handles all initialization of default relationships.
     * Call rather than calling createAdminOnlyTechGroupIfNecessary
     * directly.
     */
    public void initDefaultRelationships(EOEditingContext ec)
    {
        // The admin group is seeded before the default permission; the two steps share only ec,
        // and the default SMTP server is not created here.
        createAdminOnlyTechGroupIfNecessary(ec);
        createDefaultTechPermissionIfNecessary(ec);
    }
    
    /**
     * Get all active LdapConnection objects associated with this subscriber.
     */
    public NSArray<LdapConnection> activeLdapConnections()
    {
        // Uses the editing context this subscriber is registered in rather than one passed by the
        // caller.
        return LdapConnection.activeLdapConnectionsForSubscriber(editingContext(), this);
    }
    
    public NSArray activeDiscoveryConnections()
    {
        // Same pattern as activeLdapConnections for discovery connections, but the returned array
        // is untyped.
        return DiscoveryConnection.activeDiscoveryConnectionsForSubscriber(editingContext(), this);
    }

  public Number ignoreEmailTimeout() {
    // Attribute accessors like this one read through storedValueForKey, which goes straight to the
    // stored property, and cast the result; an unset value comes back as null.
    return (Number)storedValueForKey("ignoreEmailTimeout");
  }

  public void setIgnoreEmailTimeout(Number value) {
    takeStoredValueForKey(value, "ignoreEmailTimeout");
  }

  public Number customerId() {
    return (Number)storedValueForKey("customerId");
  }

  public void setCustomerId(Number value) {
    // The setters write through takeStoredValueForKey under the same key the getter reads.
    takeStoredValueForKey(value, "customerId");
  }

  public Number active() {
    return (Number)storedValueForKey("active");
  }

  public void setActive(Number value) {
    // active is kept as a Number rather than a boolean, so callers compare its value.
    takeStoredValueForKey(value, "active");
  }

  public NSArray discoveryConnections() {
    // To-many accessors return the stored array as is; the add and remove helpers below cast it to
    // NSMutableArray and edit it in place.
    return (NSArray)storedValueForKey("discoveryConnections");
  }

  public void setDiscoveryConnections(NSMutableArray value) {
    takeStoredValueForKey(value, "discoveryConnections");
  }

  public void addToDiscoveryConnections(DiscoveryConnection object) {
    NSMutableArray array = (NSMutableArray)discoveryConnections();
    // willChange is called before the in-place edit so the editing context records this subscriber
    // as changed; editing the array alone would not notify it.
    willChange();
    // Only this side is updated; the connection's own reference to the subscriber is left to the
    // caller, and NSMutableArray accepts duplicates, so adding twice stores the object twice.
    array.addObject(object);
  }

  public void removeFromDiscoveryConnections(DiscoveryConnection object) {
    NSMutableArray array = (NSMutableArray)discoveryConnections();
    willChange();
    array.removeObject(object);
  }

  public NSArray ldapConnections() {
    return (NSArray)storedValueForKey("ldapConnections");
  }

  public void setLdapConnections(NSMutableArray value) {
    takeStoredValueForKey(value, "ldapConnections");
  }

  public void addToLdapConnections(LdapConnection object) {
    NSMutableArray array = (NSMutableArray)ldapConnections();
    willChange();
    array.addObject(object);
  }

  public void removeFromLdapConnections(LdapConnection object) {
    NSMutableArray array = (NSMutableArray)ldapConnections();
    willChange();
    array.removeObject(object);
  }

  public RefreshFlag refreshFlag() {
    // To-one relationship to a RefreshFlag record; refreshFlagsId below is a separate numeric
    // attribute under its own key.
    return (RefreshFlag)storedValueForKey("refreshFlag");
  }

  public void setRefreshFlag(RefreshFlag value) {
    takeStoredValueForKey(value, "refreshFlag");
  }

  public Number refreshFlagsId() {
    return (Number)storedValueForKey("refreshFlagsId");
  }

  public void setRefreshFlagsId(Number value) {
    takeStoredValueForKey(value, "refreshFlagsId");
  }

  public Preference preference() {
      // A stored preference is returned as is, with no fetch.
      Preference preference = (Preference)storedValueForKey("preference"); 
      /* For a saved subscriber with no related Preference, fall back to fetching by subscriberId. */
      if (preference == null && !isNew())
      {
          // Looks up Preference rows whose subscriberId equals this id(); the result is not stored
          // back, so each call with an empty relationship repeats the fetch.
          NSArray preferences = EOUtilities.objectsMatchingKeyAndValue(editingContext(), "Preference", "subscriberId", this.id());
          // Zero matches is logged as an internal error and yields null instead of throwing, so
          // callers must handle null.
          if (preferences.count() == 0)
          {
              _logger.error("INTERNAL ERROR: No PREFERENCE record found corresponding to subscriber " + this.id() + ". Returning null for Subscriber.preference()...");
              preference = null;
          }
          else if (preferences.count() == 1)
          {
              // Exactly one match is used as the preference.
              preference = (Preference)preferences.objectAtIndex(0);
          }
          else
          {
              // Two or more matches throw, and the message lists the preferenceId of each match
              // collected by valueForKey on the array.
              throw new RuntimeException("INTERNAL ERROR: Multiple PREFERENCE records found for " +
                      "subscriber " + this.id() + ": PREFERENCE_IDs = " + preferences.valueForKey("preferenceId"));
          }
          // Runs for both the one-match and no-match outcomes, so the logged preference can be
          // null.
          if (_logger.isDebugEnabled()) _logger.debug("Found Subscriber.preference via fetch for subscriber " + this.id() + ". Preference = " + preference);
      }
      return preference;
  }

  public void setPreference(Preference value) {
    // Setting a Preference here makes preference() return it directly, even for a saved
    // subscriber.
    takeStoredValueForKey(value, "preference");
  }

  public Number id() {
    // Numeric id used as the subscriberId binding in preference() and in both message fetches.
    return (Number)storedValueForKey("id");
  }

  public void setId(Number value) {
    takeStoredValueForKey(value, "id");
  }

  public NSArray taxRates() {
    return (NSArray)storedValueForKey("taxRates");
  }

  public void setTaxRates(NSMutableArray value) {
    takeStoredValueForKey(value, "taxRates");
  }

  /**
   * Same in-place pattern as the other add helpers: the stored array is cast to NSMutableArray, so
   * it must hold a mutable array when called.
   */
  public void addToTaxRates(TaxRate object) {
    NSMutableArray array = (NSMutableArray)taxRates();
    willChange();
    array.addObject(object);
  }

  public void removeFromTaxRates(TaxRate object) {
    NSMutableArray array = (NSMutableArray)taxRates();
    willChange();
    array.removeObject(object);
  }

  public NSArray jobtickets() {
    // jobtickets and the lists below follow the same stored-array pattern, each key spelled
    // exactly as its accessor name.
    return (NSArray)storedValueForKey("jobtickets");
  }

  public void setJobtickets(NSMutableArray value) {
    takeStoredValueForKey(value, "jobtickets");
  }

  public void addToJobtickets(JobTicket object) {
    NSMutableArray array = (NSMutableArray)jobtickets();
    willChange();
    array.addObject(object);
  }

  public void removeFromJobtickets(JobTicket object) {
    NSMutableArray array = (NSMutableArray)jobtickets();
    willChange();
    array.removeObject(object);
  }

  public NSArray clients() {
    return (NSArray)storedValueForKey("clients");
  }

  public void setClients(NSMutableArray value) {
    takeStoredValueForKey(value, "clients");
  }

  public void addToClients(Client object) {
    NSMutableArray array = (NSMutableArray)clients();
    willChange();
    array.addObject(object);
  }

  public void removeFromClients(Client object) {
    NSMutableArray array = (NSMutableArray)clients();
    willChange();
    array.removeObject(object);
  }

  public NSArray locations() {
    return (NSArray)storedValueForKey("locations");
  }

  public void setLocations(NSMutableArray value) {
    takeStoredValueForKey(value, "locations");
  }

  public void addToLocations(Location object) {
    NSMutableArray array = (NSMutableArray)locations();
    willChange();
    array.addObject(object);
  }

  public void removeFromLocations(Location object) {
    NSMutableArray array = (NSMutableArray)locations();
    willChange();
    array.removeObject(object);
  }

  public NSArray assets() {
    // Assets are read from the stored relationship only; nothing here filters them.
    return (NSArray)storedValueForKey("assets");
  }

  public void setAssets(NSMutableArray value) {
    takeStoredValueForKey(value, "assets");
  }

  public void addToAssets(Asset object) {
    NSMutableArray array = (NSMutableArray)assets();
    willChange();
    array.addObject(object);
  }

  public void removeFromAssets(Asset object) {
    NSMutableArray array = (NSMutableArray)assets();
    willChange();
    array.removeObject(object);
  }

  public NSArray problemtypes() {
    return (NSArray)storedValueForKey("problemtypes");
  }

  public void setProblemtypes(NSMutableArray value) {
    takeStoredValueForKey(value, "problemtypes");
  }

  public void addToProblemtypes(ProblemType object) {
    NSMutableArray array = (NSMutableArray)problemtypes();
    willChange();
    array.addObject(object);
  }

  public void removeFromProblemtypes(ProblemType object) {
    NSMutableArray array = (NSMutableArray)problemtypes();
    willChange();
    array.removeObject(object);
  }

  public NSArray departments() {
    return (NSArray)storedValueForKey("departments");
  }

  public void setDepartments(NSMutableArray value) {
    takeStoredValueForKey(value, "departments");
  }

  public void addToDepartments(Department object) {
    NSMutableArray array = (NSMutableArray)departments();
    willChange();
    array.addObject(object);
  }

  public void removeFromDepartments(Department object) {
    NSMutableArray array = (NSMutableArray)departments();
    willChange();
    array.removeObject(object);
  }

  public NSArray faqs() {
    return (NSArray)storedValueForKey("faqs");
  }

  public void setFaqs(NSMutableArray value) {
    takeStoredValueForKey(value, "faqs");
  }

  public void addToFaqs(FAQ object) {
    NSMutableArray array = (NSMutableArray)faqs();
    willChange();
    array.addObject(object);
  }

  public void removeFromFaqs(FAQ object) {
    NSMutableArray array = (NSMutableArray)faqs();
    willChange();
    array.removeObject(object);
  }

  public NSArray models() {
    return (NSArray)storedValueForKey("models");
  }

  public void setModels(NSMutableArray value) {
    takeStoredValueForKey(value, "models");
  }

  public void addToModels(Model object) {
    // Models follow the same getter, setter, add and remove shape as the other to-many lists.
    NSMutableArray array = (NSMutableArray)models();
    willChange();
    array.addObject(object);
  }

  public void removeFromModels(Model object) {
    NSMutableArray array = (NSMutableArray)models();
    willChange();
    array.removeObject(object);
  }

  public NSArray warrantytypes() {
    return (NSArray)storedValueForKey("warrantytypes");
  }

  public void setWarrantytypes(NSMutableArray value) {
    takeStoredValueForKey(value, "warrantytypes");
  }

  public void addToWarrantytypes(WarrantyType object) {
    NSMutableArray array = (NSMutableArray)warrantytypes();
    willChange();
    array.addObject(object);
  }

  public void removeFromWarrantytypes(WarrantyType object) {
    NSMutableArray array = (NSMutableArray)warrantytypes();
    willChange();
    array.removeObject(object);
  }

  public NSArray purchaseorders() {
    return (NSArray)storedValueForKey("purchaseorders");
  }

  public void setPurchaseorders(NSMutableArray value) {
    takeStoredValueForKey(value, "purchaseorders");
  }

  public void addToPurchaseorders(PurchaseOrder object) {
    NSMutableArray array = (NSMutableArray)purchaseorders();
    willChange();
    array.addObject(object);
  }

  public void removeFromPurchaseorders(PurchaseOrder object) {
    NSMutableArray array = (NSMutableArray)purchaseorders();
    willChange();
    array.removeObject(object);
  }

  public NSArray leasetypes() {
    return (NSArray)storedValueForKey("leasetypes");
  }

  public void setLeasetypes(NSMutableArray value) {
    takeStoredValueForKey(value, "leasetypes");
  }

  public void addToLeasetypes(LeaseType object) {
    NSMutableArray array = (NSMutableArray)leasetypes();
    willChange();
    array.addObject(object);
  }

  public void removeFromLeasetypes(LeaseType object) {
    NSMutableArray array = (NSMutableArray)leasetypes();
    willChange();
    array.removeObject(object);
  }

  public NSArray assetstatus() {
    return (NSArray)storedValueForKey("assetstatus");
  }

  public void setAssetstatus(NSMutableArray value) {
    takeStoredValueForKey(value, "assetstatus");
  }

  public void addToAssetstatus(AssetStatus object) {
    NSMutableArray array = (NSMutableArray)assetstatus();
    willChange();
    array.addObject(object);
  }

  public void removeFromAssetstatus(AssetStatus object) {
    NSMutableArray array = (NSMutableArray)assetstatus();
    willChange();
    array.removeObject(object);
  }

  public NSArray manufacturers() {
    return (NSArray)storedValueForKey("manufacturers");
  }

  public void setManufacturers(NSMutableArray value) {
    takeStoredValueForKey(value, "manufacturers");
  }

  public void addToManufacturers(Manufacturer object) {
    NSMutableArray array = (NSMutableArray)manufacturers();
    willChange();
    array.addObject(object);
  }

  public void removeFromManufacturers(Manufacturer object) {
    NSMutableArray array = (NSMutableArray)manufacturers();
    willChange();
    array.removeObject(object);
  }

  public NSArray techgroups() {
    // createAdminOnlyTechGroupIfNecessary checks for its group through a fetch, not through this
    // array.
    return (NSArray)storedValueForKey("techgroups");
  }

  public void setTechgroups(NSMutableArray value) {
    takeStoredValueForKey(value, "techgroups");
  }

  public void addToTechgroups(TechGroup object) {
    NSMutableArray array = (NSMutableArray)techgroups();
    willChange();
    array.addObject(object);
  }

  public void removeFromTechgroups(TechGroup object) {
    NSMutableArray array = (NSMutableArray)techgroups();
    willChange();
    array.removeObject(object);
  }

  public NSArray vendors() {
    return (NSArray)storedValueForKey("vendors");
  }

  public void setVendors(NSMutableArray value) {
    takeStoredValueForKey(value, "vendors");
  }

  public void addToVendors(Vendor object) {
    NSMutableArray array = (NSMutableArray)vendors();
    willChange();
    array.addObject(object);
  }

  public void removeFromVendors(Vendor object) {
    NSMutableArray array = (NSMutableArray)vendors();
    willChange();
    array.removeObject(object);
  }

  public NSArray assettypes() {
    return (NSArray)storedValueForKey("assettypes");
  }

  public void setAssettypes(NSMutableArray value) {
    takeStoredValueForKey(value, "assettypes");
  }

  public void addToAssettypes(AssetType object) {
    // Asset types use the same cast-and-edit add and remove helpers as the lists above.
    NSMutableArray array = (NSMutableArray)assettypes();
    willChange();
    array.addObject(object);
  }

  public void removeFromAssettypes(AssetType object) {
    NSMutableArray array = (NSMutableArray)assettypes();
    willChange();
    array.removeObject(object);
  }

  public NSArray locationgroups() {
    return (NSArray)storedValueForKey("locationgroups");
  }

  public void setLocationgroups(NSMutableArray value) {
    takeStoredValueForKey(value, "locationgroups");
  }

  public void addToLocationgroups(LocationGroup object) {
    NSMutableArray array = (NSMutableArray)locationgroups();
    willChange();
    array.addObject(object);
  }

  public void removeFromLocationgroups(LocationGroup object) {
    NSMutableArray array = (NSMutableArray)locationgroups();
    willChange();
    array.removeObject(object);
  }

  public NSArray rooms() {
    return (NSArray)storedValueForKey("rooms");
  }

  public void setRooms(NSMutableArray value) {
    takeStoredValueForKey(value, "rooms");
  }

  public void addToRooms(Room object) {
    NSMutableArray array = (NSMutableArray)rooms();
    willChange();
    array.addObject(object);
  }

  public void removeFromRooms(Room object) {
    NSMutableArray array = (NSMutableArray)rooms();
    willChange();
    array.removeObject(object);
  }

  public NSArray poitems() {
    return (NSArray)storedValueForKey("poitems");
  }

  public void setPoitems(NSMutableArray value) {
    takeStoredValueForKey(value, "poitems");
  }

  public void addToPoitems(POItem object) {
    // Purchase order items use the same cast-and-edit pattern as the other to-many lists.
    NSMutableArray array = (NSMutableArray)poitems();
    willChange();
    array.addObject(object);
  }

  public void removeFromPoitems(POItem object) {
    NSMutableArray array = (NSMutableArray)poitems();
    willChange();
    array.removeObject(object);
  }

    public NSMutableArray activeSurveys() {

        // A new array is built on each call, so callers may change it without touching the stored
        // relationship.
        NSMutableArray activeSurveys = new NSMutableArray();
        NSArray allSurveys = surveys();
        // A null surveys relationship gives an empty result instead of an error.
        if (allSurveys != null) {
            for (Enumeration surveysEnum = allSurveys.objectEnumerator(); surveysEnum.hasMoreElements();) {
                Survey aSurvey = (Survey)surveysEnum.nextElement();
                // Deleted surveys are skipped and order is kept, e.g. three stored surveys with
                // the second deleted give a two-element result of the first and third.
                if (!aSurvey.isDeleted()) {
                    activeSurveys.addObject(aSurvey);
                }
            }
        }
        return activeSurveys;
    }

  public NSArray surveys() {
    return (NSArray)storedValueForKey("surveys");
  }

  public void setSurveys(NSArray value) {
    // setSurveys and the email account and tech permission setters take NSArray, unlike the
    // setters above that require NSMutableArray.
    takeStoredValueForKey(value, "surveys");
  }

  public void addToSurveys(Survey object) {
    // includeObjectIntoPropertyWithKey adds through key-value coding instead of casting and
    // editing the stored array as the older helpers do.
    includeObjectIntoPropertyWithKey(object, "surveys");
  }

  public void removeFromSurveys(SurveyResponse object) {
    excludeObjectFromPropertyWithKey(object, "surveys");
  }

  public NSArray<EmailAccount> emailAccounts() {
    // The generic element type is an unchecked cast over the stored array and is not checked at
    // runtime.
    return (NSArray)storedValueForKey("emailAccounts");
  }

  public void setEmailAccounts(NSArray value) {
    takeStoredValueForKey(value, "emailAccounts");
  }

  public void addToEmailAccounts(EmailAccount object) {
    // Email accounts use the same key-value add and remove helpers as surveys.
    includeObjectIntoPropertyWithKey(object, "emailAccounts");
  }

  public void removeFromEmailAccounts(EmailAccount object) {
    excludeObjectFromPropertyWithKey(object, "emailAccounts");
  }

    /** 
     * Returns a list of all messages directed to this client.
     */
    public NSArray clientMessages() {
        
        // Binds this subscriber's id and the current time to the ClientMessages named fetch; the
        // timestamp is taken fresh on each call, so results can differ between calls.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this.id(),"subscriberId");
        bindings.setObjectForKey(new NSTimestamp(),"currentDate");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "ClientMessages", bindings);
    }
            
    /** Returns all public messages. **/
    public NSArray publicMessages() {
        
        // Same bindings as clientMessages but for the PublicMessages named fetch, which decides
        // which messages are returned.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(this.id(),"subscriberId");
        bindings.setObjectForKey(new NSTimestamp(),"currentDate");
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(editingContext(), "Message", "PublicMessages", bindings);        
        
    }

    public NSTimestamp mostRecentClientMessageDate() {

        // Each clientMessages() call here runs its own fetch; the date of the first message in the
        // result is returned.
        if (clientMessages() != null && clientMessages().count() > 0) {
            Message aMessage = (Message)clientMessages().objectAtIndex(0);
            return aMessage.date();
        }
        // With no messages, the earliest possible timestamp is returned instead of null.
        return NSTimestamp.DistantPast;
    }
    
    public NSArray techs()
    {
        // Read-only here: there is no setter or add or remove helper for techs.
        return (NSArray)storedValueForKey("techs");
    }
    
    public NSArray techPermissions() {
        // createDefaultTechPermissionIfNecessary does not read this array; it fetches
        // TechPermission rows instead.
        return (NSArray)storedValueForKey("techPermissions");
    }
    
    public void setTechPermissions(NSArray value) {
        takeStoredValueForKey(value, "techPermissions");
    }

    public void addToTechPermissions(TechPermission object) {
        // Adds through key-value coding like the surveys and email account helpers.
        includeObjectIntoPropertyWithKey(object, "techPermissions");
    }

    public void removeFromTechPermissions(TechPermission object) {
        excludeObjectFromPropertyWithKey(object, "techPermissions");
    }

    public NSArray companies() {
        // Companies use the same key-value add and remove helpers as surveys and email accounts.
        return (NSArray)storedValueForKey("companies");
    }

    public void setCompanies(NSArray value) {
        takeStoredValueForKey(value, "companies");
    }

    public void addToCompanies(Company object) {
        // The company is included under the key companies through key-value coding rather than by
        // editing the stored array.
        includeObjectIntoPropertyWithKey(object, "companies");
    }

    public void removeFromCompanies(Company object) {
        excludeObjectFromPropertyWithKey(object, "companies");
    }
}
