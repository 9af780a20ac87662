/*
 * Connects to an LDAP directory through JNDI and reads schema names, attribute names and entry
 * records into NSArray and NSMutableDictionary values. The constructor opens a long-lived context,
 * _ctx, on the configured URL under a ThreadTimer, and retrieveRecordsForSchemaName searches
 * through that shared context. It requests paged results when the server lists the paging control
 * and loops on the response cookie. Schema and attribute lookups open their own short-lived
 * context and run under TimeoutController, while group filtering opens another context on the
 * group's URL to gather memberUid values. Each record maps an attribute ID to one value or an
 * array, plus the relative name and optional OU keys.
 */
package com.bravelin.util;

import com.sun.jndi.ldap.ctl.PagedResultsControl;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MDSLdapClient {
  /**
   * Static because the static openInitialContext and ouFromDN also log through it.
   */
  protected static Logger _logger = LoggerUtils.getLogger(MDSLdapClient.class);

  /**
   * Key under which each record from retrieveRecordsForSchemaName stores the entry's name relative
   * to the base DN, with enclosing quotes stripped.
   */
  public static final String RDN_KEY = "relativeDistinguishedName";

  /**
   * Page size passed to PagedResultsControl for the first request and for every follow-up request
   * that carries a cookie.
   */
  public static final int LDAP_PAGE_SIZE = 500;
  public static final boolean SHOW_PAGING_DEBUG_STATEMENTS = false;

  /**
   * Pseudo-attribute name: _modifiedAttributeNames appends it to attribute lists, and when a
   * caller requests it, retrieveRecordsForSchemaName fills it with the OU parsed from the entry's
   * DN rather than a value sent by the server.
   */
  public static final String OU_FROM_DN_ATTRIBUTE = "ou_dn";

  // ================== members ===================
  private Hashtable _env;
  /**
   * Kept so that openInitialContext can open further contexts with the same settings as the main
   * one.
   */
  private String _userId;
  private String _password;
  private String _url;

  /**
   * Main context opened by the constructor; record searches, schema access and paging controls all
   * use it. Request controls set on it persist between operations until replaced or cleared.
   */
  private LdapContext _ctx;
  /**
   * Host and port build the URLs for the supportedcontrol lookup and the group context, and appear
   * in messages; _ctx itself is opened on _url.
   */
  private String _host;
  private int _port;

  /**
   * Base checked exception; the subclasses let callers tell connection failures, schema failures
   * and stop requests apart.
   */
  public static class MDSLdapException extends Exception {
    public MDSLdapException() {
      super();
    }

    public MDSLdapException(String message) {
      super(message);
    }
  }

  public static class MDSLdapConnectionException extends MDSLdapException {
    public MDSLdapConnectionException() {
      super();
    }

    public MDSLdapConnectionException(String message) {
      super(message);
    }
  }

  public static class MDSLdapSchemaException extends MDSLdapException {
    public MDSLdapSchemaException() {
      super();
    }

    public MDSLdapSchemaException(String message) {
      super(message);
    }
  }

  /**
   * Thrown from the search loops when the stop flag wrapper holds Boolean.TRUE, so a caller can
   * abort a long retrieval between entries.
   */
  public static class StoppedException extends MDSLdapException {
  }

  public static String ldapUrlForHostPortAndBaseDN(String host, int port, String baseDN, boolean isSslConnection) {
    String encodedBaseDN = MDSUtils.urlEncode(baseDN).trim();
    encodedBaseDN = MDSUtils.replaceTokenWithTokenInString("+", "%20", encodedBaseDN);
    return "ldap://" + host + (port == 389 && !isSslConnection ? "" : (":" + port) + "") + "/" + encodedBaseDN;
  }

  /**
   * Selects the ssl security protocol, turns off the JNDI connect timeout, and keeps the port
   * explicit in built URLs.
   */
  private boolean _useSsl = false;
  private String _authType;
  /**
   * Extra filter ANDed with the objectClass filter; it is written without outer parentheses, since
   * retrieveRecordsForSchemaName wraps it in one pair.
   */
  private String _searchFilter = null;
  /**
   * Only changes attribute name lists, where it adds sAMAccountName.
   */
  private boolean _isActiveDirectory = false;
  /**
   * Seconds; -1 leaves the JNDI connect timeout property unset.
   */
  private int _connectionTimeout = -1;
  /**
   * When non-empty, record searches are restricted to the memberUid values of posixGroup entries
   * under this DN.
   */
  private String _groupDN = null;
  /**
   * Passed to CertificateSocketFactory; when empty, contexts use the default socket factory.
   */
  private String _certificate = null;

  /**
   * A null port falls back to 389; all settings are stored before the context is opened, because
   * openInitialContext reads them from the fields.
   */
  public MDSLdapClient(int connectionTimeout, String userId, String password, String certificate, String url, String host, Number port, String groupDN, String searchFilter, boolean useSsl, String authType, boolean isActiveDirectory) throws MDSLdapConnectionException {

    _connectionTimeout = connectionTimeout;
    _userId = userId;
    _password = password;
    _url = url;
    _host = host;
    _port = 389;
    if (port != null) {
      _port = port.intValue();
    }
    _useSsl = useSsl;
    _authType = authType;
    _groupDN = groupDN;
    _searchFilter = searchFilter;
    _isActiveDirectory = isActiveDirectory;
    _certificate = certificate;

    // The timer allows one second more than the connect timeout. The context comes back through
    // ObjectReturnException, so that catch clause is the success path, while timeouts and any
    // other failure are wrapped in MDSLdapConnectionException.
    try {
      new ThreadTimer((_connectionTimeout + 1) * 1000, new ThreadTimer.Timeable() {
        public void executeUntilTimeout() throws Throwable {
          Object initialContext = openInitialContext();
          // executeUntilTimeout returns nothing, so the opened context is carried out as the
          // exception's payload.
          throw new ThreadTimer.ObjectReturnException(initialContext);
        }
      }
      ).execute();
    } catch (ThreadTimer.TimeExpiredException tee) {
      String msg = "Timed out while trying to open initial ldap context on " + _host + ":" + _port + ".";
      _logger.warn(msg);
      throw new MDSLdapConnectionException(msg);
    } catch (ThreadTimer.ObjectReturnException ore) {
      // everything fine, that was expected ;-)
      _ctx = (LdapContext)ore.object();
    } catch (Throwable t) {
      String msg = "Encountered error while attempting to open initial ldap context on " + _host + ":" + _port + ": " + MDSUtils.beautifiedMessageForThrowable(t);
      _logger.warn(msg, t);
      throw new MDSLdapConnectionException(msg);
    }
  }

  /**
   * Opens a fresh context with this client's stored settings; the caller owns it and must close
   * it.
   */
  private LdapContext openInitialContext() throws MDSLdapConnectionException {
    return openInitialContext(_url, _userId, _password, _certificate, _useSsl, _authType, _connectionTimeout);
  }

  /**
   * Builds the JNDI environment and opens an InitialLdapContext, following referrals. If the
   * server rejects the requested mechanism with AuthenticationNotSupportedException, one retry is
   * made with simple authentication. Any other NamingException, or a failed retry, becomes
   * MDSLdapConnectionException.
   */
  private static LdapContext openInitialContext(String url, String userId, String password, String certificate, boolean useSsl, String authType, int timeout) throws MDSLdapConnectionException {

    Hashtable env = new Hashtable();
    env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(javax.naming.Context.PROVIDER_URL, url);
    env.put(javax.naming.Context.SECURITY_AUTHENTICATION, authType);
    env.put(javax.naming.Context.SECURITY_PRINCIPAL, userId);

    // authType must not be null, since toLowerCase is called on it; for EXTERNAL in any case no
    // password is sent.
    if (!"external".equals(authType.toLowerCase())) {
      env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
    }

    env.put(javax.naming.Context.REFERRAL, "follow");

    // The connect timeout is only set for non-SSL connections; the constructor's ThreadTimer limits the overall time
    if (timeout != -1 && !useSsl) {
      // The property takes milliseconds as a string, so a timeout of 5 becomes "5000".
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout * 1000));
    }

    if (useSsl) {
      env.put(javax.naming.Context.SECURITY_PROTOCOL, "ssl");
    }

    _logger.debug("Attempting to open initial LDAP Context: URL=" + url  + " authType=" + authType + " principal=" + userId + " useSsl=" + useSsl + " timeout=" + timeout);

    LdapContext ctx = null;

    try {
      if (!MDSUtils.isEmptyOrNullString(certificate)) {
        // CertificateSocketFactory is configured through static parameters before the context
        // creates its socket. Setting them and opening the context therefore happen under one
        // class-wide lock, so concurrent opens cannot pick up each other's certificate.
        synchronized (MDSLdapClient.class) {
          CertificateSocketFactory.setFactoryParameters(certificate, null);
          env.put("java.naming.ldap.factory.socket", "com.bravelin.util.CertificateSocketFactory");
          ctx = new InitialLdapContext(env, null);
        }
      } else {
        ctx = new InitialLdapContext(env, null);
      }
    } catch (AuthenticationNotSupportedException e) {
      // Try again using "simple" authentication
      try {
        try {
          if (ctx != null) ctx.close();
        } catch (Exception ex) { _logger.warn(ex); } // Ignore
        // The rest of env is reused unchanged, including the socket factory property when a
        // certificate was given.
        env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
        // The factory parameters are set again under the lock, since another thread may have
        // changed them since the first attempt.
        synchronized (MDSLdapClient.class) {
          if (!MDSUtils.isEmptyOrNullString(certificate)) {
            CertificateSocketFactory.setFactoryParameters(certificate, null);
          }
          ctx = new InitialLdapContext(env, null);
        }
      } catch (NamingException e2) {
        // The message reports the original AuthenticationNotSupportedException e, not the retry's
        // e2.
        throw new MDSLdapConnectionException("Unable to open LDAP connection: " + e);
      }
    } catch (NamingException e) {
      throw new MDSLdapConnectionException("Unable to open LDAP connection: " + e);
    }
    return ctx;
  }

  /**
   * Errors are logged, not thrown, so close can be called from cleanup code.
   */
  public void close() {
    try {
      _ctx.close();
    } catch (Exception e) {
      _logger.warn(e, e);
    }
  }

  public void assertConnection() throws MDSLdapConnectionException {
    throw new MDSLdapConnectionException();
  }

  /*========================
     Schema
     ======================== */
  public NSArray retrieveAvailableSchemaNames() throws MDSLdapSchemaException {
    // Lists the class definition names in the root schema of _ctx and sorts them
    // case-insensitively. A NamingException during listing becomes MDSLdapSchemaException, so
    // partial lists are not returned.
    NSMutableArray schemaNames = new NSMutableArray();

    try {
      DirContext schemaContext = _ctx.getSchema("");
      NamingEnumeration schemaNameClassPairEnum = schemaContext.list("ClassDefinition");
      while (schemaNameClassPairEnum.hasMore()) {
        NameClassPair schemaNameClassPair = (NameClassPair)schemaNameClassPairEnum.next();
        schemaNames.addObject(schemaNameClassPair.getName());
      }
    } catch (NamingException e) {
      throw new MDSLdapSchemaException("Error retrieving schema names: " + e);
    }

    // Sorting on the key toString compares the name strings themselves.
    EOSortOrdering alphaSortOrdering = new EOSortOrdering("toString", EOSortOrdering.CompareCaseInsensitiveAscending);
    EOSortOrdering.sortArrayUsingKeyOrderArray(schemaNames, new NSArray(alphaSortOrdering));

    return schemaNames;
  }

  /**
   * Keeps a slow schema read off _ctx and returns null on timeout; the private context is closed
   * in every case. Failure to open it propagates as MDSLdapConnectionException.
   */
  public NSArray retrieveAvailableSchemaNamesWithTimeout(int seconds) throws MDSLdapConnectionException, NamingException {
    // Retrieves the schema names on a separate context, limited by a timeout
    LdapContext ctx = null;
    ctx = openInitialContext();

    LdapSchemaRetrievalThread thread = new LdapSchemaRetrievalThread();
    NSArray schemaNames = null;
    try {
      thread.init(ctx);
      // Seconds are converted to milliseconds, so 10 becomes 10000.
      TimeoutController.execute(thread, seconds * 1000);
      schemaNames = thread.schemaNames();
    } catch (TimeoutController.TimeoutException e) {
      _logger.warn("Timed out while attempting to retrieve schema names.");
      schemaNames = null;
    } finally {
      ctx.close();
    }

    return schemaNames;
  }

  /*===========================
     Attributes
     ============================ */

  public NSArray _modifiedAttributeNames(NSArray names) {
    // Returns a copy of names, so the input is left unchanged; a null input gives null.
    // OU_FROM_DN_ATTRIBUTE is always appended, and for Active Directory sAMAccountName is appended
    // unless an entry already matches it case-insensitively.
    if (names == null) return null;
    NSMutableArray modifiedNames = names.mutableClone();
    if (_isActiveDirectory) {
      boolean found = false;
      Enumeration objEnum = modifiedNames.objectEnumerator();
      // The scan stops at the first match.
      while (!found && objEnum.hasMoreElements()) {
        String name = (String)objEnum.nextElement();
        if (name != null && name.toLowerCase().equals("samaccountname")) {
          found = true;
        }
      }
      if (!found) {
        modifiedNames.addObject("sAMAccountName");
      }
    }
    modifiedNames.addObject(OU_FROM_DN_ATTRIBUTE);
    return modifiedNames;
  }

  /**
   * Runs on its own context and yields null on timeout; a successful result passes through
   * _modifiedAttributeNames, so it also carries ou_dn and, for Active Directory, sAMAccountName.
   */
  public NSArray retrieveAttributeNamesForSchemaNameWithTimeout(String schemaName, int seconds) throws MDSLdapConnectionException, NamingException {
    // Retrieves the attribute names on a separate context, limited by a timeout
    LdapContext ctx = null;
    ctx = openInitialContext();

    LdapAttributesRetrievalThread thread = new LdapAttributesRetrievalThread();
    NSArray names = null;
    try {
      thread.init(ctx, schemaName);
      TimeoutController.execute(thread, seconds * 1000);
      names = _modifiedAttributeNames(thread.attributeNames());
    } catch (TimeoutController.TimeoutException e) {
      _logger.warn("Timed out while attempting to retrieve attribute names for schema '" + schemaName + "'");
      names = null;
    } finally {
      ctx.close();
    }

    return names;
  }

  /*========================
     Records
     ======================== */

  private NSArray arrayOfValuesOfAttribute(Attribute attr) throws NamingException {
    // Gathers every non-null value of attr; a null attr, or one with only null values, yields an
    // empty array.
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

  /**
   * Reads the supportedcontrol attribute of the server root over _ctx, using an absolute URL built
   * from host and port. It reports whether the paged-results OID appears; each value is cast to
   * String and compared exactly.
   */
  private boolean supportsPagedResults() throws NamingException {
    Attributes attrs = _ctx.getAttributes("ldap://" + _host + ":" + _port, new String[]{"supportedcontrol"});


    _logger.debug("Looking for PagedResultsControl (1.2.840.113556.1.4.319)...");

    // Get info about LDAP server
    /**********************************
     -- SUPPORTED LDAP CONTROLS:   ( lowercase! )
     1.2.840.113556.1.4.319 <- PagedResultsControl (Paged Results)

     ***********************************/

    NamingEnumeration objEnum = attrs.getAll();
    boolean foundPagedResultsControl = false;
    while (objEnum.hasMore()) {
      Attribute attr = (Attribute)objEnum.next();
      NamingEnumeration valuesEnum = attr.getAll();
      while (valuesEnum.hasMore()) {
        String value = (String)valuesEnum.next();

        _logger.debug("  Found supportedcontrol: " + value);

        // Returns on the first match, so the flag is only read after the loops, when no value
        // matched and it is still false.
        if (value.equals("1.2.840.113556.1.4.319")) {
          foundPagedResultsControl = true;
          return true;
        }
      }
    }
    return foundPagedResultsControl;
  }


  /**
   * Treats PartialResultException from hasMore as the end of results, so the entries read so far
   * are kept instead of failing the search; other NamingExceptions still propagate.
   */
  private boolean _isMore(NamingEnumeration results) throws NamingException {
    boolean hasMore = false;
    try {
      hasMore = results.hasMore();
    } catch (PartialResultException e) {
      _logger.warn("Encountered PartialResultException while retrieving ldap results. Continuing with available results. Root cause: " + e.getRootCause(), e);
      hasMore = false;
    }
    return hasMore;
  }

  // Escapes the special characters of an LDAP filter value (RFC 4515)
  private static String escapeFilterValue(String value) {
    // Null passes through unchanged. For example, a*(b) becomes a\2a\28b\29.
    if (value == null) return value;
    StringBuilder escaped = new StringBuilder();
    for (int idx = 0; idx < value.length(); idx++) {
      char c = value.charAt(idx);
      switch (c) {
        case '\\': escaped.append("\\5c"); break;
        case '*': escaped.append("\\2a"); break;
        case '(': escaped.append("\\28"); break;
        case ')': escaped.append("\\29"); break;
        case '\0': escaped.append("\\00"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Searches the group's subtree for posixGroup entries, returning only memberUid, and ORs one
   * escaped uid term per member into a filter: members m1 and m2 give (|(uid=m1)(uid=m2)). Returns
   * null when no memberUid values are found; the group context is closed even when
   * StoppedException or a NamingException ends the search.
   */
  public String _retrieveUidsFilterForGroupDN(String groupDN, ObjectWrapper stopFlagWrapper) throws MDSLdapConnectionException, StoppedException, NamingException {
    String filter = null;

    String groupUrl = ldapUrlForHostPortAndBaseDN(_host, _port, groupDN, _useSsl);

    _logger.debug("MDSLdapClient._retreiveUidsFilterForGroupDN(): groupUrl = " + groupUrl);

    LdapContext groupCtx = null;
    try {
      groupCtx = openInitialContext(groupUrl, _userId, _password, _certificate, _useSsl, _authType, _connectionTimeout);
      // Absolute name of the group context, used only to build the DN for logging.
      String baseDN = groupCtx.getNameInNamespace();

      // Subtree scope, no count or time limit, only memberUid returned, with objects returned and
      // links dereferenced.
      SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[]{"memberUid"}, true, true);
      NSMutableArray memberUids = new NSMutableArray();

      NamingEnumeration results = groupCtx.search("", "objectClass=posixGroup", ctls);
      int recordCount = 0;

      if (results != null) {
        int subcounter = 0;
        while (_isMore(results)) {
          // The stop flag is checked before each entry is read.
          if (Boolean.TRUE.equals(stopFlagWrapper.object())) {
            throw new StoppedException();
          }

          recordCount++;
          SearchResult result = (SearchResult)results.next();

          String rdn = MDSUtils.stripEnclosingQuotes(result.getName());
          String dn = rdn + "," + baseDN;
          _logger.info("Retrieving members of group '" + dn + "'...");

          Attributes attrs = result.getAttributes();

          NamingEnumeration attrEnum = attrs.getAll();
          NSMutableArray values = new NSMutableArray();
          while (attrEnum.hasMore()) {
            Attribute attr = (Attribute)attrEnum.next();
            if ("memberUid".equals(attr.getID())) {
              NSArray values1 = arrayOfValuesOfAttribute(attr);
              // Values from every matching group are appended as they come, so a uid listed in two
              // groups appears twice in the filter.
              memberUids.addObjectsFromArray(values1);
              _logger.info("Found: " + values1);
            }
          }
        }
      }

      if (memberUids.count() > 0) {
        filter = "";
        Enumeration objEnum = memberUids.objectEnumerator();
        while (objEnum.hasMoreElements()) {
          String memberUid = (String)objEnum.nextElement();
          filter += "(uid=" + escapeFilterValue(memberUid) + ")";
        }
        filter = "(|" + filter + ")";
      }
    } finally {
      if (groupCtx != null) {
        groupCtx.close();
      }
    }

    return filter;
  }

  /**
   * Searches _ctx for entries of the given object class and returns one dictionary per entry.
   * attributeNames must not be null; it limits what the server returns, and ou or ou_dn in it
   * switches on OU handling. Each pass of the loop below fetches one page when paging is active.
   */
  public NSArray retrieveRecordsForSchemaName(String schemaName, NSArray attributeNames, boolean isSubtreeScope, ObjectWrapper stopFlagWrapper) throws NamingException, IOException, StoppedException, MDSLdapConnectionException {

    // Results are requested in pages (RFC 2696) when the server supports it

    int pageSize = LDAP_PAGE_SIZE;

    boolean supportsPagedResults = supportsPagedResults();

    int i; // for counting

    // The control is set on _ctx itself, so it applies to every later request on the context until
    // replaced or cleared below.
    if (supportsPagedResults) {
      _ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize)});
    }

    // built search controls
    NSMutableArray records = new NSMutableArray(); // holds dictionaries (records)
    // Copies the names into the String array that SearchControls expects; every element must be a
    // String.
    String attrNames[] = new String[attributeNames.count()];
    Enumeration objEnum = attributeNames.objectEnumerator();
    i = 0;
    while (objEnum.hasMoreElements()) {
      attrNames[i] = (String)objEnum.nextElement();
      i = i + 1;
    }
    SearchControls ctls = new SearchControls(
        (isSubtreeScope ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE), // scope
        0, // count limit
        0, // time limit
        attrNames, // attributes to return
        true, // return object
        false // de-reference links
    );

    // search in base DN
    String baseDN = _ctx.getNameInNamespace();
    _logger.info("Retrieving LDAP records from base DN '" + baseDN + "'...");

    // These flags decide, for each entry, whether ouFromDN is consulted.
    boolean attributesIncludeOu = attributeNames.indexOfObject("ou") != -1;
    boolean attributesIncludeOuFromDn = attributeNames.indexOfObject(OU_FROM_DN_ATTRIBUTE) != -1;

    int pageCounter = 0;
    byte[] resultsCookie = null;
    int recordCount = 0;
    boolean retry;

    // One pass per page: it runs again while the server returns a non-null cookie, or once more
    // after falling back to an unpaged search.
    do {
      if (Boolean.TRUE.equals(stopFlagWrapper.object())) {
        throw new StoppedException();
      }

      retry = false;

      // The filter is rebuilt on each pass, so with a group DN the group lookup also runs again
      // for each page. For example, schema person with filter cn=a* gives
      // (&(objectClass=person)(cn=a*)).
      String searchFilter = _searchFilter;
      if (MDSUtils.isEmptyOrNullString(searchFilter)) {
        searchFilter = "(objectClass=" + schemaName + ")";
      } else {
        searchFilter = "(&(objectClass=" + schemaName + ")(" + searchFilter + "))";
      }
      if (!MDSUtils.isEmptyOrNullString(_groupDN)) {
        String groupUidsFilter = null;
        try {
          groupUidsFilter = _retrieveUidsFilterForGroupDN(_groupDN, stopFlagWrapper);
        } catch (MDSLdapConnectionException e) {
          _logger.error(e, e);
          throw e;
        }
        // A null result means the group has no memberUid values. In that case no records are
        // returned.
        if (groupUidsFilter != null) {
          // Restrict the search to the members of the group
          searchFilter = "(&" + searchFilter + groupUidsFilter + ")";
        } else {
          // When the group has no memberUid values, no search is made and an empty array is
          // returned.
          return new NSArray();
        }
      }

      _logger.debug("Using search filter: " + searchFilter);

      _logger.info("Fetching LDAP objects... (total so far: " + recordCount + ")");

      NamingEnumeration results = null;

      // Sometimes a server will claim support for paging results but not respond correctly to our requests
      try {
        results = _ctx.search("", searchFilter, ctls); // search('' (base), filter, controls)
      } catch (OperationNotSupportedException e) {
        // The fallback clears the request controls and repeats the search once without paging; a
        // second failure propagates.
        _logger.warn("Server claimed to support PagedResultsControl, but the search threw an OperationNotSupportedEsception. Trying again without the control...");
        _ctx.setRequestControls(null);
        supportsPagedResults = false; // If we try again (on retry flag), it wont be paged.
        results = _ctx.search("", searchFilter, ctls); // search('' (base), filter, controls)
      }

      if (results != null) {
        int subcounter = 0;
        while (_isMore(results)) {
          if (Boolean.TRUE.equals(stopFlagWrapper.object())) {
            throw new StoppedException();
          }

          recordCount++;
          SearchResult result = (SearchResult)results.next();
          NSMutableDictionary record = new NSMutableDictionary();

          String rdn = MDSUtils.stripEnclosingQuotes(result.getName());
          String dn = rdn + "," + baseDN;
          _logger.info("Retrieving ldap entry '" + rdn + "' (" + recordCount + ")...");

          // Set before the attributes, so a server attribute with the same ID would replace it.
          record.setObjectForKey(rdn, MDSLdapClient.RDN_KEY);

          Attributes attrs = result.getAttributes();

          NamingEnumeration attrEnum = attrs.getAll();
          NSMutableArray ouAttrs = new NSMutableArray();
          while (attrEnum.hasMore()) {
            Attribute attr = (Attribute)attrEnum.next();
            NSArray values = arrayOfValuesOfAttribute(attr);
            // A single value is stored as itself and several as an NSArray, while an attribute
            // with no non-null values is left out, so readers must handle both shapes.
            if (values.count() > 1) {
              record.setObjectForKey(values, attr.getID());
            } else if (values.count() == 1) {
              record.setObjectForKey(values.objectAtIndex(0), attr.getID());
            }

            if ("ou".equalsIgnoreCase(attr.getID())) {
              // Only the first value of each ou attribute is collected, through attr.get().
              ouAttrs.addObject(attr.get());
            }
          }

          if (attributesIncludeOu || attributesIncludeOuFromDn) {
            // dn is the relative name joined to the base DN: cn=x,ou=Sales plus dc=ex gives
            // cn=x,ou=Sales,dc=ex, from which ouFromDN returns Sales.
            String ouFromDN = ouFromDN(dn);

            if (attributesIncludeOu) {
              _logger.debug("Attributes include ou. ou from dn = " + ouFromDN);
              _logger.debug("ou attrs found for record: " + ouAttrs);
              String ou = null;
              if (ouAttrs.count() > 0) {
                // The DN's OU wins if it is among the entry's ou values; otherwise the first ou
                // value is used. With ou values [A, Sales], DN OU Sales gives Sales and DN OU
                // Other gives A. Either way, one string replaces any array stored above.
                if (ouFromDN == null || (!ouAttrs.containsObject(ouFromDN))) {
                  ou = (String)ouAttrs.objectAtIndex(0);
                } else {
                  // Prefer the ou as it appears in the DN
                  ou = ouFromDN;
                }
              }
              _logger.debug("Setting ou = " + ou);
              if (ou != null) {
                record.setObjectForKey(ou, "ou");
              }
            } else {
              _logger.debug("No 'ou' in attributes.");
            }

            if (attributesIncludeOuFromDn) {
              _logger.debug("Attributes include ou_dn. ou from dn = " + ouFromDN);
              String ou = null;
              if (ouFromDN != null) {
                ou = ouFromDN;
              }
              _logger.debug("Setting ou_dn = " + ou);
              if (ou != null) {
                // ou_dn comes only from the DN, so an entry whose DN has no ou= part gets no ou_dn
                // key.
                record.setObjectForKey(ou, OU_FROM_DN_ATTRIBUTE);
              }
            } else {
              _logger.debug("No 'ou_dn' in attributes.");
            }
          }

          records.addObject(record);
        }
      } else {
        _logger.warn("No values were returned from LDAP search.");
      }

      // The response controls of the search just made carry the cookie for the next page.
      if (supportsPagedResults) {

        // Examine the paged results control response
        boolean foundPagedResultsControl = false;

        Control[] controls = _ctx.getResponseControls();
        if (controls != null) {
          // The controls are dumped only when the effective level is exactly DEBUG.
          if (_logger.getEffectiveLevel().equals(Level.DEBUG)) {
            for (i = 0; i < controls.length; i++) {
              _logger.debug("Found control in response: " + controls[i] + " (" + controls[i].getID() + ")");
              _logger.debug("  Control class = " + controls[i].getClass().getName());
            }
          }
          for (i = 0; i < controls.length; i++) {
            Class controlClass = controls[i].getClass();
            String className = controlClass.getName();

            // The response control is matched by its simple class name and its cookie read by
            // reflection, so a class with that name from any package is accepted. Any reflection
            // failure becomes a RuntimeException.
            int nameIdx = className.lastIndexOf('.');
            if (nameIdx != -1) {
              className = className.substring(nameIdx + 1);
            }

            if ("PagedResultsResponseControl".equals(className)) {
              try {
                Method getCookieMethod = controlClass.getMethod("getCookie", (Class[])null);
                Object result = getCookieMethod.invoke(controls[i], (Object[])null);
                _logger.debug(className + ".getCookie() = " + "[" + (result == null ? "null" : result.getClass().getName()) + "]: " + result);
                foundPagedResultsControl = true;
                // The loop ends once this cookie is null.
                resultsCookie = (byte[])result;
                break;
              } catch (Exception e) {
                _logger.error(e, e);
                throw new RuntimeException(e);
              }
            }
          }
        } else {
          _logger.error("ERROR: Directory claimed to support paged results, but LdapContext.getResponseControls() returned null.");
        }

        // If no response control is found, everything read so far is dropped and the whole search
        // is repeated once without paging, so paged and unpaged results never mix.
        if (!foundPagedResultsControl) {
          _logger.error("ERROR: Couldn't get PagedResultsResponseControl from LdapContext, even though  the server claims it is supported.");
          // We should retry this page without requesting it be paged.

          _logger.error("Attempting retry without requesting paged results...");

          resultsCookie = null;
          _ctx.setRequestControls(null);
          supportsPagedResults = false; // If we try again (on retry flag), it wont be paged.
          records.removeAllObjects();
          recordCount = 0;
          retry = true;
        }

        // Re-activate paged results
        if (resultsCookie != null) {
          // Fetch the next page
          _logger.info("Retrieving next page of " + pageSize + " LDAP records...");
          // Follow-up requests mark the control critical and pass the cookie, so the server
          // resumes after the page just read.
          _ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, resultsCookie, Control.CRITICAL)});

        }
      }
      _logger.info("Finished processing batch. Record count = " + recordCount);

    } while (resultsCookie != null || retry); //  If the server (because of time limits, results limits, or other factors) chose to return only a subset of the results, it returns those results within the page, and in the response control specifies an octet string, the cookie, which can be used as input in a subsequent paged search request to indicate where the search is to resume.

    return records;
  }

  /**
   * Returns the text after the first "ou=", or failing that "OU=", up to the next comma, or up to
   * the closing quote when the value starts with a quote, trimmed; null when neither form appears.
   * cn=a,ou=Sales,dc=x gives Sales and ou="A, B",dc=x gives A, B. dn must not be null.
   */
  public static String ouFromDN(String dn) {
    // Retrieve OU from DN.

    String ou = "";
    int ouStartIdx = dn.indexOf("ou=");
    if (ouStartIdx == -1) {
      ouStartIdx = dn.indexOf("OU=");
    }
    if (ouStartIdx != -1) {
      ouStartIdx = ouStartIdx + 3; // skip "ou="
      int ouEndIdx = -1;
      if (dn.charAt(ouStartIdx) == '"' || dn.charAt(ouStartIdx) == '\'') {
        char quoteChar = dn.charAt(ouStartIdx);
        ouStartIdx++;
        ouEndIdx = dn.indexOf(quoteChar, ouStartIdx);
      } else {
        ouEndIdx = dn.indexOf(",", ouStartIdx);
      }
      if (ouEndIdx == -1) {
        ouEndIdx = dn.length();
      }
      try {
        ou = dn.substring(ouStartIdx, ouEndIdx).trim();
      } catch (Exception e) {
        _logger.warn("Error parsing ou from dn, using ou directly instead (dn: " + dn + "): " + e);
        // A substring failure gives null, the same result as a DN with no OU.
        ou = null;
      }
    } else {
      ou = null;
    }
    return ou;
  }

  /**
   * Closes _ctx when the client is garbage-collected, in addition to any explicit close call.
   */
  protected void finalize() throws Throwable {
    try {
      _ctx.close();
    } finally {
      super.finalize();
    }
  }

}
