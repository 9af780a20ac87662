/*
 * Provides the LDAP connection settings panel, handing selection, navigation, save, cancel and
 * delete to a lazily created DisplayGroupItemHandler. The component passes itself to that handler
 * and implements DisplayGroupItemHandler.DeletionProvider through deleteObject. There are two
 * delete paths. deleteConnectionAndAssociatedClients first marks the connection's clients deleted
 * with a bulk row update, then calls the handler's delete. deleteObject marks the connection
 * deleted and sets its clients' ldapConnectionId to NULL. Each bulk update runs with the object
 * store coordinator locked and then invalidates every object in the root store. Saving or deleting
 * clears the session's cached connection array and updates the subscriber's refresh flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class AbstractLdapConfigPanel extends ERXComponent implements DisplayGroupItemHandler.DeletionProvider {
    protected static Logger _logger = LoggerUtils.getLogger(AbstractLdapConfigPanel.class);


    /**
     * Whether the display group item handler saves changes only to the current editing context.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    /**
     * Binding that flags whether the enclosing panel switched tabs; reset to false after each response.
     */
    private static String _SWITCHED_TABS_KEY = "switchedTabs";

    public AbstractLdapConfigPanel(WOContext aContext) {
        super(aContext);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Handler caches are cleared before rendering; afterwards the switchedTabs binding is set back
     * to FALSE when settable, so a tab switch is reported for one response only.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        this.displayGroupItemHandler().clearCaches();
        super.appendToResponse(aResponse, aContext);
        if (this.canSetValueForBinding(_SWITCHED_TABS_KEY)) {
            this.setValueForBinding(Boolean.FALSE, _SWITCHED_TABS_KEY);
        }
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * A failure in the bulk update is logged and shown in the dialog, but the handler's delete
     * still runs afterwards.
     */
    public WOComponent deleteConnectionAndAssociatedClients() {
        LdapConnection aLdapConnection = ldapConnection();
        EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) aLdapConnection.editingContext().rootObjectStore();

        // The lock is taken before the raw update and released in the finally block even when the
        // update throws.
        osc.lock();
        try {
            // mark associated clients deleted:
            NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
            // Sets deleted = 1 on every Client row whose ldapConnectionId equals this connection's
            // primary key.
            bindings.setObjectForKey(new Integer(1), "deleted");
            int updateCount = MDSDatabaseUtils.updateQualifiedRowsWithBindings("Client", EOQualifier.qualifierWithQualifierFormat("ldapConnectionId = %@", new NSArray<Object>(MDSDatabaseUtils.primaryKeyForObject(aLdapConnection))), bindings, osc);
            // The update bypasses editing contexts, so cached objects are invalidated to force a
            // refetch of the changed Client rows.
            aLdapConnection.editingContext().rootObjectStore().invalidateAllObjects();
            _logger.info("Marked " + updateCount + " clients of LDAP connection " + aLdapConnection.displayName() + " deleted.");
        } catch (Exception e) {
            _logger.error("Error while deleting clients associated with ldap connection '" + aLdapConnection.displayName() + "': " + e, e);
            this.dialogMessageObject().appendErrorMessage("Error while deleting clients associated with this connection: " + e);
        } finally {
            osc.unlock();
        }

        return this.displayGroupItemHandler().delete();
    }

    /**
     * The connection's deleted flag is saved before the clients are detached, so a later detach
     * failure leaves the connection deleted while its clients stay attached.
     */
    public void deleteObject(Object object) {
        LdapConnection aLdapConnection = (LdapConnection) object;

        // first, mark the connection deleted and save it
        aLdapConnection.setDeleted(new Integer(1));
        aLdapConnection.editingContext().saveChanges();

        EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) aLdapConnection.editingContext().rootObjectStore();

        osc.lock();
        try {
            // detach associated clients from the connection:
            NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
            // Sets ldapConnectionId to NULL (NSKeyValueCoding.NullValue) on the matching Client
            // rows instead of deleting them.
            bindings.setObjectForKey(NSKeyValueCoding.NullValue, "ldapConnectionId");
            int updateCount = MDSDatabaseUtils.updateQualifiedRowsWithBindings("Client", EOQualifier.qualifierWithQualifierFormat("ldapConnectionId = %@", new NSArray<Object>(MDSDatabaseUtils.primaryKeyForObject(aLdapConnection))), bindings, osc);
            aLdapConnection.editingContext().rootObjectStore().invalidateAllObjects();
            _logger.info("Detached " + updateCount + " clients from LDAP connection " + aLdapConnection.displayName() + ".");
        } catch (Exception e) {
            _logger.error("Error while detaching clients associated with ldap connection '" + aLdapConnection.displayName() + "': " + e, e);
            this.dialogMessageObject().appendErrorMessage("Error while detaching clients associated with this connection: " + e);
        } finally {
            osc.unlock();
        }

        ((Session) this.session())._ldapConnectionArray = null;

        RefreshFlagHandler.updateRefreshFlagForSubscriber(aLdapConnection.subscriber(), false);
    }

    public DialogMessage dialogMessageObject() {
        return this.displayGroupItemHandler().dialogMessageObject();
    }

    /**
     * Only a bound Boolean.TRUE counts; an unbound binding, null or any other value yields false.
     */
    public boolean switchedTabs() {
        return Boolean.TRUE.equals(this.valueForBinding(_SWITCHED_TABS_KEY));
    }

    public LdapConnection ldapConnection() {
        return (LdapConnection) this.displayGroupItemHandler().selectedObject();
    }

    private DisplayGroupItemHandler _itemHandler = null;

    public DisplayGroupItemHandler displayGroupItemHandler() {
        if (_itemHandler == null) {
            // Created once per component instance, with this component passed twice and the static
            // save-to-current-editing-context flag.
            _itemHandler = new DisplayGroupItemHandler(this, this, false, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
        }
        return _itemHandler;
    }

    public EOEditingContext ec() {
        return (EOEditingContext) this.valueForBinding("ec");
    }

    public WOComponent nextItem() {
        return this.displayGroupItemHandler().nextItem();
    }

    public WOComponent prevItem() {
        return this.displayGroupItemHandler().prevItem();
    }

    public WOComponent cancelAction() {
        return this.displayGroupItemHandler().cancel();
    }

    public String deleteButtonWarningMsg() {
        return "Really delete this LDAP Connection?\\n\\n(Shift-Click the Delete button to delete associated clients along with the connection; otherwise, clients will be detached from the connection and left undeleted.)";
    }

    /**
     * Encrypts the manager password, then checks required attributes; when any are missing, the
     * error is shown, nothing is saved and null is returned.
     */
    public WOComponent saveAction() {
        WOComponent nextPage = null;
        // be sure mgrPassword is encrypted, of course:
        this.ldapConnection().encryptMgrPasswordIfNecessary();

        boolean requiredValuesMissing = false;
        try {
            this.ldapConnection().verifyRequiredAttributesProvided();
        } catch (MDSLdapClient.MDSLdapSchemaException e) {
            this.dialogMessageObject().displayErrorMessage(e.getMessage());
            requiredValuesMissing = true;
        }

        // Only reached when validation passed: the handler saves first and the connection is
        // tested afterwards.
        if (!requiredValuesMissing) {
            nextPage = this.displayGroupItemHandler().save();
            try {
                // A failed connection test does not undo the save; it shows the error and puts the
                // handler back into edit mode.
                this.ldapConnection().assertConnection();
            } catch (Exception e) {
                this.dialogMessageObject().displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
                this.displayGroupItemHandler().setEditMode(Boolean.TRUE);
            }
        }

        // change refresh flags for Subscriber:
        ((Session) this.session())._ldapConnectionArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(this.ldapConnection().subscriber(), false);

        return nextPage;
    }

}
