/*
 * Base record that lets subclasses declare unstored attribute keys, meaning values derived in code
 * rather than held in the snapshot. Those keys are added to attributeKeys and routed to
 * valueForKey or takeValueForKey instead of stored storage. They are also pulled out of snapshots
 * and applied before the superclass applies the rest. For every other key, takeStoredValueForKey
 * turns enterprise objects, and arrays of them, into instances in this record's editing context
 * before storing.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol._EOCheapCopyMutableArray;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXGenericRecord;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSGenericRecord extends ERXGenericRecord {
  private static Logger _logger = LoggerUtils.getLogger(MDSGenericRecord.class);

	@Override
	public void updateFromSnapshot(NSDictionary snapshot) {
		//Without unstored keys the snapshot can be passed on as is.
		NSArray unstoredKeys = unstoredAttributeKeys();
		// An identity comparison with EmptyArray. A subclass that returns some other empty array
		// takes the else branch, which copies the snapshot and removes nothing.
		if (unstoredKeys == NSArray.EmptyArray) {
            super.updateFromSnapshot(snapshot);
        }
		else {
			NSMutableDictionary dict = snapshot.mutableClone();

			Enumeration objEnum = unstoredKeys.objectEnumerator();
			while (objEnum.hasMoreElements()) {
				String key = (String) objEnum.nextElement();
				// Removing the key from the copy keeps the superclass from applying it. The value
				// goes through takeValueForKey instead, before the remaining keys are applied.
				Object value = dict.removeObjectForKey(key);
				_logger.debug("MDSGenericRecord.updateFromSnapshot(): using takeValueForKey() for key '" + key + "': ");
				takeValueForKey(value, key);
			}

			_logger.debug("MDSGenericRecord.updateFromSnapshot(): Calling super with snapshot keys: " + dict.allKeys());
			super.updateFromSnapshot(dict);
		}
	}

	//This is for the updateFromSnapshot() stuff to gather and restore derived non-stored attributes.
	public NSArray unstoredAttributeKeys() {
		return NSArray.EmptyArray;
	}

	@Override
	public NSArray attributeKeys() {
		// Works on a copy so the superclass's key array is left unchanged.
		NSMutableArray keys = super.attributeKeys().mutableClone();
		keys.addObjectsFromArray(unstoredAttributeKeys());
		return keys;
	}

	@Override
	public Object storedValueForKey(String key) {
	        Object object = null;
	        if (unstoredAttributeKeys().containsObject(key)) {
	                object = valueForKey(key);
	        } else {
			object = super.storedValueForKey(key);
		}
		return object;
	}

	@Override
	public void takeStoredValueForKey(Object value, String key) {
	        if (unstoredAttributeKeys().containsObject(key)) {
	                takeValueForKey(value, key);
		} else {
			//Values may belong to other editing contexts.  Make sure they get local instances instead!
	                if (editingContext() != null  && value != null) {
	                        // An enterprise object that already sits in an editing context is
	                        // swapped for its local instance. One with no context is stored as is.
	                        if (value instanceof EOEnterpriseObject && ((EOEnterpriseObject)value).editingContext() != null) {
	                                value = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)value);
	                        }
	                        else if (value instanceof NSArray &&
	                                 !(value instanceof _EOCheapCopyMutableArray)
	                        ){
	                                NSMutableArray localArray = new NSMutableArray(((NSArray)value).count());
	                                Enumeration eoEnum = ((NSArray) value).objectEnumerator();
	                                while (eoEnum.hasMoreElements()) {
	                                        Object anObject = eoEnum.nextElement();
	                                        if (anObject instanceof EOEnterpriseObject) anObject = MDSUtils.localInstanceOfObject(editingContext(), (EOEnterpriseObject)anObject);
	                                        localArray.addObject(anObject);
	                                }
	                                value = localArray;
	                        }
	                }
	                super.takeStoredValueForKey(value, key);
	        }
	}

    @SuppressWarnings("unchecked")
    protected <T> T storedObjectForKey(String code){
        return (T)this.storedValueForKey(code);
    }
}
