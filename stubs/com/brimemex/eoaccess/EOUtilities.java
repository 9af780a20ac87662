/* Stand-in for WebObjects' EOAccess EOUtilities (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOClassDescription;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/** Convenience fetches and lookups over editing contexts and the default model group. */
public class EOUtilities {

	/** More than one object matched where one was expected. */
	public static class MoreThanOneException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MoreThanOneException(String message) {
			super(message);
		}
	}

	private EOUtilities() {
	}

	// entities and models

	public static EOEntity entityNamed(EOEditingContext ec, String entityName) {
		// Looks the entity up only in the default model group and ignores ec, as entityForClass
		// and modelGroup also do; WebObjects' EOUtilities uses the model group of the editing
		// context's root object store instead.
		EOEntity e = EOModelGroup.defaultGroup().entityNamed(entityName);
		if (e == null)
			throw new IllegalArgumentException("No entity named " + entityName + " in " + EOModelGroup.defaultGroup());
		return e;
	}

	public static EOEntity entityForObject(EOEditingContext ec, EOEnterpriseObject eo) {
		return entityNamed(ec, eo.entityName());
	}

	public static EOEntity entityForClass(EOEditingContext ec, Class<?> c) {
		return EOModelGroup.defaultGroup()._entityForClass(c);
	}

	/**
	 * Always answers the default model group whatever ec is given, unlike WebObjects, which
	 * answers the model group of ec's root object store; the two differ when that store was set up
	 * with a group of its own.
	 */
	public static EOModelGroup modelGroup(EOEditingContext ec) {
		return EOModelGroup.defaultGroup();
	}

	public static EODatabaseContext databaseContextForModelNamed(EOEditingContext ec, String modelName) {
		EOModel model = EOModelGroup.defaultGroup().modelNamed(modelName);
		if (model == null)
			throw new IllegalArgumentException("No model named " + modelName);
		return EODatabaseContext.registeredDatabaseContextForModel(model, ec);
	}

	// creating

	public static EOEnterpriseObject createAndInsertInstance(EOEditingContext ec, String entityName) {
		EOClassDescription cd = EOClassDescription.classDescriptionForEntityName(entityName);
		if (cd == null)
			cd = entityNamed(ec, entityName).classDescriptionForInstances();
		EOEnterpriseObject eo = cd.createInstanceWithEditingContext(ec, null);
		ec.insertObject(eo);
		return eo;
	}

	// fetching

	public static NSArray objectsForEntityNamed(EOEditingContext ec, String entityName) {
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, null, null));
	}

	public static NSArray objectsWithQualifierFormat(EOEditingContext ec, String entityName, String format, NSArray arguments) {
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat(format, arguments);
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null));
	}

	public static EOEnterpriseObject objectWithQualifierFormat(EOEditingContext ec, String entityName, String format, NSArray arguments) {
		return _single(objectsWithQualifierFormat(ec, entityName, format, arguments), entityName + " where " + format);
	}

	public static NSArray objectsMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		EOQualifier q = new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorEqual, value);
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null));
	}

	public static EOEnterpriseObject objectMatchingKeyAndValue(EOEditingContext ec, String entityName, String key, Object value) {
		return _single(objectsMatchingKeyAndValue(ec, entityName, key, value), entityName + " with " + key + " = " + value);
	}

	public static NSArray objectsMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		EOQualifier q = values == null || values.count() == 0 ? null : EOQualifier.qualifierToMatchAllValues(values);
		return ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, q, null));
	}

	public static EOEnterpriseObject objectMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		return _single(objectsMatchingValues(ec, entityName, values), entityName + " matching " + values);
	}

	/** The named fetch specification of the entity with its qualifier variables bound. */
	public static EOFetchSpecification _boundFetchSpecification(String entityName, String fetchSpecName, NSDictionary bindings) {
		EOFetchSpecification fs = EOFetchSpecification.fetchSpecificationNamed(fetchSpecName, entityName);
		if (fs == null)
			throw new IllegalArgumentException("No fetch specification named " + fetchSpecName + " in entity " + entityName);
		return fs.fetchSpecificationWithQualifierBindings(bindings == null ? NSDictionary.EmptyDictionary : bindings);
	}

	public static NSArray objectsWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpecName, NSDictionary bindings) {
		return ec.objectsWithFetchSpecification(_boundFetchSpecification(entityName, fetchSpecName, bindings));
	}

	public static EOEnterpriseObject objectWithFetchSpecificationAndBindings(EOEditingContext ec, String entityName, String fetchSpecName, NSDictionary bindings) {
		return _single(objectsWithFetchSpecificationAndBindings(ec, entityName, fetchSpecName, bindings), entityName + " with fetch specification " + fetchSpecName + " and " + bindings);
	}

	private static EOEnterpriseObject _single(NSArray objects, String what) {
		if (objects.count() == 0)
			throw new EOObjectNotAvailableException("No " + what);
		if (objects.count() > 1)
			throw new MoreThanOneException("More than one " + what);
		return (EOEnterpriseObject) objects.objectAtIndex(0);
	}

	// primary keys

	public static EOEnterpriseObject objectWithPrimaryKeyValue(EOEditingContext ec, String entityName, Object value) {
		EOEntity entity = entityNamed(ec, entityName);
		NSArray<EOAttribute> pks = entity.primaryKeyAttributes();
		if (pks.count() != 1)
			throw new IllegalArgumentException("Entity " + entityName + " does not have a single primary key attribute");
		return objectWithPrimaryKey(ec, entityName, new NSDictionary(value, pks.objectAtIndex(0).name()));
	}

	/** The object with the primary key (fetched when not registered); throws when there is no such row. */
	public static EOEnterpriseObject objectWithPrimaryKey(EOEditingContext ec, String entityName, NSDictionary primaryKey) {
		EOEntity entity = entityNamed(ec, entityName);
		EOGlobalID gid = entity.globalIDForRow(primaryKey);
		if (gid == null)
			throw new IllegalArgumentException("Incomplete primary key " + primaryKey + " for " + entityName);
		EOEnterpriseObject eo = ec.objectForGlobalID(gid);
		if (eo != null && !eo.isFault())
			return eo;
		NSArray objects = ec.objectsWithFetchSpecification(new EOFetchSpecification(entityName, entity.qualifierForPrimaryKey(primaryKey), null));
		if (objects.count() == 0)
			throw new EOObjectNotAvailableException("No " + entityName + " with primary key " + primaryKey);
		return (EOEnterpriseObject) objects.objectAtIndex(0);
	}

	public static NSDictionary primaryKeyForObject(EOEditingContext ec, EOEnterpriseObject eo) {
		EOGlobalID gid = ec.globalIDForObject(eo);
		if (gid == null || gid.isTemporary())
			return null;
		return entityForObject(ec, eo).primaryKeyForGlobalID(gid);
	}

	public static NSArray primaryKeyAttributesForObject(EOEditingContext ec, EOEnterpriseObject eo) {
		return entityForObject(ec, eo).primaryKeyAttributes();
	}

	// local instances

	@SuppressWarnings("unchecked")
	public static <T extends EOEnterpriseObject> T localInstanceOfObject(EOEditingContext ec, T eo) {
		if (eo == null)
			return null;
		EOEditingContext other = eo.editingContext();
		if (other == ec)
			return eo;
		if (other == null)
			throw new IllegalArgumentException("Object " + eo + " is not in an editing context");
		EOGlobalID gid = other.globalIDForObject(eo);
		if (gid == null)
			throw new IllegalArgumentException("Object " + eo + " has no global ID");
		if (gid.isTemporary() && ec.objectForGlobalID(gid) == null && ec.parentObjectStore() != other)
			throw new IllegalArgumentException("Cannot make a local instance of the unsaved object " + eo + " in another editing context");
		return (T) ec.faultForGlobalID(gid, ec);
	}

	public static NSArray localInstancesOfObjects(EOEditingContext ec, NSArray objects) {
		NSMutableArray result = new NSMutableArray();
		if (objects == null)
			return result;
		for (int i = 0; i < objects.count(); i++)
			result.addObject(localInstanceOfObject(ec, (EOEnterpriseObject) objects.objectAtIndex(i)));
		return result;
	}

	public static EOEnterpriseObject objectFromRawRow(EOEditingContext ec, String entityName, NSDictionary row) {
		EOObjectStoreCoordinator osc = (EOObjectStoreCoordinator) ec.rootObjectStore();
		return osc.faultForRawRow(row, entityName, ec);
	}

	// raw SQL

	/** Runs the SQL on the database of the model and answers its rows (keyed by column labels, or by keys in order). */
	public static NSArray rawRowsForSQL(EOEditingContext ec, String modelName, String sql, NSArray keys) {
		EODatabaseContext dbc = databaseContextForModelNamed(ec, modelName);
		NSMutableArray<NSDictionary> rows = new NSMutableArray<NSDictionary>();
		ec.rootObjectStore().lock();
		try {
			EOAdaptorChannel channel = dbc.availableChannel().adaptorChannel();
			channel.evaluateExpression(dbc.database().adaptor().expressionFactory().expressionForString(sql));
			try {
				// The given keys are applied only when the channel is the JDBC one; with any other
				// channel they are ignored and each row keeps the channel's own keys, whereas
				// WebObjects' EOUtilities keys the values of every row by the given keys.
				if (keys != null && keys.count() > 0 && channel instanceof com.brimemex.jdbcadaptor.JDBCChannel) {
					NSArray values;
					while ((values = ((com.brimemex.jdbcadaptor.JDBCChannel) channel)._fetchOrderedRow()) != null) {
						NSMutableDictionary renamed = new NSMutableDictionary();
						for (int i = 0; i < keys.count() && i < values.count(); i++)
							renamed.setObjectForKey(values.objectAtIndex(i), keys.objectAtIndex(i));
						rows.addObject(renamed);
					}
				} else {
					NSDictionary row;
					while ((row = channel.fetchRow()) != null)
						rows.addObject(row);
				}
			} finally {
				channel.cancelFetch();
			}
		} finally {
			ec.rootObjectStore().unlock();
		}
		return rows;
	}

	public static NSArray rawRowsMatchingValues(EOEditingContext ec, String entityName, NSDictionary values) {
		EOQualifier q = values == null || values.count() == 0 ? null : EOQualifier.qualifierToMatchAllValues(values);
		EOFetchSpecification fs = new EOFetchSpecification(entityName, q, null);
		fs.setFetchesRawRows(true);
		return ec.objectsWithFetchSpecification(fs);
	}
}
