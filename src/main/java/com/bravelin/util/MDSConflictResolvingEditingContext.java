package com.bravelin.util;

import com.brimemex.eoaccess.EOAccessPackageAccessor;
import com.brimemex.eoaccess.EOAdaptorOperation;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EODatabaseContext;
import com.brimemex.eoaccess.EODatabaseOperation;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOGeneralAdaptorException;
import com.brimemex.eocontrol.EOCooperatingObjectStore;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSForwardException;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * MDSConflictResolvingEditingContext allows the automatic resolution of optimistic locking conflicts when saving changes.
 * A failed save is retried a limited number of times; after the last failed attempt the changes are reverted and the
 * exception is rethrown.<br>
 * <br>
 * Two types of resolution are available: LAST_WRITE_WINS, which refaults the conflicting object and reapplies the values
 * of the failed save, and REFAULT, which refaults the conflicting object and discards its in-memory changes. The strategy
 * is passed into the constructor; the default is LAST_WRITE_WINS.<br>
 * <br>
 * If a nested editing context is required, use a constructor that accepts a parent object store.
 */
public class MDSConflictResolvingEditingContext extends LockErrorScreamerEditingContext {

	/**
	 * Logger for logging EO activity.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(MDSConflictResolvingEditingContext.class);

	/**
	 * Resolve conflicts on save by refaulting the conflicting object, reapplying this context's changes to it
	 * and saving again. This is the default.
	 */
	public static final int LAST_WRITE_WINS = 0;

	/**
	 * Resolve conflicts on save by refaulting the object that had the conflict, throwing out the in-memory
	 * changes made to it.
	 */
	public static final int REFAULT = 1;

	/**
	 * Defines how this context automatically resolves conflicts if another context saves changes to the same object in the database.
	 * Allowed values are LAST_WRITE_WINS and REFAULT, with the former being the default.
	 */
	private int _lockConflictResolutionMethod = LAST_WRITE_WINS;

	/**
	 * Maximum number of attempts to save changes before giving up.
	 */
	private static final int _MAX_SAVE_TRIES = 3;

	/**
	 * Name identifying this editing context for debugging purposes.
	 */
	private String _ecName;
	private static int _instanceCount = -1;
	private int _thisInstanceId;

	/**
	 * <code>boolean</code> flag to mark if this object has been disposed.
	 */
	private boolean _isDisposed = false;
	
	/**
	 * Instance counters per context name, used for giving each context a unique ID.
	 */
	private static NSMutableDictionary _instanceCounts = new NSMutableDictionary();

