/*
 * Persistent record for a saved search: its name, sharing flag, owning tech, subscriber and an
 * archived fetch specification stored as bytes. performQuery decodes those bytes into a dictionary
 * and unarchives the fetch specification from it. It runs that specification in the record's own
 * editing context, then narrows any non-empty result in memory by the inline custom-field search
 * fields found in the same qualifier. name() appends an asterisk for shared queries, and
 * validateForSave supplies a default name before saving.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ui.InlineCustomFieldsSearch;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueUnarchiver;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class Query extends MDSGenericRecord implements StorableQuery {
  private static Logger _logger = LoggerUtils.getLogger(Query.class);

  public Query() {
    super();
  }

  @Override
  public void validateForSave() {
    super.validateForSave();

    // Reads the raw stored value rather than name(), because for a shared query name() would turn
    // a null name into "null*" and the default would never be applied.
    if (storedValueForKey("name") == null) {
      setName("Undefined");
    }
  }

  public NSArray performQuery() {
    NSArray objectsForQuery;
    EOEditingContext ec = editingContext();

    // With no stored bytes there is nothing to decode, so callers get an empty array instead of
    // null.
    if (queryObject() == null) {
      _logger.error("ERROR: In Query.performQuery(), Query.queryObject() is null. Returning empty array...");
      return new NSArray();
    }

    // The bytes are turned into text with the platform default charset before being parsed into a
    // dictionary of enterprise-object values.
    NSDictionary queryDict = MDSDictionaryConverter.eoObjectDictionaryFromString(ec, new String(queryObject().bytes()));
    NSMutableDictionary mutableQueryDict = queryDict.mutableClone();

    EOKeyValueUnarchiver unarchiver = new EOKeyValueUnarchiver(mutableQueryDict);
    // The delegate hands back each referenced object unchanged, so references inside the archive
    // resolve to the decoded values themselves.
    unarchiver.setDelegate(new EOKeyValueUnarchiver.Delegate() {
      public Object unarchiverObjectForReference(EOKeyValueUnarchiver archiver, Object object) {
        return object;
      }
    });

    EOFetchSpecification queryFetchSpec;
    try {
      // A decode failure is logged and yields an empty array, so the finishing and awakening steps
      // below only run on a successfully decoded specification.
      queryFetchSpec = (EOFetchSpecification) unarchiver.decodeObjectForKey("queryFetchSpec");
    } catch (Exception e) {
      _logger.error("Unable to decode query: " + e, e);
      return new NSArray();
    }

    // Deferred initialization must complete, and the decoded objects must be awakened, before the
    // fetch specification is handed to the editing context.
    unarchiver.finishInitializationOfObjects();
    unarchiver.awakeObjects();

    objectsForQuery = ec.objectsWithFetchSpecification(queryFetchSpec);

    // Empty results skip the custom-field pass. Otherwise the fetch qualifier is read a second
    // time to find custom search fields, which filter the fetched rows.
    if (!MDSUtils.isEmptyOrNullArray(objectsForQuery)) {
      EOQualifier qualifier = queryFetchSpec.qualifier();
      NSArray<InlineCustomFieldsSearch.CustomSearchField> inlineCustomSearchFields = CustomFieldHelper.getCustomSearchFieldsFromQualifier(ec, qualifier);
      objectsForQuery = InlineCustomFieldsSearch.objectsFilteredForMultipleCustomSearchFields(objectsForQuery, qualifier, inlineCustomSearchFields);
    }

    return objectsForQuery;
  }

  // Attributes

  public Number type() {
    return (Number) storedValueForKey("type");
  }

  public void setType(Number value) {
    takeStoredValueForKey(value, "type");
  }

  public String name() {
    // allTechs() reads an unset value as 0, so only a stored 1 marks a shared query; for example,
    // "Open tickets" with allTechs 1 displays as "Open tickets*".
    if (allTechs().intValue() == 1) {
      String name = (String) storedValueForKey("name");
      // Shared queries are marked with an asterisk
      name = name + '*';
      return name;
    } else
      return (String) storedValueForKey("name");
  }

  public void setName(String value) {
    takeStoredValueForKey(value, "name");
  }

  public String queryString() {
    return (String) storedValueForKey("queryString");
  }

  public void setQueryString(String value) {
    takeStoredValueForKey(value, "queryString");
  }

  public boolean isShared() {
    // Integer.equals is true only when allTechs() returns an Integer equal to 1; an unset value
    // reads as 0 and gives false.
    return (new Integer(1)).equals(allTechs());
  }

  public Number allTechs() {
    return (storedValueForKey("allTechs") == null) ? new Integer(0) : (Number) storedValueForKey("allTechs");
  }

  public void setAllTechs(Number value) {
    takeStoredValueForKey(value, "allTechs");
  }

  public Number subscriberId() {
    return (Number) storedValueForKey("subscriberId");
  }

  public void setSubscriberId(Number value) {
    takeStoredValueForKey(value, "subscriberId");
  }

  // Relationships

  public Tech tech() {
    return (Tech) storedValueForKey("tech");
  }

  public void setTech(Tech value) {
    takeStoredValueForKey(value, "tech");
  }

  public NSData queryObject() {
    return (NSData) storedValueForKey("queryObject");
  }

  public void setQueryObject(NSData value) {
    takeStoredValueForKey(value, "queryObject");
  }

}// Query
