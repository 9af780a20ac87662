/* Stand-in for WebObjects' EOControl EOFetchSpecification (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * What to fetch: entity, qualifier, sort orderings, fetch limit, distinct, deep (sub-entities included),
 * prefetched relationship key paths, refresh of already fetched objects, raw rows (NSDictionaries of
 * attribute values instead of objects, optionally limited to rawRowKeyPaths) and hints (eoaccess reads
 * "EOCustomQueryExpressionHintKey" for raw SQL).
 * <p>
 * Named fetch specifications come from the model (eoaccess reads the .fspec files): fetchSpecificationNamed
 * asks the registered NamedFetchSpecificationSource, else the class description of the entity.
 */
public class EOFetchSpecification implements Serializable, Cloneable, EOKeyValueArchiving {
	private static final long serialVersionUID = 1L;

	/** Hint key: raw SQL (String) run instead of generated SQL. */
	public static final String CustomQueryExpressionHintKey = "EOCustomQueryExpressionHintKey";

	/** Lookup of named fetch specifications (eoaccess may register one; else the class description is asked). */
	public static interface NamedFetchSpecificationSource {
		/** The named specification of the entity, or null. */
		public EOFetchSpecification fetchSpecificationNamed(String name, String entityName);
	}

	private static volatile NamedFetchSpecificationSource _namedSource;

	public static void setNamedFetchSpecificationSource(NamedFetchSpecificationSource source) {
		_namedSource = source;
	}

	/**
	 * The named fetch specification of the entity (a copy the caller may change), or null: from the
	 * registered source, else from the entity's class description.
	 */
	public static EOFetchSpecification fetchSpecificationNamed(String name, String entityName) {
		EOFetchSpecification fs = null;
		if (_namedSource == null) {
			EOClassDescription._loadAccessLayer();
		}
		NamedFetchSpecificationSource source = _namedSource;
		if (source != null) {
			fs = source.fetchSpecificationNamed(name, entityName);
		} else {
			EOClassDescription cd = EOClassDescription.classDescriptionForEntityName(entityName);
			if (cd == null) {
				throw new IllegalStateException("No entity named " + entityName + " to look up fetch specification '" + name + "'; is the model loaded?");
			}
			fs = cd.fetchSpecificationNamed(name);
		}
		return fs == null ? null : (EOFetchSpecification) fs.clone();
	}

	protected String _entityName;
	protected EOQualifier _qualifier;
	protected NSArray<EOSortOrdering> _sortOrderings;
	protected int _fetchLimit;
	protected boolean _usesDistinct;
	protected boolean _isDeep = true;
	protected boolean _refreshesRefetchedObjects;
	protected boolean _fetchesRawRows;
	protected boolean _locksObjects;
	protected boolean _promptsAfterFetchLimit;
	protected boolean _requiresAllQualifierBindingVariables;
	protected NSArray<String> _prefetchingRelationshipKeyPaths;
	protected NSArray<String> _rawRowKeyPaths;
	protected NSDictionary _hints;

