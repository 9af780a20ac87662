/*
 * Gathers the sorted attribute names an LDAP object class allows, as a Runnable. The caller stores
 * a context and class name with init, runs the object, and afterwards reads attributeNames, which
 * is null if the schema lookup failed. The class definition is read from the directory's schema
 * tree. Its MAY and MUST values are collected, and those of each superior class are added through
 * recursion on SUP.
 */
package com.bravelin.util;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

public class LdapAttributesRetrievalThread implements Runnable {
  LdapContext _ctx = null;
  String _schemaName = null;
  NSArray _attributeNames = null;
  
  public void init(LdapContext ctx, String schemaName) {
    _ctx = ctx;
    _schemaName = schemaName;
  }
  
  public NSArray attributeNames() {
    return _attributeNames;
  }
  
  public void run() {
    try {
      this._attributeNames = this.retrieveAttributeNamesForSchemaName(this._schemaName);
    } catch (MDSLdapClient.MDSLdapSchemaException e) {
      this._attributeNames = null;
    }
  }
  
  /**
   * Each level opens and closes its own schema contexts and sorts its own list ascending by
   * toString; the top level sorts the merged result. Names inherited from several classes are not
   * de-duplicated.
   */
  private NSArray retrieveAttributeNamesForSchemaName(String schemaName) throws MDSLdapClient.MDSLdapSchemaException {
    DirContext schemaContext = null;
    DirContext selectedSchemaContext = null;
    try {
      schemaContext = this._ctx.getSchema("");
      selectedSchemaContext = (DirContext)schemaContext.lookup("ClassDefinition/" + schemaName);
      Attributes attrs = selectedSchemaContext.getAttributes("");
      
      NSMutableArray attrNames = new NSMutableArray();
      attrNames.addObjectsFromArray(arrayOfValuesOfAttribute(attrs.get("MAY")));
      attrNames.addObjectsFromArray(arrayOfValuesOfAttribute(attrs.get("MUST")));
      
      NSArray superiorSchemaNames = arrayOfValuesOfAttribute(attrs.get("SUP"));
      Enumeration superiorSchemaNamesEnum = superiorSchemaNames.objectEnumerator();
      while (superiorSchemaNamesEnum.hasMoreElements()) {
          attrNames.addObjectsFromArray(this.retrieveAttributeNamesForSchemaName((String)superiorSchemaNamesEnum.nextElement()));
      }
      
      EOSortOrdering.sortArrayUsingKeyOrderArray(attrNames, new NSArray(new EOSortOrdering("toString",
          EOSortOrdering.CompareAscending)));
      return attrNames;
    } catch (NamingException e) {
      // NamingException is wrapped so run only has to catch the one schema exception.
      throw new MDSLdapClient.MDSLdapSchemaException("Error retrieving schema names: " + e);
    } finally {
      // Close errors are ignored so they cannot replace the returned list or the original
      // exception.
      if (selectedSchemaContext != null) {
        try { selectedSchemaContext.close(); } catch (NamingException e) { }
      }
      if (schemaContext != null) {
        try { schemaContext.close(); } catch (NamingException e) { }
      }
    }
  }
  
  /**
   * Returns an empty array for a missing attribute, so classes without MAY, MUST or SUP need no
   * special case; null values are skipped.
   */
  private NSArray arrayOfValuesOfAttribute(Attribute attr) throws NamingException {
    NSMutableArray values = new NSMutableArray();
    if (attr != null) {
      NamingEnumeration valuesEnum = attr.getAll();
      while (valuesEnum.hasMore()) {
        Object value = valuesEnum.next();
        if (value != null) {
          values.addObject(value);
        }
      }
    }
    
    return values;
  }
}
