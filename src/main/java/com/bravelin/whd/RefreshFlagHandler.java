/*
 * Keeps application instances in step through one database counter row per subscriber. Writers
 * bump the RefreshFlag counter for a subscriber. refreshForSubscriberId compares the database
 * counter with this instance's cached copy, and when they differ it stores the new value and calls
 * performRefresh on the weakly held listeners registered for that subscriber or for no subscriber.
 * Every public method except _showDebug is synchronized on the class, which guards the shared
 * listener list and counter cache. Database work runs in temporary editing contexts created on an
 * object store coordinator.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class RefreshFlagHandler {

	// PUBLIC INTERFACE

	public static final boolean INCLUDE_THIS_INSTANCE = true;
	public static final boolean OTHER_INSTANCES_ONLY = false;

	/**
	 * Listeners are held only weakly, so registering one does not keep it alive. A listener
	 * already present, compared by identity, is ignored and keeps its first subscriberId and
	 * description. A null subscriberId means the listener is notified for every subscriber.
	 */
	public static synchronized void addToRefreshFlagListeners(String desc, RefreshFlagListener listener, Number subscriberId) {
		String listenerStr = listener.toString();
		if (listenerStr.length() > 50)
			listenerStr = listenerStr.substring(0, 50) + "...";
		_logger.debug("Adding RefreshFlagListener: " + listenerStr);
		if (!_refreshListenersContainsObject(listener)) {
			_RefreshFlagListenerDescriptor descriptor = new _RefreshFlagListenerDescriptor();
			descriptor.listenerRef = new WeakReference(listener);
			descriptor.subscriberId = subscriberId;
			_logger.debug("New listenener's subscriberId = " + descriptor.subscriberId);
			descriptor.desc = desc;
			_refreshListeners.addObject(descriptor);
		} else {
			_logger.debug("  Listener was already added; ignoring.");
		}
	}

	/**
	 * The subscriber is read through key-value coding. An object with no "subscriber" key, or with
	 * a null subscriber, is reported as an IllegalArgumentException rather than skipped.
	 */
	public static synchronized void updateRefreshFlagForSubscriberRelationship(EOEnterpriseObject eo,
			final boolean includeThisInstance) {
		// Get the subscriber object
		Subscriber subscriber = null;
		try {
			subscriber = (Subscriber) eo.valueForKey("subscriber");
		} catch (NSKeyValueCoding.UnknownKeyException e) {
			// Object has no .subscriber or .subscriberId property
			throw new IllegalArgumentException("INTERNAL ERROR: Object has no subscriber or subscriberId property: "
					+ eo);
		}
		if (subscriber == null)
			throw new IllegalArgumentException("INTERNAL ERROR: Object has null subscriber: " + eo);
		updateRefreshFlagForSubscriber(subscriber, includeThisInstance);
	}

	public static synchronized void updateRefreshFlagForSubscriber(final Subscriber subscriber) {
		// Defaults to OTHER_INSTANCES_ONLY, so this instance's listeners are not notified by the
		// change.
		updateRefreshFlagForSubscriber(subscriber, false);
	}

	public static synchronized void updateRefreshFlagForSubscriber(final Subscriber subscriber,
			final boolean includeThisInstance) {
		if (subscriber == null) {
			_logger.error("INTERNAL ERROR: Attempt to update refresh flag with null subscriber.");
			throw new RuntimeException("INTERNAL ERROR: Attempt to update refresh flag with null subscriber.");
		}
		// The cast requires the subscriber's root object store to be an EOObjectStoreCoordinator;
		// the temporary context is created on it.
		EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) subscriber.editingContext().rootObjectStore();
		try {
			TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
				public void executeWithEditingContext(EOEditingContext ec) throws Throwable {

					RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(ec, subscriber.id());

					int newRefreshCounter = dbRefreshFlag.refreshCounter().intValue();
					// The counter wraps around: 100000 becomes 100001, which exceeds the maximum,
					// so 0 is stored instead. Readers only test for inequality, so the wrap still
					// signals a change.
					newRefreshCounter++;
					if (newRefreshCounter > _MAX_REFRESH_COUNTER)
						newRefreshCounter = 0;
					dbRefreshFlag.setRefreshCounter(new Integer(newRefreshCounter));

					// Update cache: proactively set it to indicate that this
					// instance changed the data (even though we haven't yet
					// attempted to save it).
					if (!includeThisInstance) {
						// Because the cache now matches the database value, this instance's next
						// refreshForSubscriberId sees no difference and skips its own listeners.
						_setAppRefreshCounterForSubscriberId(new Integer(newRefreshCounter), subscriber.id());
					}

					_logger.debug("UPDATING REFRESH FLAG for subscriber " + subscriber + " (new counter = "
							+ newRefreshCounter + ")...");
					try {
						// A failed save is logged and not rethrown, so callers see no error.
						ec.saveChanges();
					} catch (Exception e) {
						_logger.error("Error while attempting to update refresh flag for subscriber " + subscriber
								+ " to " + newRefreshCounter + " (ignored): " + e);
					}
				}
			});
		} catch (Throwable t) {
			// Anything thrown inside the temporary context is logged here. Apart from the
			// null-subscriber check, this method never propagates failures.
			_logger.error("Error while attempting to update refresh flag for subscriber " + subscriber + ": " + t, t);
		}
	}

	/**
	 * Each subscriber is bumped with includeThisInstance true, so this instance's listeners are
	 * also notified on its next check. Calling the synchronized updater from here re-enters the
	 * class lock, which Java allows.
	 */
	public static synchronized void updateRefreshFlagForAllSubscribers(final EOObjectStoreCoordinator osc) {
		try {
			TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
				public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
					NSArray subscribers = EOUtilities.objectsForEntityNamed(ec, "Subscriber");

					Enumeration subEnum = subscribers.objectEnumerator();
					while (subEnum.hasMoreElements()) {
						Subscriber aSubscriber = (Subscriber) subEnum.nextElement();
						updateRefreshFlagForSubscriber(aSubscriber, true);
					}
				}
			});
		} catch (Throwable t) {
			_logger.error("Error while attempting to update refresh flag for all subscribers: " + t, t);
		}
	}

	public static synchronized void refreshForSubscriberId(EOObjectStoreCoordinator osc, final Number subscriberId) {
		// Holders let the anonymous client pass results out, since it can only capture final
		// locals.
		final ObjectWrapper<Number> dbRefreshCounterHolder = new ObjectWrapper<Number>(null);
		final ObjectWrapper<Boolean> skipRefreshHolder = new ObjectWrapper<Boolean>(null);

		// Get the refresh flag value in the db. If there's a problem
		// (such as the table not existing), log an error and skip the refresh.
		try {
			TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
				public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
					_logger.debug("Getting refresh flag for subscriber " + subscriberId + "...");
					RefreshFlag dbRefreshFlag = _getDatabaseRefreshFlag(ec, subscriberId);
					dbRefreshCounterHolder.setObject(dbRefreshFlag.refreshCounter());
				}
			});
		} catch (Throwable t) {
			_logger.error("Error while attempting to get refresh flag for subscriber " + subscriberId + ": " + t, t);
			// A failed read, such as a missing table, only logs the error and skips this round;
			// the cache and listeners are left unchanged.
			skipRefreshHolder.setObject(Boolean.TRUE);
		}

		if (Boolean.TRUE.equals(skipRefreshHolder.object()))
			return;

		// Get the app wide value of the flag
		Number appRefreshCounter = _getAppRefreshCounterForSubscriberId(subscriberId);
		_logger.debug("  app counter = " + appRefreshCounter + " db counter = " + dbRefreshCounterHolder);

		if (!appRefreshCounter.equals(dbRefreshCounterHolder.object())) {
			_logger.debug("Refresh flag has been updated. Counter changed from " + appRefreshCounter + " to "
					+ dbRefreshCounterHolder + ".");
			_setAppRefreshCounterForSubscriberId(dbRefreshCounterHolder.object(), subscriberId);
			_notifyListeners(subscriberId);
		}
	}

	// PRIVATE INTERFACE

	// This maintains a list of the users of the Refresh Flag mechanism.
	// Each object maintains the weak ref to the listener, along with an
	// optional subscriberId to which the listener has been assigned
	private static NSMutableArray _refreshListeners = new NSMutableArray();
	/**
	 * Maps a subscriberId to the last counter this instance read or wrote; a missing entry counts
	 * as 0.
	 */
	private static NSMutableDictionary _refreshCounterCache = new NSMutableDictionary();
	private static final int _MAX_REFRESH_COUNTER = 100000;
	private static Logger _logger = LoggerUtils.getLogger(RefreshFlagHandler.class);

	/**
	 * Registration record for one listener. Its weak reference can be cleared by garbage
	 * collection, and _notifyListeners prunes such records.
	 */
	private static class _RefreshFlagListenerDescriptor {
		public WeakReference listenerRef; // references a RefreshFlagListener
		public Number subscriberId;
		public String desc;

		public _RefreshFlagListenerDescriptor() {
			super();
		}

		@Override
		public String toString() {
			// After the listener is collected, get() returns null and this prints "null".
			String listenerStr = "" + listenerRef.get();
			if (listenerStr.length() > 50)
				listenerStr = listenerStr.substring(0, 50) + "...";
			return "Listener: " + desc + " Subscriber: " + subscriberId + " (" + listenerStr + ")";
		}
	}

	private static boolean _refreshListenersContainsObject(RefreshFlagListener listener) {
		boolean found = false;
		Enumeration objEnum = _refreshListeners.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			_RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor) objEnum.nextElement();
			// Identity comparison: a cleared reference yields null and never matches the non-null
			// listener being registered.
			if ((RefreshFlagListener) descriptor.listenerRef.get() == listener) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static void _notifyListeners(Number subscriberId) {
		_logger.debug("RefreshFlagHandler._notifyListeners()...");

		// Iterate the listeners. Call their performRefresh() method
		// if they are watching for this subscriberId (or if they didn't specify
		// an id)
		Enumeration objEnum = new NSArray(_refreshListeners).objectEnumerator();
		// The loop walks a copy of the list, so removing cleared descriptors from
		// _refreshListeners inside it does not disturb the enumeration.
		while (objEnum.hasMoreElements()) {
			_RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor) objEnum.nextElement();
			RefreshFlagListener listener = null;
			if (descriptor != null && descriptor.listenerRef != null) {
				listener = (RefreshFlagListener) descriptor.listenerRef.get();
			}
			if (listener == null) {
				if (_logger.isDebugEnabled())
					_logger.debug("  Found listener that has been garbage collected. Removing from listener list.");
				if (descriptor != null)
					_refreshListeners.removeObject(descriptor);
				continue;
			}// if

			if (_logger.isDebugEnabled())
				_logger.debug("  Checking listener descriptor: " + descriptor);

			// Does the subscriber of the listener match this RefreshFlag's
			// subscriberId or does the listener not have a subscriberId?
			boolean subscriberMatches = ((descriptor.subscriberId == null) || descriptor.subscriberId
					.equals(subscriberId)) ? true : false;
			if (subscriberMatches) {
				// Listeners run synchronously while the class lock is held by the public caller.
				listener.performRefresh();
			}
		}
	}

	/**
	 * Fetches with refreshesRefetchedObjects so that a cached snapshot cannot hide another
	 * instance's newer counter. When no row exists for the subscriber, one is created and saved at
	 * once.
	 */
	private static RefreshFlag _getDatabaseRefreshFlag(EOEditingContext ec, Number subscriberId) {
		RefreshFlag refreshFlag = null;

		// Okay to make a setRefreshesRefetchedObjects on a fresh editingContext
		String entityName = "RefreshFlag";
		EOFetchSpecification fetchSpec = new EOFetchSpecification(entityName, EOQualifier
				.qualifierWithQualifierFormat("subscriberId = " + subscriberId, null), null);
		fetchSpec.setRefreshesRefetchedObjects(true);
		NSArray refreshFlagArray = ec.objectsWithFetchSpecification(fetchSpec);

		if (refreshFlagArray == null || refreshFlagArray.count() == 0) {
			refreshFlag = (RefreshFlag) EOUtilities.createAndInsertInstance(ec, "RefreshFlag");
			refreshFlag.setSubscriberId(subscriberId);
			// Saving the new row here means it already exists before the caller changes the
			// counter and saves again.
			ec.saveChanges();
		} else {
			refreshFlag = (RefreshFlag) refreshFlagArray.objectAtIndex(0);
		}

		return refreshFlag;
	}

	private static void _setAppRefreshCounterForSubscriberId(Number count, Number subscriberId) {
		_refreshCounterCache.setObjectForKey(count, subscriberId);
	}

	private static Number _getAppRefreshCounterForSubscriberId(Number subscriberId) {
		Number counter = (Number) _refreshCounterCache.objectForKey(subscriberId);
		if (counter == null)
			counter = new Integer(0);
		return counter;
	}

	// Debugging
	public static void _showDebug(Number subscriberId) {
		// Lists every registered descriptor with its index, cleared ones included, since nothing
		// is pruned here.
		_logger.debug("  " + _refreshListeners.count() + " listeners have been registered:");
		Enumeration objEnum = _refreshListeners.objectEnumerator();
		int i = 0;
		while (objEnum.hasMoreElements()) {
			_RefreshFlagListenerDescriptor descriptor = (_RefreshFlagListenerDescriptor) objEnum.nextElement();
			_logger.debug("  " + i++ + ": " + descriptor);
		}
	}

}
