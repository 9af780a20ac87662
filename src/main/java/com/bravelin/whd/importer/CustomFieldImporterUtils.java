/*
 * Turns each custom-field definition reached through a CustomFieldDefinitionAccessor into one
 * importer/exporter column. Each column combines three pieces: a parser that picks a value parser
 * from the definition's display style, a post-processor that copies the parsed value from the
 * record cache into the base object's custom-field handler, and an attribute accessor that reads
 * the current value from an object or builds a SQL query for raw rows. All three address the
 * handler by the definition's display order as the field number. The column is named by the
 * definition label, and the post-processor reads the record cache under that same label.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BigDecimalParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TimePeriodParser;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldsContainer;
import com.bravelin.whd.ui.DisplayStyle;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CustomFieldImporterUtils {
	
	protected static Logger _logger = LoggerUtils.getLogger(CustomFieldImporterUtils.class);
	
	/**
	 * Used both as SQL column aliases in sqlQueryForRawRows and as keys in the raw rows built from
	 * the query results.
	 */
	private static final String _BASE_ENTITY_PK_KEY = "BASE_ENTITY_PK";
	private static final String _CACHE_PK_KEY = "CACHE_PK";

	/**
	 * Supplies custom-field values to an ImporterAttribute that has no key path, either from a
	 * live object's handler or from a raw SQL row.
	 */
	private static class _CustomFieldAttributeAccessor implements ImporterAttribute.AttributeAccessor {

		private Number _defId;
		private int _fieldNumber;
		private String _basePkName;
		private EOEntity _baseEntity;
		private EOEntity _cfEntity;
		private EOEditingContext _ec;

		public _CustomFieldAttributeAccessor(CustomFieldDefinition definition, CustomFieldDefinitionAccessor defAccessor) {
			_ec = definition.editingContext();
			_defId = definition.id();
			_fieldNumber = definition.displayOrder().intValue();
			_baseEntity = MDSDatabaseUtils.entityForEntityNamed(defAccessor.baseEntityName());
			_cfEntity = MDSDatabaseUtils.entityForEntityNamed(defAccessor.customFieldEntityName());
			// Only the first primary-key attribute of the base entity is used, both for the join
			// column here and for the raw-row key in rawRowFromQueryResult.
			_basePkName = _baseEntity.primaryKeyAttributes().objectAtIndex(0).columnName();
		}

		public Object attributeFromBaseObject(NSKeyValueCodingAdditions rootObject) {
			// The root object must implement CustomFieldsContainer, or the cast in the helper
			// fails.
			return _customFieldValueForBaseObject((EOEnterpriseObject)rootObject, _fieldNumber);
		}

		public Object attributeFromRawRow(NSDictionary rawRow) {
			// Returns the custom field's string_value, which rawRowFromQueryResult stored under
			// CACHE_PK.
			return rawRow.objectForKey(_CACHE_PK_KEY);
		}

		public NSArray keyPathsToFetch() {
			return null;
		}

		public String sqlQueryForRawRows() {
			MDSDatabaseUtils.newEmptySqlExpression((EOObjectStoreCoordinator)(_ec.rootObjectStore()), "dbwhd");
			// The query joins base rows to their custom-field rows for this one definition and
			// skips rows flagged deleted on either side, where a null flag counts as not deleted.
			// With definition id 7 the query ends in "t1.definition_id = 7". Only string_value is
			// selected, whatever the display style.
			return "select t0." + _basePkName + " as " + _BASE_ENTITY_PK_KEY + ", t1.string_value as " + _CACHE_PK_KEY + " from " + _baseEntity.externalName() + " t0, " + _cfEntity.externalName() + " t1" +
				   " where (t0.deleted = 0 or t0.deleted is null) and (t1.deleted = 0 or t1.deleted is null)" +
				   " and t0." + _basePkName + " = t1.entity_id and t1.definition_id = " + _defId;
		}

		public NSDictionary rawRowFromQueryResult(NSDictionary result) {
			NSMutableDictionary dict = new NSMutableDictionary(2);
			Object basePk = result.objectForKey(_BASE_ENTITY_PK_KEY);
			// Each alias is looked up as written and then in lower case, so result keys in either
			// case are accepted.
			if (basePk == null) basePk = result.objectForKey(_BASE_ENTITY_PK_KEY.toLowerCase());
			Object cachePk = result.objectForKey(_CACHE_PK_KEY);
			if (cachePk == null) cachePk = result.objectForKey(_CACHE_PK_KEY.toLowerCase());
			// The base key goes under the entity's primary-key attribute name rather than the SQL
			// alias, while the value keeps the CACHE_PK key that attributeFromRawRow reads.
			String baseEntityPk = _baseEntity.primaryKeyAttributeNames().objectAtIndex(0);
			dict.setObjectForKey(basePk, baseEntityPk);
			dict.setObjectForKey(cachePk, _CACHE_PK_KEY);
			return dict;
		}
		
	}

	/**
	 * Builds one column per definition, in the accessor's order. The key path is null because
	 * reading goes through the attribute accessor and writing goes through the post-processor.
	 */
	public static NSArray customFieldImporterColumnsForAccessor(BusinessZone zone, CustomFieldDefinitionAccessor accessor) {
		NSMutableArray cols = new NSMutableArray();
		NSArray defs = accessor.definitions();
		Enumeration objEnum = defs.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			CustomFieldDefinition aDef = (CustomFieldDefinition)objEnum.nextElement();
			// Fires any pending fault on the definition before its label, display order, style and
			// scale are read below.
			aDef.willRead();
			ImporterColumnPostProcessor postProcessor = new CustomFieldPostProcessor(aDef);
			ObjectParser parser = new CustomFieldParser(zone, aDef);
			ImporterAttribute col = new ImporterAttribute(aDef.label(),
						false,
						true,
						false,
						parser,
						null,	// key path
						postProcessor);
			col.setAttributeAccessor(new _CustomFieldAttributeAccessor(aDef, accessor));
			cols.addObject(col);
		}
		return cols;
	}
	
	/**
	 * Throws ClassCastException if the base object does not implement CustomFieldsContainer.
	 */
	private static Object _customFieldValueForBaseObject(EOEnterpriseObject baseObject, int fieldNumber) {
		CustomFieldHandler handler = ((CustomFieldsContainer)baseObject).customFieldHandler();
		return handler.valueForCustomField(fieldNumber);
	}
	
	public static class CustomFieldParser implements ObjectParser {

		private int _fieldNumber;
		private DisplayStyle _displayStyle;
		private NSTimestampFormatter _dateFormatter;
		private Number _decimalScale;
		private NSTimestampFormatter _dateTimeFormatter;
		private Format _valueFormatter;

		public CustomFieldParser(BusinessZone zone, CustomFieldDefinition definition) {
			_fieldNumber = definition.displayOrder().intValue();
			_displayStyle = definition.displayStyle();
			_decimalScale = definition.scale();
			_dateFormatter = zone.dateFormatter();
			_dateTimeFormatter = zone.dateTimeFormatter();
			// All zone formatters and definition settings are captured once, when the column is
			// built.
			_valueFormatter = definition.valueFormatter(zone, false, false);
		}

		public Object parse(String data) throws ImporterException {
			Object result;

			// A null display style makes this enum switch throw NullPointerException. For example,
			// a CURRENCY field with scale 2 is parsed by a BigDecimalParser built with 2, while
			// checkbox, radio and popup values stay plain strings.
			switch (_displayStyle) {
				case NUMBER:
				case CURRENCY:
					result = new BigDecimalParser(_decimalScale).parse(data);
					break;
				case DATE:
					result = new DateParser(_dateFormatter).parse(data);
					break;
				case DATE_TIME:
					result = new DateParser(_dateTimeFormatter).parse(data);
					break;
				case TIME_PERIOD:
					result = TimePeriodParser.instance.parse(data);
					break;
				case TEXT:
				case CHECKBOX:
				case RADIO_BUTTON:
				case POPUP:
					result = StringParser.instance.parse(data);
					break;
				default:
					throw new ImporterException("INTERNAL ERROR: Unrecognized custom field data type: " + _displayStyle);
			}
		
			return result;
		}

		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
			// The object argument is ignored; the value is always read from the root object's
			// handler, and a null value exports as an empty string.
			Object value = _customFieldValueForBaseObject(rootObject, _fieldNumber);
			return value == null ? "" : _valueFormatter.format(value);
		}
		
	}
	
	public static class CustomFieldPostProcessor implements ImporterColumnPostProcessor {

		private String _fieldLabel;
		private int _fieldNumber;

		public CustomFieldPostProcessor(CustomFieldDefinition definition) {
			_fieldLabel = definition.label();
			_fieldNumber = definition.displayOrder().intValue();
		}

		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			// If the column was set to be ignored, just do nothing and return right away.
			if (context.colWasIgnored()) return;
		
			CustomFieldHandler handler = ((CustomFieldsContainer)baseObject).customFieldHandler();
			Object newValue = context.recordCacheObjectForKey(_fieldLabel);
			try {
				// An IllegalArgumentException from the handler is ignored when the cell is empty
				// or null, so blank cells for fields this object cannot hold do not fail the row.
				// A non-blank value is logged and rethrown as an ImporterException.
				handler.setValueForCustomField(newValue, _fieldNumber);
			} catch (IllegalArgumentException e) {
				if (MDSUtils.isEmptyOrNullString(newValue)) return;
				String msg = "Custom field '" + _fieldLabel + "' is not accessible by this object.";
				_logger.warn(msg + " " + e, e);
				throw new ImporterException(msg, e);
			}
		}
		
	}

}
