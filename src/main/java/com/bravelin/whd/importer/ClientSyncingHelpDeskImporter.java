/*
 * Base for importers whose columns link rows to existing clients, where each client is named by a
 * key attribute chosen at run time: user name (id 0) or email (id 1). Subclasses get such columns
 * from importerAttributeForClientColumn, which caches one ImporterAttribute per column and
 * relationship pair, together with its ClientListParser and ClientPostProcessor. Changing the key
 * through setAttributeIdForClientKey rewrites the name, parser and post-processor of every cached
 * attribute, so columns already handed out follow the new key. On export, ClientListParser writes
 * each client as "Name [key]"; on import, ClientPostProcessor takes the bracketed key back out,
 * looks the client up by the selected attribute and sets the relationship.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class ClientSyncingHelpDeskImporter implements HelpDeskImporter {
  protected static Logger _logger = LoggerUtils.getLogger(ClientSyncingHelpDeskImporter.class);
  /**
   * Values for the isToMany argument of importerAttributeForClientColumn.
   */
  public static final boolean TO_MANY = true;
  public static final boolean TO_ONE  = false;
  
  private Preference 				_preference;
  private ImporterColumn       	_clientRelationship;

 
  /**
   * Null until setAttributeIdForClientKey stores a value. While it is null,
   * attributeIdForClientKey falls back to the preference.
   */
  private Integer       _attributeIdForClientKey;
  
  
  /**
   * These arrays are parallel: index 0 is user name and index 1 is email, and the selected id
   * indexes them. clientKeyAttributeValues holds those same ids.
   */
  public NSArray clientKeyAttributeLabels;
  public NSArray clientKeyAttributes;
  public NSArray clientKeyAttributeValues;
  /**
   * Keyed by column name + "__" + relationship name; the values are _ClientAttributeDescriptor
   * objects.
   */
  private NSMutableDictionary				_clientRelationships;

  /**
   * Keeps the inputs an attribute was built from, so _updateClientRelationships can rebuild the
   * attribute's name when the key changes.
   */
  private static class _ClientAttributeDescriptor {
    public boolean isToMany;
    public boolean isRequired;
    public String clientRelationshipName;
    public String columnName;
    public ImporterAttribute	clientAttr;

    public _ClientAttributeDescriptor(ImporterAttribute clientAttribute, String columnName, String clientRelationshipName, boolean isRequired, boolean isToMany) {
      this.clientAttr = clientAttribute;
      this.columnName = columnName;
      this.clientRelationshipName = clientRelationshipName;
      this.isToMany = isToMany;
      this.isRequired = isRequired;
    }
  }
  
  public ClientSyncingHelpDeskImporter(Preference aPreference) {
    _preference = aPreference;
    _initClientKeyAttributeSelectionArrays();
    _clientRelationships = new NSMutableDictionary();
  }
  
  public Preference preference() {
    return _preference;
  }

  /**
   * Example: column "Requester" with the E-Mail key gives "Requester (e-mail)" for to-one and
   * "Requester (e-mails, semicolon delimited)" for to-many.
   */
  private String _columnNameWithSelectedClientKeyAttributeLabelAppended(String	columnName,boolean isToMany) {
    String name = columnName + " (" + _selectedClientKeyAttributeLabel().toLowerCase();
    name += (isToMany ? "s, semicolon delimited" : "");
    name += ")";
    return name;
  }
  
  private String _selectedClientKeyAttributeLabel() {
    // The id indexes the two-element label array, so it must be 0 or 1.
    return (String) clientKeyAttributeLabels.objectAtIndex(attributeIdForClientKey());
  }
  
  private String _selectedClientKeyAttribute() {
    return (String) clientKeyAttributes.objectAtIndex(attributeIdForClientKey());
  }
  
  public ImporterAttribute importerAttributeForClientColumn(String colName, String clientRelationshipName,boolean isRequired, boolean isToMany) {
    String clientAttrKey;
    clientAttrKey = colName + "__" + clientRelationshipName;
    // Repeated calls with the same column and relationship return the first attribute built, even
    // if isRequired or isToMany differ.
    _ClientAttributeDescriptor clientAttrDesc = (_ClientAttributeDescriptor) _clientRelationships.objectForKey(clientAttrKey);
    if (clientAttrDesc == null) {
      String clientAttributeName = _selectedClientKeyAttribute();

    // The name, parser and post-processor are filled in below from the selected key attribute.
    ImporterAttribute clientAttr = new ImporterAttribute(null, isRequired, false, false, null, null,null);

	clientAttr.name = _columnNameWithSelectedClientKeyAttributeLabelAppended(colName,isToMany);
      clientAttr.parser = new ClientListParser(clientRelationshipName, clientAttributeName);
      clientAttr.postProcessor = new ClientPostProcessor(clientRelationshipName, clientAttributeName, isToMany);
      clientAttrDesc = new _ClientAttributeDescriptor(clientAttr,colName,clientRelationshipName,isRequired,isToMany);
      _clientRelationships.setObjectForKey(clientAttrDesc, clientAttrKey);
    }
    return clientAttrDesc.clientAttr;
  }

 
  private void _updateClientRelationships() {
    String clientAttributeName = _selectedClientKeyAttribute();
    Enumeration objEnum = _clientRelationships.allKeys().objectEnumerator();
    while (objEnum.hasMoreElements()) {
      _ClientAttributeDescriptor clientAttrDesc = (_ClientAttributeDescriptor) _clientRelationships.objectForKey(objEnum.nextElement());
      // Each cached attribute is updated in place, so importers already holding it see the new
      // column name and key attribute.
      clientAttrDesc.clientAttr.name = _columnNameWithSelectedClientKeyAttributeLabelAppended(clientAttrDesc.columnName,clientAttrDesc.isToMany);
      ((ClientListParser) clientAttrDesc.clientAttr.parser).setClientAttributeName(clientAttributeName);
      ((ClientPostProcessor) clientAttrDesc.clientAttr.postProcessor).setClientAttributeName(clientAttributeName);
    }
  }

  public abstract Importer	importer();
  
  public abstract String templateFilename();

  public static class ClientPostProcessor implements ImporterColumnPostProcessor {
    private String _relationshipName;
    private String _clientAttributeName;
    private boolean _isToMany = false;
    
    public ClientPostProcessor(String relationshipName, String clientAttributeName, boolean isToMany) {
      _relationshipName = relationshipName;
      _clientAttributeName = clientAttributeName;
      _isToMany = isToMany;
    }

    public void setClientAttributeName(String clientAttributeName) {
      _clientAttributeName = clientAttributeName;
    }
    
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      // Nothing is changed when the column was ignored for this row.
      if (context.colWasIgnored()) return;
      Object locatedObject = null;
      baseObject.editingContext();
      EOLocator locator = new EOLocator.NonCachingMandatoryExistenceLocator();
      String clientList = (String) context.recordCacheObjectForKey(col.name);
      NSMutableArray locatedClients = new NSMutableArray();
      // The cached cell text is split with ';', CR and LF as delimiters, which matches the
      // CR-joined output of ClientListParser.format.
      NSArray clientKeyValues = MDSUtils.parseValuesFromDelimitedString(clientList, ";\r\n");
      Enumeration objEnum = clientKeyValues.objectEnumerator();
      while (objEnum.hasMoreElements()) {
        String clientKey = (String) objEnum.nextElement();
        // Use the bracketed key from exported "Name [key]" entries
        String regex = "^.*\\[(.*)\\]\\s*$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(clientKey);
		if (matcher.matches()) {
        	clientKey = matcher.group(1);
        	_logger.debug("Matches! Using client key '" + clientKey + "'");
        }
        // Each key is matched against whichever Client attribute is currently selected, userName
        // or email.
        ImporterRelationship clientRel = new ImporterRelationship("client", false, null, null, "Client", _clientAttributeName, null, null);
        Client relatedClient = (Client) locator.locateRelatedObject(context, baseObject, clientRel, clientKey);
        locatedClients.addObject(relatedClient);
      }
      // For a to-one column, more than one key is an error and no keys set the relationship to
      // null. A to-many column sets the whole list.
      if (_isToMany == false) {
        if (locatedClients.count() > 1) {
          throw new ImporterException("Only one client may be provided for " + col.name + ".");
        }
        locatedObject = locatedClients.count() == 0 ? null : (EOEnterpriseObject) locatedClients.objectAtIndex(0);
      }
      else {
        locatedObject = locatedClients;
      }
      baseObject.takeValueForKeyPath(locatedObject, _relationshipName);
    }
    
  }

  public static class ClientListParser implements ObjectParser {
    private String _relationshipName;
    private String _clientAttributeName;
    
    public ClientListParser(String relationshipName, String clientAttributeName) {
      _relationshipName = relationshipName;
      _clientAttributeName = clientAttributeName;
    }
    
    public void setClientAttributeName(String clientAttributeName) {
      _clientAttributeName = clientAttributeName;
    }
    
    /**
     * Returns the raw text; ClientPostProcessor reads it from the record cache and resolves the
     * clients.
     */
    public Object parse(String data) throws ImporterException {
      // Do nothing
      return data;
    }

    /**
     * A null relationship exports as an empty string, and a to-one value is wrapped as a
     * one-element array. Each client becomes its display name plus its key in brackets, joined by
     * carriage returns, e.g. "Ann Lee [alee]" then "Bo Chan [bchan]". A null key leaves the
     * brackets empty.
     */
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      String str = "";
      NSArray clients = new NSArray();
      Object clientRelObject = rootObject.valueForKeyPath(_relationshipName);
      if (clientRelObject != null) {
        if (clientRelObject instanceof NSArray) {
          clients = (NSArray) clientRelObject;
        }
        else {
          clients = new NSArray(clientRelObject);
        }
      }
      NSMutableArray /*String*/ clientStrings = new NSMutableArray(clients.count());
      Enumeration objEnum = clients.objectEnumerator();
      while (objEnum.hasMoreElements()) {
        Client client = (Client) objEnum.nextElement();
        String clientStr = client.displayName();
        clientStr += " [";
        Object clientValue = client.valueForKey(_clientAttributeName);
        if (clientValue != null) {
          clientStr += clientValue.toString();
        }
        clientStr += "]";
        clientStrings.addObject(clientStr);
      }
      return clientStrings.componentsJoinedByString("\r");
    }
    
  }

  private void _initClientKeyAttributeSelectionArrays() {
    clientKeyAttributeLabels = new NSArray(new String[] { "User Name", "E-Mail" });
    clientKeyAttributes = new NSArray(new String[] { "userName", "email" });
    clientKeyAttributeValues = new NSArray(new Number[] {new Integer(0), new Integer(1) });
  }

            

  public Integer attributeIdForClientKey() {
	  
    Integer value = _attributeIdForClientKey;
    
    _logger.debug("ClientSyncingHelpDeskImporter.attributeIdForClientKey(): value = " + value);
    
    // The fallback is not stored, so while the id is unset each call recomputes it: 1 (email) when
    // the login attribute is email, otherwise 0 (user name).
    if( null == value )
    	{
        value = new Integer(Preference.LOGIN_ATTRIBUTE_EMAIL).equals(_preference.loginAttribute()) ? new Integer(1) : new Integer(0);
        
        _logger.debug("  value == null; initializing to "+ value);
    	}
    
   
    return value ;
  }

  public void setAttributeIdForClientKey(Integer value) {
	  
	_logger.debug("ClientSyncingHelpDeskImporter.setAttributeIdForClientKey( " + value +" )...", new Exception ("STACK TRACE")); 
	  
    // Null is logged and ignored, keeping the previous id. Any other value is stored and pushed to
    // every cached client attribute.
    if( null == value )
    	_logger.warn("ClientSyncingHelpDeskImporter.setAttributeIdForClientKey(): Attempt to set null value", new Exception ("STACK TRACE"));
    else
    	{
    	_attributeIdForClientKey = value;
        _updateClientRelationships();
    	}
  }
 
  
}
