/*
 * Lists the names of all object classes in an LDAP directory's schema, sorted case-insensitively,
 * as a Runnable. After init supplies a context and run completes, schemaNames returns the list, or
 * null if retrieval failed.
 */
package com.bravelin.util;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

public class LdapSchemaRetrievalThread implements Runnable {
  LdapContext _ctx = null;
  NSArray _schemaNames = null;
  
  public void init(LdapContext ctx) {
    _ctx = ctx;
  }
  
  public NSArray schemaNames() {
    return _schemaNames;
  }
  
  public void run() {
    try {
      this.retrieveAvailableSchemaNames();
    } catch (MDSLdapClient.MDSLdapSchemaException e) {
      this._schemaNames = null;
    }
  }
  
  /**
   * Names are sorted and stored only after the enumeration and schema context are closed, so a
   * failure never stores a partial list.
   */
  private void retrieveAvailableSchemaNames() throws MDSLdapClient.MDSLdapSchemaException {
    NSMutableArray schemaNames = new NSMutableArray();
    DirContext schemaContext = null;
    NamingEnumeration schemaNameClassPairEnum = null;
    
    try {
      schemaContext = this._ctx.getSchema("");
      schemaNameClassPairEnum = schemaContext.list("ClassDefinition");
      while (schemaNameClassPairEnum.hasMore()) {
        NameClassPair schemaNameClassPair = (NameClassPair)schemaNameClassPairEnum.next();
        schemaNames.addObject(schemaNameClassPair.getName());
      }
    } catch (NamingException e) {
      throw new MDSLdapClient.MDSLdapSchemaException("Error retrieving schema names: " + e);
    } finally {
      if (schemaNameClassPairEnum != null) {
        // Close errors are swallowed so they neither mask a lookup failure nor stop the schema
        // context from being closed next.
        try { schemaNameClassPairEnum.close(); } catch (NamingException e) { }
      }
      if (schemaContext != null) {
        try { schemaContext.close(); } catch (NamingException e) { }
      }
    }
    
    EOSortOrdering alphaSortOrdering =
      new EOSortOrdering("toString", EOSortOrdering.CompareCaseInsensitiveAscending);
    EOSortOrdering.sortArrayUsingKeyOrderArray(schemaNames, new NSArray(alphaSortOrdering));
    
    this._schemaNames = schemaNames;
  }
}
