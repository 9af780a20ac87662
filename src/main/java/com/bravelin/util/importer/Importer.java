/*
 * Imports rows of delimited text or Excel data into enterprise objects of one entity, one object
 * per row, as described by an array of ImporterColumn definitions. performImport counts the rows,
 * may raise the primary-key sequence, and checks the first row against the generated template
 * header. It then hands each data row to _syncWithRow, which finds an existing object through the
 * sync column's cache in an ImporterContext or creates a new one, and sets each cell through
 * _updateEntityObjWithValue. Edits go into a short-lived changes editing context that is saved and
 * replaced every 500 rows, while a separate cache editing context holds the looked-up objects and
 * is refreshed at larger intervals. Row errors are collected as HTML text and thrown after the
 * final save unless the caller asked to abort on the first error.
 */
package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimer;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Importer {
  
  public abstract class Delegate {
    public abstract void didDropDatabaseSnapshots();
  }
  
  /**
   * One logger shared by every Importer instance.
   */
  protected static Logger _logger = LoggerUtils.getLogger(Importer.class);
  
  /**
   * Static, so one formatter serves all instances; it is used only to unescape template header
   * cells when the first row is verified.
   */
  private static TSVFormatter _tsvFormatter = new TSVFormatter();
  
  // MARK: Parts
  
  private ImporterColumn[] _cols;
  
  /**
   * Entity of the objects created or synced; also used to look up the database widths of attribute
   * columns.
   */
  private String _entityName;
  
  /**
   * Tab unless set otherwise; together with _isExcel it yields the three codes reported by
   * useCommaSeparator.
   */
  private char _separatorChar;
  
  /**
   * When true, input is read through ImporterUtils.excelReader and templates are produced by
   * ExcelExporter instead of as text.
   */
  private boolean _isExcel = false;

  /**
   * Stays null unless the setter is called; it is passed on only to the primary-key sequence
   * update.
   */
  private NSDictionary _dummyValuesForNonNullAttributes = null;
  
  /**
   * Fallback for relationship columns that have no eoLocator; performImport replaces it at the
   * start of each import.
   */
  private EOLocator _defaultLocator;

  /**
   * Used to decode text input and to build headers and templates; Excel input goes through
   * excelReader without it.
   */
  private String _charset;
  
  // MARK: Constants
  
  public static final String STOP_FLAG_KEY = "stop";
  
  /**
   * Each multiple of 500 data rows ends a batch that saves and replaces the changes context; the
   * 2500 and 12500 intervals in performImport are multiples of it, so they fall on batch
   * boundaries.
   */
  private static final int _BATCH_SIZE = 500;
  
  // MARK: Debugging methods
  
  /**
  * Returns a human-readable String describing the number of objects and state of an EO's editing context.
  */
  public static String ecStats(EOEditingContext ec) {
    // The message joins the context's own string with counts of registered, inserted, updated and
    // deleted objects; callers here wrap it in isDebugEnabled checks because it builds a string on
    // every call.
    NSArray objects = ec.registeredObjects();
    String msg = ec + ": " + objects.count() + " objects (" + ec.insertedObjects().count() + " inserted, "
      + ec.updatedObjects().count() + " updated, " + ec.deletedObjects().count() + " deleted)";
    return msg;
  }
  
  // MARK: Exceptions
  
  public class InvalidHeadersException extends Exception {
    
    /**
     * Thrown by _verifyFirstRowMatchesHeader; performImport passes the message of the second
     * failure on in an ImporterException.
     */
    public InvalidHeadersException(String msg) {
      super(msg);
    }
    
  }
  
  // MARK: Other methods
  
  /**
  * Returns the ImporterAttribute used as the sync key, or null if there is no sync column.
  */
  private ImporterAttribute _syncAttribute(int syncColumn) {
    // -1 means there is no sync column; any other index must point at an ImporterAttribute,
    // because the sync key is matched through an attribute accessor and an attribute name.
    ImporterAttribute syncAttribute = null;
    if (syncColumn != -1) {
      if (!(_cols[syncColumn] instanceof ImporterAttribute)) {
        throw new IllegalStateException("INTERNAL ERROR: Sync key must be an attribute of " + _entityName + ", not a relationship.");
      }
      syncAttribute = (ImporterAttribute)_cols[syncColumn];
    }
    return syncAttribute;
  }

  // MARK: Accessors
  
  public void setDummyValuesForNonNullAttributes(NSDictionary values) {
    // Only consulted when the columns contain a primary key column, in the call to
    // updatePrimaryKeyToMaxOfSpecifiedKeys.
    _dummyValuesForNonNullAttributes = values;
  }
  
  public NSDictionary dummyValuesForNonNullAttributes() {
    return _dummyValuesForNonNullAttributes;
  }
  
  // MARK: Constructor
  
  public Importer(String entityName, ImporterColumn[] cols) {
    // Defaults to a tab separator and the UTF-8 charset.
    this(entityName, cols, '\t');
  }
  
  public Importer(String entityName, ImporterColumn[] cols, char separatorChar) {
      this(entityName, cols, separatorChar, "UTF-8");
  }

  public Importer(String entityName, ImporterColumn[] cols, char separatorChar, String charset) {
      // _isExcel starts false; only setUseCommaSeparator can switch Excel mode on.
      _entityName = entityName;
      _cols = cols;
      _separatorChar = separatorChar;
      _charset = charset;
  }
  
  // MARK: Imports
  
  public void setCharset(String charset) {
      // Affects only readers, headers and templates created after this call.
      _logger.debug("Setting importer charset to '" + charset + "'");
      
      this._charset = charset;
  }

  /**
   * Encodes the separator state as 0 for tab or any non-comma separator, 1 for comma-separated
   * text and 2 for Excel; for example ',' with _isExcel true gives 2.
   */
  public Integer useCommaSeparator() {
    int value = 0;
    if (_separatorChar == ',') {
      value = (_isExcel ? 2 : 1);
    } else {
      value = 0;
    }
    return new Integer(value);
  }
  
  public void setUseCommaSeparator(Integer value) {
    // Inverse of useCommaSeparator; any other value, null included, resets to tab-separated text,
    // which also replaces any custom separator given to the constructor.
    if (new Integer(1).equals(value)) {
      _separatorChar = ',';
      _isExcel = false;
    } else if (new Integer(2).equals(value)) {
      _separatorChar = ',';
      _isExcel = true;
    } else {
      _separatorChar = '\t';
      _isExcel = false;
    }
  }
  
  public boolean isExcel() {
    return _isExcel;
  }
  
  /**
   * Returns an NSArray of indexes of the columns that are available for syncing.
   */
  public NSArray syncCandidateColumnIndexes() {
    // Only ImporterAttribute columns flagged isSyncCandidate qualify, which matches the rule in
    // _syncAttribute that a sync column cannot be a relationship; indexes are boxed Integers in
    // column order.
    NSMutableArray indexes = new NSMutableArray();
    for (int i = 0; i < _cols.length; i++) {
      if ( (_cols[i] instanceof ImporterAttribute) && ((ImporterAttribute)_cols[i]).isSyncCandidate) {
        indexes.addObject(new Integer(i));
      }
    }
    return indexes;
  }

  public boolean hasSyncCandidates() {
    // Rebuilds the index array on every call.
    return (syncCandidateColumnIndexes().count() > 0);
  }
  
  public NSArray syncCandidateColumnNames() {
    // Uses the same filter as syncCandidateColumnIndexes, so each name sits at the same position
    // as its index there.
    NSMutableArray names = new NSMutableArray();
    for (int i = 0; i < _cols.length; i++) {
      if ( (_cols[i] instanceof ImporterAttribute) && ((ImporterAttribute)_cols[i]).isSyncCandidate) {
        names.addObject(_cols[i].name);
      }
    }
    return names;
  }

  public NSArray requiredColumnNames() {
    // Any column type counts here, relationships included, as long as it is flagged
    // requiredForNewRecords.
    NSMutableArray names = new NSMutableArray();
    for (int i = 0; i < _cols.length; i++) {
      if ( _cols[i].requiredForNewRecords ) {
        names.addObject(_cols[i].name);
      }
    }
    return names;
  }
  
    
  private Reader createDataFileReader(NSData data) throws IOException {
    // Every call opens a new reader from the start of the data; performImport relies on this
    // because it reads the data up to three times, for the row count, the key scan and the import.
    return _isExcel ? ImporterUtils.excelReader(data) : new InputStreamReader(data.stream(), _charset);
  }
  
  /**
   * syncColumn -1 makes every row a new object; status may be null; flags is read on every data
   * row, so it must be non-null once any row follows the header; importerFeedback receives the
   * accumulated row errors.
   */
  public void performImport(EOObjectStoreCoordinator osc, EOEditingContext importEc, NSData data, int syncColumn, boolean ignoreBlankFields, boolean checkForDupsInUnfilteredObjects, NSDictionary entityFilter, MDSProgressStatus status, boolean abortOnFirstError, boolean errIfRelationshipNotFound, ImporterFeedback importerFeedback /*outparam*/, NSMutableDictionary flags) throws ImporterException {
    try {

      char separatorChar = (_isExcel ? CSVReader.EXCEL_FILE_SEPARATOR_FLAG : _separatorChar);
      
      if (status == null) {
        // A throwaway status object lets the loop update progress without null checks.
        status = new MDSProgressStatus();
      }
      
      // Gathers the HTML error text of every failed row; if it is non-empty after the final save,
      // it becomes the thrown ImporterException.
      String cumulativeErrorMessage = "";
      
      int rowCount = 0;
      
      String[] row = null;
    
      CSVReader reader = null;
      
      MDSTimer importTimer = null;
      
      NSNumberFormatter numFormatter = new NSNumberFormatter();
      
      // New and changed objects go into this context, apart from importEc and the cache context,
      // so it can be saved and thrown away every batch without losing the cached lookups.
      EOEditingContext changesEc = MDSEditingContext.newEditingContext(osc, "changesEc");
      if (_logger.isDebugEnabled()) { 
        _logger.debug("changesEc: " + ecStats(changesEc));
      }
      // Held until a batch swap or the outer finally unlocks and disposes it.
      changesEc.lock();
      
      try {
        // No undo manager, so the context keeps no undo records for its many edits.
        changesEc.setUndoManager(null);
        
        // Holds the objects loaded for lookups over the whole import; the inner finally unlocks
        // and disposes it.
        EOEditingContext cacheEc = MDSEditingContext.newEditingContext(osc, "cacheEc");
        cacheEc.lock();
        
        try {
          // Must wrap to make sure locks get released
          
          ImporterContext context = new ImporterContext();
          
          if (_logger.isDebugEnabled()) {
            _logger.debug("cacheEc: " + ecStats(cacheEc));
          }
          cacheEc.setUndoManager(null);
        
          // The ImporterContext carries both editing contexts and the options down to
          // _syncWithRow, the locators and the post processors.
          context.setCacheEc(cacheEc);
          context.setChangesEc(changesEc);
          context.setEntityFilter(entityFilter);
          context.setIgnoreBlanks(ignoreBlankFields);
          context.setErrIfRelationshipNotFound(errIfRelationshipNotFound);
            
          context.setBaseObjectEntityName(_entityName);
          context.setSyncAttribute(_syncAttribute(syncColumn));
          
          // Only synchronize against non-deleted objects if the sync key isn't the primary key
          NSMutableDictionary bindings = context.entityFilter().mutableClone();
          // Only a clone of the filter loses the deleted binding, so when syncing on the primary
          // key the cache also holds records the filter would exclude as deleted, while
          // entityFilter itself still initializes new objects; the cast is safe because
          // _syncAttribute has already rejected non-attribute columns.
          if (syncColumn != -1 && ((ImporterAttribute)_cols[syncColumn]).isPrimaryKey && bindings.objectForKey("deleted") != null) {
            // Temporarily disable deleted filter
            bindings.removeObjectForKey("deleted");
          }
          
          _logger.debug("Getting base object cache of type " + _entityName + " with bindings " + bindings);
        
          NSMutableDictionary cache = null;
          // With a sync column, the cache maps parsed sync values to objects, or raw row
          // dictionaries as _syncWithRow handles, matching the bindings; without one every row
          // creates a new object, so an empty map is enough.
          if (syncColumn != -1) {
            cache = (new EOCache(cacheEc)).objectCacheForEntityNameIndexedByAttributeAccessor(context, _entityName, _syncAttribute(syncColumn).attributeAccessor(), bindings);
          } else {
            cache = new NSMutableDictionary();
          }
        
          context.setBaseObjectCache(cache);
          // Keyed by parsed sync value like the base cache; the row error handler uses it to tell
          // whether a failed row created the object under its key.
          context.setNewUnsavedBaseObjectsCache(new NSMutableDictionary());

          // A new instance each import keeps its caches from carrying over; it is shared by every
          // relationship column without a locator of its own.
          _defaultLocator = new EOLocator.OptionalExistenceLocator();
          _logger.debug("_defaultLocator = " + _defaultLocator.hashCode());
        
          // Computed once per import; a width of 0 means no length check for that column.
          int[] columnWidths = _calculateColumnWidths(_entityName, _cols);
          
          int numRows = 0;
          
          _logger.info( "Reading data file using " + _charset + " character set." ); 
          status.setStatus("Reading import file...");
          
          // Used only as the total in the progress text.
          numRows = ImporterUtils.rowCount(createDataFileReader(data), _separatorChar);
    
          // If there is a primary key field specified in the upload
          // we need to update the value of the sequence key
          // to the max value used by the upload, otherwise
          // when we need a new value it won't exist
          if(ImporterUtils.primaryKeyColumnIndex(_cols) != -1) {
            // Reads the data with its own reader before the import proper, so the sequence is
            // raised before any new object needs a key.
            ImporterUtils.updatePrimaryKeyToMaxOfSpecifiedKeys(importEc, 
                    createDataFileReader(data), 
                    _entityName, 
                    _cols, 
                    _separatorChar, 
                    _dummyValuesForNonNullAttributes);
          }
          
          // The expected field count is the number of columns.
          reader = new CSVReader(createDataFileReader(data), _separatorChar, _cols.length);
          
          try {
            // ----------------- MAIN IMPORT LOOP BEGINS HERE ------------------
          
            importTimer = new MDSTimer();
            
            // The first line must be the header; it is checked first against the header without
            // export-only columns, then against the full header, so files matching either form
            // pass, and only the second mismatch aborts the import.
            String[] firstRow = reader.getLine();
            try {
              _verifyFirstRowMatchesHeader(firstRow, true);
            } catch (InvalidHeadersException e) {
              try {
                _verifyFirstRowMatchesHeader(firstRow, false);
              } catch (InvalidHeadersException e2) {
                throw new ImporterException(e2.getMessage());
              }
            }
            
            if (data != null) {
              while((row = reader.getLine())!= null) {
                
                // Counts data rows only, so data row n is line n + 1 of the file, which is why
                // error messages print rowCount + 1.
                rowCount++;
                
                status.currentCount = rowCount;
                
                Boolean stopFlag = (Boolean)flags.objectForKey(STOP_FLAG_KEY);
                // When the stop key is TRUE, the rows since the last batch save are saved, a
                // failure of that save is only logged, and the import ends with an
                // ImporterException naming the row.
                if (Boolean.TRUE.equals(stopFlag)) {
                  String msg = "Import stopped at line " + rowCount + ".";
                  _logger.info(msg);
                  try { 
                    changesEc.saveChanges(); 
                  } catch (Exception e) {
                    _logger.error("Error while saving changes: " + e, e);
                  }
                  throw new ImporterException(msg);    
                }
                
                // The first data row shows the caching message; later rows show "Importing n of
                // total", plus the raw sync value when present, for example "Importing 1200 of
                // 5000 (A17)...".
                if(rowCount == 1) {
                  status.setStatus("Caching existing data...");
                } else {
                  status.stopCount = numRows;
                  status.statusStr = "Importing " + numFormatter.format(new Integer(status.currentCount)) + " of " + numFormatter.format(new Integer(status.stopCount));
                  if (syncColumn != -1 && !MDSUtils.isEmptyOrNullString(row[syncColumn])) {
                    status.statusStr += " (" + row[syncColumn] +")";
                  }
                  status.statusStr += "...";
                  status.currentCount = rowCount;
                }
              
                // Import the row...
                try {
                  
                  _syncWithRow(context, row, syncColumn, checkForDupsInUnfilteredObjects, columnWidths);
              
                  Object baseObj = context.currentBaseObject();
                  // A row that completed must leave an object still registered in an editing
                  // context; otherwise the row is treated as failed.
                  if (((EOEnterpriseObject)baseObj).editingContext() == null) {
                    throw new RuntimeException("INTERNAL ERROR: Imported object has null editing context: "+ baseObj);
                  }
          
                  if (_logger.isDebugEnabled()) {
                    _logger.debug( "cacheEc after row sync: " + ecStats(cacheEc) );
                  }
                  if (_logger.isDebugEnabled()) {
                    _logger.debug( "changesEc after row sync: " + ecStats(changesEc) );  
                  }
                  if (_logger.isDebugEnabled()) {
                    _logger.debug( "importEc after row sync: " + ecStats(importEc) );
                  }
              
                } catch (Exception e) {
                  // Catches any failure of one row, so the import goes on with the next row unless
                  // abortOnFirstError is set.
                  _logger.error("", e);
                  String errorStr;
                  if (e instanceof ImporterException) {
                     errorStr = e.getMessage();
                  } else {
                    errorStr = e.toString();
                  }
                  String errorMessage = "Line " + (rowCount + 1) + ": " + errorStr + "<br>\n" + MDSUtils.displayStringForStringArray(row, true) + "<br>\n<br>\n";
                  cumulativeErrorMessage += errorMessage;    
                  // The feedback receives the full text so far after every failed row, so the
                  // caller has all the errors even if a later exception ends the import.
                  importerFeedback.errorMessages = cumulativeErrorMessage;
                  importerFeedback.foundErrors = true;
                  if (abortOnFirstError) {
                    throw new ImporterException(cumulativeErrorMessage);
                  }
                  
                  // Remove any rows that we added to the cache
                  if (syncColumn != -1 && !MDSUtils.isEmptyOrNullString(row[syncColumn])) {
                    Object syncKey = null;
                    try {
                      syncKey = _cols[syncColumn].parser.parse(row[syncColumn]);
                    } catch (Exception parseEx) {
                      syncKey = null;
                    }
                    boolean isNewRecord = ( syncKey != null && context.newUnsavedBaseObjectForKey(syncKey) != null );
                    if (isNewRecord) {
                      context.removeNewUnsavedBaseObjectForKey(syncKey);
                      context.removeBaseObjectForKey(syncKey);
                    }
                  }
                }
              
                // Batch end: save, update the cache from the new objects, drop snapshots, then
                // dispose the changes context; the cache update runs after the save and before
                // disposal, while that context is still alive.
                if (rowCount % _BATCH_SIZE == 0) {
                
                  _logger.info( "Imported " + rowCount + " rows..." );
                  _logger.info( "Saving changes..." );
                
                  // Save changesEc at the end of each batch
                  changesEc.saveChanges();

                  _logger.info( "Updating cache with local instances of new objects..." );
                
                  context.updateBaseObjectCacheWithInstancesOfNewObjectsLocalToCacheEc();
                
                  MDSDatabaseUtils.dropSnapshotsForEditingContext(changesEc);
                  
                  // Set to null after disposal, so the outer finally doesn't unlock or dispose it
                  // a second time if an exception comes before the replacement exists.
                  changesEc.unlock();
                  changesEc.dispose();
                  changesEc = null;
                
                  // 12500 = 25 batches of 500; the cache is rebuilt from the database with the
                  // same bindings, and every column's locator cache is emptied first.
                  if (rowCount % 12500 == 0) {
                    // Every 12500 rows ( = 25 batches), clear the cache and re-cache
                    _logger.info( "Clearing and refreshing object cache..." );
                    // Don't need to set this to an NSDictionary - we're immediately overwriting it
                    cache = null;
                    context.setBaseObjectCache(null);
                  
                    _emptyLocatorCaches();
                  
                    System.gc();
                  
                    if (syncColumn != -1) {
                      cache = (new EOCache(cacheEc)).objectCacheForEntityNameIndexedByAttributeAccessor(context, _entityName, _syncAttribute(syncColumn).attributeAccessor(), bindings);
                    } else {
                      cache = new NSMutableDictionary();
                    }
                    context.setBaseObjectCache(cache);
                    
                    _logger.info("  Done.");
                  }
                  // 2500 = 5 batches of 500; the cache context's snapshots are dropped less often
                  // than the changes context's.
                  if (rowCount % 2500 == 0) {
                    // Only drop database snapshots every few thousand records
                    _logger.info("Dropping snapshots for cache editing context...");
                    MDSDatabaseUtils.dropSnapshotsForEditingContext(cacheEc);
                  }
                  
                  System.gc();
                  Thread.yield();
                  
                  // The new context is put into the ImporterContext so that later rows, locators
                  // and post processors use it.
                  changesEc = MDSEditingContext.newEditingContext(osc, "changesEc");
                  changesEc.lock();
                  changesEc.setUndoManager(null);
                  context.setChangesEc(changesEc);
                  
                  _logger.info("Continuing...");
                
                }
            
              } // end while 
              // ----------------- MAIN IMPORT LOOP ENDS HERE ------------------
            
              _logger.info( "IMPORT TIME IN MILLISECONDS: " + importTimer.restart());
              // Shown while the final save runs.
              status.statusStr = "Updating database...";
            
              _logger.info( "About to revert cache ec..." );

            }
          
          } catch (Exception e) {
            // Logs the row reached and rethrows; the outermost catch wraps anything that is not an
            // ImporterException, and the finally closes the reader in every case.
            _logger.error("Exception encountered while importing row " + rowCount + ": " + e, e);
            throw e;
          } finally {
            try {
              if (reader != null) {
                reader.close();
              }
            } catch (IOException e) {
              _logger.warn("ERROR: Unable to close CSVReader: " + e, e);
            }
          }
        
          _logger.info( "About to save changes in changesEc..." );
        
          if (_logger.isDebugEnabled()) { 
            _logger.debug( "changes ec before saving changesEc: " + ecStats(changesEc) );
          }
          if (_logger.isDebugEnabled()) {
            _logger.debug( "session ec before saving changesEc: " + ecStats(importEc) );
          }
        
          _logger.info( "About to save changes..." );
          // Saves the rows since the last batch boundary, or all of them if there were fewer than
          // 500; this happens even when row errors were collected, so the valid rows are kept
          // before the errors are thrown.
          changesEc.saveChanges();
        
          if (!MDSUtils.isEmptyOrNullString(cumulativeErrorMessage)) {
            throw new ImporterException(cumulativeErrorMessage);
          }
        
        } finally {
          try {
            // Locator caches are emptied even after a failure, before the cache context they
            // loaded from is disposed; a failure here is only logged, so the unlock below still
            // runs.
            _emptyLocatorCaches();
            _logger.debug("cacheEc: " + cacheEc + " changesEc: " + changesEc + " importEc " + importEc);
          } catch (Exception e) {
            _logger.error("Error while emptying locator caches: " + e, e);
          }

          // Unlocked and disposed after the locators have been emptied.
          if (cacheEc != null) {  
            cacheEc.unlock();
            cacheEc.dispose();
          }
        }
        
      } finally {
        // changesEc is null if a failure happened between disposing a batch's context and creating
        // its replacement.
        if (changesEc != null) {
          changesEc.unlock();
          changesEc.dispose();
        }
      }
    } catch (Exception e) { 
      _logger.error(e,e); 
      // Callers receive only ImporterException; any other exception is wrapped with its text and
      // kept as the cause.
      if (! (e instanceof ImporterException)) {
        e = new ImporterException(e.toString(), e);
      }
      throw (ImporterException)e;
    } finally {
      System.gc();
    }
  }
  
  /**
   * Empties the caches of each relationship column that has its own locator; _defaultLocator is
   * not touched here but is replaced at the start of every import.
   */
  public void _emptyLocatorCaches() {
    _logger.debug("Emptying locator caches...");
    for (int i = 0; i < _cols.length; i++) {
      if (_cols[i] instanceof ImporterRelationship) {
        EOLocator locator = ((ImporterRelationship)_cols[i]).eoLocator;
        if (locator != null) {
          locator.emptyCaches();
        }
      }
    }
  }
  
    
  /**
  * Drops snapshots for all of the objects currently in the cache.
  */
  private void _dropSnapshotsForCachedObjects(NSDictionary cache) {
    // Collects only enterprise objects still registered in an editing context; null entries and
    // raw row dictionaries in the cache are skipped.
    NSArray objects = cache.allValues();
    NSMutableArray eos = new NSMutableArray();
    for (Enumeration objEnum = objects.objectEnumerator(); objEnum.hasMoreElements(); ) {
      Object obj = objEnum.nextElement();
      if (obj != null && obj instanceof EOEnterpriseObject && ((EOEnterpriseObject)obj).editingContext() != null) {
        eos.addObject(obj);
      }
    }
    MDSDatabaseUtils.dropSnapshotsForObjects(eos);
  }
  
  // ----------------- CSV Import Utilities --------------------
  
  private void _verifyFirstRowMatchesHeader(String[] firstRow, boolean omitExportOnlyColumns) throws InvalidHeadersException {
    // The template header is split on both newlines and tabs (in its tab-separated form, since a
    // column name may hold a comma), and its cells are unescaped with the TSV formatter. A leading
    // "*" is stripped on both sides so required-column markers don't affect the match. Columns
    // whose header starts with "NOTE: " are not compared, and extra fields after the last header
    // column are ignored.
    String header = header('\t', omitExportOnlyColumns);
    // The header is built tab-separated whatever the file's separator, so it can be split on tabs
    // and newlines no matter which separator the data uses.
    _logger.debug("HEADER = " + header);
    NSArray headerArray = MDSUtils.parseValuesFromDelimitedString(header, "\n\t");
    NSArray firstRowArray = new NSArray(firstRow);
    _logger.debug("Comparing\n\t" + headerArray + "\nwith\n\t" + firstRowArray);
    
    if (firstRowArray.count() > 0) {
      String firstField = (String)firstRowArray.objectAtIndex(0);
      // A first field longer than 50 characters is read as a whole line left unsplit, which the
      // message puts down to the wrong Field Separator.
      if (firstField != null && firstField.length() > 50) {
        throw new InvalidHeadersException("First row of import data file does not match template. You may have selected the wrong Field Separator below.");
      }
    }
    
    String tryAgainMessage = "<br><br> Download the template again and copy it as the first line of data. Also, check that the data file format uses the specified Field Separator.";
    // Loops over the header columns, not the row's fields; a first row with too few fields ends in
    // the IllegalArgumentException branch with the generic mismatch message.
    for (int i = 0; i < headerArray.count(); i++) {
      try {
        String headerValue = (String)headerArray.objectAtIndex(i);
        headerValue = _tsvFormatter.parse(headerValue);
        headerValue = _stripLeadingAsterisk(headerValue);
        // After trimming and removing one asterisk the match is exact and case-sensitive.
        if (!headerValue.startsWith("NOTE: ")) {
          String firstRowValue = _stripLeadingAsterisk((String)firstRowArray.objectAtIndex(i));
          if (!headerValue.equals(firstRowValue)) {
            throw new InvalidHeadersException("Header mismatch in column " + (i+1) + ": Expected \"" + headerValue + "\" but found \"" + firstRowValue + "\"." + tryAgainMessage);
          }
        }
      } catch (java.text.ParseException e) {
        _logger.debug("Encountered error while reading header of column " + (i+1) + ": " + e, e);
        throw new InvalidHeadersException("Improperly formatted text in header of column " + (i+1) + ". " + tryAgainMessage);
      } catch (IllegalArgumentException e) {
        throw new InvalidHeadersException("First row of import data file does not match template." + tryAgainMessage);
      }
    }
  }
  
  /**
   * Null passes through; otherwise the text is trimmed and one leading '*' removed, so " *Name "
   * gives "Name" and "**Name" gives "*Name".
   */
  private String _stripLeadingAsterisk(String str) {
    if (str == null) {
      return str;
    }
    str = str.trim();
    if (str.length() > 0 && str.charAt(0) == '*') {
      str = str.substring(1);
    }
    return str; 
  }
  
  public String header(char separatorChar, boolean omitExportOnlyColumns) {
    // The importer's charset goes along so the header is built for the same encoding used to read
    // data.
    return ImporterUtils.headerForCols(_cols, separatorChar, _charset, omitExportOnlyColumns);
  }
  
  public WOActionResults templateWithFilename(WOContext context, String filename) {
    WOActionResults results = null;
    // In Excel mode an empty array is exported, so the file holds only the column headings;
    // exporter failures become an unchecked RuntimeException.
    if (_isExcel) {
      try {
        results = (new ExcelExporter(_cols, filename)).performExport(NSArray.EmptyArray, context, null, true);
      } catch (ExporterException e) {
        throw new RuntimeException("ERROR: " + e, e);
      }
    } else {
      results = templateWithFilename(context, filename, _separatorChar);
    }
    return results;
  }
  
  public WOComponent templateWithFilename(WOContext context, String filename, char separatorChar) {
    ImporterTemplateComponent comp = new ImporterTemplateComponent(context);
    // Only a comma gives ".csv"; every other separator gives ".txt". The header leaves out
    // export-only columns, the first of the two forms the verifier accepts.
    comp.setFilename(filename + (separatorChar == ',' ? ".csv" : ".txt"));
    comp.setCharset(_charset);
    String header = header(separatorChar, true);
    comp.setContent(header);
    return comp;
  }
 
  // MARK: Row synchronzation
    
  private void _syncWithRow(ImporterContext context, String[] row, int syncColumn, boolean checkForDupsInUnfilteredObjects, int[] columnWidths) throws ImporterException {
    
    // The width check runs before any object exists, so an overlong value rejects the row with
    // nothing to undo.
    _validateColumnWidthsForRow(row, columnWidths, _cols);
    
    // Stored before any object is built, so code given the context during this row can read every
    // column's raw text by column name.
    _setRawColumnDataInContext(row, _cols, context);
    
    // Object to be updated with data
    EOEnterpriseObject entityObj = null;
    
    boolean isNewObject = false;
    
    boolean needsInsertionIntoCache = false;
    
    // A new object, initialized from the entity filter, is made when there is no sync column, when
    // the sync cell is blank, or when the parsed key is not in the cache; only a cache hit updates
    // an existing object.
    if (syncColumn == -1) {
      // If we don't have a sync key, create a new object every time
      
      isNewObject = true;
      entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), context.baseObjectEntityName());
      ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
      
    } else {
      // If we have a sync key, search for the object to update
      
      String syncValue = row[syncColumn];
      if (MDSUtils.isEmptyOrNullString(syncValue)) {
        // If the value is blank, then we'll create a new object 
        
        isNewObject = true;
        entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), context.baseObjectEntityName());
        ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
        
      } else {
        
        // A parse error here propagates before any object or cache entry is created.
        Object syncValueObj = _cols[syncColumn].parser.parse(syncValue);

        _logger.debug("Searching in base object cache for object '" + syncValue + "'...");
        
        Object cachedObj = context.baseObjectForKey(syncValueObj);
        
        if (cachedObj == null) {
          // If nothing was found, then we'll create a new object
        
          _logger.debug("Couldn't find object with sync value '" + syncValue + "'; creating new...");
          
          // Only for primary-key sync columns: the raw text is queried in cacheEc without the
          // entity filter, and any match fails the row instead of creating a second record with
          // that key.
          if (checkForDupsInUnfilteredObjects && ((ImporterAttribute)_cols[syncColumn]).isPrimaryKey) {
            // We won't find these by just the sync value so look across all accounts
            boolean found = false;
            NSArray otherObjects = EOUtilities.objectsMatchingKeyAndValue(context.cacheEc(), context.baseObjectEntityName(), _syncAttribute(syncColumn).attributeName, syncValue);
            if (otherObjects != null && otherObjects.count() > 0) {
              found = true;
            }
            if (found) {
              throw new ImporterException(context.baseObjectEntityName() + " with " + _cols[syncColumn].name + " = " + syncValue + " already exists in another account." +
                " Please use another value, or leave blank for auto assignment.");  
            }
          }
          
          isNewObject = true;
          
          entityObj = EOUtilities.createAndInsertInstance(context.changesEc(), context.baseObjectEntityName());
          
          ImporterUtils.initEntityWithValues(entityObj, context.entityFilter());
          
          // Registered under the parsed key in both caches, so a later row with the same key in
          // this import updates this object instead of creating another.
          context.setNewUnsavedBaseObjectForKey(entityObj, syncValueObj);
          
          context.setBaseObjectForKey(entityObj, syncValueObj);
          
        } else {
        
          _logger.debug( "Found existing object with sync value '" + syncValue + "'" );
          // An enterprise object found in the cache is brought into the changes context as a local
          // instance; a raw row dictionary is turned into an object there with objectFromRawRow;
          // any other type fails the row.
          if (cachedObj instanceof EOEnterpriseObject) {
            // If we found an existing object, then update that object

            // We *must* set this on the changesEc
            entityObj = MDSUtils.localInstanceOfObject(context.changesEc(), (EOEnterpriseObject)cachedObj);
            
          } else if (cachedObj instanceof NSDictionary) {
            // If the cached object is an NSDictionary, then it means that the record hasn't be hydrated in the current changesEc
            // In this case, we create a new instance in the changesEc and initialize it with the values in the NSDictionary
            entityObj = EOUtilities.objectFromRawRow(context.changesEc(), context.baseObjectEntityName(), (NSDictionary)cachedObj);
          } else {
            throw new ImporterException("INTERNAL ERROR: Importer._syncWithRow() encountered cached object of unrecognized type '" + cachedObj.getClass().getName() + "'.");
          }
        }
      }
    }
    
    // Read by _updateEntityObjWithValue for each column of this row.
    context.setIsNewObject(isNewObject);
    
    // A fresh record cache for each row; values are stored in it by column name.
    context.setRecordCache(new NSMutableDictionary());
    
    try {    

      for (int i = 0; i < _cols.length; i++) {  
        // Add values in the row for each column (except for export-only columns)

        if (_cols[i].isExportColumnOnly()) {
          continue;
        }
      
        if (_logger.isDebugEnabled()) { 
          _logger.debug("cacheEc before updating field '" + _cols[i].name + "': " + ecStats(context.cacheEc()));
        }
        if (_logger.isDebugEnabled()) {
          _logger.debug("changesEc before updating field '" + _cols[i].name + "': " + ecStats(context.changesEc()));
        }
        
        // Set before each column, so whatever receives the context while the column is handled
        // sees this row's object.
        context.setCurrentBaseObject(entityObj);
        _updateEntityObjWithValue(context, entityObj, row[i], _cols[i]);
        
        if (_logger.isDebugEnabled()) {
          _logger.debug("cacheEc after updating field '" + _cols[i].name + "': " + ecStats(context.cacheEc()));
        }
        
        if (_logger.isDebugEnabled()) {
          _logger.debug("changesEc after updating field '" + _cols[i].name + "': " + ecStats(context.changesEc()));
        }
      }
      
    } catch (Exception e) {
      _logger.error("", e);
      
      // A new object is deleted from the changes context when a column fails, so a half-filled
      // object is not saved with the next batch.
      if (isNewObject) {
        context.changesEc().deleteObject(entityObj);
      }
            
      if (e instanceof ImporterException) {
        throw (ImporterException)e;
      } 
      
      throw new ImporterException(e.toString(), e);    
    }
    
  }
  
  /**
   * With ignoreBlankFields on, a blank cell is skipped and "*" is parsed like any other value;
   * with it off, "*" is skipped and a blank is parsed. A required column fails for a new record
   * that is blank with ignore on, or "*" with ignore off, and for any record that is blank with
   * ignore off.
   */
  private void _updateEntityObjWithValue(ImporterContext context, EOEnterpriseObject entityObj, String colData, ImporterColumn col) throws ImporterException {
      
    boolean ignoreBlankFields = context.ignoreBlanks();
    boolean isNewObject = context.isNewObject();
    boolean isBlank = MDSUtils.isEmptyOrNullString(colData);
    boolean isAsterisk = ((colData != null) && ("*".equals(colData.trim())));
        
    if (col.requiredForNewRecords) {
      // For example, a new record with ignore on and an empty required cell throws the first
      // message; with ignore off the same cell throws the second message whether the record is new
      // or not.
      if (isNewObject && (ignoreBlankFields && isBlank || !ignoreBlankFields && isAsterisk)) {
        throw new ImporterException(col.name + " is a required attribute for new records.");
      }
      if (!ignoreBlankFields && isBlank) {
        throw new ImporterException(col.name + " is a required attribute when not ignoring blank fields.");
      }
    }
  
    // True exactly when the cell is not skipped under the rules above; a skipped cell still
    // reaches the post processor below.
    if (ignoreBlankFields && !isBlank || !ignoreBlankFields && !isAsterisk) {
      // If the field wasn't ignored
      
      context.setColWasIgnored(false);
      
      Object value;
      try {
        // With ignore off a blank cell reaches the parser too, so what gets stored for it is
        // whatever the parser returns.
        value = col.parser.parse(colData);
      } catch (Exception e) {
        throw new ImporterException("Error while parsing "+col.name+": " + MDSUtils.beautifiedMessageForThrowable(e));
      }
          
      // Insert the value into the editing context's record object
      if (col instanceof ImporterAttribute) {
      
        ImporterAttribute impAttr = (ImporterAttribute)col;
        if (impAttr.attributeName != null) {
          // Columns with no attributeName don't set anything on the object, but their value can
          // still go into the record cache.
          entityObj.takeValueForKey(value, impAttr.attributeName);
        }
              
        // Null values are kept out of the record cache.
        if (value != null) {
          context.cacheRecordObject(value, col.name);
        }
              
      } else if (col instanceof ImporterRelationship) {
      
        ImporterRelationship impRel = (ImporterRelationship)col;
              
        // A blank cell with ignore off clears the relationship without calling any locator.
        if (!ignoreBlankFields && MDSUtils.isEmptyOrNullString(colData)) {
          if (impRel.relationshipName != null) {
            entityObj.takeValueForKey(null, impRel.relationshipName);
          }
        } else {
        
          EOLocator locator = impRel.eoLocator;
          if (locator == null) {
            locator = _defaultLocator;
          }
          _logger.debug("Using locator: " + locator.getClass().getName() + " (" + locator.hashCode() + ")");      
        
          if (_logger.isDebugEnabled()) {
            _logger.debug("cacheEc before locating field '" + col.name + "': " + ecStats(context.cacheEc()));
          }
          if (_logger.isDebugEnabled()) {
            _logger.debug("changesEc before locating field '" + col.name + "': " + ecStats(context.changesEc()));
          }
          
          EOEnterpriseObject relObj = locator.locateRelatedObject(context, entityObj, impRel, value);
          
          if (_logger.isDebugEnabled()) {
            _logger.debug("cacheEc after locating field '" + col.name + "': " + ecStats(context.cacheEc()));
          }
          if (_logger.isDebugEnabled()) {
            _logger.debug("changesEc after locating field '" + col.name + "': " + ecStats(context.changesEc()));
          }
      
          // Any null from the locator fails the row here.
          if (relObj == null) {
            throw new ImporterException("Could not find entry '" + value + "' specified in column '" + impRel.name + ".'");
          }
              
          context.cacheRecordObject(relObj, col.name);
          
          if (impRel.relationshipName != null) {
            _logger.debug("entityObj ec = " + entityObj.editingContext() + ", relObj ec = " + relObj.editingContext() + " (cacheEc = " + context.cacheEc() + ", changesEc = " + context.changesEc() + ")" );
          
            // Locators may return objects from cacheEc while entityObj lives in changesEc, so the
            // related object is replaced by its local instance first.
            if (relObj.editingContext() != entityObj.editingContext()) {
              // We have a relationship object from one editing context, 
              // but trying to add it to an object in another EC.
              // In this case we *must* make sure that the object being set is
              // owned by the same context as the object it is added to.
              relObj = EOUtilities.localInstanceOfObject(entityObj.editingContext(), relObj);
            }
          
            entityObj.takeValueForKey(relObj, impRel.relationshipName);
          
            if (_logger.isDebugEnabled()) {
              _logger.debug("cacheEc after adding to relationship'" + impRel.relationshipName + "': " + ecStats(context.cacheEc()));
            }    
            if (_logger.isDebugEnabled()) {
              _logger.debug("changesEc after adding to relationship'" + impRel.relationshipName + "': " + ecStats(context.changesEc()));
            }        
          }
        }
              
      } else {
        throw new IllegalStateException( "INTERNAL ERROR: Unrecognized ImporterColumn type: " + col.getClass().getName() );
      }
              
    } else {
    
      // Marks the cell as skipped for the post processor, which still runs.
      context.setColWasIgnored(true);
    
    }
    
    if (_logger.isDebugEnabled()) { 
      _logger.debug("cacheEc before post processing field '" + col.name + "': " + ecStats(context.cacheEc()));
    }
    if (_logger.isDebugEnabled()) {
      _logger.debug("changesEc before post processing field '" + col.name + "': " + ecStats(context.changesEc()));
    }
    
    // Runs for skipped and non-skipped cells alike, after the value, if any, has been set.
    if (col.postProcessor != null) {
      col.postProcessor.postProcess(context, entityObj, col);
    }
    
    if (_logger.isDebugEnabled()) {
      _logger.debug("cacheEc after post processing field '" + col.name + "': " + ecStats(context.cacheEc()));
    }
    if (_logger.isDebugEnabled()) {
      _logger.debug("changesEc after post processing field '" + col.name + "': " + ecStats(context.changesEc()));
    }
    
        
  } // updateEntityObjWithValue
  
  // ----------------- Field Validation --------------------
  
  private static int[] _calculateColumnWidths(String entityName, ImporterColumn[] cols) {
    // Attribute columns are measured in the import entity, relationship columns by their target
    // attribute in the target entity; an unknown attribute gives width 0, which turns off the
    // check.
    int[] widths = new int[cols.length];
    for (int i = 0; i < cols.length; i++) {
      try {
        if (cols[i] instanceof ImporterAttribute) {
          widths[i] = MDSDatabaseUtils.widthOfAttributeInEntity(((ImporterAttribute)cols[i]).attributeName, entityName);
        } else if (cols[i] instanceof ImporterRelationship) {
          widths[i] = MDSDatabaseUtils.widthOfAttributeInEntity(((ImporterRelationship)cols[i]).targetAttributeName, ((ImporterRelationship)cols[i]).targetEntityName);
        } else {
          throw new IllegalStateException("INTERNAL ERROR: Unrecognized ImporterColumn type: " + cols[i].getClass().getName());
        }
      } catch (MDSDatabaseUtils.NoSuchAttributeException e) {
        widths[i] = 0;
      }
    }
    return widths;
  }
  
  private void _validateColumnWidthsForRow(String[] row, int[] columnWidths, ImporterColumn[] cols) throws ImporterException {
    // Loops over the row's fields; fields beyond the known columns are skipped by the bounds test.
    // With a width of 10, an 11-character value fails the row.
    for (int i = 0; i < row.length; i++) {
      if (i < columnWidths.length && columnWidths[i] > 0) {
        if (row[i] != null && row[i].length() > columnWidths[i]) {
          throw new ImporterException("Value provided for field " + cols[i].name + " exceeds maximum width of " + columnWidths[i] + " characters. (Value provided = " + MDSUtils.fullyEscapedString(row[i], true));
        }
      }
    }
  }
   
  private void _setRawColumnDataInContext(String[] row, ImporterColumn[] cols, ImporterContext context) {
    // Missing trailing fields and nulls both become "", so the map holds one string per column; if
    // two columns share a name, the later one wins.
    NSMutableDictionary dict = new NSMutableDictionary();
    for (int i = 0; i < cols.length; i++) {
      String data = (i >= row.length ? "" : row[i]);
      if (MDSUtils.isEmptyOrNullString(data)) {
        data = "";
      }
      dict.setObjectForKey(data, cols[i].name);
    }
    context.setRawColumnData(dict);
  }  

}
