/*
 * Builds trees of condition descriptors that turn a chain of ConditionArg values into EOF
 * qualifiers for searching. Popup-style descriptors hold a list of alternative children, each
 * keyed by a storable value. At each level the arg's value() picks the matching child (or the
 * first one), and nextConditionArg() is passed down until a ValueDescriptor leaf asks its
 * QualifierBuilder for the actual qualifier. Leaves carry a pre-fetch builder, a post-fetch
 * builder or both, so one tree yields a database qualifier and an in-memory qualifier through two
 * separate calls. Specialised builders add negation that also matches null relationship paths,
 * contains, is-null and delimited-number matching, and date and time-period logic.
 */
package com.bravelin.whd.qualifier.descriptor;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TimeZoneProvider;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXEnterpriseObject;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXKeyValueQualifier;

import java.math.BigDecimal;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base descriptor that stores a display label, a storable value, a prefix and suffix, translations
 * and at most one child. Its default qualifier methods resolve that child from the arg's value and
 * hand it the next arg.
 */
public abstract class AbstractQueryConditionDescriptor implements ConditionArgDescriptor {

	/**
	 * Shared by every nested class; MultiselectDescriptor logs to it when a delimited value has no
	 * matching child.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(AbstractQueryConditionDescriptor.class);

	private String _prefix;
	private String _suffix;
	private NSDictionary<String, String> _translationDict;
	private ConditionArgDescriptor _childDescriptor;
	private String _popupDisplayString;
	private Object _storablePopupValue;
	/**
	 * Boxed so it stays null until setIsForCustomField is called; isForCustomField() returns null
	 * for descriptors where it was never set.
	 */
	private Boolean _isForCustomField;

	public AbstractQueryConditionDescriptor(
			String popupDisplayString,
			Object storablePopupValue,
			String prefix,
			String suffix,
			NSDictionary<String, String> translationDict,
			ConditionArgDescriptor childDescriptor) {
		
		_prefix = prefix;
		_suffix = suffix;
		_popupDisplayString = popupDisplayString;
		_storablePopupValue = storablePopupValue;
		_translationDict = translationDict;
		_childDescriptor = childDescriptor;
	}
	
	public boolean isDefaultDescriptor() {
		return false;
	}
	
	/**
	 * Compares enum constants by identity, so two descriptors match whenever they render the same
	 * component type; a null other yields false. PopupDescriptor adds a list comparison, and
	 * TimePeriodComparisonDescriptor replaces the rule with a class check.
	 */
	public boolean acceptsSameValueType(ConditionArgDescriptor other) {
		return other != null && this.componentType() == other.componentType();
	}
	
	public NSDictionary<String, String> translationDict() {
		return _translationDict;
	}
	
	public String popupDisplayString() {
		return _popupDisplayString;
	}
	
	public String prefix() {
		return _prefix;
	}
	
	public void setPrefix(String prefix) {
		_prefix = prefix;
	}
	
	public String suffix() {
		return _suffix;
	}
	
	public void setSuffix(String suffix) {
		_suffix = suffix;
	}
	
	public Object storablePopupValue() {
		return _storablePopupValue;
	}
	
	/**
	 * Ignores the value and returns whatever child was passed to the constructor, possibly null.
	 * PopupDescriptor overrides this to choose among its list by storable value.
	 */
	public ConditionArgDescriptor childDescriptorForValue(Object storableValue) {
		return _childDescriptor;
	}
	
	/**
	 * Wraps the single child in a one-element array, or returns null when there is no child.
	 * MultiselectDescriptor overrides this to split a ";"-delimited string into several children.
	 */
	public NSArray<ConditionArgDescriptor> childDescriptorsForDelimitedStr(String pks) {
		ConditionArgDescriptor childDescriptor = childDescriptorForValue(pks);
		return childDescriptor == null ? null : new NSArray<ConditionArgDescriptor>(childDescriptor);
	}
	
	/**
	 * Null means this descriptor offers no choice list; PopupDescriptor returns its list instead.
	 */
	public NSArray<? extends ConditionArgDescriptor> popupList() {
		return null;
	}
	
