package com.bravelin.whd.discovery.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSSelector;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Maps codes stored in a database to values retrieved from a foreign database
 * table. On first use, it loads the entire foreign table and builds a
 * dictionary for resolving keys to attribute values.
 */
public class ForeignAttributeAccessor implements ResultSetAttributeAccessor {
  private static Logger _logger = LoggerUtils.getLogger(ForeignAttributeAccessor.class);
  
  private String foreignTableName;				// Foreign table's name
  private String foreignTablePrimaryAttributeName;		// Attribute holding the primary key in the foreign table
  private DiscoveryAttribute foreignAttribute;			// Descriptor for the value we look up in the foreign table
  private NSDictionary<String, Object> valuesDict;		// Foreign values, keyed with their primary keys
  private MDSSelector jdbcConnectionSelector;

  /**
   * Constructs a new foreign attribute accessor, which maps codes stored
   * in the database to values stored on a foreign database table.
   * @param jdbcConnectionSelector Object that provides a JDBC connection for reading the foreign table
   * @param foreignTableName Name of the foreign table
   * @param foreignTablePrimaryKeyAttributeName Primary key attribute of foreign table
   * @param foreignAttribute Descriptor for the attribute to query for its value in the foreign table
   */
  public ForeignAttributeAccessor(MDSSelector jdbcConnectionSelector, String foreignTableName, String foreignTablePrimaryKeyAttributeName, DiscoveryAttribute foreignAttribute) {
    this.foreignTableName = foreignTableName;
    foreignTablePrimaryAttributeName = foreignTablePrimaryKeyAttributeName;
    this.foreignAttribute = foreignAttribute;
    this.jdbcConnectionSelector = jdbcConnectionSelector;
  }

  /**
   * Reads the foreign key value and returns the corresponding foreign value.
   * @return The value that the foreign key references. If no such value exists,
   * the foreign key itself is returned.
   */
  public Object getValueFromResultSet(DiscoveryAttribute attribute, java.sql.ResultSet rs) throws SQLException {
  	// The column is read by the attribute's name, so the query that produced the row must expose
  	// the code under that label.
  	String foreignKey = rs.getString(attribute.attributeName());
  	// The first call loads the whole foreign table, and later calls reuse the cached dictionary.
  	Object value = valuesDict().objectForKey(foreignKey);
  	// A code with no match in the foreign table is shown as the raw code rather than as null.
  	if (value == null) 
  	  value = foreignKey;
  	return value;
  }
  
  /**
   * Lazily builds the foreign value dictionary and returns it.
   */
  private NSDictionary<String, Object> valuesDict() {
  	// The cache is set only after a full load succeeds. A failed load leaves it null, so the next
  	// call queries the table again.
  	if (valuesDict == null) {
			NSMutableDictionary<String, Object> dict = new NSMutableDictionary<String, Object>();
		  try {
		  	Connection jdbcConnection = (Connection) jdbcConnectionSelector.invoke();
	      loadKeyValueTableIntoDictionary(jdbcConnection, dict);
	      valuesDict = dict;
		  } catch (Exception e) {
		  	// Any failure, whether getting the connection or loading the table, reaches the caller
		  	// as an unchecked exception.
		  	throw new RuntimeException("INTERNAL ERROR: Unable to get JDBC connection: " + e, e);
		  }
  	}
  	return valuesDict;
  }
  
  /**
   * Fills the given dictionary with the values of the foreign attribute
   * (coded in its query clause), keyed with the foreign table's primary key.
   */
  private void loadKeyValueTableIntoDictionary(Connection jdbcConnection, NSMutableDictionary<String, Object> valuesDict) {
    try {
      // The foreign attribute's accessor must be a ResultSetQueriedAttributeAccessor. Any other
      // type fails here, and the failure is rethrown below.
      ResultSetQueriedAttributeAccessor queriedAccessor = (ResultSetQueriedAttributeAccessor)foreignAttribute.accessor();
      // The value column is aliased to the quoted attribute name so the nested accessor can read
      // it by that name. For example, key "id", clause "name" and attribute "Dept" give: select
      // id, name "Dept" from <table>.
      String query = "select " + foreignTablePrimaryAttributeName + ", " + queriedAccessor.queryClause() + " \"" + foreignAttribute.attributeName() + "\"" + " from " + foreignTableName;
      _logger.debug("Loading foreign table '" + foreignTableName + "'...");
      Statement stmt = jdbcConnection.createStatement();
      ResultSet rs = null;
      try {
        rs = stmt.executeQuery(query);
        if (rs == null) {
          throw new RuntimeException("Error: Null result set while retrieving '" + foreignAttribute.attributeName() + "' values in table '" + foreignTableName + "'.");
        }
        while (rs.next()) {
          String key = rs.getString(foreignTablePrimaryAttributeName);
          Object value = queriedAccessor.resultSetAccessor().getValueFromResultSet(foreignAttribute, rs);
          _logger.debug("key: " + key + " value: " + value);
            ((NSMutableDictionary)valuesDict).setObjectForKey(value, key);
        } // For all records
      } finally {
        try {
          if (rs != null) {
            rs.close();
          }
        } finally {
          stmt.close();
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("Error while querying foreign table '" + foreignTableName + "': " + e, e);
    }
  }
  
}
