/* Stand-in for WebObjects' EOAccess EODatabaseOperation (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/** What a save does to one object: insert, update or delete, with its new row and the last known row. */
public class EODatabaseOperation {
	public static final int DatabaseNothingOperator = 0;
	public static final int DatabaseInsertOperator = 1;
	public static final int DatabaseUpdateOperator = 2;
	public static final int DatabaseDeleteOperator = 3;

	private final EOGlobalID _gid;
	private final EOEnterpriseObject _object;
	private final EOEntity _entity;
	private int _operator;
	private NSDictionary _dbSnapshot;
	private NSDictionary _newRow;
	private final NSMutableArray<EOAdaptorOperation> _adaptorOperations = new NSMutableArray<EOAdaptorOperation>();

	public EODatabaseOperation(EOGlobalID gid, EOEnterpriseObject object, EOEntity entity) {
		_gid = gid;
		_object = object;
		_entity = entity;
	}

	public EOGlobalID globalID() {
		return _gid;
	}

	public EOEnterpriseObject object() {
		return _object;
	}

	public EOEntity entity() {
		return _entity;
	}

	public int databaseOperator() {
		return _operator;
	}

	public void setDatabaseOperator(int operator) {
		_operator = operator;
	}

	public NSDictionary dbSnapshot() {
		return _dbSnapshot == null ? NSDictionary.EmptyDictionary : _dbSnapshot;
	}

	public void setDBSnapshot(NSDictionary snapshot) {
		_dbSnapshot = snapshot;
	}

	public NSDictionary newRow() {
		return _newRow;
	}

	public void setNewRow(NSDictionary row) {
		_newRow = row;
	}

	public NSArray<EOAdaptorOperation> adaptorOperations() {
		return _adaptorOperations;
	}

	public void addAdaptorOperation(EOAdaptorOperation op) {
		_adaptorOperations.addObject(op);
	}

	/** The values of the new row that differ from the last known row. */
	public NSDictionary rowDiffs() {
		return EODatabaseContext._rowDiffs(_dbSnapshot, _newRow);
	}

	public String toString() {
		String[] names = { "nothing", "insert", "update", "delete" };
		return "<EODatabaseOperation " + (_operator >= 0 && _operator < names.length ? names[_operator] : String.valueOf(_operator)) + " " + _gid + " " + (_entity == null ? null : _entity.name()) + ">";
	}
}