	/**
	 * Constructs a new MDSConflictResolvingEditingContext to which the default resolution strategy (LAST_WRITE_WINS) is applied.
	 */
	public MDSConflictResolvingEditingContext()
	{
		this(LAST_WRITE_WINS, null);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext to which the default resolution strategy (LAST_WRITE_WINS) is applied.
	 * Assigns the new instance a name for debugging purposes.
	 * 
	 * @param ecName name to use to identify this editing context for debugging.
	 */
	public MDSConflictResolvingEditingContext(String ecName)
	{
		this(LAST_WRITE_WINS, ecName);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that will be nested in the passed in object store and will use the default resolution strategy (LAST_WRITE_WINS).
	 * 
	 * @param eoStore parent object store to be used when handling database access; either another EOEditingContext or an EODatabaseContext.
	 */

	public MDSConflictResolvingEditingContext(EOObjectStore eoStore)
	{
		this(eoStore, LAST_WRITE_WINS, null);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that will be nested in the passed in object store and will use the default resolution strategy (LAST_WRITE_WINS).
	 * Assigns the new instance a name for debugging.
	 * 
	 * @param eoStore parent object store to be used when handling database access; either another EOEditingContext or an EODatabaseContext.
	 * @param ecName name to use to identify this editing context for debugging.
	 */
	public MDSConflictResolvingEditingContext(EOObjectStore eoStore, String ecName)
	{
		this(eoStore, LAST_WRITE_WINS, ecName);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that is nested in the passed-in object
	 * store. This object store can be another EOEditingContext, or an EODatabaseContext. The second parameter defines how this context automatically
	 * resolves conflicts if another context saves changes to the same object in the database.
	 * Allowed values are LAST_WRITE_WINS or REFAULT.
	 * @param eoStore parent object store to be used when handling database access; either another EOEditingContext or an EODatabaseContext.
	 * @param lockConflictResolutionMethod one of LAST_WRITE_WINS (reapply this context's changes over the conflicting ones) or REFAULT (invalidate objects with locking conflicts, obtaining their latest data)
	 */
	public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod)
	{
		this(eoStore, lockConflictResolutionMethod, null);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that is nested in the passed-in object
	 * store. This object store can be another EOEditingContext, or an EODatabaseContext. The second parameter defines how this context automatically
	 * resolves conflicts if another context saves changes to the same object in the database.
	 * Allowed values are LAST_WRITE_WINS or REFAULT.
	 * Assigns the new instance a name for debugging.
	 * 
	 * @param eoStore parent object store to be used when handling database access; either another EOEditingContext or an EODatabaseContext.
	 * @param lockConflictResolutionMethod one of LAST_WRITE_WINS (reapply this context's changes over the conflicting ones) or REFAULT (invalidate objects with locking conflicts, obtaining their latest data)
	 * @param ecName name to use to identify this editing context for debugging.
	 */
	public MDSConflictResolvingEditingContext(EOObjectStore eoStore, int lockConflictResolutionMethod, String ecName)
	{
		super(eoStore);

		// Disable undo registration
		setUndoManager(null);

		_initInstanceCount(ecName);
		_lockConflictResolutionMethod = lockConflictResolutionMethod;
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that is not nested in an existing object
	 * store. The parameter defines how this context automatically
	 * resolves conflicts if another context saves changes to the same object in the database.
	 * Allowed values are LAST_WRITE_WINS or REFAULT.
	 * @param lockConflictResolutionMethod one of LAST_WRITE_WINS (reapply this context's changes over the conflicting ones) or REFAULT (invalidate objects with locking conflicts, obtaining their latest data)
	 */
	public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod)
	{
		this(lockConflictResolutionMethod, null);
	}

	/**
	 * Constructs a new MDSConflictResolvingEditingContext that is not nested in an existing object
	 * store. The first parameter defines how this context automatically
	 * resolves conflicts if another context saves changes to the same object in the database.
	 * Allowed values are LAST_WRITE_WINS or REFAULT.
	 * Assigns the new instance a name for debugging.
	 * 
	 * @param lockConflictResolutionMethod one of LAST_WRITE_WINS (reapply this context's changes over the conflicting ones) or REFAULT (invalidate objects with locking conflicts, obtaining their latest data)
	 * @param ecName name to use to identify this editing context for debugging.
	 */
	public MDSConflictResolvingEditingContext(int lockConflictResolutionMethod, String ecName)
	{
		super();

		// Disable undo registration
		setUndoManager(null);

		_initInstanceCount(ecName);
		_lockConflictResolutionMethod = lockConflictResolutionMethod;
	}

	/**
	 * Assigns a name to this instance and updates the instance counter for the given name.
	 * 
	 * @param ecName name of instance.
	 */
	private synchronized void _initInstanceCount(final String ecName) {
		_ecName = ecName;

		if (_ecName == null)
			_ecName = "anonymous";

		synchronized (MDSConflictResolvingEditingContext.class) {
			final Integer lastCount = (Integer)_instanceCounts.objectForKey(_ecName), count = new Integer((lastCount == null) ? 0 : lastCount.intValue() + 1);
			_instanceCounts.setObjectForKey(count, _ecName);
			_thisInstanceId = count.intValue();
		}
	}

	/* (non-Javadoc)
	 * @see com.brimemex.eocontrol.EOEditingContext#toString()
	 */
	public String toString() {
		String parentStr = "";
		if (parentObjectStore() instanceof EOEditingContext) {
			parentStr = " ParentObjectStore = " + parentObjectStore().toString();
		} else if (parentObjectStore() instanceof EODatabaseContext) {
			parentStr = " ParentObjectStore = EODatabaseContext";
		}
		return "MDSEditingContext [" + (_ecName != null ? _ecName : Integer.toString(this.hashCode(), 16)) + ":" + _thisInstanceId + (_isDisposed ? " (disposed)" : "") + parentStr + "]";
  }

	/**
	 * Disposes this context, marking it as disposed.
	 */
	public void dispose() {
		_isDisposed = true;
		super.dispose();
	}

	/**
	 * Saves changes made in this editing context, resolving optimistic locking conflicts and retrying up to
	 * _MAX_SAVE_TRIES times.
	 */

	public void saveChanges()
	{
		boolean success = false;
		int curTry = 0;

		while (!success)
		{
			curTry++;

			try
			{
				super.saveChanges();

				success = true;
			}
			catch (IllegalStateException e) {
				// Log details about changed non-updateable attributes to help diagnose the exception.
				if (parentObjectStore() instanceof EODatabaseContext) {
					final EODatabaseContext dbContext = (EODatabaseContext)parentObjectStore();
					final NSArray dbOps = (NSArray)dbContext._databaseContextState().valueForKey("databaseOperations");
					for (Iterator i = dbOps.iterator(); i.hasNext();) {
						final EODatabaseOperation dbOp = (EODatabaseOperation)i.next();
						EOEntity entity = dbOp.entity();
						if (dbOp.databaseOperator() == EODatabaseOperation.DatabaseUpdateOperator && EOAccessPackageAccessor.entityHasNonUpdateableAttributes(entity)) {
							final NSArray keys = EOAccessPackageAccessor.dbSnapshotKeysForEntity(entity);
							final NSDictionary dbSnapshot = dbOp.dbSnapshot();
							final NSDictionary newRow = dbOp.newRow();
							for (int i2 = keys.count() - 1; i2 >= 0; i2--) {
								final String key = (String)keys.objectAtIndex(i2);
								final EOAttribute att = entity.attributeNamed(key);
								if (att._isNonUpdateable())
									if (!dbSnapshot.objectForKey(key).equals(newRow.objectForKey(key))) {
										if (att.isReadOnly())
											throw new IllegalStateException("cannot update read-only key '" + key +
													"' on object:" + dbOp.object() + " of entity: " + entity.name() + " in databaseContext " + this);
										
										final Object fromVal = dbSnapshot.objectForKey(key), toVal = newRow.objectForKey(key);
										_logger.error("fromVal equals toVal? " + ((fromVal == null) ? (toVal == null) : fromVal.equals(toVal)));
										_logger.error("FromVal = '" + fromVal + "'" + ((fromVal == null) ? "" : " (" + fromVal.getClass().getName() + ")") + " ToVal = '" + toVal + "'" + ((toVal == null) ? "" : " (" + toVal.getClass().getName() + ")"));
									}
							}
						}
					}
				}
				
				throw e;
			}
			catch (EOGeneralAdaptorException saveException)
			{
				if (curTry >= _MAX_SAVE_TRIES) {
					// Give up and revert the changes.
					_logger.error("Attempt to save " + toString() + " still failed after " + curTry + " tries. Giving up...");
					super.revert();
					
					throw saveException;
				}
				
				_logger.error("Exception while saving changes to " + toString() + ": " + saveException, saveException);
				
				if (isOptimisticLockingFailure(saveException))
					switch (_lockConflictResolutionMethod) {
					case LAST_WRITE_WINS:
						handleOptimisticLockingFailureByLastWriteWins(saveException);
						break;

					case REFAULT:
					default:
						handleOptimisticLockingFailureByRefaulting(saveException);
						break;
					}
				else
					// Wait a second before retrying

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {}

				_logger.warn("Attempting to save " + toString() + " again...");
			} catch (NullPointerException e) {
				// Log error information on cooperating stores
				_logger.error("ERROR while saving changes: " + e, e);
				final EOObjectStoreCoordinator rootStore = (EOObjectStoreCoordinator)rootObjectStore();
				Collection cooperatingStores = rootStore.cooperatingObjectStores();
				for (Iterator i = cooperatingStores.iterator(); i.hasNext();) {
					final EOCooperatingObjectStore aStore = (EOCooperatingObjectStore)i.next();
					if (!(aStore instanceof EODatabaseContext)) {
						_logger.error("MDSConflictResolvingEditingContext.saveChanges(): " +
								"Cooperating object store returned by rootObjectStore is not of type EODatabaseContext object, " +
								"but of " + aStore.getClass().getName() + ". Skipping debug info for this store...");
						continue;
					}
					final NSDictionary dbOperationsByGlobalID = EOAccessPackageAccessor.dbOperationsByGlobalIDForDatabaseContext((EODatabaseContext)aStore);
					for (Enumeration gids = dbOperationsByGlobalID.keyEnumerator(); gids.hasMoreElements();) {
						final EOGlobalID gid = (EOGlobalID)gids.nextElement();
						final EODatabaseOperation dbOp = (EODatabaseOperation)dbOperationsByGlobalID.objectForKey(gid);
						final EOEntity entity = dbOp.entity();
						final NSArray keys = EOAccessPackageAccessor.dbSnapshotKeysForEntity(entity);
						final NSDictionary dbSnapshot = dbOp.dbSnapshot();
						final NSDictionary newRow = dbOp.newRow();
						_logger.warn("MDSConflictResolvingEditingContext.saveChanges(): " +
								"dbOp = " + dbOp + " dbSnapshot = " + dbSnapshot +
								" newRow = " + newRow + " dbOp.databaseOperator = " + dbOp.databaseOperator() +
								" entity.hasNonUpdatabaseAttributes = " + EOAccessPackageAccessor.entityHasNonUpdateableAttributes(entity));
						for (int i2 = keys.count() - 1; i2 >= 0; i2--) {
							final String key = (String)keys.objectAtIndex(i2);
							final EOAttribute att = entity.attributeNamed(key);
							_logger.warn("  att = " + att + ((att == null) ? ("") : (" att._isNonUpdateable = " + att._isNonUpdateable())) +
									" dbSnapshot[" + key + "] = " + dbSnapshot.objectForKey(key) +
									" newRow[" + key + "] = " + newRow.objectForKey(key));
						}
					}
				}
				throw e;
			}
		}
	}

	// Matches the failure type in the exception's user info against hard-coded strings.
    public boolean isOptimisticLockingFailure(EOGeneralAdaptorException exceptionWhileSaving)
    {
        final NSDictionary exceptionInfo = exceptionWhileSaving.userInfo();

		final Object failureType = (exceptionInfo != null) ? exceptionInfo.objectForKey("EOAdaptorFailureKey") : null;

		if (failureType != null && failureType.equals("EOAdaptorOptimisticLockingFailure"))
		{
			return true;
		}
		
        return false;
	}

	/**
	 * Handles the conflict by refaulting (refreshing the in-memory version of) the object which this context was attempting to
	 * save. Thus, the latest version of the object is inserted in this context's object graph.
	 * 
	 * @param lockingException contains information regarding the operation that caused the locking failure in the database.
	 */
	public void handleOptimisticLockingFailureByRefaulting(EOGeneralAdaptorException lockingException)
	{
		final NSDictionary info = lockingException.userInfo();
		final EOAdaptorOperation adaptorOperation = (EOAdaptorOperation)info.objectForKey("EOFailedAdaptorOperationKey");
		final int operationType = adaptorOperation.adaptorOperator();
		final EODatabaseOperation dbOperation = (EODatabaseOperation)info.objectForKey("EOFailedDatabaseOperationKey");
		final EOEnterpriseObject failedEO = dbOperation.object();

		switch (operationType)
		{
			// Update operation: another context updated the row, so refresh
			// our copy to include the other context's changes.

			case EOAdaptorOperation.AdaptorUpdateOperator:
				failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
				break;

			default:
				throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
		}
	}

	/**
	 * Handles the conflict by refaulting the object which this context was attempting to save and reapplying the values
	 * of the failed save to it, so that this context's changes win on the next save attempt.
	 * 
	 * @param lockingException EOGeneralAdaptorException object that resulted from the locking failure and from which the
	 * values of the failed save are taken.
	 */
	public void handleOptimisticLockingFailureByLastWriteWins(EOGeneralAdaptorException lockingException)
	{
		final NSDictionary info = lockingException.userInfo();
		final EOAdaptorOperation adaptorOperation = (EOAdaptorOperation)info.objectForKey("EOFailedAdaptorOperationKey");
		final int operationType = adaptorOperation.adaptorOperator();
		final EODatabaseOperation dbOperation = (EODatabaseOperation)info.objectForKey("EOFailedDatabaseOperationKey");
		final EOEnterpriseObject failedEO = dbOperation.object();

		// valuesInFailedSave is a dictionary containing the attribute
		// values that we tried to write to the database at the time
		// the locking failure occurred.
		final NSDictionary valuesInFailedSave = adaptorOperation.changedValues();

		NSLog.out.appendln("valuesInFailedSave: " + valuesInFailedSave);

		switch (operationType) {

		// Update operation: another context updated the row. Refault the
		// object and reapply our changes so the next save attempt writes
		// them over the other context's changes.

		case EOAdaptorOperation.AdaptorUpdateOperator:
			failedEO.editingContext().invalidateObjectsWithGlobalIDs(new NSArray(super.globalIDForObject(failedEO)));
			failedEO.reapplyChangesFromDictionary(valuesInFailedSave);
			return;
		}

		_logger.warn("Can't recover from conflict during operation " + adaptorOperation);
		throw new NSForwardException(lockingException, "Unknown adaptorOperator " + operationType + " in optimistic locking exception.");
	}
}
