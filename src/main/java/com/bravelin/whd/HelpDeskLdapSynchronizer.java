package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.ThreadTimer;
import com.bravelin.whd.util.EmailMessages;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOCustomObject;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXEOControlUtilities;
import er.extensions.eof.ERXQ;

import java.io.IOException;
import java.util.Enumeration;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class HelpDeskLdapSynchronizer {

    /**
     * Shared value stored in place of a Client or Tech in the sync dictionaries once that object
     * has been matched to a directory record. Equality against it, not a cast, tells matched
     * entries from unmatched ones and spots a second record with the same sync value.
     */
    private static final Boolean FOUND_IN_LDAP_MARKER = Boolean.TRUE;

    /**
     * Read-only view of one downloaded directory record whose attribute values may be absent, a
     * single object or an NSArray of objects. Every accessor normalizes them through
     * allObjectsForKey, so callers need not care which form came back.
     */
    private static class LdapEntry {
        private NSDictionary _values;

        public LdapEntry(NSDictionary valuesDict) {
            _values=valuesDict;
        }

        /**
         * Returns the first value, or null when the attribute is absent or has no values, which
         * the validation and the attribute setters treat as blank.
         */
        public Object firstObjectForKey(String key) {
            NSArray values=allObjectsForKey(key);
            return (values.count()==0) ? null : values.objectAtIndex(0);
        }

        /**
         * Joins every value with a comma and a space, e.g. two mail values a@x and b@x give "a@x,
         * b@x"; an absent attribute gives an empty string.
         */
        public String joinedObjectsForKey(String key) {
            return allObjectsForKey(key).componentsJoinedByString(", ");
        }

        /**
         * A missing key yields an empty array, an NSArray is returned as it is, and any other
         * single object is wrapped in a one-element array.
         */
        public NSArray allObjectsForKey(String key) {
            Object obj=_values.objectForKey(key);
            NSArray values;
            if (obj==null) {
                values=new NSArray();
            } else if (obj instanceof NSArray) {
               values=(NSArray)obj;
            } else {
               values=new NSArray(obj);
            }
            return values;
        }

        @Override
        public String toString() {
             return _values==null?"null":_values.toString();
        }
    }

    protected static Logger _logger=LoggerUtils.getLogger(HelpDeskLdapSynchronizer.class);

    /**
     * Signals a directory record that cannot be synchronized; the sync loop catches it, logs it
     * and skips only that record.
     */
    public static class LdapSynchronizerException extends Exception {
        public LdapSynchronizerException(String msg) { super(msg); }
    }

    /**
     * Checks a password first against the cached MD5 hash on the user, then by binding to the
     * directory as that user. Example: with a cache period of 7 days the window is 86400*7 =
     * 604800 seconds, so a hash cached at noon is accepted until noon seven days later, and a
     * matching hash skips the bind entirely. A successful bind stores the new hash with the
     * current time. Returns false when the user has no connection or when the bind fails.
     */
    public static boolean isPasswordValidForLdapUser(String password,HelpdeskUser user) {
        boolean isValidPassword=false;
        String rdn=user.rdn();
        LdapConnection lc=user.ldapConnection();

        // Hashed up front because the same value is compared with the cached one and stored after
        // a successful bind.
        String encryptedPassword=MD5.encrypt(password);
        if (lc==null) {
            _logger.error("INTERNAL ERROR: HelpDeskDBLoader::isPasswordValidForLdapUser() given a NULL LdapConnection object. Returning false.");
            return false;
        }
        int cacheDurationSeconds=86400*AppProperties.ldapPasswordCacheDays();
        if (user.passwordCacheDate()==null) {
            _logger.debug("Password has not been cached; authentication with ldap server will be required.");
        } else {
            _logger.debug("Valid password has been cached.");
            // The seconds are multiplied by 1000L so the millisecond offset added to the cache
            // date is computed as a long.
            NSTimestamp cacheExpirationDate=new NSTimestamp(user.passwordCacheDate().getTime()+cacheDurationSeconds*1000L);
            // Only a time strictly before expiry counts; at or after the expiry instant the cache
            // is ignored but not cleared.
            if (new NSTimestamp().compare(cacheExpirationDate)<0) {
                _logger.debug("Cached value is still effective.");
                if (encryptedPassword.equals(user.password())) {
                    _logger.info("Provided password matches cached password; ldap authentication will be skipped.");
                    isValidPassword=true;
                } else {
                     _logger.debug("Provided password didn't match encrypted password. Password cache will be cleared and ldap authentication will be required.");
                    // Clearing here means a wrong password also forces the next correct login to
                    // go to the directory, and control still falls through to the bind below.
                    _updateUserWithEncryptedPasswordAndCacheDate(user,null,null);
                }
            } else {
                _logger.debug("Password cache has expired.");
            }
        }

        if (!isValidPassword) {
            // The bind identity is built from the user's stored rdn, so a stale rdn makes the bind
            // fail even with the right password.
            String securityPrincipal=lc.securityPrincipalForClientRDN(rdn);
            MDSLdapClient ldapClient=null;
            try {
                // Opening the client is the authentication test itself: reaching the next line
                // means the bind succeeded, and the connection is only closed in the finally
                // block.
                ldapClient=lc.ldapClientForPrincipalAndPassword(securityPrincipal,password,lc.clientAuthType(),10);
                isValidPassword=true;
                _logger.debug("Authentication with ldap server successful; setting password cache...");
                _updateUserWithEncryptedPasswordAndCacheDate(user,encryptedPassword,new NSTimestamp());
            } catch (MDSLdapClient.MDSLdapException e) {
                _logger.warn("Unable to authenticate '"+securityPrincipal+"': "+e);
            } finally {
                if (ldapClient!=null) {
                    try { ldapClient.close(); } catch (Exception e) { _logger.error("Error while closing ldap connection: "+e,e); }
                }
            }
        }
        return isValidPassword;
    }

    /**
     * Writes the hash and cache date through a local instance of the user in the editing context
     * handed to the callback, built on the coordinator of the user's own context, and saves there.
     * Passing nulls clears the cache. Save errors and any other failure are logged and swallowed,
     * so a failed cache write never changes the authentication result.
     */
    private static void _updateUserWithEncryptedPasswordAndCacheDate(final HelpdeskUser user,final String encryptedPassword, final NSTimestamp date) {
        try {
            TemporaryEditingContext.execute((EOObjectStoreCoordinator)((EOEnterpriseObject)user).editingContext().rootObjectStore(), new TemporaryEditingContext.Client() {
                public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                    HelpdeskUser localUser=MDSUtils.localInstanceOfObject(ec,user);
                    localUser.setPassword(encryptedPassword);
                    localUser.setPasswordCacheDate(date);
                    try { ec.saveChanges(); } catch (Exception e) { _logger.error("Error while attempting to cache password for user "+localUser.fullName()+": "+e,e); }
                }
            });
        } catch (Throwable t) {
            _logger.error("Error while attempting to cache password for client "+user.fullName()+": "+t,t);
        }
    }

    /**
     * Runs a full sync for one connection in a fixed order. All records are downloaded first, so a
     * connection or timeout failure happens before any client is touched. Existing clients and
     * techs are then indexed, records are matched and saved, and only after the save are techs
     * missing from the directory reported as an exception. A stop request surfaces as
     * StoppedException in any of the first four steps.
     */
    public static void refreshClientListWithLdapConnection(LdapConnection lc,EOEditingContext ec,MDSProgressStatus status,ObjectWrapper stopFlagWrapper) throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException, NamingException, IOException {
        try {
            NSArray ldapRecords=_downloadRecordsFromLdapConnection(lc,status,stopFlagWrapper);
            NSMutableDictionary connectionClientsDict=_createClientDictionaryForLdapConnection(lc,status,stopFlagWrapper);
            NSMutableDictionary connectionTechsDict=_createTechDictionaryForLdapConnection(lc,status,stopFlagWrapper);
            _syncClientsWithLdapRecords(connectionClientsDict,connectionTechsDict,ldapRecords,lc,status,stopFlagWrapper );
            // Thrown after the sync has already saved, so callers see an error even though the
            // client changes are stored; the message lists each tech that was not matched.
            _throwErrorMessageIfTechsNotFound(connectionTechsDict, lc);
        } catch (MDSLdapClient.StoppedException e) {
            lc.editingContext().revert(); // undo any attribute changes to the ldap connection object
        }
    }

    /**
     * Pairs the Client key path used to index existing clients with the directory attribute whose
     * value is looked up for each record.
     */
    private static class _SyncDescriptor {
        public String clientAttribute;
        public String ldapAttribute;

        public _SyncDescriptor(String clientAttribute,String ldapAttribute) {
            this.clientAttribute=clientAttribute;
            this.ldapAttribute=ldapAttribute;
        }

        public String toString() {
            return "Client attribute: '"+clientAttribute+"' LDAP attribute: '"+ldapAttribute+"'";
        }
    }

    /**
     * Maps the connection's syncKey: 1 matches rdn against the client RDN attribute, 2 matches
     * userName against the login attribute and 3 matches email against the email attribute. Any
     * other value throws, which aborts the sync from whichever caller reaches it first.
     */
    private static _SyncDescriptor _syncDescriptorForLdapConnection(LdapConnection lc) {
        _SyncDescriptor descriptor=null;
        switch (lc.syncKey().intValue()) {
            case 1:
                descriptor=new _SyncDescriptor("rdn",lc.clientRDNAttribute());
                break;
            case 2:
                descriptor=new _SyncDescriptor("userName",lc.loginAttribute());
                break;
            case 3:
                descriptor=new _SyncDescriptor("email",lc.emailAttribute());
                break;
         default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized syncKey: "+lc.syncKey());
        }
        return descriptor;
    }

    /**
     * Retrieves every record under the connection's timeout, given in milliseconds as
     * timeoutSeconds*1000, e.g. 30 seconds become 30000. Timeouts and unexpected errors are turned
     * into MDSLdapConnectionException, a stop request passes through as StoppedException, and the
     * client is closed on every path.
     */
    private static NSArray _downloadRecordsFromLdapConnection(LdapConnection lc,MDSProgressStatus status,ObjectWrapper stopFlagWrapper) throws MDSLdapClient.MDSLdapSchemaException, MDSLdapClient.MDSLdapConnectionException, MDSLdapClient.StoppedException {
        // Verify ldap connection attributes
        NSArray ldapRecords=null;
        lc.verifyRequiredAttributesProvided();

        _logger.info("Getting ldap objects...");

        Subscriber subscriber=lc.subscriber();
        subscriber.preference(); // ensure in EC

        MDSLdapClient ldapClient=null;
        try {
            status.setStatus("Opening connection...");
            ldapClient=lc.ldapClient();
            // getting LDAP Records
            status.setStatus("Retrieving LDAP records...");
            _logger.info("Opened connection; retrieving LDAP records...");
            try {
                final String schemaName=lc.schemaName();
                final NSArray attributesToRetrieve=lc.attributesToRetrieve();
                final boolean isSubtreeScope=lc.isSubtreeScopeBoolean();
                final MDSLdapClient _ldapClient=ldapClient;
                // The timed callback hands its result back by throwing ObjectReturnException, so a
                // normal result arrives in the catch block below, and ldapRecords is set only
                // there.
                new ThreadTimer(lc.timeoutSeconds().intValue()*1000,new ThreadTimer.Timeable() {
                    public void executeUntilTimeout() throws Throwable {
                        Object obj=_ldapClient.retrieveRecordsForSchemaName(schemaName, attributesToRetrieve,isSubtreeScope,stopFlagWrapper);
                        throw new ThreadTimer.ObjectReturnException(obj);
                    }
                }).execute();
            } catch (ThreadTimer.TimeExpiredException tee) {
                String msg="Timed out while trying to retrieve LDAP records.";
                _logger.warn(msg);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            } catch (ThreadTimer.ObjectReturnException ore) {
                ldapRecords=(NSArray)ore.object();
            } catch (MDSLdapClient.StoppedException se) { throw se;
            } catch (Throwable t) {
                // StoppedException is rethrown before this catch-all so a stop is not reported as
                // a connection error; anything else is wrapped with a readable message.
                String msg="Encountered error while attempting to retrieve LDAP records: "+MDSUtils.beautifiedMessageForThrowable(t);
                _logger.error(msg,t);
                throw new MDSLdapClient.MDSLdapConnectionException(msg);
            }
        } finally {
            if (ldapClient!=null) { ldapClient.close(); }
        }
        // ldapRecords is non-null here because every other path out of the try block throws.
        status.setStatus(""+ldapRecords.count()+" records retrieved.");

        _logger.info("Retrieved "+ldapRecords.count()+" LDAP client records.");
        return ldapRecords;
    }

    /**
     * Keeps objects whose deleted flag is 0 or null, so objects that were never flagged count as
     * undeleted.
     */
    private static NSArray _undeletedObjects(NSArray objects) {
        objects=EOQualifier.filteredArrayWithQualifier(objects,EOQualifier.qualifierWithQualifierFormat("((deleted=0) or (deleted=nil))",null));
        return objects;
    }

    /**
     * Null-safe count of undeleted objects; a null array counts as 0.
     */
    private static int _undeletedCount(NSArray objects) {
        int count=0;
        if (objects!=null) {
            count=_undeletedObjects(objects).count();
        }
        return count;
    }

    /**
     * Strict comparison of undeleted ticket counts, so equal counts give false and the caller
     * keeps its current choice.
     */
    private static boolean _clientHasMoreUndeletedTicketsThanClient(Client clientA,Client clientB) {
        return _undeletedCount(clientA.jobticketsClient())>_undeletedCount(clientB.jobticketsClient());
    }

    /**
     * Indexes the connection's synchronized clients by the sync attribute and skips clients whose
     * value is null. When two clients share a key, a deleted holder is replaced by the newcomer;
     * an undeleted holder is replaced only by an undeleted newcomer with strictly more undeleted
     * tickets, and the holder is then marked deleted. Example: a holder with 2 tickets loses to an
     * undeleted newcomer with 5 and gets deleted=1; with 5 against 5 the holder stays and the
     * newcomer is left unchanged. Keys are compared exactly, case included.
     */
    private static NSMutableDictionary _createClientDictionaryForLdapConnection(LdapConnection lc,MDSProgressStatus status,ObjectWrapper stopFlagWrapper) throws MDSLdapClient.StoppedException {
        NSMutableDictionary dict=new NSMutableDictionary();

        // insure that the dictionary is set up so that that most active client is used for a given key (non-deleted clients first;
        // most active clients first.)
        status.setStatus("Caching existing client records of the connection...");
        _SyncDescriptor syncDescriptor=_syncDescriptorForLdapConnection(lc); // marker object on `dict` means the client was found in the LDAP records
        NSArray clients=lc.synchronizedClients();
        for (Enumeration objEnum=clients.objectEnumerator();objEnum.hasMoreElements();) {
            // Checked before each client, so a stop request leaves the dictionary partly built and
            // the caller reverts.
            if (Boolean.TRUE.equals(stopFlagWrapper.object())) throw new MDSLdapClient.StoppedException();
            Client aClient=(Client)objEnum.nextElement();
            Object key=aClient.valueForKey(syncDescriptor.clientAttribute);
            if (key!=null) {
                Client conflictingClient=(Client)dict.objectForKey(key);
                if (conflictingClient!=null) {
                    // We have two clients with the same key
                    if (conflictingClient.isDeleted()) {
                        dict.setObjectForKey(aClient,key); // The first one was marked deleted
                    } else if (!aClient.isDeleted() && _clientHasMoreUndeletedTicketsThanClient(aClient,conflictingClient)) {
                        dict.setObjectForKey(aClient,key);
                        // This change is pending in the editing context of the client and is saved
                        // together with the rest of the sync.
                        conflictingClient.setDeleted(new Integer(1));
                    }
                } else {
                    dict.setObjectForKey(aClient,key);
                }
            }
        }
        return dict;
    }

    /**
     * Indexes the connection's synchronized techs by userName whatever the sync key is, since
     * techs are matched on the login attribute value. Techs with a null user name are left out, so
     * they can never be matched or reported as missing.
     */
    private static NSMutableDictionary _createTechDictionaryForLdapConnection(LdapConnection lc,MDSProgressStatus status,ObjectWrapper stopFlagWrapper) throws MDSLdapClient.StoppedException {
        NSMutableDictionary dict=new NSMutableDictionary();
        status.setStatus("Caching existing tech records of the connection...");
        // The result is unused; the call still throws for an unrecognized syncKey before any tech
        // is read.
        _syncDescriptorForLdapConnection(lc);
        NSArray techs=lc.synchronizedTechs(); // marker object on `dict` means the tech was found in the LDAP records
        for (Enumeration objEnum=techs.objectEnumerator();objEnum.hasMoreElements();) {
            if (Boolean.TRUE.equals(stopFlagWrapper.object())) throw new MDSLdapClient.StoppedException();
            Tech aTech=(Tech)objEnum.nextElement();
            String key=aTech.userName();
            if (key!=null) {
                dict.setObjectForKey(aTech,key);
            }
        }
        return dict;
    }

    /**
     * Inserts a blank client into the connection's editing context with the connection's
     * normalized base DN, its subscriber and the connection itself set. All other attributes are
     * filled afterwards by _setClientAttributesFromLdapEntry, and nothing is saved until the sync
     * saves.
     */
    private static Client _createAndInsertEmptyClientForLdapConnection(LdapConnection lc) {
        Client client=new Client();
        lc.editingContext().insertObject(client);

        client.setBaseDN(lc.normalizedBaseDN());
        client.setSubscriber(lc.subscriber());
        client.setLdapConnection(lc);
        return client;
    }

    /**
     * Rejects a record whose client RDN attribute or sync attribute has no first value. The RDN
     * check runs first, so a record missing both reports only the RDN; with syncKey 1 both checks
     * read the same attribute.
     */
    private static void _verifyLdapRecordIsValid(LdapEntry aLdapRecord,LdapConnection lc) throws LdapSynchronizerException {
        _SyncDescriptor syncDescriptor=_syncDescriptorForLdapConnection(lc);
        // Verify that the applicable fields in the LDAP record are set up correctly.
        String clientRDN=(String)aLdapRecord.firstObjectForKey(lc.clientRDNAttribute());
        if (MDSUtils.isEmptyOrNullString(clientRDN)) {
            throw new LdapSynchronizerException("LDAP record has no value for authentication attribute '"+lc.clientRDNAttribute()+"' ("+aLdapRecord+")");
        }

        String ldapSyncValue=(String)aLdapRecord.firstObjectForKey(syncDescriptor.ldapAttribute);
        if (MDSUtils.isEmptyOrNullString(ldapSyncValue)) {
            throw new LdapSynchronizerException("Encountered LDAP record with no value for sync attribute '"+syncDescriptor.ldapAttribute+"' ("+aLdapRecord+")");
        }
    }

    /**
     * Processes records in download order. A marker under the sync value means an earlier record
     * already used it, so the record is skipped. Otherwise a client is chosen: an undeleted
     * indexed client is used directly; failing that, the database is searched across the
     * subscriber, preferring an undeleted match, then the deleted indexed client, then a deleted
     * database match, then a new client unless creation is disabled. The chosen client is
     * overwritten from the record, its index entry becomes the marker, and a tech with the same
     * login value gets its rdn refreshed.
     */
    private static void _syncClientsWithLdapRecords(final NSMutableDictionary clientDictionary, final NSMutableDictionary techDictionary, NSArray<NSDictionary<String, ?>> ldapRecords, final LdapConnection lc, MDSProgressStatus status, ObjectWrapper stopFlagWrapper) throws MDSLdapClient.StoppedException {
    // Synchronize Clients
        status.setStatus("Synchronizing clients and techs with LDAP records...");
        // Gives the progress counter its total; the current count is set before each record, so it
        // runs from 0 to total-1.
        status.setStatusStopCount(ldapRecords.count());
        _SyncDescriptor syncDescriptor=_syncDescriptorForLdapConnection(lc);
        int count=0;

        for (NSDictionary<String, ?> ldapRecordDict: ldapRecords) {
            if (Boolean.TRUE.equals(stopFlagWrapper.object())) throw new MDSLdapClient.StoppedException();
            status.setStatusCurrentCount(count++);
            LdapEntry aLdapEntry=new LdapEntry(ldapRecordDict);
            try {
                _verifyLdapRecordIsValid(aLdapEntry,lc);
            } catch (LdapSynchronizerException e) {
                _logger.warn(e+" Skipping record...");
                continue;
            }
            // The same value that _verifyLdapRecordIsValid just found non-empty, so it is neither
            // null nor empty here.
            String syncValue=(String)aLdapEntry.firstObjectForKey(syncDescriptor.ldapAttribute);

            // Get the connection's matching client by sync value

            Object matchingObject=clientDictionary.objectForKey(syncValue);

            // Equality with the marker, not a Client cast, is what separates a duplicate record
            // from a client still waiting to be matched.
            if(FOUND_IN_LDAP_MARKER.equals(matchingObject)){
                // we have a duplicate sync value in the LDAP records
                _logger.warn("Duplicate LDAP record found for sync value "+syncDescriptor.ldapAttribute+" = '"+syncValue+": ("+aLdapEntry+"). Skipping...");
                continue;
            }

            boolean isNewClient=false;
            Client matchingClient=(Client)matchingObject;
            // Both a missing entry and a deleted indexed client lead to a database search, which
            // covers clients of the whole subscriber rather than only those tied to this
            // connection, and which ignores case.
            if (matchingClient==null || matchingClient.isDeleted()) {
                // There is no undeleted matching client in our list. However, that does not mean the corresponding client does not exist in the database
                Client mostActiveMatchingClient=_searchDatabaseForMostActiveClientWithSubscriberIdMatchingSyncValue(lc.editingContext(),lc.subscriberId(),syncDescriptor,syncValue);
                if (mostActiveMatchingClient!=null && !mostActiveMatchingClient.isDeleted()) {
                    // The database had an UNDELETED client
                    _logger.info("Found matching undeleted client in database: "+syncDescriptor.clientAttribute+" = '"+syncValue+"'");
                    matchingClient=mostActiveMatchingClient;
                } else {
                    // The database had nothing or had a deleted client...
                    if (matchingClient!=null) {
                        // The deleted WHD client came from this list
                        _logger.info("Found client previously deleted from this LDAP connection: "+syncDescriptor.clientAttribute+" = '"+syncValue+"'");
                    } else {
                        if (mostActiveMatchingClient!=null) {
                            // Takes over a deleted client from outside this connection;
                            // _setClientAttributesFromLdapEntry below undeletes it and assigns it
                            // to this connection.
                            matchingClient=mostActiveMatchingClient;
                            _logger.info("Found client previously deleted (but was not from this LDAP connection): "+syncDescriptor.clientAttribute+" = '"+syncValue+"'");
                        } else {
                            // With creation disabled matchingClient stays null, and the check
                            // after this block skips the record.
                            if (lc.clientCreationDisabledBoolean()) {
                                // We didn't find a matching client in the current WHD database, and we have disabled client creation. Skip to the next LDAP record.
                                matchingClient=null;
                            } else {
                                // If we got here, the database isn't aware of a client with the corresponding attribute
                                String clientRDN=(String)aLdapEntry.firstObjectForKey(lc.clientRDNAttribute());
                                _logger.info("Adding client ("+lc.clientRDNAttribute()+"='"+clientRDN+"') to database . . .");
                                matchingClient=_createAndInsertEmptyClientForLdapConnection(lc);
                                isNewClient=true; // used below
                            }
                        }
                    }
                }
            }

            // Deleted clients are skipped as well, so with creation disabled a client deleted in
            // the database is never revived; only undeleted matches are updated.
            if (lc.clientCreationDisabledBoolean() && (matchingClient==null || matchingClient.isDeleted())) {
                if (_logger.isInfoEnabled()) {
                    String clientRDN=(String)aLdapEntry.firstObjectForKey(lc.clientRDNAttribute());
                    _logger.info("Client ("+lc.clientRDNAttribute()+"='"+clientRDN+"') will be skipped because it does not exist as an undeleted record in the WHD database, and this connection has been configured to sync with existing clients only.");
                }
            } else {
                // Undeletes the client and ties it to this connection, whether it is new, came
                // from the index or came from the database.
                _setClientAttributesFromLdapEntry(matchingClient,aLdapEntry,lc);

                // Replace the client in the dictionary with the marker to record it as found in LDAP
                clientDictionary.setObjectForKey(FOUND_IN_LDAP_MARKER,syncValue);

                if (isNewClient) {
                    // Sent after the attributes are set, so the client's e-mail and other fields
                    // are already filled from the record; the new client is still unsaved at this
                    // point.
                    _sendNewAccountEmailIfEnabled(matchingClient,lc);
                }

                // Check for a matching Tech object. If we find one, synchronize the authentication data.
                String userName=(String)aLdapEntry.firstObjectForKey(lc.loginAttribute());
                // Tech matching always uses the login attribute value, independent of the sync
                // key, and a tech already marked is not updated again by a later record with the
                // same login.
                if (!MDSUtils.isEmptyOrNullString(userName)) {
                    matchingObject=techDictionary.objectForKey(userName);
                    if (matchingObject!=null && !FOUND_IN_LDAP_MARKER.equals(matchingObject) ) {
                        Tech matchingTech=(Tech)matchingObject;
                        _setTechAttributesFromLdapEntry(matchingTech,aLdapEntry,lc);
                        techDictionary.setObjectForKey(FOUND_IN_LDAP_MARKER,userName);
                    }
                }

            }
        }

        // Handle clients not found in the directory
        if (!new Integer(1).equals(lc.leaveDeletedClients())) {
            // Only the status text depends on this setting; _deleteUnmarkedClients below runs in
            // every mode and decides for itself what happens to the leftovers.
            status.setStatus("Removing clients no longer included in the directory...");
        }
        // Must run after the loop, once every matched entry has become the marker, so only
        // unmatched clients are still stored as Client values.
        _deleteUnmarkedClients(lc,clientDictionary);

        status.setStatus("Saving changes...");
        Thread.yield();
        // The sync date and all client, tech and deletion changes are committed in this one save
        // of the connection's editing context.
        lc.setLastSyncDate(new NSTimestamp());
        // An exception from this save is caught neither here nor in
        // refreshClientListWithLdapConnection, so it ends the run before the missing-tech check.
        lc.editingContext().saveChanges();

        // Refresh the cached objects
        lc.editingContext().invalidateAllObjects();
        status.setStatus("Done.");
    }

    /**
     * Scans the tech index after the sync: any value that is still a Tech had no directory record
     * carrying its user name in the login attribute. One missing tech gives the singular "record"
     * and "tech", two or more give "records" and "techs", and each entry shows the full name plus
     * the login attribute and user name. The message holds HTML line breaks and non-breaking
     * spaces, and it is thrown only when at least one tech is missing.
     */
    private static void _throwErrorMessageIfTechsNotFound(final NSDictionary connectionTechsDict, final LdapConnection lc) throws MDSLdapClient.MDSLdapConnectionException {
        NSMutableArray techsNotFound=new NSMutableArray();
        for (Enumeration objEnum=connectionTechsDict.allKeys().objectEnumerator();objEnum.hasMoreElements();) {
            Object obj=connectionTechsDict.objectForKey(objEnum.nextElement());
            if (!FOUND_IN_LDAP_MARKER.equals(obj)) {
                Tech tech=(Tech)obj;
                techsNotFound.addObject(tech.fullName()+" ["+lc.loginAttribute()+"=\""+tech.userName()+"\"]");
            }
        }
        if (techsNotFound.count()>0) {
            // We are completing the process, but some techs were not found in LDAP records.
            // Show a warning message after completion.
            String plurality=(techsNotFound.count()==1)?"":"s";
            String msg="(WARNING) Could not find LDAP record"+plurality+" for the following tech"+plurality
                      +" assigned to this connection:<br><br>&nbsp;&nbsp;"
                      +techsNotFound.componentsJoinedByString("<br>&nbsp;&nbsp;");
            throw new MDSLdapClient.MDSLdapConnectionException(msg);
        }
    }

    /**
     * Picks the client with the most undeleted tickets, starting from the first element; ties keep
     * the earlier client because the comparison is strict. Example: ticket counts 3, 5, 5 select
     * the second client. Returns null for a null or empty array, and the clients' own deleted
     * flags play no part here.
     */
    private static Client _mostActiveClient(NSArray clients) {
        Client mostActiveClient=null;
        if (clients!=null && clients.count() > 0) {

            mostActiveClient=(Client)clients.objectAtIndex(0);
            if (clients.count()>1) {
                // The enumeration visits element 0 again; comparing it with itself yields false
                // and changes nothing.
                Enumeration objEnum=clients.objectEnumerator();
                while (objEnum.hasMoreElements()) {
                    Client aClient=(Client)objEnum.nextElement();
                    if (_clientHasMoreUndeletedTicketsThanClient(aClient,mostActiveClient)) {
                        mostActiveClient=aClient;
                    }
                }
            }
        }
        return mostActiveClient;
    }

    /**
     * Fetches every client of the subscriber whose sync attribute matches the value ignoring case,
     * whatever connection it belongs to. If any undeleted match exists only those are ranked;
     * otherwise all matches, deleted ones included, are ranked, so the result is a deleted client
     * only when no undeleted match exists. Returns null when nothing matches.
     */
    private static Client _searchDatabaseForMostActiveClientWithSubscriberIdMatchingSyncValue(EOEditingContext ec,Number subscriberId,_SyncDescriptor syncDescriptor,String syncValue) {
		Client matchingClient=null;
		EOQualifier fetchQual=EOQualifier.qualifierWithQualifierFormat("((subscriberId=%@) and ("+syncDescriptor.clientAttribute+" caseInsensitiveLike %@))", new NSArray(new Object[]{subscriberId,syncValue}));
        EOFetchSpecification fetchSpec=new EOFetchSpecification("Client",fetchQual,null);
        NSArray matchingClients=ec.objectsWithFetchSpecification(fetchSpec);
        // Same undeleted rule as _undeletedObjects: deleted is 0 or null.
        NSArray undeletedClients=EOQualifier.filteredArrayWithQualifier(matchingClients,ERXQ.equals("deleted",new Integer(0)).or(ERXQ.isNull("deleted")));
        if (undeletedClients.count()>0) {
            matchingClients=undeletedClients;
        }
        return _mostActiveClient(matchingClients);
	}

    /**
     * Acts on every value that is still a Client according to leaveDeletedClients: 1 leaves it as
     * it is, 0 sets deleted to 1 and 2 sets inactive to 1. Any other setting, null included,
     * changes nothing, and the changes stay pending until the caller saves.
     */
    private static void _deleteUnmarkedClients(LdapConnection lc,NSDictionary clientDictionary) {
        // Client objects still in the dictionary (not replaced by the FOUND_IN_LDAP marker) were not found in the directory
        lc.editingContext();
        boolean leaveDeletedClients=new Integer(1).equals(lc.leaveDeletedClients());
        boolean removeDeletedClients=new Integer(0).equals(lc.leaveDeletedClients());
        boolean inactivateDeletedClients=new Integer(2).equals(lc.leaveDeletedClients());

        for (Enumeration objEnum=clientDictionary.allKeys().objectEnumerator();objEnum.hasMoreElements();) {
            String aKey=(String)objEnum.nextElement();
            Object dictValue=clientDictionary.valueForKey(aKey);
            // Matched keys now hold the Boolean marker, so this type test limits the action to
            // clients not seen in the directory.
            if (dictValue==null || !(dictValue instanceof Client)) continue;
            Client aRemovedClient=(Client)dictValue;
                if (leaveDeletedClients) {
                    // Skip deletion
                    _logger.info("Client no longer in LDAP Connection will remain undeleted: "+aRemovedClient.fullName()+" (Email: "+aRemovedClient.email()+" Username: "+aRemovedClient.userName()+")");
                } else if (removeDeletedClients) {
                    // Delete the client
                    aRemovedClient.setDeleted(new Integer(1));
                    _logger.info("Deleting client no longer in LDAP Connection: "+aRemovedClient.fullName()+" (Email: "+aRemovedClient.email()+" Username: "+aRemovedClient.userName()+")");
                } else if (inactivateDeletedClients) {
                    // Inactivate the client
                    aRemovedClient.setInactive(new Integer(1));
                    _logger.info("Inactivating client no longer in LDAP Connection: "+aRemovedClient.fullName()+" (Email: "+aRemovedClient.email()+" Username: "+aRemovedClient.userName()+")");
                }
        }
    }

    /*
     *  We send a newAccount email to the client if:
     *   - we are not in test mode and it's not the hosted administrator account AND
     *   - preference is set to send an email for new account creation
     */
    private static void _sendNewAccountEmailIfEnabled(Client client,LdapConnection lc) {
        // Example: on a hosted installation a connection of subscriber 1 never sends the mail, and
        // no connection sends it in test mode.
        boolean isHostedAdminAccount=(AppProperties.isHosted() && new Integer(1).equals(lc.subscriberId()));
        if (AppProperties.isTestMode() || isHostedAdminAccount) {
            _logger.debug("Running in test mode or from hosted admin account; no account-creation e-mail will be sent to "+client.email()+".");
        } else {
            Preference preference=lc.subscriber().preference();
            if (NumberHelper.booleanValue(preference.emailOnAccountCreation())) {
                // Mail errors are logged and swallowed, so a failed message stops neither the sync
                // nor the creation of the client.
                try {
                    EmailMessages.sendNewClientMessageIfEnabled(preference,client,client.translationDictionaryFromLastLogin());
                } catch (Exception e) {
                    _logger.error("Created new client account for "+client.email()+" but could not send an email due to the following error:",e);
                }
            }
        }
    }

    /**
     * Central writer used by most attribute setters: with ignoreBlankValues on, a null or an empty
     * string leaves the current value in place, so blanks in the directory do not erase data. A
     * key the object does not know is rethrown unchecked, which aborts the sync.
     */
    private static void _setUserValueForKey(NSKeyValueCoding client,Object value,String key,LdapConnection lc) {
        if (lc.ignoreBlankValuesBoolean() && (value==null || (value instanceof String && MDSUtils.isEmptyOrNullString((String)value))) ) {
            return;
        }
        try {
            client.takeValueForKey(value,key);
        } catch (NSKeyValueCoding.UnknownKeyException e) {
            String msg="INTERNAL ERROR: Could not set Client attribute '"+key+"': "+e;
            _logger.error(msg,e);
            throw new RuntimeException(msg,e);
        }
    }

    /**
     * Only the tech's rdn is refreshed; clearing the cache date first makes the tech's next login
     * bind to the directory with that rdn instead of accepting an old hash.
     */
    private static void _setTechAttributesFromLdapEntry(Tech tech, LdapEntry aLdapEntry,LdapConnection lc)  {
        // Clear the password cache
        tech.setPasswordCacheDate(null);
        _logger.debug("Setting authentication principal for tech '"+tech.fullName()+"' to '"+aLdapEntry.firstObjectForKey(lc.clientRDNAttribute())+"'...");
        _setUserAttributeWithLdapAttribute(tech,"rdn",aLdapEntry,lc.clientRDNAttribute(),lc);
    }

	/**
	 * Order matters: location is set before room and company, because the room lookup and the
	 * company-to-location link both read client.location(). Subscriber, deleted=0 and connection
	 * are set unconditionally, so every matched client ends up undeleted and tied to this
	 * connection.
	 */
	private static void _setClientAttributesFromLdapEntry(Client client, LdapEntry aLdapEntry,LdapConnection lc)  {
	    // Clear the password cache
		client.setPasswordCacheDate(null);
        client.setSubscriber(lc.subscriber());
        client.setDeleted(new Integer(0));
        client.setLdapConnection(lc);

		// Set authentication-related values
        _setUserAttributeWithLdapAttribute(client,"rdn",aLdapEntry,lc.clientRDNAttribute(),lc);

        _setUserAttributeWithLdapAttribute(client,"email",aLdapEntry,lc.emailAttribute(),lc);
		// secondaryEmail joins all values, so a record with several addresses keeps them all in
		// one field.
		_setUserAttributesOrClearIfUnmapped(client,new String[] { "secondaryEmail" },aLdapEntry,lc,true); // join multiples
		// Phone fields are copied only from their mapped attributes; unmapped ones may be cleared.
		_setUserAttributesOrClearIfUnmapped(client,new String[] { "phone","phone2" },aLdapEntry,lc);
		if (lc.useFullNameAttributeBoolean()) {
			// The single full-name value is split by NameParser, and each part is cut to its
			// column width before writing.
			MDSUtils.NameParser np=new MDSUtils.NameParser((String)aLdapEntry.firstObjectForKey(lc.fullNameAttribute()));
			_setUserValueForKey(client,MDSDatabaseUtils.stringCutToModelWidth(client,"firstName",np.firstName()),"firstName",lc);
			_setUserValueForKey(client,MDSDatabaseUtils.stringCutToModelWidth(client,"lastName",np.lastName()),"lastName",lc);
		} else {
            _setUserAttributeWithLdapAttribute(client,"firstName",aLdapEntry,lc.firstNameAttribute(),lc);
            _setUserAttributeWithLdapAttribute(client,"lastName",aLdapEntry,lc.lastNameAttribute(),lc);
		}
        // userName has its own routine because Active Directory connections read it from a fixed
        // attribute.
        _setUserNameFromLdapRecord(client,aLdapEntry,lc);

		_setClientLocationFromLdapRecord(client,aLdapEntry,lc);
		_setClientRoomFromLdapRecord(client,aLdapEntry,lc);
		_setClientDepartmentFromLdapRecord(client,aLdapEntry,lc);
        _setClientCompanyFromLdapRecord(client,aLdapEntry,lc);
		_setClientCustomFieldsFromLdapRecord(client,aLdapEntry,lc);
	}

	private static void _setUserAttributeWithLdapAttribute(NSKeyValueCoding client, String clientAttr,LdapEntry ldapEntry, String ldapAttr,LdapConnection lc) {
        _setUserAttributeWithLdapAttribute(client,clientAttr,ldapEntry,ldapAttr,lc,false);
	}

    /**
     * Writes only when the current value differs from the record's text, so unchanged objects get
     * no edits. A missing attribute becomes "", which is then skipped under ignoreBlankValues or
     * written as an empty string otherwise. The text is cut to the model column width of the
     * attribute before writing.
     */
    private static void _setUserAttributeWithLdapAttribute(NSKeyValueCoding client, String clientAttr,LdapEntry ldapEntry, String ldapAttr,LdapConnection lc,boolean joinMultiples) {
        Object clientValue=client.valueForKey(clientAttr);
        Object ldapValue=joinMultiples?ldapEntry.joinedObjectsForKey(ldapAttr):ldapEntry.firstObjectForKey(ldapAttr);
        String ldapValueStr=ldapValue==null?"":ldapValue.toString();
        if(clientValue==null || !clientValue.equals(ldapValueStr)) {
            String resizedValue=MDSDatabaseUtils.stringCutToModelWidth((EOCustomObject)client,clientAttr,ldapValueStr);
            _setUserValueForKey(client,resizedValue,clientAttr,lc);
        }
    }

	private static void _setUserAttributesOrClearIfUnmapped(NSKeyValueCoding client,String[] attributes,LdapEntry aLdapEntry,LdapConnection lc) {
        _setUserAttributesOrClearIfUnmapped(client,attributes,aLdapEntry,lc,false);
	}

	/**
	 * For each name, reads the connection setting named name plus "Attribute", e.g. "phone" reads
	 * phoneAttribute and "phone2" reads phone2Attribute. A mapped attribute is copied; an unmapped
	 * one is set to "" only when clearUnmappedAttributes is on, and that write bypasses
	 * _setUserValueForKey, so ignoreBlankValues does not stop it.
	 */
	private static void _setUserAttributesOrClearIfUnmapped(NSKeyValueCoding client,String[] attributes,LdapEntry aLdapEntry,LdapConnection lc,boolean joinMultiples) {
		for (int i=0;i<attributes.length;i++) {
			String lcAttribute=attributes[i]+"Attribute";
			String lcAttributeValue=(String)lc.valueForKey(lcAttribute);
			if (!MDSUtils.isEmptyOrNullString(lcAttributeValue)) {
                _setUserAttributeWithLdapAttribute(client,attributes[i],aLdapEntry,lcAttributeValue,lc,joinMultiples);
			} else if(lc.clearUnmappedAttributesBoolean()) {
				client.takeValueForKey("",attributes[i]);
			}
		}
	}

    /**
     * For Active Directory without a custom schema, sAMAccountName is used, falling back to the
     * account part of the record's mail value. That value is set directly, so it skips the change
     * check, the ignore-blank rule and the width cut that other connections get through the login
     * attribute.
     */
    private static void _setUserNameFromLdapRecord(NSKeyValueCoding client,LdapEntry aLdapEntry,LdapConnection lc) {
        if (lc.isActiveDirectoryBoolean() && !lc.isCustomSchema()) {
            String userName=(String)aLdapEntry.firstObjectForKey("sAMAccountName");
            if (MDSUtils.isEmptyOrNullString(userName)) {
                // The ldap record may not have this field filled; use the account part of the client's e-mail address instead.
                userName=MDSUtils.emailUserName((String)aLdapEntry.firstObjectForKey("mail"));
                _logger.warn("Could not get sAMAccountName attribute for client '"+client.valueForKey("fullName")+"'. Using account part of e-mail address instead: "+userName);
            }
            client.takeValueForKey(userName,"userName");
        } else {
            _setUserAttributeWithLdapAttribute(client,"userName",aLdapEntry,lc.loginAttribute(),lc);
        }
    }

	/**
	 * Three exclusive modes: a fixed location for every client, a location named by a record
	 * attribute, or clearing when unmapped. In the attribute mode the name is stored first, then
	 * the Location with that name for the subscriber is fetched through the "Locations" fetch and
	 * created if the connection allows it. A failed fetch or creation leaves the relationship null
	 * while the name is kept.
	 */
	private static void _setClientLocationFromLdapRecord(Client client,LdapEntry aLdapEntry,LdapConnection lc) {
		// Get the location for the client
		EOEditingContext ec=lc.editingContext();
		if (lc.isFixedLocation()) {
			if (lc.fixedLocation()==null) {
                // With ignoreBlankValues a missing fixed location leaves the client's current
                // location untouched instead of clearing it.
                if (lc.ignoreBlankValuesBoolean()) { return; }
				client.setLocation(null);
			} else {
				client.setLocation(lc.fixedLocation());
			}
		} else if (!MDSUtils.isEmptyOrNullString(lc.locationAttribute())) {
		    // Checks the raw record value, so a blank directory value leaves both the name and the
		    // relationship unchanged.
		    if(lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.firstObjectForKey(lc.locationAttribute()))){ return; }

            _setUserAttributeWithLdapAttribute(client,"locationName",aLdapEntry,lc.locationAttribute(),lc);

            if (MDSUtils.isEmptyOrNullString(client.locationName())) {
				client.setLocation(null);
			} else {
				// Set the `location` attribute
				Location loc=null;
				NSMutableDictionary<String, Object> locationDict=new NSMutableDictionary();
				locationDict.setObjectForKey(client.locationName(), "locationName");
				locationDict.setObjectForKey(lc.subscriberId(),"subscriberId");
				try {
					NSArray<Location> locs=MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,Location.class,"Locations",locationDict);
					if (locs.count()>0) {
						// When several locations share the name, the first one returned is used.
						loc= locs.objectAtIndex(0);
					} else {
						// We couldn't find a matching record, and there was no error trying to find one.
						if (lc.syncLocationsBoolean()) {
							// add a matching location object
							_logger.warn("While syncing LDAP, could not find Location object for location '"+client.locationName()+"'. Adding...");
							final ObjectWrapper<Location> objWrapper=new ObjectWrapper();
							try {
								// The location is created and saved in the callback's editing
								// context, then a local instance for the connection's editing
								// context is handed out through objWrapper, because the client
								// lives there.
								TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(),new TemporaryEditingContext.Client() {
									public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
										Location loc=ERXEOControlUtilities.createAndInsertObject(ec,Location.class);
										loc.setLocationName(client.locationName());
										loc.setSubscriberId(lc.subscriberId());
										loc.setSubscriber(lc.subscriber());
										loc.setDeleted(new Integer(0));
										ec.saveChanges();
                                        objWrapper.setObject(MDSUtils.localInstanceOfObject(lc.editingContext(),loc));
									}
								});
							} catch (Throwable t) { _logger.error("Error while attempting to save new location '"+client.locationName()+"': "+t,t); }

							// Null when creation failed, which then clears the client's location.
							loc=objWrapper.object();
						} else {
							// No matching Location was found and it is not added because lc.syncLocations flag is NOT set
							_logger.warn("While syncing LDAP, could not find Location object for location '"+client.locationName()+"'.");
						}
					}
				} catch (Exception e) { _logger.error("ERROR occurred while fetching location '"+client.locationName()+"': "+e,e); }
				client.setLocation(loc);
			}
		} else if(lc.clearUnmappedAttributesBoolean()) {
            client.setLocationName("");
		    client.setLocation(null);
		}
	}

	/**
	 * Runs only when the connection maps a room attribute and the preference uses rooms; otherwise
	 * clearing follows clearUnmappedAttributes. Rooms are looked up by the client's current
	 * location and room name, so the same room name in two locations refers to two distinct rooms.
	 */
	private static void _setClientRoomFromLdapRecord(Client client,LdapEntry aLdapEntry,LdapConnection lc) {
		Preference aPreference=lc.preference();
		EOEditingContext ec=lc.editingContext();
		if (!MDSUtils.isEmptyOrNullString(lc.roomAttribute()) && aPreference.useRoomsBoolean()) {
            if(lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.firstObjectForKey(lc.roomAttribute()))){ return; }


            _setUserAttributeWithLdapAttribute(client,"roomName",aLdapEntry,lc.roomAttribute(),lc);

            if (MDSUtils.isEmptyOrNullString(client.roomName())) {
				client.setRoom(null);
			} else if (client.location()==null) {
                client.setRoom(null); // Cannot look for a room without a corresponding location
			} else {
				Room room=null;
				NSMutableDictionary<String, Object> roomDict=new NSMutableDictionary();
				roomDict.setObjectForKey(client.location(),"location");
				roomDict.setObjectForKey(client.roomName(),"roomName");

				try {
					NSArray<Room> rooms=MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, Room.class, "Rooms", roomDict);
					if (rooms.count()>0) {
						room=rooms.objectAtIndex(0);
					} else {
						// We couldn't find a matching record, and there was no error trying to find one.
						if (lc.syncRoomsBoolean()) {
							// add a matching room object
							_logger.warn("While syncing LDAP, could not find Room object for room '"+client.roomName()+"' in location '"+client.locationName()+"'. Adding...");
							final ObjectWrapper<Room> objWrapper=new ObjectWrapper();
							try {
								TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(),new TemporaryEditingContext.Client() {
									public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
										Room room=ERXEOControlUtilities.createAndInsertObject(ec, Room.class);
										room.setRoomName(client.roomName());
										room.setSubscriberId(lc.subscriberId());
										room.setSubscriber(lc.subscriber());
										// The client's location must be brought into the
										// callback's editing context before it can be related to
										// the new room.
										room.setLocation(MDSUtils.localInstanceOfObject(ec,client.location()));
										room.setDeleted(new Integer(0));
										ec.saveChanges();
                                        objWrapper.setObject(MDSUtils.localInstanceOfObject(lc.editingContext(),room));
									}
								});
							} catch (Throwable t) { _logger.error("Error while attempting to save new room '"+client.roomName()+"': "+t,t); }
								
							room=objWrapper.object();
                        } else {
							// No matching Room was found and it is not added because lc.syncRooms flag is NOT set
							_logger.warn("While syncing LDAP, could not find Room object for room '"+client.roomName()+"' in location '"+client.locationName()+"'.");
						}
					}
				} catch (Exception ex) {
					_logger.error("Error occured while syncing room '"+client.roomName()+"': "+ex,ex);
				}
				// room is null here when the fetch failed, when creation is off or when creation
				// failed.
				client.setRoom(room);
			}
		} else if(lc.clearUnmappedAttributesBoolean()) {
            client.setRoomName("");
		    client.setRoom(null);
		}
	}

	/**
	 * Mirrors the location logic for departments, but both the fixed and the attribute mode
	 * require the subscriber's department preference; when it is off, only the last branch can
	 * run, clearing the department if clearUnmappedAttributes is on. Departments are matched by
	 * name within the subscriber through the "Departments" fetch.
	 */
	private static void _setClientDepartmentFromLdapRecord(Client client,LdapEntry aLdapEntry,LdapConnection lc) {
        Preference aPreference=lc.subscriber().preference();
		EOEditingContext ec=lc.editingContext();
		if (lc.isFixedDepartment()&&aPreference.useDepartmentsBoolean()) {
			if (lc.fixedDepartment()==null) {
                if (lc.ignoreBlankValuesBoolean()) { return; }
				client.setDepartment(null);
			} else {
				client.setDepartment(lc.fixedDepartment());
			}
		} else if (!MDSUtils.isEmptyOrNullString(lc.departmentAttribute()) && aPreference.useDepartmentsBoolean()) {
            if(lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.firstObjectForKey(lc.departmentAttribute()))){ return; }

            _setUserAttributeWithLdapAttribute(client,"departmentName",aLdapEntry,lc.departmentAttribute(),lc);
            // Logged at info for every synced client after the change check, so it shows the
            // current name even when nothing changed.
            _logger.info("   Set department to '"+client.departmentName()+"'");
            if (MDSUtils.isEmptyOrNullString(client.departmentName())) {
				client.setDepartment(null);
			} else {
				Department dept=null;
				NSMutableDictionary<String, Object> deptDict=new NSMutableDictionary();
				deptDict.setObjectForKey(client.departmentName(),"name");
				deptDict.setObjectForKey(lc.subscriberId(),"subscriberId");
				
				try {
					NSArray<Department> depts=MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, Department.class, "Departments", deptDict);
					if (depts.count()>0) {
						dept=depts.objectAtIndex(0);
					} else {
						// We couldn't find a matching record, and there was no error trying to find one.
						if (lc.syncDepartmentsBoolean()) {
							// add a matching department object
							_logger.warn("While syncing LDAP, could not find Department object for department '"+client.departmentName()+"'. Adding...");
							final ObjectWrapper<Department> objWrapper=new ObjectWrapper();
							try {
								TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(),new TemporaryEditingContext.Client() {
									public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
										Department dept=ERXEOControlUtilities.createAndInsertObject(ec, Department.class);
										dept.setName(client.departmentName());
										dept.setSubscriber(lc.subscriber());
										dept.setSubscriberId(lc.subscriberId());
										dept.setDeleted(new Integer(0));
										ec.saveChanges();
                                        objWrapper.setObject(MDSUtils.localInstanceOfObject(lc.editingContext(),dept));
									}
								});
							} catch (Throwable t) { _logger.error("Error while attempting to save new department '"+client.departmentName()+"': "+t,t); }

							dept=objWrapper.object();
						} else {
							// No matching Department was found and it is not added because lc.syncDepartments flag is NOT set
							_logger.warn("While syncing LDAP, could not find Department object for department '"+client.departmentName()+"'.");
						}
					}
				} catch (Exception ex) {
					_logger.error("Error occured while syncing department '"+client.departmentName()+"': "+ex,ex);
				}
				client.setDepartment(dept);
			}
		} else if(lc.clearUnmappedAttributesBoolean()) {
            client.setDepartmentName("");
		    client.setDepartment(null);
		}
	}

	/**
	 * Unlike the other lookups, the company name is cut to the Company column width before the
	 * search, so a long directory value matches a company stored under the shortened name. Once a
	 * company is assigned, it is also linked to the client's location on both sides of the
	 * relationship when the client has a location.
	 */
	private static void _setClientCompanyFromLdapRecord(Client client,LdapEntry aLdapEntry,LdapConnection lc) {
        Preference aPreference=lc.subscriber().preference();
		EOEditingContext ec=lc.editingContext();
		// The same company preference gates both the fixed and the attribute mode.
		if (lc.isFixedCompany()&&aPreference.useCompaniesBoolean()) {
			if (lc.fixedCompany()==null) {
                if (lc.ignoreBlankValuesBoolean()) { return; }
				client.setCompany(null);
			} else {
				client.setCompany(lc.fixedCompany());
                if (client.location()!=null) {
                    client.location().addObjectToBothSidesOfRelationshipWithKey(client.company(),"company");
                }
			}
		} else if (!MDSUtils.isEmptyOrNullString(lc.companyAttribute()) && aPreference.useCompaniesBoolean()) {
            if(lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)aLdapEntry.firstObjectForKey(lc.companyAttribute()))){ return; }
            Object ldapCompany=(String)aLdapEntry.firstObjectForKey(lc.companyAttribute());
            String ldapCompanyStr=ldapCompany==null?"":ldapCompany.toString();
            String companyName=MDSDatabaseUtils.stringCutToModelWidth(Company.class,"companyName",ldapCompanyStr);
            if (MDSUtils.isEmptyOrNullString(companyName)) {
				client.setCompany(null);
			} else {
				Company company=null;
				NSMutableDictionary<String, Object> bindingsDict=new NSMutableDictionary();
				bindingsDict.setObjectForKey(companyName,"companyName");
				bindingsDict.setObjectForKey(lc.subscriberId(),"subscriberId");
				
				try {
					NSArray<Company> companies=MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, Company.class, "Companies", bindingsDict);
					if (companies.count()>0) {
						company=companies.objectAtIndex(0);
					} else {
						// We couldn't find a matching record, and there was no error trying to find one.
						if (lc.syncCompaniesBoolean()) {
							// add a matching company object
							_logger.warn("While syncing LDAP, could not find Company object for company '"+companyName+"'. Adding...");
							final ObjectWrapper<Company> objWrapper=new ObjectWrapper();
							try {
								TemporaryEditingContext.execute((EOObjectStoreCoordinator)ec.rootObjectStore(),new TemporaryEditingContext.Client() {
									public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
										Company company=ERXEOControlUtilities.createAndInsertObject(ec, Company.class);
										company.setCompanyName(companyName);
										company.setSubscriber(lc.subscriber());
										company.setDeleted(new Integer(0));
										// New companies get the subscriber's default administrator
										// as manager, fetched in the callback's editing context so
										// the relationship stays within one context.
										company.setManager(Tech.defaultAdministratorForSubscriber(ec, lc.subscriber()));
										ec.saveChanges();
                                        objWrapper.setObject(MDSUtils.localInstanceOfObject(lc.editingContext(),company));
									}
								});
							} catch (Throwable t) { _logger.error("Error while attempting to save new company '"+companyName+"': "+t,t); }

							company=objWrapper.object();
						} else {
							// No matching Company was found and it is not added because lc.syncCompaniesBoolean flag is NOT set
							_logger.warn("While syncing LDAP, could not find Department object for department '"+companyName+"'.");
						}
					}
				} catch (Exception ex) {
					_logger.error("Error occured while syncing cmpany '"+companyName+"': "+ex,ex);
				}
				client.setCompany(company);
                if (client.location()!=null) {
                    client.location().addObjectToBothSidesOfRelationshipWithKey(client.company(),"company");
                }
			}
		} else if(lc.clearUnmappedAttributesBoolean()) {
            // Only the company relationship is cleared here.
            client.setCompany(null);
		}
	}

	/**
	 * Custom field mappings are keyed by the field definition's id as a string and name a
	 * directory attribute; only fields writable with a null user are touched. A mapped field
	 * receives the first value of its attribute unless ignoreBlankValues is on and that value is
	 * blank, and an unmapped field is set to null when clearUnmappedAttributes is on.
	 */
	private static void _setClientCustomFieldsFromLdapRecord(Client client,LdapEntry aLdapEntry,LdapConnection lc) {
		NSDictionary customFieldMappings=lc.filteredCustomFieldAttributes();
		NSArray customFields=client.customFieldHandler().writableCustomFieldsFilteredForUser(null);
		for (Enumeration objEnum=customFields.objectEnumerator();objEnum.hasMoreElements();) {
			CustomFieldProvider field=(CustomFieldProvider)objEnum.nextElement();
			String mapping=(String)customFieldMappings.objectForKey(field.definition().id().toString());
            if (!MDSUtils.isEmptyOrNullString(mapping)) {
                // get value from aLdapEntry
                Object value=aLdapEntry.firstObjectForKey(mapping);
                if (lc.ignoreBlankValuesBoolean() && MDSUtils.isEmptyOrNullString((String)value)) { continue; }
                // Set without the change check or the width cut used for built-in attributes.
                field.setValue(value);
            } else if (lc.clearUnmappedAttributesBoolean()) {
                field.setValue(null);
            }
        }
	}

}
