/*
 * Wraps seven EOEditingContext operations (insert, invalidate by global IDs, invalidate all,
 * fetch, refault, save and revert) so that each takes the context's lock, delegates to the
 * superclass and releases the lock in a finally block. Callers of these methods need not lock the
 * context themselves; other inherited operations are not wrapped.
 */
package com.bravelin.util;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;

// Editing context that locks itself around each of these operations
public class MDSAutoLockingEditingContext extends EOEditingContext {

    public MDSAutoLockingEditingContext() {
    }

    /**
     * Passes the given object store to the superclass as this context's parent store.
     */
    public MDSAutoLockingEditingContext(EOObjectStore eoStore) {
        super(eoStore);
    }

    public void insertObject(EOEnterpriseObject object) {
        // Locking before the try means unlock runs only once the lock has been taken, and still
        // runs if the superclass call throws.
        lock();
        try {
            super.insertObject(object);
        } finally {
            unlock();
        }
    }
    public void invalidateObjectsWithGlobalIDs(NSArray array) {
        lock();
        try {
            super.invalidateObjectsWithGlobalIDs(array);
        } finally {
            unlock();
        }
    }
    public void invalidateAllObjects() {
        lock();
        try {
            super.invalidateAllObjects();
        } finally {
            unlock();
        }
    }
    public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchSpecification) {
        NSArray results;
        lock();
        try {
            // The result is held in a local so it can be returned after the finally block has
            // released the lock.
            results = super.objectsWithFetchSpecification(fetchSpecification);
        } finally {
            unlock();
        }
        return results; 
    }
    public void refaultAllObjects() {
        lock();
        try {
            super.refaultAllObjects();
        } finally {
            unlock();
        }
    }
    public void saveChanges() {
        lock();
        try {
            super.saveChanges();
        } finally {
            unlock();
        }
    }
    public void revert() {
        lock();
        try {
            super.revert();
        } finally {
            unlock();
        }
    }
}
