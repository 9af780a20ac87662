package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class IndexExpressionFactory {

	protected static Logger _logger = LoggerUtils.getLogger (IndexExpressionFactory.class);

	public interface ExpressionFormatter {
		public String expressionForAttribute (EOAttribute attribute);
	}

	/**
	 * Static and never cleared, so once a key is recorded, that index is not generated again for
	 * the life of the JVM.
	 */
	private static NSMutableDictionary _cachedIndexes;
	private static NSMutableDictionary _indexedAttributes;

	/**
	 * Returns one statement per non-primary-key source attribute not seen before. The result is
	 * empty when sourceAttributes is null or every key is already cached.
	 */
	public static NSArray indexStatementsForRelationship (EOAdaptor adaptor, EORelationship relationship, ExpressionFormatter formatter) {

		NSMutableArray statements = new NSMutableArray ();

		if (_cachedIndexes == null) {
			_cachedIndexes = new NSMutableDictionary ();
		}

		// Get the attributes for the source entity.
		// The primary keys will be found here.
		NSArray primaryKeyAttributes = relationship.entity ().primaryKeyAttributes ();

		// Get the attributes from the source entity pointed to by the source-to-dest relationship.
		NSArray sourceAttributes = relationship.sourceAttributes ();

		// Build list of indexes
		if (sourceAttributes != null) {
			Enumeration objEnum = sourceAttributes.objectEnumerator ();

			// For each related attribute
			while (objEnum.hasMoreElements ()) {
				EOAttribute attribute = (EOAttribute) objEnum.nextElement ();

				// Skip the already indexed pkeys
				if (primaryKeyAttributes.containsObject (attribute))
					continue;

				// Use the expression class, the table name and the foreign key column name
				// to build the key under which an already generated index is remembered.
				String table = relationship.entity ().externalName ();
				String fkColumn = attribute.columnName ();

				// For example, 'FooExpression_TICKET_CLIENT_ID'. The same foreign key column then
				// yields one statement per expression class, even when several relationships share
				// it.
				String indexedRelationshipsKey = adaptor.expressionFactory ().expressionClass ().getName () + "_" + table + "_" + fkColumn;

				if (_cachedIndexes.objectForKey (indexedRelationshipsKey) == null) {

					// Create name for index
					String indexName = table + "_" + attribute.name ();

					// Ensure that the index name is limited to 30 characters or less.
					if (indexName.length () > 30) {
						indexName = indexName.substring (0, 30);
					}

					String expStr = formatter.expressionForAttribute (attribute);

					statements.addObject (adaptor.expressionFactory ().expressionForString (expStr));

					_cachedIndexes.setObjectForKey (new Boolean (true), indexedRelationshipsKey);
				}
			}
		}

		return statements;
	}

	/**
	 * Returns an empty array for primary and foreign keys. Unlike indexStatementsForRelationship,
	 * this keeps no cache, so repeated calls return a new statement each time.
	 */
	public static NSArray indexStatementsForAttribute (EOAdaptor adaptor, EOAttribute attribute, ExpressionFormatter formatter) {

		NSMutableArray statements = new NSMutableArray ();

		// primary and foreign keys are already indexed
		if (MDSDatabaseUtils.isPrimaryKeyAttribute (attribute)) {
			_logger.info ("  Attribute '" + attribute.entity().name() + "." + attribute.name() + "' is a primary key. Index should already have been created.");
		} else if (MDSDatabaseUtils.isRelationshipSourceAttribute (attribute)) {
			_logger.info ("  Attribute '" + attribute.entity().name() + "." + attribute.name() + "' is a foreign key. Index should already have been created.");
		} else {
			String expStr = formatter.expressionForAttribute (attribute);
			statements.addObject (adaptor.expressionFactory ().expressionForString (expStr));
		}

		return statements;
	}
}
