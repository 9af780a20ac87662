/*
 * Reads discovery attribute values from a JDBC result set and supplies the select-list text that
 * produces them. Each instance holds a raw select expression and a result-set accessor.
 * formatQueriesForSubprotocol decides whether queryClause() wraps that expression in square
 * brackets. The static builder joins the clauses of matching attributes into one select statement,
 * aliasing each to its attribute name. addToStore then reads each value from the row and stores it
 * under the attribute's tag.
 */
package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.AccessedValuesStore;
import com.bravelin.whd.discovery.DiscoveryAttribute;
import com.bravelin.whd.discovery.DiscoveryAttributeAccessor;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class ResultSetQueriedAttributeAccessor implements DiscoveryAttributeAccessor {

  private String queryClause;
  private ResultSetAttributeAccessor resultSetAccessor;
  private QueryClauseFormatter queryClauseFormatter;

  public static interface QueryClauseFormatter {
    public String formattedQueryClause(String queryClause);
  }

  public static final String RESULT_SET_KEY = "resultSet";

  public static final QueryClauseFormatter SqlServerQueryClauseFormatter = new QueryClauseFormatter() {
    public String formattedQueryClause(String queryClause) {
      // Null input and expressions that already contain '[' come back unchanged. Otherwise only
      // the text after the first dot is bracketed: "t.name" becomes "t.[name]", "name" becomes
      // "[name]", and "a.b.c" becomes "a.[b.c]".
      if (queryClause != null && queryClause.indexOf('[') == -1) {
        String prefix = "", suffix = "";
        int dotIdx = queryClause.indexOf('.');
        if (dotIdx != -1) {
          dotIdx++;
          prefix = queryClause.substring(0, dotIdx);
        }
        else
          dotIdx = 0;
        suffix = "[" + queryClause.substring(dotIdx) + "]";
        queryClause = prefix + suffix;
      }
      return queryClause;
    }
  };
  
  public ResultSetQueriedAttributeAccessor(String queryClause) {
    this(queryClause, StringAttributeAccessor.getDefaultInstance());
  }

  /**
   * Designated constructor.
   * @param queryClause The select clause for the query. Will be aliased
   * to the attribute name.
   */
  public ResultSetQueriedAttributeAccessor(String queryClause, ResultSetAttributeAccessor resultSetAccessor) {
    super();
    this.queryClause = queryClause;
    this.resultSetAccessor = resultSetAccessor;
  }

  /* (non-Javadoc)
   * @see com.bravelin.whd.discovery.DiscoveryAttributeAccessor#formatQueriesForSubprotocol(java.lang.String)
   */
  public void formatQueriesForSubprotocol(String protocol) {
    // Any other subprotocol clears the formatter, so queryClause() returns the raw text. The
    // formatter stays null until this is called.
    if (protocol.startsWith("microsoft"))
      this.queryClauseFormatter = SqlServerQueryClauseFormatter;
    else
      this.queryClauseFormatter = null;
  }
  
  /* (non-Javadoc)
   * @see com.bravelin.whd.discovery.DiscoveryAttributeAccessor#addToStore(com.bravelin.whd.discovery.DiscoveryAttribute, com.bravelin.whd.discovery.AccessedValuesStore, com.brimemex.foundation.NSDictionary)
   */
  @SuppressWarnings("unchecked")
  public void addToStore(DiscoveryAttribute attribute, AccessedValuesStore store, NSDictionary<String, Object> args) {
    // The args dictionary must carry the ResultSet under RESULT_SET_KEY.
    ResultSet rs = (ResultSet)args.objectForKey(RESULT_SET_KEY);
    addToStore(attribute, rs, store);
  }
  
  private void addToStore(DiscoveryAttribute attribute, ResultSet rs, AccessedValuesStore store) {
    Object result;
    try {
      result = resultSetAccessor.getValueFromResultSet(attribute, rs);
    } catch (SQLException e) {
      // The checked SQLException is rethrown unchecked, with the attribute name in the message.
      throw new RuntimeException("Error while getting value for attribute '" + attribute.attributeName() + "': " + e, e);
    }
    store.setValueForTag(result, attribute.attributeTag());
  }

  public String queryClause() {
    // Formatting runs on every call and is not cached, so the stored clause stays raw.
    return queryClauseFormatter == null ? queryClause : queryClauseFormatter.formattedQueryClause(queryClause);
  }
  
  public ResultSetAttributeAccessor resultSetAccessor() {
    return resultSetAccessor;
  }

  /* (non-Javadoc)
   * @see com.bravelin.whd.discovery.DiscoveryAttributeAccessor#isDerivedAttribute()
   */
  public boolean isDerivedAttribute() {
    return false;
  }

  @SuppressWarnings("unchecked")
  public static String queryClauseForResultSetQueriedAttributeAccessorsInDiscoveryAttributes(NSArray<DiscoveryAttribute> attributes) {
    NSMutableArray<String> clauses = new NSMutableArray<String>();
    for (Iterator it = attributes.iterator() ; it.hasNext(); ) {
      DiscoveryAttribute attribute = (DiscoveryAttribute) it.next();
      // Attributes whose accessor is of another type add nothing to the select list.
      if (attribute.accessor() instanceof ResultSetQueriedAttributeAccessor) {
        ResultSetQueriedAttributeAccessor resultSetAccessor = (ResultSetQueriedAttributeAccessor)attribute.accessor();
        clauses.addObject(resultSetAccessor.queryClause() + " as \"" + attribute.attributeName() + "\"");
      }
    }
    // With no matching attributes this yields just "select ". One SQL Server attribute gives, for
    // example, select t.[name] as "Name".
    return "select " + clauses.componentsJoinedByString(", ");
  }
  
}
