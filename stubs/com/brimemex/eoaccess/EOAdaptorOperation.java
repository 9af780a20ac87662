/* Stand-in for WebObjects' EOAccess EOAdaptorOperation (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** One row operation for an adaptor channel: insert, update or delete, with its values and qualifier. */
public class EOAdaptorOperation {
	public static final int AdaptorLockOperator = 0;
	public static final int AdaptorInsertOperator = 1;
	public static final int AdaptorUpdateOperator = 2;
	public static final int AdaptorDeleteOperator = 3;
	public static final int AdaptorStoredProcedureOperator = 4;

	private final EOEntity _entity;
	private int _operator;
	private NSDictionary _changedValues;
	private EOQualifier _qualifier;
	private NSArray _attributes;
	private Throwable _exception;

	public EOAdaptorOperation(EOEntity entity) {
		_entity = entity;
	}

	public EOEntity entity() {
		return _entity;
	}

	public int adaptorOperator() {
		return _operator;
	}

	public void setAdaptorOperator(int operator) {
		_operator = operator;
	}

	public NSDictionary changedValues() {
		return _changedValues;
	}

	public void setChangedValues(NSDictionary values) {
		_changedValues = values;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public void setQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public NSArray attributes() {
		return _attributes;
	}

	public void setAttributes(NSArray attributes) {
		_attributes = attributes;
	}

	public Throwable exception() {
		return _exception;
	}

	public void setException(Throwable exception) {
		_exception = exception;
	}

	public String toString() {
		String[] names = { "lock", "insert", "update", "delete", "storedProcedure" };
		return "<EOAdaptorOperation " + (_operator >= 0 && _operator < names.length ? names[_operator] : String.valueOf(_operator)) + " " + (_entity == null ? null : _entity.name()) + " values=" + _changedValues + " qualifier=" + _qualifier + ">";
	}
}
