/* Stand-in for WebObjects' EOAccess EOAdaptorChannel (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Runs SQL expressions on the connection of its adaptor context and reads their rows; also the
 * row operations (select, insert, update, delete) built from the expression factory, the new
 * primary keys, and the description of existing tables.
 */
public abstract class EOAdaptorChannel {
	private final EOAdaptorContext _context;

	public EOAdaptorChannel(EOAdaptorContext context) {
		_context = context;
	}

	public EOAdaptorContext adaptorContext() {
		return _context;
	}

	public abstract void openChannel();

	public abstract void closeChannel();

	public abstract boolean isOpen();

	/** Runs the statement with its bind variables; a SELECT leaves its rows to fetchRow. */
	public abstract void evaluateExpression(EOSQLExpression expression);

	/** The next row of the current fetch (keys: names of the attributes to fetch), or null at the end. */
	public abstract NSMutableDictionary fetchRow();

	public abstract void cancelFetch();

	public abstract boolean isFetchInProgress();

	public abstract void setAttributesToFetch(NSArray attributes);

	public abstract NSArray attributesToFetch();

	public abstract NSArray describeResults();

	/** Rows changed by the last statement that changed rows. */
	public abstract int _rowsAffected();

	public abstract NSArray describeTableNames();

	public abstract EOModel describeModelWithTableNames(NSArray tableNames);

	public abstract NSArray primaryKeysForNewRowsWithEntity(int count, EOEntity entity);

	public NSDictionary primaryKeyForNewRowWithEntity(EOEntity entity) {
		NSArray keys = primaryKeysForNewRowsWithEntity(1, entity);
		return keys == null || keys.count() == 0 ? null : (NSDictionary) keys.objectAtIndex(0);
	}

	protected EOSQLExpressionFactory _expressionFactory() {
		return _context.adaptor().expressionFactory();
	}

	public void selectAttributes(NSArray attributes, EOFetchSpecification fetchSpecification, boolean lock, EOEntity entity) {
		EOSQLExpression expr = _expressionFactory().selectStatementForAttributes(attributes, lock, fetchSpecification, entity);
		setAttributesToFetch(attributes);
		evaluateExpression(expr);
		setAttributesToFetch(attributes);
	}

	public void insertRow(NSDictionary row, EOEntity entity) {
		EOSQLExpression expr = _expressionFactory().insertStatementForRow(row, entity);
		evaluateExpression(expr);
		if (_rowsAffected() != 1)
			throw new EOGeneralAdaptorException("Insert into " + entity.externalName() + " changed " + _rowsAffected() + " rows");
	}

	public int updateValuesInRowsDescribedByQualifier(NSDictionary row, EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression expr = _expressionFactory().updateStatementForRow(row, qualifier, entity);
		evaluateExpression(expr);
		return _rowsAffected();
	}

	public void updateValuesInRowDescribedByQualifier(NSDictionary row, EOQualifier qualifier, EOEntity entity) {
		int count = updateValuesInRowsDescribedByQualifier(row, qualifier, entity);
		if (count != 1)
			throw new EOGeneralAdaptorException("Update of " + entity.externalName() + " changed " + count + " rows instead of one");
	}

	public int deleteRowsDescribedByQualifier(EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression expr = _expressionFactory().deleteStatementWithQualifier(qualifier, entity);
		evaluateExpression(expr);
		return _rowsAffected();
	}

	public void deleteRowDescribedByQualifier(EOQualifier qualifier, EOEntity entity) {
		int count = deleteRowsDescribedByQualifier(qualifier, entity);
		if (count != 1)
			throw new EOGeneralAdaptorException("Delete from " + entity.externalName() + " changed " + count + " rows instead of one");
	}

	/** Performs one operation; an update or delete that finds no row is an optimistic locking failure. */
	public void performAdaptorOperation(EOAdaptorOperation op) {
		switch (op.adaptorOperator()) {
		case EOAdaptorOperation.AdaptorInsertOperator:
			insertRow(op.changedValues(), op.entity());
			break;
		case EOAdaptorOperation.AdaptorUpdateOperator: {
			int count = updateValuesInRowsDescribedByQualifier(op.changedValues(), op.qualifier(), op.entity());
			if (count != 1)
				throw _lockingFailure(op, "Update of " + op.entity().name() + " found " + count + " rows for " + op.qualifier());
			break;
		}
		case EOAdaptorOperation.AdaptorDeleteOperator: {
			int count = deleteRowsDescribedByQualifier(op.qualifier(), op.entity());
			if (count != 1)
				throw _lockingFailure(op, "Delete from " + op.entity().name() + " found " + count + " rows for " + op.qualifier());
			break;
		}
		case EOAdaptorOperation.AdaptorLockOperator: {
			NSArray attrs = op.entity().primaryKeyAttributes();
			selectAttributes(attrs, new EOFetchSpecification(op.entity().name(), op.qualifier(), null), true, op.entity());
			NSDictionary row = fetchRow();
			cancelFetch();
			if (row == null)
				throw _lockingFailure(op, "Lock of " + op.entity().name() + " found no row for " + op.qualifier());
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported adaptor operator " + op.adaptorOperator());
		}
	}

	private EOGeneralAdaptorException _lockingFailure(EOAdaptorOperation op, String message) {
		NSMutableDictionary info = new NSMutableDictionary();
		info.setObjectForKey(EOGeneralAdaptorException.AdaptorOptimisticLockingFailure, EOGeneralAdaptorException.AdaptorFailureKey);
		info.setObjectForKey(op, EOGeneralAdaptorException.FailedAdaptorOperationKey);
		return new EOGeneralAdaptorException(message, info);
	}

	public void performAdaptorOperations(NSArray operations) {
		for (int i = 0; i < operations.count(); i++) {
			EOAdaptorOperation op = (EOAdaptorOperation) operations.objectAtIndex(i);
			try {
				performAdaptorOperation(op);
			} catch (RuntimeException e) {
				op.setException(e);
				throw e;
			}
		}
	}
}