	/**
	 * Consumes one level of the arg chain: this level's value picks the child and the child
	 * receives nextConditionArg(). The child is dereferenced directly, so a descriptor with no
	 * child must override this method.
	 */
	public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
		ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
		return childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
	}
	
	/**
	 * Same one-level delegation as qualifierForConditionArg, but for the qualifier applied in
	 * memory after the fetch; each leaf decides whether it has a post-fetch builder.
	 */
	public EOQualifier postFetchQualifierForConditionArg(ConditionArg conditionArg) {
		ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
		return childDescriptor.postFetchQualifierForConditionArg(conditionArg.nextConditionArg());
	}
	
	public Boolean isForCustomField() {
		return _isForCustomField;
	}
	
	/**
	 * Takes a primitive, so once this has been called the getter can no longer return null.
	 */
	public void setIsForCustomField(boolean value) {
		_isForCustomField = value;
	}
	
	/**
	 * Zero means no decimal places; NumberFieldDescriptor returns its configured scale instead.
	 */
	public int scaleForNumberType() {
		return 0;
	}
	
	public String additionalInfo() {
		return null;
	}
	
	@Override
	public String toString() {
		// Produces "label:value", for example "is:0"; PopupDescriptor appends the chain of default
		// children.
		return popupDisplayString() + ":" + storablePopupValue();
	}
	
	/**
	 * Selection level whose children are alternatives held in _list; the single-child slot of the
	 * base is always null here, so childDescriptorForValue is overridden to search the list.
	 */
	public static class PopupDescriptor extends AbstractQueryConditionDescriptor {
		private NSArray<? extends ConditionArgDescriptor> _list;
		
		public PopupDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSArray<? extends ConditionArgDescriptor> list,
				NSDictionary<String, String> translationDict) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix, translationDict, null);
			_list = list;
		}
		
		@Override
		public boolean acceptsSameValueType(ConditionArgDescriptor other) {
			// Requires both the component-type match from the base and a position-by-position
			// match of the two popup lists.
			return super.acceptsSameValueType(other) && listHasSameValueTypes(other);
		}
		
		/**
		 * Lists match when both are null, or when they have the same length and each pair at the
		 * same index has equal display strings and equal storable values; ObjectUtils.equals
		 * treats two nulls as equal. For example [is:0, is not:1] against [is not:1, is:0] fails
		 * at index 0 because order counts.
		 */
		private boolean listHasSameValueTypes(ConditionArgDescriptor other) {
			NSArray<? extends ConditionArgDescriptor> thisList = this.popupList();
			NSArray<? extends ConditionArgDescriptor> otherList = other.popupList();
			
			if(thisList == null) {
				return otherList == null;
			}
			// When this list is non-null the other list must be non-null too, since count() is
			// called on it without a check.
			if(thisList.count() != otherList.count()) {
				return false;
			}
			
			for(int i=0;i<thisList.count();i++) {
				ConditionArgDescriptor thisD = thisList.get(i);
				ConditionArgDescriptor otherD = otherList.get(i);
				
				if(!ObjectUtils.equals(thisD.popupDisplayString(), otherD.popupDisplayString())
						|| !ObjectUtils.equals(thisD.storablePopupValue(), otherD.storablePopupValue())) {
					
					return false;
				}
			}
			
			return true;
		}
		
		@Override
		public ConditionArgDescriptor childDescriptorForValue(Object value) {
			ConditionArgDescriptor selectedDescriptor = null;
			
			if(value != null && !MDSUtils.isEmptyOrNullArray(_list)) {
				for(ConditionArgDescriptor descriptor : _list) {
					Object storablePopupValue = descriptor.storablePopupValue();
					if(value.equals(storablePopupValue)) {
						selectedDescriptor = descriptor;
						break;
					}
				}
			}
			if(selectedDescriptor == null) {
				selectedDescriptor = defaultChildDescriptor();
			}
			return selectedDescriptor;
		}
		
		/**
		 * The fallback used both for unmatched values and by toString; null when the list is null
		 * or empty.
		 */
		public ConditionArgDescriptor defaultChildDescriptor() {
			if(!MDSUtils.isEmptyOrNullArray(_list)) {
				return _list.objectAtIndex(0);
			} else {
				return null;
			}
		}
		
		public ComponentType componentType() {
			return ComponentType.POPUP;
		}
		
		@Override
		public NSArray<? extends ConditionArgDescriptor> popupList() {
			return _list;
		}
		
		/**
		 * Lets EntityConditionDescriptor fill the list after super() returns, because its list
		 * builder is an instance method.
		 */
		public void setPopupList(NSArray<? extends ConditionArgDescriptor> list) {
			_list = list;
		}
		
		@Override
		public String toString() {
			// Follows the default-child chain recursively, for example "Client:0 -> Last Name:0 ->
			// contains:0" when each first entry has those labels and values.
			String description = popupDisplayString() + ":" + storablePopupValue();
			ConditionArgDescriptor defaultChildDescriptor = defaultChildDescriptor();
			if(defaultChildDescriptor != null) {
				description = description + " -> " + defaultChildDescriptor.toString();
			}
			return description;
		}
	}
	
	/**
	 * Conveys the same information as an instance of <code>PopupDescriptor</code> except
	 * that the returned component type for instances of this class will always be 
	 * {@link ConditionArgDescriptor.ComponentType#MULTISELECT}.
	 * 
	 * Works well for entity comparisons where multiple children of the same descriptor type
	 * may be specified.
	 *
	 */
	public static class MultiselectDescriptor extends PopupDescriptor {
		public MultiselectDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSArray<? extends ConditionArgDescriptor> list,
				NSDictionary<String, String> translationDict) {

			super(popupDisplayString, storablePopupValue, prefix, suffix, list, translationDict);
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.MULTISELECT;
		}
		
		/**
		 * Splits pks on ";" and resolves each piece through childDescriptorForValue, passing the
		 * piece as a String. A piece with no exact match still falls back to the first child, so
		 * only an empty list produces the logged error. A null or empty pks yields an empty array,
		 * not null.
		 */
		@Override
		public NSArray<ConditionArgDescriptor> childDescriptorsForDelimitedStr(String pks) {
			NSArray<ConditionArgDescriptor> childDescriptors = new NSMutableArray<ConditionArgDescriptor>();
			if(!MDSUtils.isEmptyOrNullString(pks)) {
				for(String pk : MDSUtils.parseValuesFromDelimitedString(pks, ";")) {
					ConditionArgDescriptor childDescriptor = childDescriptorForValue(pk);
					if(childDescriptor == null) {
						_logger.error("Unable to find child descriptor for value: " + pk);
					} else {
						childDescriptors.add(childDescriptor);
					}
				}
			}
			return childDescriptors;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			// This level's textValue holds the delimited selection. Every selected child builds
			// its qualifier from the same next arg and the results are OR-ed, so "3;7" matches
			// rows that satisfy either child. An empty selection passes an empty array to ERXQ.or.
			NSArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();
			NSArray<ConditionArgDescriptor> childDescriptors = childDescriptorsForDelimitedStr(conditionArg.textValue());
			for(ConditionArgDescriptor childDescriptor : childDescriptors) {
				EOQualifier childQualifier = childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
				qualifiers.add(childQualifier);
			}
			return ERXQ.or(qualifiers);
		}
	}
	
	/**
	 * Popup base for keyed choices such as ClientConditionArgDescriptor; its qualifier method
	 * keeps the same value-selects-child, child-gets-next-arg delegation as the base.
	 */
	abstract static class KeyDescriptor extends PopupDescriptor {

		KeyDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSArray<? extends ConditionArgDescriptor> list,
				NSDictionary<String, String> translationDict) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix, list, translationDict);
		}

		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
			return childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
		}
	}
	
	/**
	 * Popup base for the comparison descriptors below (string, number, date, time period, boolean,
	 * entity), with the same one-level delegation to the chosen child.
	 */
	abstract static class SelectorDescriptor extends PopupDescriptor {
		
		SelectorDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSArray<? extends ConditionArgDescriptor> list,
				NSDictionary<String, String> translationDict) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix, list, translationDict);
		}

		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			ConditionArgDescriptor childDescriptor = childDescriptorForValue(conditionArg.value());
			return childDescriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
		}
	}
	
	/**
	 * Builds one qualifier per call in one of two modes. With a key and selector, each call
	 * creates an ERXKeyValueQualifier, optionally with a fixed comparison value and optional
	 * negation. With a prebuilt qualifier, each call returns that qualifier and ignores the value.
	 * Keys may contain the "[array]" marker: _rawKey keeps it so null handling can tell to-many
	 * segments apart, while _key has it removed for the comparison itself.
	 */
	static class QualifierBuilder {
		protected String _rawKey;
		protected String _key;
		protected Object _value;
		protected NSSelector _selector;
		protected boolean _negate;
		protected EOQualifier _qualifier;
		
		QualifierBuilder(String key, boolean negate) {
			// No selector is set here; the subclasses that use this constructor (contains,
			// is-null, delimited numbers) override qualifierForValue and do not rely on one.
			this(key, null, negate);
		}
		
		QualifierBuilder(String key, NSSelector selector) {
			this(key, selector, false);
		}
		
		QualifierBuilder(String key, NSSelector selector, Object value) {
			// The fixed value makes every call compare against it and ignore the argument;
			// BooleanIntegerDescriptor uses this with 1.
			this(key, selector, value, false);
		}
		
		QualifierBuilder(String key, NSSelector selector, Object value, boolean negate) {
			// The chained constructor runs init first, so _value is assigned afterwards and is the
			// only extra state this overload sets.
			this(key, selector, negate);
			_value = value;
		}
		
		QualifierBuilder(String key, NSSelector selector, boolean negate) {
			init(key, selector, negate);
		}
		
		public void init(String key, NSSelector selector, boolean negate) {
			setKey(key);
			_selector = selector;
			_negate = negate;
		}
		
		/**
		 * For example "tickets[array].status" keeps the marker in _rawKey and becomes
		 * "tickets.status" in _key. ValueDescriptor calls this to re-key a builder, and the new
		 * key stays for every later call on that builder.
		 */
		private void setKey(String key) {
			_rawKey = key;
			_key = StringUtils.remove(key, "[array]");
		}
		
		public QualifierBuilder(EOQualifier qualifier) {
			this(qualifier, false);
		}
		
		public QualifierBuilder(EOQualifier qualifier, boolean negate) {
			if(negate) {
				// Passing a null key makes the negation a plain ERXQ.not, with no extra null
				// checks, because no key path is known for a prebuilt qualifier.
				_qualifier = negatedQualifier(qualifier, null);
			} else {
				_qualifier = qualifier;
			}
		}
		
		EOQualifier qualifierForValue(Object value) {
			// A non-null fixed value always wins over the argument; otherwise the argument is used
			// as is, including null.
			Object valueForQualifier = _value == null ? value : _value;
			if(_qualifier == null) {
				EOQualifier qualifier = new ERXKeyValueQualifier(_key, _selector, valueForQualifier);
				if(_negate) {
					// Negation receives the raw key so the marker and dotted parents can be
					// expanded. Example: key "priority", EQ, value 3, negated gives (priority =
					// null) OR NOT(priority = 3).
					return negatedQualifier(qualifier, _rawKey);
				} else {
					return qualifier;
				}
			} else {
				return _qualifier;
			}
		}
		
		/**
		 * Need to take steps to properly handle relationship keys that have account for possible null rows.
		 */
		protected static EOQualifier negatedQualifier(EOQualifier qualifier, String key) {
			// Without a key this is a plain NOT. With a key, the result is an OR of null checks on
			// every parent path, a null check on the full stripped key and the NOT. For example
			// "client.location.name" gives client = null OR client.location = null OR
			// client.location.name = null OR NOT(qualifier), so rows with a missing link still
			// count as not matching.
			if(key == null) {
				return ERXQ.not(qualifier);
			} else {
				NSMutableArray<EOQualifier> qualifierList;
				// Only a dot after the first character triggers parent checks; a key without a dot
				// just gets the final null check.
				if(key.indexOf('.') > 0) {
					qualifierList = isNullQualifierListForParentKeysInKey(key);
				} else {
					qualifierList = new NSMutableArray<EOQualifier>();
				}
				
				// The marker is removed only after the parent list is built, because
				// isNullQualifierListForParentKeysInKey needs the markers to spot to-many
				// segments.
				if(key.contains("[array]")) {
					key = StringUtils.remove(key, "[array]");
				}
				qualifierList.add(ERXQ.isNull(key));
				qualifierList.add(ERXQ.not(qualifier));
				return ERXQ.or(qualifierList);
			}
		}
		
		/**
		 * Walks every dot-separated prefix except the full key, accumulating the path. Segments
		 * marked "[array]" get MDSDatabaseUtils.emptyRelationshipQualifier and others get isNull.
		 * Example "client.tickets[array].status" gives isNull("client") then
		 * emptyRelationshipQualifier("client.tickets"); the last segment is left for the caller. A
		 * key with no dot returns an empty mutable list that callers append to.
		 */
		protected static NSMutableArray<EOQualifier> isNullQualifierListForParentKeysInKey(String key) {
			NSMutableArray<EOQualifier> isNullQualifiers = new NSMutableArray<EOQualifier>();
			
			
			int previousIndex = -1;
			int index = key.indexOf('.', previousIndex+1);
			
			if(index > 0) {
				String previousKey = null;
				while(index > 0) {
					
					boolean isListKey = false;
					String nextKey = key.substring(previousIndex + 1, index);
					if(nextKey.contains("[array]")) {
						isListKey = true;
						nextKey = StringUtils.remove(nextKey, "[array]");
					}
					// The root is built from stripped segments, so markers never reach a qualifier
					// path.
					String keyRoot = previousKey == null ? nextKey : previousKey + '.' + nextKey;
				
					if(isListKey) {
						isNullQualifiers.add(MDSDatabaseUtils.emptyRelationshipQualifier(keyRoot));
					} else {
						isNullQualifiers.add(ERXQ.isNull(keyRoot));
					}
					
					previousIndex = index;
					previousKey = keyRoot;
					// Searching from index + 1 moves past the dot just handled; the loop ends when
					// indexOf returns -1.
					index = key.indexOf('.', index + 1);
				}
			}
			
			return isNullQualifiers;
		}
	}
	
	/**
	 * Matches a substring of the value's toString, so numbers and other objects can be searched as
	 * text. A null value yields null instead of a qualifier. Negation uses the same parent-null
	 * expansion as the base builder.
	 */
	static class ContainsQualifierBuilder extends QualifierBuilder {
		public ContainsQualifierBuilder(String key, boolean negate) {
			super(key, negate);
		}
		
		@Override
		EOQualifier qualifierForValue(Object value) {
			if(value == null) {
				return null;
			} else {
				EOQualifier qualifier = ERXQ.contains(_key, value.toString());
				if(_negate) {
					return negatedQualifier(qualifier, _rawKey);
				} else {
					return qualifier;
				}
			}
		}
	}
	
	/**
	 * Ignores the argument entirely and builds an emptiness test chosen from the raw key.
	 */
	static class IsNullQualiferBuilder extends QualifierBuilder {
		public IsNullQualiferBuilder(String key) {
			super(key, false);
		}
		
		@Override
		EOQualifier qualifierForValue(Object value) {
			EOQualifier isNullQualifier;
			
			// A dotted key takes precedence over the marker test: any null parent or a null final
			// key matches, for example "client.location" gives client = null OR client.location =
			// null. A marker on the last segment is stripped into _key and still tested with
			// isNull.
			if(_rawKey.contains(".")) {
				NSMutableArray<EOQualifier> isNullQualifiers = isNullQualifierListForParentKeysInKey(_rawKey);
				isNullQualifiers.add(ERXQ.isNull(_key));
				isNullQualifier = ERXQ.or(isNullQualifiers);
			} else if(_rawKey.contains("[array]")) {
				String key = StringUtils.remove(_rawKey, "[array]");
				isNullQualifier = MDSDatabaseUtils.emptyRelationshipQualifier(key);
			} else {
				isNullQualifier = ERXQ.isNull(_key);
			}
			return isNullQualifier;
		}
	}
	
	/**
	 * Supports pre/post fetch qualifier builders to facilitate application to raw or display
	 * data, respectively.
	 */
	static abstract class ValueDescriptor extends AbstractQueryConditionDescriptor {
		/**
		 * Either builder may be null, in which case the matching qualifier method returns null for
		 * this leaf; most constructors put a given builder into only one of the two slots.
		 */
		protected QualifierBuilder _fetchQualifierBuilder;
		protected QualifierBuilder _postFetchQualifierBuilder;
		
		ValueDescriptor(
				QualifierBuilder preFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict) {
			
			this(preFetchQualifierBuilder, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, null);
		}
		
		ValueDescriptor(
				QualifierBuilder preFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				ConditionArgDescriptor childDescriptor) {
			
			this(preFetchQualifierBuilder, null, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, childDescriptor);
		}
		
		ValueDescriptor(
				QualifierBuilder preFetchQualifierBuilder,
				QualifierBuilder postFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict) {
					
			this(preFetchQualifierBuilder, postFetchQualifierBuilder, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, null);
		}
		
		ValueDescriptor(
				QualifierBuilder preFetchQualifierBuilder,
				QualifierBuilder postFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				ConditionArgDescriptor childDescriptor) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix, translationDict, childDescriptor);
			
			_fetchQualifierBuilder = preFetchQualifierBuilder;
			_postFetchQualifierBuilder = postFetchQualifierBuilder;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			if(_fetchQualifierBuilder == null) {
				return null;
			} else {
				return _fetchQualifierBuilder.qualifierForValue(conditionArg.value());
			}
		}
		
		@Override
		public EOQualifier postFetchQualifierForConditionArg(ConditionArg conditionArg) {
			if(_postFetchQualifierBuilder == null) {
				return null;
			} else {
				return _postFetchQualifierBuilder.qualifierForValue(conditionArg.value());
			}
		}
		
		/**
		 * Re-keys the pre-fetch builder, updating both its raw and stripped key, before building,
		 * so the same leaf can be aimed at another relationship path. The post-fetch builder is
		 * left untouched, and null is returned when there is no pre-fetch builder.
		 */
		public EOQualifier qualifierForKeyAndConditionArg(String key, ConditionArg conditionArg) {
			if(_fetchQualifierBuilder != null) {
				_fetchQualifierBuilder.setKey(key);
				return _fetchQualifierBuilder.qualifierForValue(conditionArg.value());
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Popup of text-field leaves for contains, optionally does-not-contain, and is-equal-to on one
	 * key. The key is kept so ClientConditionArgDescriptor can rewrite it.
	 */
	public static class StringComparisonDescriptor extends SelectorDescriptor {
		private String _qualifierKey;
		
		/**
		 * Storable values persisted with a saved condition; when does-not-contain is omitted the
		 * remaining entries keep values 0 and 2, so saved selections still resolve by value.
		 */
		static enum Type {
			CONTAINS(0),
			DOES_NOT_CONTAIN(1),
			IS_EQUAL_TO(2);
			
			public Integer storableValue;
			
			Type(Integer storableValue) {
				this.storableValue = storableValue;
			}
		}

		public String qualifierKey() {
			return _qualifierKey;
		}
		
		public StringComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				NSDictionary<String, String> translationDict) {
			
			// The short form always includes the does-not-contain option, has no prefix or suffix,
			// works before the fetch and has no child.
			this(qualifierKey, popupDisplayString, storablePopupValue, translationDict, true);
		}
		
		public StringComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				NSDictionary<String, String> translationDict,
				boolean includeDoesNotContainOption) {
			
			this(qualifierKey, popupDisplayString, storablePopupValue, null, null, translationDict, includeDoesNotContainOption, false, null);
		}
		
		public StringComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean includeDoesNotContainOption,
				boolean isPostFetch,
				ConditionArgDescriptor childDescriptor) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix,
					textFieldDescriptors(qualifierKey, translationDict, includeDoesNotContainOption, isPostFetch, childDescriptor), translationDict);
			_qualifierKey = qualifierKey;
		}
		
		/**
		 * Each option gets exactly one builder, in the pre-fetch slot unless isPostFetch is set,
		 * and each ternary branch creates its own builder instance. Labels come from
		 * translationDict keys such as "lbl.contains", so the dictionary must be non-null. The
		 * childDescriptor is attached to every leaf.
		 */
		private static NSArray<AbstractQueryConditionDescriptor.TextFieldDescriptor> textFieldDescriptors(
				String qualifierKey,
				NSDictionary<String, String> translationDict,
				boolean includeDoesNotContainOption,
				boolean isPostFetch,
				ConditionArgDescriptor childDescriptor) {
			
			NSArray<AbstractQueryConditionDescriptor.TextFieldDescriptor> descriptors = new NSMutableArray<AbstractQueryConditionDescriptor.TextFieldDescriptor>();
			
			descriptors.add(new AbstractQueryConditionDescriptor.TextFieldDescriptor(
					isPostFetch ? null : new ContainsQualifierBuilder(qualifierKey, false),
					isPostFetch ? new ContainsQualifierBuilder(qualifierKey, false) : null,
					translationDict.objectForKey("lbl.contains"),
					Type.CONTAINS.storableValue,
					null,
					null,
					translationDict,
					childDescriptor));
			
			// Negated contains uses the parent-null expansion, so for "client.lastName" rows with
			// no client or no last name also count as not containing the text.
			if(includeDoesNotContainOption) {
				descriptors.add(new AbstractQueryConditionDescriptor.TextFieldDescriptor(
						isPostFetch ? null : new ContainsQualifierBuilder(qualifierKey, true),
						isPostFetch ? new ContainsQualifierBuilder(qualifierKey, true) : null,
						translationDict.objectForKey("lbl.doesNotContain"),
						Type.DOES_NOT_CONTAIN.storableValue,
						null,
						null,
						translationDict,
						childDescriptor));
			}
			
			// Equality uses the EQ selector with the entered value unchanged, with no trimming or
			// case folding in this code.
			descriptors.add(new AbstractQueryConditionDescriptor.TextFieldDescriptor(
					isPostFetch ? null : new QualifierBuilder(qualifierKey, ERXQ.EQ, false),
					isPostFetch ? new QualifierBuilder(qualifierKey, ERXQ.EQ, false) : null,
					translationDict.objectForKey("lbl.isEqualTo"),
					Type.IS_EQUAL_TO.storableValue,
					null,
					null,
					translationDict,
					childDescriptor));
			
			return descriptors;
		}
		
		/**
		 * Resolves the option from this level's value and re-keys its leaf. The cast requires a
		 * ValueDescriptor child, which textFieldDescriptors always provides; in post-fetch mode
		 * the leaf has no pre-fetch builder and null comes back.
		 */
		public EOQualifier qualifierForKeyAndConditionArg(String key, ConditionArg conditionArg) {
			AbstractQueryConditionDescriptor.ValueDescriptor childDescriptor =
				(AbstractQueryConditionDescriptor.ValueDescriptor) childDescriptorForValue(conditionArg.value());
			return childDescriptor.qualifierForKeyAndConditionArg(key, conditionArg.nextConditionArg());
		}
	}
	
	/**
	 * Popup of "=", "≤" and "≥" leaves on one numeric key. The suffix goes to each leaf while the
	 * popup level itself gets a null suffix.
	 */
	public static class NumberComparisonDescriptor extends SelectorDescriptor {
		static enum Type {
			EQ(0, "=", ERXQ.EQ),
			/**
			 * The labels are HTML character references for the less-than-or-equal and
			 * greater-than-or-equal signs, so they must be rendered without escaping.
			 */
			LTEQ(1, "&#8804;", ERXQ.LTEQ),
			GTEQ(2, "&#8805;", ERXQ.GTEQ);
			
			public Integer storableValue;
			public String label;
			public NSSelector selector;
			
			Type(Integer storableValue, String label, NSSelector selector) {
				this.storableValue = storableValue;
				this.label = label;
				this.selector = selector;
			}
		}
		
		public NumberComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean allowDelimitedNumberStr) {
			
			// Plain integer comparisons: scale 0, not currency, not a custom field, applied before
			// the fetch.
			this(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, 0, false, allowDelimitedNumberStr, false, false);
		}
		
		public NumberComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				int scale,
				boolean forCurrency) {
			
			this(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, scale, forCurrency, false, false, false);
		}
		
		public NumberComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				int scale,
				boolean forCurrency,
				boolean allowDelimitedNumberStr,
				boolean forCustomField,
				boolean isPostFetchQualifier) {
			
			super(popupDisplayString, storablePopupValue, prefix, null,
					descriptorList(qualifierKey, suffix, translationDict, scale, forCurrency, allowDelimitedNumberStr, forCustomField, isPostFetchQualifier),
					translationDict);
		}
		
		/**
		 * The "=" entry becomes a text field backed by DelimitedNumericStringQualifierBuilder when
		 * allowDelimitedNumberStr is set, so several numbers can be typed and OR-ed; otherwise it
		 * is a number field. The "≤" and "≥" entries are always number fields. In every entry,
		 * isPostFetchQualifier decides whether the builder is used before or after the fetch.
		 */
		private static NSArray<ConditionArgDescriptor> descriptorList(
				String qualifierKey,
				String suffix,
				NSDictionary<String, String> translationDict,
				int scale,
				boolean forCurrency,
				boolean allowDelimitedNumberStr,
				boolean forCustomField,
				boolean isPostFetchQualifier) {
			
			NSArray<ConditionArgDescriptor> descriptors = new NSMutableArray<ConditionArgDescriptor>();
			
			if(allowDelimitedNumberStr) {
				descriptors.add(new TextFieldDescriptor(
						isPostFetchQualifier ? null : new DelimitedNumericStringQualifierBuilder(qualifierKey, false),
						isPostFetchQualifier ? new DelimitedNumericStringQualifierBuilder(qualifierKey, false) : null,
						Type.EQ.label,
						Type.EQ.storableValue,
						null,
						suffix,
						translationDict,
						null));
			} else {
				descriptors.add(new NumberFieldDescriptor(
						new QualifierBuilder(qualifierKey, Type.EQ.selector, false),
						Type.EQ.label,
						Type.EQ.storableValue,
						null,
						suffix,
						translationDict,
						scale,
						forCurrency,
						forCustomField,
						isPostFetchQualifier));
			}
			
			descriptors.add(new NumberFieldDescriptor(
					new QualifierBuilder(qualifierKey, Type.LTEQ.selector, false),
					Type.LTEQ.label,
					Type.LTEQ.storableValue,
					null,
					suffix,
					translationDict,
					scale,
					forCurrency,
					forCustomField,
					isPostFetchQualifier));
			
			descriptors.add(new NumberFieldDescriptor(
					new QualifierBuilder(qualifierKey, Type.GTEQ.selector, false),
					Type.GTEQ.label,
					Type.GTEQ.storableValue,
					null,
					suffix,
					translationDict,
					scale,
					forCurrency,
					forCustomField,
					isPostFetchQualifier));
			
			return descriptors;
		}
		
		/**
		 * This type never reports itself as applied only after the fetch.
		 */
		public boolean isPostFetchOnlyDescriptor() {
			return false;
		}
	}
	
	/**
	 * Number comparison fixed to scale 0, without currency or custom-field conversion; only the
	 * delimited "=" option and the fetch stage can be chosen.
	 */
	public static class IntegerComparisonDescriptor extends NumberComparisonDescriptor {
		public IntegerComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean allowDelimitedNumberStr) {
			
			this(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, allowDelimitedNumberStr, false);
		}
		
		public IntegerComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean allowDelimitedNumberStr,
				boolean isPostFetchQualifier) {
			
			super(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, 0, false, allowDelimitedNumberStr, false, isPostFetchQualifier);
		}
	}
	
	/**
	 * Allows numeric comparisons of alphanumeric strings by first converting to a padded numeric
	 * and then comparing against post-fetch keys.
	 */
	public static class NumericStringComparisonDescriptor extends SelectorDescriptor {
		static enum Type {
			EQ(0, "=", ERXQ.EQ),
			LTEQ(1, "&#8804;", ERXQ.LTEQ),
			GTEQ(2, "&#8805;", ERXQ.GTEQ);
			
			public Integer storableValue;
			public String label;
			public NSSelector selector;
			
			Type(Integer storableValue, String label, NSSelector selector) {
				this.storableValue = storableValue;
				this.label = label;
				this.selector = selector;
			}
		}
		
		/**
		 * The "=" option filters the database on qualifierKey, while "≤" and "≥" compare in memory
		 * against postFetchQualifierKey using padded values.
		 */
		NumericStringComparisonDescriptor(
				String qualifierKey,
				String postFetchQualifierKey,
				final int paddedValueWidth,
				String popupDisplayString,
				Object storablePopupValue,
				NSDictionary<String, String> translationDict) {
			
			super(popupDisplayString, storablePopupValue, null, null,
					descriptorList(qualifierKey, postFetchQualifierKey, paddedValueWidth, translationDict),
					translationDict);
		}
		
		private static NSArray<? extends ConditionArgDescriptor> descriptorList(
				String qualifierKey,
				String postFetchQualifierKey,
				final int paddedValueWidth,
				NSDictionary<String, String> translationDict) {
			
			NSArray<ConditionArgDescriptor> descriptors = new NSMutableArray<ConditionArgDescriptor>();
			
			// "=" uses the six-argument TextFieldDescriptor constructor, so it has only a
			// pre-fetch builder and runs the delimited match in alphanumeric mode.
			descriptors.add(new TextFieldDescriptor(
					new DelimitedNumericStringQualifierBuilder(qualifierKey, true),
					Type.EQ.label,
					Type.EQ.storableValue,
					null,
					null,
					translationDict));
			
			// "≤" has only a post-fetch builder. The anonymous builder casts the value to String,
			// runs it through MDSUtils.stringPrePaddedToWidthIfNumeric with paddedValueWidth, then
			// lets the base LTEQ comparison use the padded string.
			descriptors.add(new TextFieldDescriptor(
					null,
					new QualifierBuilder(postFetchQualifierKey, Type.LTEQ.selector, false) {
						@Override
						EOQualifier qualifierForValue(Object value) {
							String paddedValue = MDSUtils.stringPrePaddedToWidthIfNumeric((String) value, paddedValueWidth);
							return super.qualifierForValue(paddedValue);
						}
					},
					Type.LTEQ.label,
					Type.LTEQ.storableValue,
					null,
					null,
					translationDict,
					null));
			
			// Same padding as the "≤" entry, with GTEQ against the post-fetch key.
			descriptors.add(new TextFieldDescriptor(
					null,
					new QualifierBuilder(postFetchQualifierKey, Type.GTEQ.selector, false) {
						@Override
						EOQualifier qualifierForValue(Object value) {
							String paddedValue = MDSUtils.stringPrePaddedToWidthIfNumeric((String) value, paddedValueWidth);
							return super.qualifierForValue(paddedValue);
						}
					},
					Type.GTEQ.label,
					Type.GTEQ.storableValue,
					null,
					null,
					translationDict,
					null));
			
			return descriptors;
		}
	}
	
	/**
	 * Parses a delimited string of numbers into an OR qualifier on the stripped key; the selector
	 * and negation of the base are not used.
	 */
	public static class DelimitedNumericStringQualifierBuilder extends QualifierBuilder {
		private boolean _isAlphaNumeric;
		
		public DelimitedNumericStringQualifierBuilder(String key, boolean isAlphaNumeric) {
			super(key, false);
			_isAlphaNumeric = isAlphaNumeric;
		}
		
		@Override
		EOQualifier qualifierForValue(Object value) {
			// A null value yields null; any other value is cast to String, so callers must pass
			// text.
			if(value == null) {
				return null;
			} else {
				EOQualifier qualifier =
					MDSUtils.orQualifierFromDelimitedNumberStr((String) value, _key, _isAlphaNumeric);
				return qualifier;
			}
		}
	}
	
	/**
	 * Despite the name, the storable value for this type of descriptor are zero and one. This is for integer
	 * values representing boolean state.
	 *
	 */
	public static class BooleanIntegerDescriptor extends SelectorDescriptor {
		/**
		 * Storable values of the two popup entries; the comparison itself always uses the fixed
		 * value 1.
		 */
		private static final Integer NO = 0;
		private static final Integer YES = 1;
		
		BooleanIntegerDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				NSDictionary<String, String> translationDict) {
					
			this(qualifierKey, popupDisplayString, storablePopupValue, translationDict, false);
		}
		
		BooleanIntegerDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				NSDictionary<String, String> translationDict,
				boolean isPostFetch) {
			
			// Yes and no labels come from the "lbl.yes" and "lbl.no" keys, so translationDict must
			// be non-null here.
			this(qualifierKey, popupDisplayString, storablePopupValue, translationDict.objectForKey("lbl.yes"),
					translationDict.objectForKey("lbl.no"), translationDict, isPostFetch);
		}
		
		BooleanIntegerDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String yesLbl,
				String noLbl,
				NSDictionary<String, String> translationDict,
				boolean isPostFetch) {
			
			super(popupDisplayString, storablePopupValue, null, null,
					descriptorList(qualifierKey, yesLbl, noLbl, translationDict, isPostFetch),
					translationDict);
		}
		
		/**
		 * Builds the two entries, each with one builder placed in the pre- or post-fetch slot.
		 * Both builders fix the value to 1, so the entered value is ignored.
		 */
		private static NSArray<InternalValueDescriptor> descriptorList(
				String qualifierKey,
				String yesLbl,
				String noLbl,
				NSDictionary<String, String> translationDict,
				boolean isPostFetch) {
			
			NSArray<InternalValueDescriptor> descriptors = new NSMutableArray<InternalValueDescriptor>();
			
			// "Yes" matches rows whose key equals 1 exactly.
			QualifierBuilder yesQualifierBuilder = new QualifierBuilder(qualifierKey, ERXQ.EQ, 1);
			descriptors.add(new InternalValueDescriptor(
					isPostFetch ? null	: yesQualifierBuilder,
					isPostFetch ? yesQualifierBuilder : null,
					yesLbl,
					YES,
					null,
					null,
					translationDict));
			
			// "No" is the negation of key = 1 with parent-null expansion, so for key "isActive" it
			// becomes (isActive = null) OR NOT(isActive = 1), matching 0, any other value and
			// null.
			QualifierBuilder noQualifierBuilder = new QualifierBuilder(qualifierKey, ERXQ.EQ, 1, true);
			descriptors.add(new InternalValueDescriptor(
					isPostFetch ? null : noQualifierBuilder,
					isPostFetch ? noQualifierBuilder : null,
					noLbl,
					NO,
					null,
					null,
					translationDict));
			
			return descriptors;
		}
	}
	
	/**
	 * Popup of three TimePeriodDescriptor leaves (=, ≤, ≥) that share the amount and unit keys;
	 * the suffix is given to the leaves and the popup level's suffix is null.
	 */
	public static class TimePeriodComparisonDescriptor extends SelectorDescriptor {
		/**
		 * Public so TimePeriodDescriptor.qualifierForTimePeriod can switch on it; the storable
		 * values 0 to 2 match the list order.
		 */
		public static enum Type {
			EQ(0, "="),
			LTEQ(1, "&#8804;"),
			GTEQ(2, "&#8805;");
			
			public Integer storableValue;
			public String label;
			
			Type(Integer storableValue, String label) {
				this.storableValue = storableValue;
				this.label = label;
			}
		}
		
		public TimePeriodComparisonDescriptor(
				String amountQualifierKey,
				String unitQualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean forCustomField) {
			
			super(popupDisplayString, storablePopupValue, prefix, null, new NSArray<TimePeriodDescriptor>(new TimePeriodDescriptor[] {
				new TimePeriodDescriptor(amountQualifierKey, unitQualifierKey, Type.EQ, null, suffix, translationDict, forCustomField),
				new TimePeriodDescriptor(amountQualifierKey, unitQualifierKey, Type.LTEQ, null, suffix, translationDict, forCustomField),
				new TimePeriodDescriptor(amountQualifierKey, unitQualifierKey, Type.GTEQ, null, suffix, translationDict, forCustomField)
			}), translationDict);
		}
		
		@Override
		public boolean acceptsSameValueType(ConditionArgDescriptor other) {
			// Only the class is checked, regardless of component type or list contents; a null
			// other gives false because instanceof is false for null.
			return other instanceof TimePeriodComparisonDescriptor;
		}
	}
	
	public static class DateComparisonDescriptor extends SelectorDescriptor {
		/**
		 * The storable values are persisted; the selector compares the date column with a computed
		 * boundary. Relative entries are also bounded by now, and ON is handled by a dedicated
		 * date-equality qualifier rather than this selector.
		 */
		static enum Type {
			WITHIN_THE_LAST(0, ERXQ.GTEQ),
			PRIOR_TO(1, ERXQ.LT),
			ON_OR_AFTER(2, ERXQ.GTEQ),
			ON_OR_BEFORE(3, ERXQ.LTEQ),
			WITHIN_THE_NEXT(4, ERXQ.LTEQ),
			AFTER(5, ERXQ.GTEQ),
			ON(6, ERXQ.EQ);
			
			public Integer storableValue;
			public NSSelector comparisonType;
			
			Type(Integer storableValue, NSSelector comparisonType) {
				this.storableValue = storableValue;
				this.comparisonType = comparisonType;
			}
		}
		
		public DateComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider) {
			
			this(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, timeZoneProvider, false);
		}
			
		public DateComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider,
				boolean applyQualifierPostFetch) {

			// Future-date options are included by default.
			this(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, timeZoneProvider, applyQualifierPostFetch, true);
		}

		public DateComparisonDescriptor(
				String qualifierKey,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider,
				boolean applyQualifierPostFetch,
				boolean futureDatesApplicable) {
			
			super(popupDisplayString, storablePopupValue, prefix, suffix,
					dateDescriptors(qualifierKey, translationDict, timeZoneProvider, applyQualifierPostFetch, futureDatesApplicable),
					translationDict);
		}
		
		/**
		 * The list order is within the last, prior to, optionally within the next and after, then
		 * on, on or before, on or after. Order matters because the first entry is the fallback for
		 * an unmatched value. Labels are literal strings and are not looked up in translationDict.
		 */
		private static NSArray<ConditionArgDescriptor> dateDescriptors(
				String qualifierKey,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider,
				boolean applyQualifierPostFetch,
				boolean futureDatesApplicable) {
		
		NSArray<ConditionArgDescriptor> dateDescriptors = new NSMutableArray<ConditionArgDescriptor>();
		
        // Past range: the column must be at or before now and at or after the boundary that lies
        // the chosen period before now.
        dateDescriptors.add(new RelativeDateDescriptor(
        		qualifierKey,
        		Type.WITHIN_THE_LAST.comparisonType,
        		"within the last",
        		Type.WITHIN_THE_LAST.storableValue,
        		null,
        		null,
        		translationDict,
        		timeZoneProvider,
        		false,
        		applyQualifierPostFetch));
        // Past, strictly before the boundary that lies the chosen period before now; the
        // at-or-before-now bound is then implied.
        dateDescriptors.add(new RelativeDateDescriptor(
        		qualifierKey,
        		Type.PRIOR_TO.comparisonType,
				"prior to",
				Type.PRIOR_TO.storableValue,
				null,
				"ago",
				translationDict,
				timeZoneProvider,
				false,
				applyQualifierPostFetch));

        if(futureDatesApplicable) {
            // Future range: the column must be at or after now and at or before the boundary that
            // lies the chosen period after now.
            dateDescriptors.add(new RelativeDateDescriptor(
            		qualifierKey,
            		Type.WITHIN_THE_NEXT.comparisonType,
    				"within the next",
    				Type.WITHIN_THE_NEXT.storableValue,
    				null,
    				null,
    				translationDict,
    				timeZoneProvider,
    				true,
    				applyQualifierPostFetch));
            // Future, at or after the boundary that lies the chosen period after now; the
            // at-or-after-now bound is then implied.
            dateDescriptors.add(new RelativeDateDescriptor(
            		qualifierKey,
            		Type.AFTER.comparisonType,
    				"after",
    				Type.AFTER.storableValue,
    				null,
    				"from now",
    				translationDict,
    				timeZoneProvider,
    				true,
    				applyQualifierPostFetch));
        }

        dateDescriptors.add(new DateFieldDescriptor(
        		new QualifierBuilder(qualifierKey, Type.ON.comparisonType) {
        			@Override
        			EOQualifier qualifierForValue(Object value) {
        				// Adjustment for time zone/business date may not be possible via standard qualifer
        				// approach unless calendar manipulation was performed on the date display field.
        				return MDSDatabaseUtils.dateEqualsQualfierForKeyAndValue(_key, (NSTimestamp) value);
        			}
        		},
        		"on",
        		Type.ON.storableValue,
        		null,
        		null,
        		translationDict,
        		applyQualifierPostFetch));
        dateDescriptors.add(new DateFieldDescriptor(
        		new QualifierBuilder(qualifierKey, Type.ON_OR_BEFORE.comparisonType) {
        			@Override
        			EOQualifier qualifierForValue(Object value) {
        				if(value == null) {
        					return null;
        				} else {
        					NSTimestamp date = (NSTimestamp) value;
        					// Moving the chosen date forward by 23:59:59 makes the whole day
        					// count, so a value at 00:00:00 compares as 23:59:59 of that day.
        					date = date.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59);
        					return super.qualifierForValue(date);
        				}
        			}
        		},
        		"on or before",
        		Type.ON_OR_BEFORE.storableValue,
        		null,
        		null,
        		translationDict,
        		applyQualifierPostFetch));
        // Compares against the entered timestamp unchanged, so its time of day is kept.
        dateDescriptors.add(new DateFieldDescriptor(
        		new QualifierBuilder(qualifierKey, Type.ON_OR_AFTER.comparisonType),
        		"on or after",
        		Type.ON_OR_AFTER.storableValue,
        		null,
        		null,
        		translationDict,
        		applyQualifierPostFetch));
		
        return dateDescriptors;
	}
	
	/**
	 * Re-keys the chosen date entry. Every entry built by dateDescriptors is a ValueDescriptor, so
	 * the cast holds; a RelativeDateDescriptor uses its own override and returns null in
	 * post-fetch mode.
	 */
	public EOQualifier qualifierForKeyAndConditionArg(String key, ConditionArg conditionArg) {
		AbstractQueryConditionDescriptor.ValueDescriptor childDescriptor =
			(AbstractQueryConditionDescriptor.ValueDescriptor) childDescriptorForValue(conditionArg.value());
		return childDescriptor.qualifierForKeyAndConditionArg(key, conditionArg.nextConditionArg());
	}
}
	
	/**
	 * Verb popup over a list of entities: "is", "is not", "is any of" and optionally "is blank".
	 * Each verb holds EntityDescriptor leaves, one per entity.
	 */
	static class EntityConditionDescriptor<T extends ERXEnterpriseObject> extends SelectorDescriptor {
		public EntityConditionDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				NSArray<T> entityList,
				String entityDisplayStringKey,
				String searchPropertyKey,
				NSDictionary<String, String> translationDict) {
			
			this(popupDisplayString, storablePopupValue, entityList, entityDisplayStringKey, searchPropertyKey, translationDict, true);
		}
		
		public EntityConditionDescriptor(
				String popupDisplayString,
				Object storablePopupValue,
				NSArray<T> entityList,
				String entityDisplayStringKey,
				String searchPropertyKey,
				NSDictionary<String, String> translationDict,
				boolean blankIsApplicable) {
			
			// The list is null in super() and set afterwards because verbDescriptorList is an
			// instance method, which Java does not allow as an argument to super().
			super(popupDisplayString, storablePopupValue, null, null, null, translationDict);
			setPopupList(verbDescriptorList(
					entityList, entityDisplayStringKey, searchPropertyKey, translationDict, blankIsApplicable));
		}
		
		/**
		 * Storable values persisted for the verbs; the blank option is appended last even though
		 * its value is 2.
		 */
		protected static final Integer _IS = 0;
		protected static final Integer _IS_NOT = 1;
		protected static final Integer _IS_BLANK = 2;
		protected static final Integer _IS_ANY_OF = 3;
		
		/**
		 * Each verb gets a fresh entity list, so no builder is shared between verbs. "is" and "is
		 * any of" build plain equality builders, while "is not" builds negated ones. Labels are
		 * literal strings.
		 */
		private NSArray<? extends ConditionArgDescriptor> verbDescriptorList(
				NSArray<T> entityList,
				String entityDisplayStringKey,
				String searchPropertyKey,
				NSDictionary<String, String> translationDict,
				boolean blankIsApplicable) {
			
			NSArray<ConditionArgDescriptor> list = new NSMutableArray<ConditionArgDescriptor>();
			
			list.add(new PopupDescriptor(
					"is",
					_IS,
					null,
					null,
					entityDescriptorList(entityList, entityDisplayStringKey, false, searchPropertyKey, translationDict),
					translationDict));
			
			list.add(new PopupDescriptor(
					"is not",
					_IS_NOT,
					null,
					null,
					entityDescriptorList(entityList, entityDisplayStringKey, true, searchPropertyKey, translationDict),
					translationDict));
			
			// Multiselect: the arg's textValue at this level lists several entity primary keys
			// separated by ";", and their qualifiers are OR-ed.
			list.add(new MultiselectDescriptor(
					"is any of",
					_IS_ANY_OF,
					null,
					null,
					entityDescriptorList(entityList, entityDisplayStringKey, false, searchPropertyKey, translationDict),
					translationDict));
							
			if(blankIsApplicable) {
				// Tests the search key itself for null or an empty relationship and ignores any
				// entity value.
				list.add(new InternalValueDescriptor(
						new IsNullQualiferBuilder(searchPropertyKey),
						"is blank",
						_IS_BLANK,
						null,
						null,
						translationDict));
			}
						
			return list;
		}
		
		/**
		 * One descriptor per entity, in list order. A null or empty entity list gives an empty
		 * list, so the verb then has no default child.
		 */
		protected NSArray<? extends ConditionArgDescriptor> entityDescriptorList(
				NSArray<T> entityList,
				String entityDisplayStringKey,
				boolean negate,
				String searchPropertyKey,
				NSDictionary<String, String> translationDict) {
			
			NSArray<AbstractQueryConditionDescriptor.EntityDescriptor<T>> descriptorList =
				new NSMutableArray<AbstractQueryConditionDescriptor.EntityDescriptor<T>>();
			
			if(!MDSUtils.isEmptyOrNullArray(entityList)) {
				for(T entity : entityList) {
					descriptorList.add(createEntityDescriptor(entity, entityDisplayStringKey, searchPropertyKey, translationDict, negate));
				}
			}
			
			return descriptorList;
		}
		
		/**
		 * Subclasses can override to modify the entity descriptor (eg, add more complex qualifiers).
		 * 
		 * This implementation builds on the <code>qualifierBuilderForEntityAndKey</code> method
		 * on the assumption that a subclass may simply want to change how the qualifier is
		 * built whereas the general mechanics of the descriptor creation are the same.
		 */
		protected AbstractQueryConditionDescriptor.EntityDescriptor<T> createEntityDescriptor(
				T entity,
				String entityDisplayStringKey,
				String searchPropertyKey,
				NSDictionary<String, String> translationDict,
				boolean negate) {
			
			// The display string is read with key-value coding and ObjectUtils.toString turns a
			// null result into "". A null display key gives a null label. EntityDescriptor uses
			// the entity's primary key as the storable value.
			return new AbstractQueryConditionDescriptor.EntityDescriptor<T>(
					qualifierBuilderForEntityAndKey(entity, searchPropertyKey, negate),
					entityDisplayStringKey == null ? null : ObjectUtils.toString(entity.valueForKey(entityDisplayStringKey)),
					entity,
					translationDict);
		}
		
		protected AbstractQueryConditionDescriptor.QualifierBuilder qualifierBuilderForEntityAndKey(
				T entity, String searchPropertyKey, boolean negate) {
				
			// Equality of the search key with the entity. When negated, the parent-null expansion
			// applies, for example (assignedTech = null) OR NOT(assignedTech = tech).
			return new AbstractQueryConditionDescriptor.QualifierBuilder(searchPropertyKey, ERXQ.EQ, negate);
		}
	}
	
	/**
	 * Entity condition over the session's techs, brought into ec by
	 * MDSUtils.localInstancesOfObjects, shown by "displayName", labelled by "lbl.tech", with the
	 * blank option included.
	 */
	static class TechConditionDescriptor extends EntityConditionDescriptor<Tech> {
		public TechConditionDescriptor(
				String key,
				Object storablePopupValue,
				EOEditingContext ec,
				Session session,
				NSDictionary<String, String> translationDict) {
			
			super(translationDict.objectForKey("lbl.tech"), storablePopupValue,
					MDSUtils.localInstancesOfObjects(ec, session.techArray()), "displayName", key, translationDict);
		}
	}
	
	/**
	 * Popup over client attributes. Each name or email attribute is a StringComparisonDescriptor
	 * on clientKey plus the attribute, with optional custom-field and unassigned entries.
	 */
	static class ClientConditionArgDescriptor extends KeyDescriptor {
		public ClientConditionArgDescriptor(
				String clientKey,
				Object storablePopupValue,
				Preference pref,
				NSDictionary<String, String> translationDict,
				boolean includeUnassignedOption) {
			
			this(clientKey, storablePopupValue, pref, translationDict, includeUnassignedOption, null, null);
		}
		
		
		public ClientConditionArgDescriptor(
				String clientKey,
				Object storablePopupValue,
				Preference pref,
				NSDictionary<String, String> translationDict,
				boolean includeUnassignedOption,
				CustomFieldDefinitionAccessor customFieldDefAccessor,
				HelpdeskUser userForCustomFieldFiltering) {
			
			// Defaults: does-not-contain included, applied before the fetch, no child below the
			// comparison leaves.
			this(clientKey, storablePopupValue, pref, translationDict, includeUnassignedOption, true, false, customFieldDefAccessor, userForCustomFieldFiltering, null);
		}
		
		public ClientConditionArgDescriptor(
				String clientKey,
				Object storablePopupValue,
				Preference pref,
				NSDictionary<String, String> translationDict,
				boolean includeUnassignedOption,
				boolean includeDoesNotContainOption,
				boolean isPostFetch,
				CustomFieldDefinitionAccessor customFieldDefAccessor,
				HelpdeskUser userForCustomFieldFiltering,
				ConditionArgDescriptor childDescriptor) {
					
			super(translationDict.objectForKey("lbl.client"), storablePopupValue, null, null,
					clientIdDescriptorList(clientKey, pref, translationDict, includeUnassignedOption,
					includeDoesNotContainOption, isPostFetch, customFieldDefAccessor, userForCustomFieldFiltering, childDescriptor), translationDict);
		}
		
		/**
		 * Storable values; the list is built in the order last name, first name, email, user name,
		 * custom fields, unassigned, which is not numeric order, so the first entry and default is
		 * last name.
		 */
		public static final Integer LAST_NAME = 0;
		public static final Integer FIRST_NAME = 1;
		public static final Integer USER_NAME = 2;
		public static final Integer UNASSIGNED = 3;
		public static final Integer EMAIL = 4;
		public static final Integer CUSTOM_FIELDS = 5;
		
		private static NSArray<? extends ConditionArgDescriptor> clientIdDescriptorList(
				String clientKey,
				Preference preference,
				NSDictionary<String, String> translationDict,
				boolean includeUnassignedOption,
				boolean includeDoesNotContainOption,
				boolean isPostFetch,
				CustomFieldDefinitionAccessor customFieldDefAccessor,
				HelpdeskUser userForCustomFieldFiltering,
				ConditionArgDescriptor childDescriptor) {
			
			// For clientKey "client" the attribute keys become "client.lastName" and so on; a null
			// clientKey gives bare attribute keys such as "lastName".
			String searchPropertyKey = clientKey == null ? "" : clientKey + '.';
			
			NSArray<ConditionArgDescriptor> list = new NSMutableArray<ConditionArgDescriptor>();
			
			list.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor(
					searchPropertyKey + "lastName",
					translationDict.objectForKey("lbl.lastName"),
					LAST_NAME,
					null,
					null,
					translationDict,
					includeDoesNotContainOption,
					isPostFetch,
					childDescriptor));
			
			list.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor(
					searchPropertyKey + "firstName",
					translationDict.objectForKey("lbl.firstName"),
					FIRST_NAME,
					null,
					null,
					translationDict,
					includeDoesNotContainOption,
					isPostFetch,
					childDescriptor));
			
			list.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor(
					searchPropertyKey + "email",
					translationDict.objectForKey("lbl.email"),
					EMAIL,
					null,
					null,
					translationDict,
					includeDoesNotContainOption,
					isPostFetch,
					childDescriptor));
			
			// User name is offered only when the preference does not use the email attribute;
			// preference must be non-null.
			if(!preference.usingEmailAttribute()) {
				list.add(new AbstractQueryConditionDescriptor.StringComparisonDescriptor(
						searchPropertyKey + "userName",
						translationDict.objectForKey("lbl.userName"),
						USER_NAME,
						null,
						null,
						translationDict,
						includeDoesNotContainOption,
						isPostFetch,
						childDescriptor));
			}
			
			if(customFieldDefAccessor != null) {
				// Custom fields come from
				// AbstractConditionDescriptor.customFieldDescriptorForAccessor, and the entry is
				// skipped when it returns null.
				CustomFieldsDescriptor descriptor = AbstractConditionDescriptor.customFieldDescriptorForAccessor(
						clientKey,
						customFieldDefAccessor,
						CUSTOM_FIELDS,
						userForCustomFieldFiltering,
						translationDict);
				if(descriptor != null) {
					list.add(descriptor);
				}
			}
			
			// Unassigned needs a non-empty clientKey because it tests the client relationship
			// itself for null.
			if(includeUnassignedOption && !MDSUtils.isEmptyOrNullString(clientKey)) {
				list.add(new InternalValueDescriptor(
						new IsNullQualiferBuilder(clientKey),
						translationDict.objectForKey("lbl.unassigned"),
						UNASSIGNED,
						null,
						null,
						translationDict));
			}
			
			return list;
		}
		
		/**
		 * Rewrites the first occurrence of keyToReplace in the chosen attribute's key, for example
		 * "client.lastName" with "client" replaced by "contact" becomes "contact.lastName", then
		 * builds through that attribute's leaf. The value must select a string-comparison entry
		 * (last name, first name, email or user name) because of the cast; an unmatched value
		 * falls back to last name.
		 */
		public EOQualifier qualifierForKeyAndConditionArg(String keyToReplace, String keyReplacement, ConditionArg conditionArg) {
			AbstractQueryConditionDescriptor.StringComparisonDescriptor childDescriptor =
				(AbstractQueryConditionDescriptor.StringComparisonDescriptor) childDescriptorForValue(conditionArg.value());

			/*
			 * Replace the relationship portion of the client qualifier key with the replacement key.
			 */
			String oldKey = childDescriptor.qualifierKey();
			String newKey = StringUtils.replaceOnce(oldKey, keyToReplace, keyReplacement);
			return childDescriptor.qualifierForKeyAndConditionArg(newKey, conditionArg.nextConditionArg());
		}
	}
	
	/**
	 * Supports specific timestamp values (vs. relative dates).
	 *
	 */
	public static class DateFieldDescriptor extends ValueDescriptor {
		/**
		 * The single builder goes into exactly one slot, the post-fetch slot when
		 * applyQualifierPostFetch is set and the pre-fetch slot otherwise.
		 */
		public DateFieldDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				Object storableValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean applyQualifierPostFetch) {
			
			super(applyQualifierPostFetch ? null : qualifierBuilder,
					applyQualifierPostFetch ? qualifierBuilder : null,
					popupDisplayString, storableValue, prefix, suffix, translationDict);
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.DATE;
		}
	}
	
	/**
	 * Relative-date leaf that builds its qualifier directly instead of through a QualifierBuilder,
	 * which is why null is passed as the builder.
	 */
	public static class RelativeDateDescriptor extends ValueDescriptor {
		private String _qualifierKey;
		private NSSelector _selector;
		private TimeZoneProvider _timeZoneProvider;
		private boolean _isForFutureDate;
		private boolean _applyQualifierPostFetch;
		
		public RelativeDateDescriptor(
				String qualifierKey,
				NSSelector selector,
				String popupDisplayString,
				Integer storableValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider,
				boolean isForFutureDate,
				boolean applyQualifierPostFetch) {
			
			super(null, popupDisplayString, storableValue, prefix, suffix, translationDict);
			_qualifierKey = qualifierKey;
			_selector = selector;
			_timeZoneProvider = timeZoneProvider;
			_isForFutureDate = isForFutureDate;
			_applyQualifierPostFetch = applyQualifierPostFetch;
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.TIME_PERIOD_BUSINESS_TIME;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			// Uses the key given to the constructor; callers can pass another key through
			// qualifierForKeyAndConditionArg.
			return qualifierForKeyAndConditionArg(_qualifierKey, conditionArg);
		}

		/**
		 * Overridden because we don't want to create a pre-fetch qualifier if we are applying this
		 * one post fetch.
		 */
		@Override
		public EOQualifier qualifierForKeyAndConditionArg(String key, ConditionArg conditionArg) {
			if(_applyQualifierPostFetch) {
				return null;
			} else {
				return buildQualifierForKeyAndConditionArg(key, conditionArg);
			}
		}
		
		@Override
		public EOQualifier postFetchQualifierForConditionArg(ConditionArg conditionArg) {
			// Post-fetch always uses the constructor key, because re-keying goes only through the
			// pre-fetch path.
			if(_applyQualifierPostFetch) {
				return buildQualifierForKeyAndConditionArg(_qualifierKey, conditionArg);
			} else {
				return null;
			}
		}
		
		/**
		 * Takes now from a work calendar built by the time-zone provider. For future entries the
		 * boundary comes from timeFromCalendarDate and the column must be at or after now; for
		 * past entries it comes from timeBeforeCalendarDate and the column must be at or before
		 * now. The constructor selector then compares the column with the boundary, and the two
		 * parts are ANDed. The arg must carry a time period.
		 */
		private EOQualifier buildQualifierForKeyAndConditionArg(String key, ConditionArg conditionArg) {
			WorkCalendar cal = _timeZoneProvider.newWorkCalendarForTimestamp(new NSTimestamp());
			/*
			 * The "now" timestamp bounds the range on one side; the comparison timestamp
			 * derived from the time period bounds it on the other.
			 */
			NSTimestamp nowDate = new NSTimestamp(cal.getTime());
			
			EOQualifier qualifier;
			if(_isForFutureDate) {
				NSTimestamp date = conditionArg.timePeriod().timeFromCalendarDate(cal);
				qualifier = ERXQ.greaterThanOrEqualTo(key, nowDate)
					.and(new EOQualifier[] {new ERXKeyValueQualifier(key, _selector, date)});
			} else {
				NSTimestamp date = conditionArg.timePeriod().timeBeforeCalendarDate(cal);
				qualifier = ERXQ.lessThanOrEqualTo(key, nowDate)
					.and(new EOQualifier[] {new ERXKeyValueQualifier(key, _selector, date)});
			}
			
			return qualifier;
		}
	}
	
	/**
	 * Text input leaf; the six-argument constructor fills only the pre-fetch slot and leaves no
	 * child.
	 */
	public static class TextFieldDescriptor extends ValueDescriptor {
		public TextFieldDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict) {
			
			this(qualifierBuilder, null, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, null);
		}
		
		public TextFieldDescriptor(
				QualifierBuilder fetchQualifierBuilder,
				QualifierBuilder postFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				ConditionArgDescriptor childDescriptor) {
			
			super(fetchQualifierBuilder, postFetchQualifierBuilder, popupDisplayString, storablePopupValue, prefix, suffix, translationDict, childDescriptor);
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.TEXT_FIELD;
		}
	}
	
	/**
	 * Numeric input leaf whose scale and currency flag pick the input component; the custom-field
	 * flag changes how the value is converted before building.
	 */
	public static class NumberFieldDescriptor extends ValueDescriptor {
		private int _scale;
		private boolean _forCurrency;
		private boolean _forCustomField;
		
		public NumberFieldDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				int scale,
				boolean forCurrency,
				boolean forCustomField,
				boolean isPostFetchQualifier) {
			
			super(isPostFetchQualifier ? null : qualifierBuilder,
					isPostFetchQualifier ? qualifierBuilder : null,
					popupDisplayString, storablePopupValue, prefix, suffix, translationDict);
			_scale = scale;
			_forCurrency = forCurrency;
			_forCustomField = forCustomField;
		}
		
		@Override
		public ComponentType componentType() {
			// Currency wins over scale: scale 2 without currency gives DECIMAL, scale 0 gives
			// INTEGER, and any scale with currency gives CURRENCY.
			if(_forCurrency) {
				return ComponentType.CURRENCY;
			} else if(_scale > 0) {
				return ComponentType.DECIMAL;
			} else {
				return ComponentType.INTEGER;
			}
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			// Custom-field values are cast to Number and converted to BigDecimal by
			// CustomFieldUtils, then passed straight to the pre-fetch builder. No null check
			// happens on this path, and the pre-fetch builder must be present.
			if(_forCustomField) {
				BigDecimal decimalValue = CustomFieldUtils.convertToCustomFieldSafeBigDecimal((Number) conditionArg.value());
				return _fetchQualifierBuilder.qualifierForValue(decimalValue);
			} else {
				// A missing number yields null; otherwise the base uses the pre-fetch builder with
				// the raw value.
				if(conditionArg.value() == null) {
					return null;
				} else {
					return super.qualifierForConditionArg(conditionArg);
				}
			}
		}
		
		@Override
		public int scaleForNumberType() {
			return _scale;
		}
	}
	
	/**
	 * Leaf for periods stored as two columns, an amount and a unit; it has no builders and
	 * overrides the pre-fetch method only, so its post-fetch qualifier is always null.
	 */
	public static class TimePeriodDescriptor extends ValueDescriptor {
		private String _amountQualifierKey;
		private String _unitQualifierKey;
		private TimePeriodComparisonDescriptor.Type _comparisonType;
		private boolean _forCustomField;
		
		public TimePeriodDescriptor(
				String amountQualifierKey,
				String unitQualifierKey,
				TimePeriodComparisonDescriptor.Type type,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict,
				boolean forCustomField) {
			
			super(null, type.label, type.storableValue, prefix, suffix, translationDict);
			_amountQualifierKey = amountQualifierKey;
			_unitQualifierKey = unitQualifierKey;
			_comparisonType = type;
			_forCustomField = forCustomField;
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.TIME_PERIOD;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			// The arg must carry a time period; the comparison type chosen when the leaf was built
			// decides the shape of the qualifier.
			MDSTimePeriod timePeriod = conditionArg.timePeriod();
			return qualifierForTimePeriod(timePeriod, _amountQualifierKey, _unitQualifierKey, _comparisonType, _forCustomField);
		}
		
		/**
		 * @param timePeriod Time period for which to build qualifier for.
		 * @param amountQualifierKey Key of the time period amount.
		 * @param unitQualifierKey Key of the time period unit.
		 * @param comparisonType Indicates the type of comparison to use.
		 * @param forCustomField Whether or not qualifiers are for custom field data, in which case
		 * values are converted to custom field safe {@link BigDecimal} values.
		 */
		public static EOQualifier qualifierForTimePeriod(
				MDSTimePeriod timePeriod,
				String amountQualifierKey,
				String unitQualifierKey,
				TimePeriodComparisonDescriptor.Type comparisonType,
				boolean forCustomField) {
			
			EOQualifier qualifier;
		// When either part of the entered period is NEVER, the comparison type is ignored and rows
		// match if either stored column is null or NEVER.
		if(MDSTimePeriod.NEVER.equals(timePeriod.amount()) || MDSTimePeriod.NEVER.equals(timePeriod.unit())) {
			/*
			 * Needed to account for the fact days (as an example) aren't comparable to "never".
			 */
			qualifier = ERXQ.or(
					ERXQ.isNull(amountQualifierKey),
					ERXQ.equals(amountQualifierKey, MDSTimePeriod.NEVER),
					ERXQ.isNull(unitQualifierKey),
					ERXQ.equals(unitQualifierKey, MDSTimePeriod.NEVER));
			
		} else {
			switch(comparisonType) {
			case EQ :
				/*
				 * Match any of the "equivalent" time periods (eg. 7 d = 1 w, 21 d = 3 w, etc).
				 */
				NSArray<EOQualifier> unitQualifiers = new NSMutableArray<EOQualifier>();
				// Exact amounts come from tp.amount() here, while the range cases below use
				// amountDouble() for columns that are not custom fields.
				NSArray<MDSTimePeriod> synonyms = timePeriod.synonymTimePeriodsOrderedByUnit();

				for(MDSTimePeriod tp : synonyms) {
					Number unit = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.unit()) : tp.unit();
					Number amount = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.amount()) : tp.amount();
					unitQualifiers.add(ERXQ.and(new EOQualifier[] {
						ERXQ.equals(unitQualifierKey, unit),
						ERXQ.equals(amountQualifierKey, amount)
					}));
				}
				
				qualifier = ERXQ.or(unitQualifiers);
				break;
			case LTEQ :
				/*
				 * Compare against the "equivalent" time periods (eg. 7 d = 1 w, 21 d = 3 w, etc).
				 */
				NSArray<EOQualifier> ltQualifiers = new NSMutableArray<EOQualifier>();
				// The synonyms must be non-empty and ordered from smallest unit to largest, since
				// get(0) is taken as the smallest.
				synonyms = timePeriod.synonymTimePeriodsOrderedByUnit();
				
				/*
				 * Any value with a unit smaller than the lowest synonym unit is less by definition.
				 */
				NSArray<MDSTimePeriod.Unit> unitsLessThanLowestUnit =
					MDSTimePeriod.Unit.unitsLessThanUnit(synonyms.get(0).unitObj());
				
				for(MDSTimePeriod.Unit u : unitsLessThanLowestUnit) {
					Number unit =
						forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(u.storableValue) : u.storableValue;
					EOQualifier qual = ERXQ.equals(unitQualifierKey, unit);
					ltQualifiers.add(qual);
				}
				
				for(MDSTimePeriod tp : synonyms) {
					Number unit = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.unit()) : tp.unit();
					// For ordinary columns the comparison value is the double amount; custom
					// fields get the BigDecimal conversion instead.
					Number amount = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.amount()) : tp.amountDouble();
					ltQualifiers.add(ERXQ.and(new EOQualifier[] {
						ERXQ.equals(unitQualifierKey, unit),
						ERXQ.lessThanOrEqualTo(amountQualifierKey, amount)}));
				}
				
				qualifier = ERXQ.or(ltQualifiers);
				break;
			case GTEQ :
				/*
				 * Compare against the "equivalent" time periods (eg. 7 d = 1 w, 21 d = 3 w, etc).
				 */
				NSArray<EOQualifier> gtQualifiers = new NSMutableArray<EOQualifier>();
				// Mirrors the LTEQ branch: lastObject() must be the largest synonym unit for the
				// outright matches to be correct.
				synonyms = timePeriod.synonymTimePeriodsOrderedByUnit();
				
				/*
				 * Any value with a unit greater than the highest synonym unit is greater by definition.
				 */
				NSArray<MDSTimePeriod.Unit> unitsGreaterThanHighestUnit =
					MDSTimePeriod.Unit.unitsGreaterThanUnit(synonyms.lastObject().unitObj());
				for(MDSTimePeriod.Unit u : unitsGreaterThanHighestUnit) {
					Number unit =
						forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(u.storableValue) : u.storableValue;
					EOQualifier qual = ERXQ.equals(unitQualifierKey, unit);
					gtQualifiers.add(qual);
				}
				
				for(MDSTimePeriod tp : synonyms) {
					Number unit = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.unit()) : tp.unit();
					// Each synonym contributes unit equality ANDed with amount at or above its
					// amount, and all the alternatives are OR-ed.
					Number amount = forCustomField ? CustomFieldUtils.convertToCustomFieldSafeBigDecimal(tp.amount()) : tp.amountDouble();
					gtQualifiers.add(ERXQ.and(new EOQualifier[] {
						ERXQ.equals(unitQualifierKey, unit),
						ERXQ.greaterThanOrEqualTo(amountQualifierKey, amount)}));
				}
				
				qualifier = ERXQ.or(gtQualifiers);
				break;
			default :
				// Reached only by a Type constant with no case here; a null comparisonType throws
				// a NullPointerException at the switch instead.
				throw new IllegalArgumentException("Unknown time period comparison type: " + comparisonType);
			}
		}
			return qualifier;
		}
	}
	
	/**
	 * Leaf for fixed choices with no entered value, such as yes/no, blank and unassigned; the
	 * six-argument constructor fills only the pre-fetch slot.
	 */
	public static class InternalValueDescriptor extends ValueDescriptor {

		public InternalValueDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict) {
			
			this(qualifierBuilder, null, popupDisplayString, storablePopupValue, prefix, suffix, translationDict);
		}
		
		public InternalValueDescriptor(
				QualifierBuilder qualifierBuilder,
				QualifierBuilder postFetchQualifierBuilder,
				String popupDisplayString,
				Object storablePopupValue,
				String prefix,
				String suffix,
				NSDictionary<String, String> translationDict) {
			
			super(qualifierBuilder, postFetchQualifierBuilder, popupDisplayString, storablePopupValue, prefix, suffix, translationDict);
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.INTERNAL_VALUE;
		}
	}
	
	/**
	 * Leaf bound to one entity; the entity must be non-null because its primary key becomes the
	 * storable value.
	 */
	public static class EntityDescriptor<T extends ERXEnterpriseObject> extends ValueDescriptor {
		private T _entity;
		
		public EntityDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				T entity,
				NSDictionary<String, String> translationDict) {
					
			this(qualifierBuilder, popupDisplayString, entity, translationDict, null);
		}
		
		public EntityDescriptor(
				QualifierBuilder qualifierBuilder,
				String popupDisplayString,
				T entity,
				NSDictionary<String, String> translationDict,
				ConditionArgDescriptor childDescriptor) {
			
			super(qualifierBuilder, popupDisplayString, entity.primaryKey(), null, null, translationDict, childDescriptor);
			_entity = entity;
		}
		
		@Override
		public ComponentType componentType() {
			return ComponentType.ENTITY;
		}
		
		public T entity() {
			return _entity;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(ConditionArg conditionArg) {
			// Ignores the arg's value and always compares against the held entity, using the
			// pre-fetch builder, which must be present. The post-fetch path is inherited and
			// returns null, because EntityConditionDescriptor supplies no post-fetch builder.
			return _fetchQualifierBuilder.qualifierForValue(_entity);
		}
	}
}
