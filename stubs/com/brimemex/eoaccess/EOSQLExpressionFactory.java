/* Stand-in for WebObjects' EOAccess EOSQLExpressionFactory (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.lang.reflect.Constructor;

import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** Makes SQL expressions of the adaptor's expression class. */
public class EOSQLExpressionFactory {
	private final EOAdaptor _adaptor;

	public EOSQLExpressionFactory(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public Class expressionClass() {
		Class c = _adaptor == null ? null : _adaptor.expressionClass();
		return c == null ? EOSQLExpression.class : c;
	}

	public EOSQLExpression createExpressionWithEntity(EOEntity entity) {
		Class c = expressionClass();
		try {
			Constructor ctor = c.getConstructor(EOEntity.class);
			return (EOSQLExpression) ctor.newInstance(entity);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create an expression of class " + c.getName() + ": " + e, e);
		}
	}

	public EOSQLExpression expressionForEntity(EOEntity entity) {
		return createExpressionWithEntity(entity);
	}

	public EOSQLExpression expressionForString(String string) {
		EOSQLExpression e = createExpressionWithEntity(null);
		e.setStatement(string);
		return e;
	}

	public EOSQLExpression selectStatementForAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification, EOEntity entity) {
		EOSQLExpression e = createExpressionWithEntity(entity);
		e.prepareSelectExpressionWithAttributes(attributes, lock, fetchSpecification);
		return e;
	}

	public EOSQLExpression insertStatementForRow(NSDictionary row, EOEntity entity) {
		EOSQLExpression e = createExpressionWithEntity(entity);
		e.prepareInsertExpressionWithRow(row);
		return e;
	}

	public EOSQLExpression updateStatementForRow(NSDictionary row, EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression e = createExpressionWithEntity(entity);
		e.prepareUpdateExpressionWithRow(row, qualifier);
		return e;
	}

	public EOSQLExpression deleteStatementWithQualifier(EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression e = createExpressionWithEntity(entity);
		e.prepareDeleteExpressionForQualifier(qualifier);
		return e;
	}
}
