package com.bravelin.util.importer;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCodingAdditions;

// ********************************************************************************************
//
// Importer Attribute
//
// ********************************************************************************************

public class ImporterAttribute extends ImporterColumn {

	// Instance variables
	
	public String  attributeName;
	public boolean isPrimaryKey;
	public boolean isSyncCandidate;

	// Private variables
	
	private AttributeAccessor _attributeAccessor;

	/*
	 * Attribute accessors
	 */
	
	public static class KeyPathAttributeAccessor implements AttributeAccessor {

		/**
		 * The same string serves as a key path on objects and as a plain key in raw rows.
		 */
		private String _keyPath;

		public KeyPathAttributeAccessor(String keyPath) {
			_keyPath = keyPath;
		}

		public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject) {
			return rootObject.valueForKeyPath(_keyPath);
		}
		
		/**
		 * This is a plain dictionary lookup, so a dotted path only matches a raw-row key spelled
		 * with the same dots.
		 */
		public Object attributeFromRawRow(NSDictionary rawRow) {
			return rawRow.objectForKey(_keyPath);
		}

		public NSArray keyPathsToFetch() {
			return new NSArray(_keyPath);
		}

		/**
		 * Null means this accessor never supplies raw SQL rows.
		 */
		public String sqlQueryForRawRows() {
			return null;
		}

		public String attributePath() {
			return _keyPath;
		}

		/**
		 * Always null, so this accessor never turns query results into raw rows.
		 */
		public NSDictionary rawRowFromQueryResult(NSDictionary result) {
			return null;
		}
	}

	public interface AttributeAccessor {

		public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject);
		public Object attributeFromRawRow(NSDictionary rawRow);

		/**
		 * <p>
		 * Returns keypaths to fetch during (batch) fetch of main entity for all root objects in a traditional EO-based
		 * import.
		 * </p>
		 * <p>
		 * By default the attribute name is returned in a single-element NSArray; implementations may return multiple
		 * keypaths instead.
		 * </p>
		 */

		public NSArray keyPathsToFetch();

		/**
		 * <p>
		 * Returns raw SQL used to batch-fetch a large number of object ids.
		 * </p>
		 * <p>
		 * Return <i>null</i> if this entity will not ever have raw data of this form for this column.
		 * </p>
		 * 
		 */
		
		public String sqlQueryForRawRows();

		/**
		 * <p>Return NSDictionary representing raw row from raw SQL.</p>
		 */
		
		public NSDictionary rawRowFromQueryResult(NSDictionary result);
	}
	
	public ImporterAttribute(String columnName, boolean requiredForNewRecords, boolean isSyncCandidate, boolean isPrimaryKey, ObjectParser parser, String attributeName) {
		this(columnName, requiredForNewRecords, isSyncCandidate, isPrimaryKey, parser, attributeName, null);
	}

	public ImporterAttribute(String columnName, boolean requiredForNewRecords, boolean isSyncCandidate, boolean isPrimaryKey, ObjectParser parser, String attributeName, ImporterColumnPostProcessor postProcessor) {
		super(columnName, requiredForNewRecords, parser, postProcessor);
		this.attributeName = attributeName;
		this.isPrimaryKey  = isPrimaryKey;
		// A primary-key column must name its attribute; a non-key column may leave it null.
		if (isPrimaryKey && attributeName == null) {
			throw new RuntimeException("INTERNAL ERROR: No attribute name provided for primary-key column '" + columnName + "'");
		}
		this.isSyncCandidate = isSyncCandidate;
		/*
		 * By default, use keypath accessor.
		 * 
		 * It can be replaced via setAttributeAccessor() (see "AttributeAccessor" above.)
		 */
		_attributeAccessor = new KeyPathAttributeAccessor(attributeName);
	}

	/**
	 * Defaults to a key-path accessor on attributeName, which may be null for non-key columns.
	 */
	public AttributeAccessor attributeAccessor() {
		return _attributeAccessor;
	}

	/**
	 * Replaces the default accessor. ImporterContext reads sync values through whichever accessor
	 * is set here, so this changes how base objects are matched.
	 */
	public void setAttributeAccessor(AttributeAccessor accessor) {
		_attributeAccessor = accessor;
	}
}
