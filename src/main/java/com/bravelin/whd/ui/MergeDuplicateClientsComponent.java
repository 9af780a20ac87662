/*
 * Runs a background merge of a subscriber's deleted clients into other clients that share the same
 * login value, and shows its progress on the page. mergeDuplicateClients takes the global ID of
 * the bound preference and starts a DuplicateClientMerger thread that shares this component's
 * AjaxProgress. The worker loads the preference into its own coordinator and editing context and
 * fetches the deleted clients. For each login value it moves job tickets, assets and client notes
 * onto one surviving client, saving after each client. resetProgressBar turns the final progress
 * state into a dialog message and clears isStarted; willLogout cancels the progress, and the
 * worker checks that before each client.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.HelpdeskDatabaseUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

import er.ajax.AjaxProgress;
import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXObjectStoreCoordinator;
import er.extensions.eof.ERXQ;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class MergeDuplicateClientsComponent extends ERXComponent {

    private static Logger _logger = LoggerUtils.getLogger(MergeDuplicateClientsComponent.class);

    public MergeDuplicateClientsComponent(WOContext context) {
        super(context);
    }

    /**
     * Returning true makes the framework copy bound values into the same-named public fields, such
     * as preference and isClientRestorationSelected, and push changes back to the parent.
     */
    public boolean synchronizesVariablesWithBindings() {
        return true;
    }

    public Number subscriberId;

    /**
     * Only subscriberId is set here; the merge itself works from preference.subscriber(), not from
     * this field.
     */
    public void init(Number subId) { subscriberId = subId; }

    ///////////////// DialogMessage ////////////////

    private DialogMessage _dialogMessageObject;
    /**
     * Created on first use with this component as owner, unless the setter has already supplied
     * one.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObject == null) {
            _dialogMessageObject  = new DialogMessage(this);
        }
        return _dialogMessageObject;
    }
    public void setDialogMessageObject(DialogMessage valueIn) {
        _dialogMessageObject = valueIn;
    }

    ///////////////////////////////////////////////

    public Preference preference;
    public Tech currentTech;

    /**
     * When true, a deleted client with no live duplicate becomes the survivor and is undeleted.
     * The value is copied into the worker at start, so changing it during a run has no effect on
     * that run.
     */
    public boolean isClientRestorationSelected = false;

    public String infoMessage;

    ///////////////////////// AjaxProgress /////////////////////////

    private AjaxProgress mergeProgress;
    /**
     * The 1000 is only an initial maximum; run() replaces it with the number of deleted clients.
     * Because creation is lazy, after setMergeProgress(null) the next call builds a fresh progress
     * starting at 0.
     */
    public AjaxProgress mergeProgress() {
        if (mergeProgress == null) {
            mergeProgress = new AjaxProgress(1000);
            mergeProgress.setValue(0);
        }
        return mergeProgress;
    }
    public void setMergeProgress(AjaxProgress value) {
        if (value == null) {
            _logger.debug("Resetting progress bar...");
        }
        mergeProgress = value;
    }

    /**
     * Set by mergeDuplicateClients and cleared by resetProgressBar and didAuthenticate; it does
     * not by itself track whether the worker thread is still alive.
     */
    public boolean isStarted;
    public WOActionResults invokeAction(WORequest request, WOContext context) {
        WOActionResults invokeAction = super.invokeAction(request, context);
        System.err.println("Exiting invokeAction(): isStarted = " + isStarted + " mergeProgress().isDone() = "
                + mergeProgress().isDone());
        return invokeAction;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        super.appendToResponse(response, context);
        System.err.println("Exiting appendToResponse(): isStarted = " + isStarted + " mergeProgress().isDone() = "
                + mergeProgress().isDone());
    }

    public boolean willLogout() {
        // Cancelling stops the worker at its next per-client check. Dropping the reference then
        // means a later merge gets a new progress object instead of one that is already cancelled.
        mergeProgress().cancel();
        setMergeProgress(null);
        return true;
    }

    public boolean didAuthenticate() {
        // Resets the displayed progress and the started flag. It does not cancel a worker that may
        // still be running on the old progress object.
        mergeProgress().setValue(0);
        isStarted = false;
        return true;
    }

    //////////////////////////////////////////////////////////////

    public WOComponent resetProgressBar() {
        // At most one branch runs, in the order cancelled, succeeded, failed. If none of these
        // states holds yet, only isStarted is cleared and no message is shown.
        if(mergeProgress().isCanceled()) {
            dialogMessageObject().displayWarningMessage("Client merge was canceled before it could complete.");
            mergeProgress().setStatus("Stopped.");
        } else if(mergeProgress().isSucceeded()) {
            dialogMessageObject().displayInfoMessage("Clients were merged successfully.");
            mergeProgress().setStatus("Clients were merged successfully.");
        } else if(mergeProgress().isFailed()) {
            String msg = "An error occurred while merging clients: "
                    + MDSUtils.beautifiedMessageForThrowable(mergeProgress().failure());
            _logger.error("ERROR while merging clients: " + mergeProgress().failure(), mergeProgress().failure());
            dialogMessageObject().displayErrorMessage(msg);
            mergeProgress().setStatus(msg);
        }
        isStarted = false;
        System.err.println("Exiting resetProgressBar()");
        return null;
    }

    /**
     * Only the global ID is handed to the thread, because the preference's own editing context
     * belongs to the request side. The worker refaults the preference from that ID. Returns null
     * so the same page renders again while the thread runs.
     */
    public WOComponent mergeDuplicateClients() {
        isStarted = true;
        EOGlobalID preferenceGID = preference.editingContext().globalIDForObject(preference);
        new Thread(new DuplicateClientMerger(mergeProgress(), preferenceGID, isClientRestorationSelected)).start();
        System.out.println("merge started = " + mergeProgress().isStarted());
        return null;
    }

    /**
     * The per-run state lives in fields. The preference field is set at the start of run(), and
     * every fetch helper then uses the preference's editing context.
     */
    public static class DuplicateClientMerger implements Runnable {
        private AjaxProgress mergeProgress;
        private EOGlobalID preferenceGID;
        private Preference preference;
        private boolean restoreDeletedClients;

        public DuplicateClientMerger(AjaxProgress mergeProgress, EOGlobalID preferenceGID,
                boolean restoreDeletedClients) {
            this.mergeProgress = mergeProgress;
            this.preferenceGID = preferenceGID;
            this.restoreDeletedClients = restoreDeletedClients;
        }

        public void run() {
            try {
               // A separate coordinator keeps the merge's fetches and saves apart from
               // request-side contexts. It stays locked for the whole run and is unlocked and
               // disposed in the finally block, including after an early return on cancel.
               EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
                osc.lock();
                try {
                    EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "mergeClientsEc");
                    ec.lock();
                    try {
                        // Faulting the preference into ec makes preference.editingContext() equal
                        // to ec. Every fetched client and every moved reference therefore lives in
                        // ec and is written by ec.saveChanges().
                        preference = (Preference) ec.faultForGlobalID(preferenceGID, ec);

                        mergeProgress.setStatus("Searching for deleted clients...");
                        NSArray<Client> deletedClients = _findDeletedClients();
                        _logger.debug("Found " + deletedClients.count() + " deleted clients.  Merging duplicates...");
                        if(restoreDeletedClients) _logger.debug("Will restore deleted clients.");
                        // The maximum becomes the number of deleted clients, and the value is
                        // raised before each one. With 5 deleted clients the value runs 1 through
                        // 5, so the last step equals the maximum.
                        mergeProgress.setMaximum(deletedClients.count());
                        mergeProgress.setStatus("Merging deleted clients with clients sharing same login ID...");
                        // Login IDs already handled. Example: deleted clients A and B both have ID
                        // "x" and a live client L also has "x". A's pass fetches {A, B, L}, keeps
                        // L and moves A's and B's references to L, so B's pass is skipped.
                        Set<String> processedIds = new HashSet<String>();

                        int i = 0;
                        for (Client client : deletedClients) {
                            // Returning here skips setDone, but both finally blocks still unlock
                            // and dispose. The progress stays cancelled for resetProgressBar to
                            // report.
                            if (mergeProgress.isCanceled()) return;
                            mergeProgress.setValue(++i);
                            _logger.info("Merging clients " + i + " of " + deletedClients.count() + "...");

                            if (processedIds.contains(client.loginId())) {
                                _logger.debug("Already processed clients with ID '" + client.loginId() + "'. Skipping...");
                            } else {
                                _mergeEntityReferencesForClient(client);
                                processedIds.add(client.loginId());
                            }
                            // Saving after every client keeps earlier merges if a later one fails.
                            // A save exception leaves the loop and reaches the outer catch.
                            ec.saveChanges();
                        }

                        // Drops the objects cached in ec before the coordinator is disposed.
                        ec.invalidateAllObjects();

                        mergeProgress.setStatus("Done.");
                        mergeProgress.setDone(true);
                    } finally {
                        ec.unlock();
                    }
                } finally {
                    osc.unlock();
                    osc.dispose();
                }
            } catch(Exception e) {
                // Any exception from fetch, merge or save ends up here. setFailure marks the
                // progress failed so resetProgressBar can log it and display it.
                _logger.error("Error while attempting to merge duplicate clients: " + e, e);
                mergeProgress.setFailure(e);
            }
        }

        /**
         * Fetches every client of the preference's subscriber whose deleted flag is 1, with no
         * sort order, so processing order follows what the database returns.
         */
        private NSArray<Client> _findDeletedClients() {
            EOQualifier fetchQual = EOQualifier.qualifierWithQualifierFormat(
                    "((deleted=1) and (subscriber=%@))", new NSArray(new Object[] {preference.subscriber()}));
            EOFetchSpecification fetchSpec = new EOFetchSpecification("Client", fetchQual, null);
            return preference.editingContext().objectsWithFetchSpecification(fetchSpec);
        }


        /**
         * Chooses a survivor among all clients sharing the deleted client's login value. If none
         * of them is undeleted and restoration is off, nothing is moved for this login.
         */
        private void _mergeEntityReferencesForClient(Client deletedClient) {
            if(deletedClient != null) {
                NSArray<Client> duplicateClients = _findClientsWithLoginId(deletedClient.loginId());
                Client undeletedClient = _findUndeletedClient(duplicateClients);
                if(undeletedClient == null && restoreDeletedClients) {
                    undeletedClient = deletedClient;
                    undeletedClient.setDeleted(new Integer(0));
                }
                if(undeletedClient != null) {
                    _mergeEntityReferencesForDuplicatesToClient(duplicateClients, undeletedClient);
                }
            }
        }

        /**
         * Every duplicate other than the survivor, whether deleted or not, hands over its tickets,
         * assets and notes. Afterwards only the survivor is left undeleted for that login value.
         */
        private static void _mergeEntityReferencesForDuplicatesToClient(NSArray<Client> duplicateClients,
                Client undeletedClient) {
            for (Client duplicateClient : duplicateClients) {
                if (!MDSUtils.eoEqualsEo(undeletedClient, duplicateClient)) {
                    _moveEntityReferencesToClient("JobTicket", "clientReporter", "clientReporter", duplicateClient, undeletedClient);
                    _moveEntityReferencesToClient("Asset", "client", "client", duplicateClient, undeletedClient);
                    // Assets reach clients through a many-to-many: the fetch follows
                    // assetClients.client, while the relationship being edited is clients.
                    _moveEntityReferencesToClient("Asset", "assetClients.client", "clients", duplicateClient, undeletedClient);
                    _moveEntityReferencesToClient("ClientNote", "client", "client", duplicateClient, undeletedClient);
                    if (!duplicateClient.isDeleted()) {
                        _logger.warn("Found a duplicate client that was not deleted: " + duplicateClient.displayName()
                                + "(" + duplicateClient.primaryKey() + "). Setting 'deleted' flag...");
                        duplicateClient.setDeleted(new Integer(1));
                    }
                }
            }
        }

        /**
         * clientLookupAttr is the key path used in the fetch and clientSetterAttribute is the
         * relationship key changed on each record. The two differ only for the asset-to-clients
         * relationship.
         */
        public static void _moveEntityReferencesToClient(String entityName, String clientLookupAttr,
                String clientSetterAttribute, Client clientToMoveFrom, Client clientToMoveTo) {
            NSArray<EOEnterpriseObject> entities = _findUndeletedEntitiesForClient(entityName, clientLookupAttr,
                    clientToMoveFrom);
            for(EOEnterpriseObject entity : entities) {
                if(_logger.isInfoEnabled())
                    _logger.info("Moving " + entity + " from " + clientToMoveFrom.displayName() + "("
                        + clientToMoveFrom.primaryKey() + ") to " + clientToMoveTo.lastFirst() + "("
                        + clientToMoveTo.primaryKey() + ")...");
                // Removing before adding, and updating both sides, keeps the inverse relationships
                // in the old and new client consistent within the editing context.
                entity.removeObjectFromBothSidesOfRelationshipWithKey(clientToMoveFrom, clientSetterAttribute);
                entity.addObjectToBothSidesOfRelationshipWithKey(clientToMoveTo, clientSetterAttribute);
            }
        }

        private static NSArray<EOEnterpriseObject> _findUndeletedEntitiesForClient(String entityName,
                String entityClientAttr, Client client) {
            // The restriction to undeleted records for the client's subscriber means deleted
            // tickets, assets and notes stay attached to the old client.
            EOQualifier fetchQual = ERXQ.equals(entityClientAttr, client);
            fetchQual = HelpdeskDatabaseUtils.qualifierRestrictedToUndeletedObjectsForSubscriber(fetchQual, entityName,
                    client.subscriber());
            EOFetchSpecification fetchSpec = new EOFetchSpecification(entityName, fetchQual, null);
            return client.editingContext().objectsWithFetchSpecification(fetchSpec);
        }

        /**
         * Returns the first undeleted client in fetch order. It returns null when the array is
         * empty or every client in it is deleted.
         */
        private Client _findUndeletedClient(NSArray<Client> duplicateClients) {
            Client undeletedClient = null;
            for(Client client : duplicateClients) {
                if(!client.isDeleted()) {
                    undeletedClient = client;
                    break;
                }
            }
            return undeletedClient;
        }

        private NSArray<Client> _findClientsWithLoginId(String loginId) {
            // The attribute compared is named by the preference's loginAttributeString. The result
            // includes deleted and undeleted clients, and also the deleted client being processed.
            EOQualifier fetchQual = EOQualifier.qualifierWithQualifierFormat(
                    "((subscriber=%@) and (" + preference.loginAttributeString() + "=%@))",
                    new NSArray(new Object[] {preference.subscriber(), loginId}));
            EOFetchSpecification fetchSpec = new EOFetchSpecification(
                    "Client", fetchQual, null);
            return preference.editingContext().objectsWithFetchSpecification(fetchSpec);
        }
    }
}