	public EOFetchSpecification() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
		_entityName = entityName;
		_qualifier = qualifier;
		_sortOrderings = sortOrderings;
	}

	@SuppressWarnings("rawtypes")
	public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings, boolean usesDistinct, boolean isDeep, NSDictionary hints) {
		this(entityName, qualifier, sortOrderings);
		_usesDistinct = usesDistinct;
		_isDeep = isDeep;
		_hints = hints;
	}

	public String entityName() {
		return _entityName;
	}

	public void setEntityName(String entityName) {
		_entityName = entityName;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public void setQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public NSArray<EOSortOrdering> sortOrderings() {
		return _sortOrderings;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setSortOrderings(NSArray sortOrderings) {
		_sortOrderings = sortOrderings;
	}

	public int fetchLimit() {
		return _fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		_fetchLimit = fetchLimit < 0 ? 0 : fetchLimit;
	}

	public boolean usesDistinct() {
		return _usesDistinct;
	}

	public void setUsesDistinct(boolean usesDistinct) {
		_usesDistinct = usesDistinct;
	}

	public boolean isDeep() {
		return _isDeep;
	}

	public void setIsDeep(boolean isDeep) {
		_isDeep = isDeep;
	}

	public boolean refreshesRefetchedObjects() {
		return _refreshesRefetchedObjects;
	}

	public void setRefreshesRefetchedObjects(boolean refreshes) {
		_refreshesRefetchedObjects = refreshes;
	}

	public boolean fetchesRawRows() {
		return _fetchesRawRows || (_rawRowKeyPaths != null);
	}

	/**
	 * Turning raw rows on here only sets a flag and leaves rawRowKeyPaths() null, unlike
	 * EOControl, where turning them on sets the raw row key paths to an empty array (every
	 * attribute).
	 */
	public void setFetchesRawRows(boolean fetchesRawRows) {
		_fetchesRawRows = fetchesRawRows;
		if (!fetchesRawRows) {
			_rawRowKeyPaths = null;
		}
	}

	public NSArray<String> rawRowKeyPaths() {
		return _rawRowKeyPaths;
	}

	/** Key paths (attributes, or attributes across to-one relationships) of the raw rows; an empty array means every attribute. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setRawRowKeyPaths(NSArray keyPaths) {
		_rawRowKeyPaths = keyPaths;
	}

	public boolean locksObjects() {
		return _locksObjects;
	}

	public void setLocksObjects(boolean locksObjects) {
		_locksObjects = locksObjects;
	}

	public boolean promptsAfterFetchLimit() {
		return _promptsAfterFetchLimit;
	}

	public void setPromptsAfterFetchLimit(boolean prompts) {
		_promptsAfterFetchLimit = prompts;
	}

	public boolean requiresAllQualifierBindingVariables() {
		return _requiresAllQualifierBindingVariables;
	}

	public void setRequiresAllQualifierBindingVariables(boolean requiresAll) {
		_requiresAllQualifierBindingVariables = requiresAll;
	}

	public NSArray<String> prefetchingRelationshipKeyPaths() {
		return _prefetchingRelationshipKeyPaths == null ? NSArray.<String> emptyArray() : _prefetchingRelationshipKeyPaths;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setPrefetchingRelationshipKeyPaths(NSArray keyPaths) {
		_prefetchingRelationshipKeyPaths = keyPaths;
	}

	public NSDictionary hints() {
		return _hints == null ? NSDictionary.EmptyDictionary : _hints;
	}

	public void setHints(NSDictionary hints) {
		_hints = hints;
	}

	/**
	 * A copy whose qualifier has its $variables replaced by the bindings (see
	 * EOQualifier.qualifierWithBindings; missing bindings drop their part unless all are required).
	 */
	public EOFetchSpecification fetchSpecificationWithQualifierBindings(NSDictionary bindings) {
		EOFetchSpecification copy = (EOFetchSpecification) clone();
		if (_qualifier != null) {
			copy._qualifier = _qualifier.qualifierWithBindings(bindings, _requiresAllQualifierBindingVariables);
		}
		return copy;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- archiving

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_entityName, "entityName");
		if (_qualifier != null) {
			archiver.encodeObject(_qualifier, "qualifier");
		}
		if (_sortOrderings != null) {
			archiver.encodeObject(_sortOrderings, "sortOrderings");
		}
		archiver.encodeInt(_fetchLimit, "fetchLimit");
		archiver.encodeBool(_usesDistinct, "usesDistinct");
		archiver.encodeBool(_isDeep, "isDeep");
		archiver.encodeBool(_refreshesRefetchedObjects, "refreshesRefetchedObjects");
		archiver.encodeBool(_locksObjects, "locksObjects");
		archiver.encodeBool(_promptsAfterFetchLimit, "promptsAfterFetchLimit");
		archiver.encodeBool(_requiresAllQualifierBindingVariables, "requiresAllQualifierBindingVariables");
		if (_prefetchingRelationshipKeyPaths != null) {
			archiver.encodeObject(_prefetchingRelationshipKeyPaths, "prefetchingRelationshipKeyPaths");
		}
		if (_rawRowKeyPaths != null) {
			archiver.encodeObject(_rawRowKeyPaths, "rawRowKeyPaths");
		} else if (_fetchesRawRows) {
			archiver.encodeBool(true, "fetchesRawRows");
		}
		if (_hints != null && _hints.count() > 0) {
			archiver.encodeObject(_hints, "hints");
		}
	}

	@SuppressWarnings("rawtypes")
	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		EOFetchSpecification fs = new EOFetchSpecification();
		fs._entityName = (String) unarchiver.decodeObjectForKey("entityName");
		fs._qualifier = (EOQualifier) unarchiver.decodeObjectForKey("qualifier");
		fs.setSortOrderings((NSArray) unarchiver.decodeObjectForKey("sortOrderings"));
		fs._fetchLimit = unarchiver.decodeIntForKey("fetchLimit");
		fs._usesDistinct = unarchiver.decodeBoolForKey("usesDistinct");
		fs._isDeep = unarchiver.decodeObjectForKey("isDeep") == null || unarchiver.decodeBoolForKey("isDeep");
		fs._refreshesRefetchedObjects = unarchiver.decodeBoolForKey("refreshesRefetchedObjects");
		fs._locksObjects = unarchiver.decodeBoolForKey("locksObjects");
		fs._promptsAfterFetchLimit = unarchiver.decodeBoolForKey("promptsAfterFetchLimit");
		fs._requiresAllQualifierBindingVariables = unarchiver.decodeBoolForKey("requiresAllQualifierBindingVariables");
		fs.setPrefetchingRelationshipKeyPaths((NSArray) unarchiver.decodeObjectForKey("prefetchingRelationshipKeyPaths"));
		fs.setRawRowKeyPaths((NSArray) unarchiver.decodeObjectForKey("rawRowKeyPaths"));
		fs._fetchesRawRows = unarchiver.decodeBoolForKey("fetchesRawRows");
		fs._hints = (NSDictionary) unarchiver.decodeObjectForKey("hints");
		return fs;
	}

	@Override
	public String toString() {
		return "<EOFetchSpecification entity=" + _entityName + " qualifier=" + _qualifier + " sortOrderings=" + _sortOrderings + " fetchLimit=" + _fetchLimit
				+ (_usesDistinct ? " distinct" : "") + (fetchesRawRows() ? " rawRows=" + _rawRowKeyPaths : "") + ">";
	}
}
