package com.bravelin.whd.discovery.util;

import com.bravelin.whd.discovery.DiscoveryAttribute;

/**
 * Defines an attribute to read from a JDBC java.sql.ResultSet. In contrast to
 * DiscoveryAttribute, ResultSetAttribute also holds a query clause and the
 * accessor used to read the value from the result set.
 */
public class ResultSetAttribute {
  private DiscoveryAttribute attrDescriptor;  // Attribute descriptor for this attribute
  private String queryClause;                 // Query clause for retrieving the attribute
  private ResultSetAttributeAccessor accessor;

  public ResultSetAttribute(DiscoveryAttribute attrDescriptor, String queryClause) {
    // Without an explicit accessor, the value is read through the shared StringAttributeAccessor
    // instance.
    this(attrDescriptor, queryClause, StringAttributeAccessor.getDefaultInstance());
  }
  
  public ResultSetAttribute(DiscoveryAttribute attrDescriptor, String queryClause, ResultSetAttributeAccessor attributeAccessor) {
    this.attrDescriptor = attrDescriptor;
    this.queryClause = queryClause;
    this.accessor = attributeAccessor;
  }

  public DiscoveryAttribute discoveryAttribute() {
    return attrDescriptor;
  }
  
  public String queryClause() {
    return queryClause;
  }
  
  public boolean isQueryAttribute() {
    // Only a null clause marks an attribute that is not queried; an empty string still counts as a
    // query attribute.
    return queryClause != null;
  }
  
  public ResultSetAttributeAccessor accessor() {
    return accessor;
  }
}
