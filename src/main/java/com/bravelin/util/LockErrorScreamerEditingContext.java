package com.bravelin.util;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXEC;

import org.apache.log4j.Logger;

/**
 * An editing context that logs an error, with the stack trace of the caller, whenever it is
 * fetched into, changed, saved or reverted by a thread that has not locked it (a thread handling a
 * request has it locked for the request, see ERXEC). Such unlocked use works by chance and breaks
 * under load, so it must be found. The work itself goes on as usual.
 */
public class LockErrorScreamerEditingContext extends ERXEC {
	private static Logger _logger = LoggerUtils.getLogger(LockErrorScreamerEditingContext.class);

	/** The thread holding the lock, and how many times it locked (guarded by _lockInfo). */
	private final Object _lockInfo = new Object();
	private Thread _lockOwner;
	private int _lockCount;

	/** Uses the default parent object store. */
	public LockErrorScreamerEditingContext() {
		super();
	}

	/** eoStore becomes the parent object store (a coordinator or another editing context). */
	public LockErrorScreamerEditingContext(EOObjectStore eoStore) {
		super(eoStore);
	}

	@Override
	public void lock() {
		super.lock();
		if (_lockInfo == null) {
			return; // still being constructed
		}
		synchronized (_lockInfo) {
			_lockOwner = Thread.currentThread();
			_lockCount++;
		}
	}

	@Override
	public void unlock() {
		if (_lockInfo == null) {
			super.unlock();
			return;
		}
		synchronized (_lockInfo) {
			if (_lockOwner == Thread.currentThread() && _lockCount > 0) {
				_lockCount--;
				if (_lockCount == 0) {
					_lockOwner = null;
				}
			}
		}
		super.unlock();
	}

	/** True when the current thread holds this context's lock. */
	protected boolean isLockedByCurrentThread() {
		synchronized (_lockInfo) {
			return _lockOwner == Thread.currentThread() && _lockCount > 0;
		}
	}

	/** Logs an error with the caller's stack trace when the current thread holds no lock (after the lock for its request, if any). */
	protected void screamIfNotLocked(String operation) {
		autoLock();
		if (_lockInfo != null && !isLockedByCurrentThread()) {
			_logger.error(operation + " on " + this + " without a lock held by thread '" + Thread.currentThread().getName() + "'",
					new IllegalStateException("Editing context used without a lock"));
		}
	}

	@Override
	public void saveChanges() {
		screamIfNotLocked("saveChanges()");
		super.saveChanges();
	}

	@Override
	public void revert() {
		screamIfNotLocked("revert()");
		super.revert();
	}

	@Override
	public void insertObject(EOEnterpriseObject object) {
		screamIfNotLocked("insertObject()");
		super.insertObject(object);
	}

	@Override
	public void deleteObject(EOEnterpriseObject object) {
		screamIfNotLocked("deleteObject()");
		super.deleteObject(object);
	}

	@Override
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
		screamIfNotLocked("objectsWithFetchSpecification()");
		return super.objectsWithFetchSpecification(fetchSpecification);
	}

	@Override
	public void dispose() {
		synchronized (_lockInfo) {
			_lockOwner = null;
			_lockCount = 0;
		}
		super.dispose();
	}
}
