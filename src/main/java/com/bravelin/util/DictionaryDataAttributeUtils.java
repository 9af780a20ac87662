package com.bravelin.util;

import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Utility for synchronizing an attribute that stores an NSDictionary as a NSData object in
 * the database. This can be used to make a multi-value attribute out of the dictionary entries.
 */
public class DictionaryDataAttributeUtils {

  private static Logger _logger = LoggerUtils.getLogger( DictionaryDataAttributeUtils.class );
  
  /**
   * <p>
   * This method is used in conjunction with updatedDataDictionary to keep the data attribute
   * and the dictionary attribute of a record in sync.
   * </p>
   * <p>
   * If the data attribute differs from the committed snapshot, the dictionary is replaced with
   * one built from the data. Otherwise, if a dictionary is present, the data attribute is updated
   * from the dictionary and the new data is stored in the snapshots cache.
   * </p>
   * 
   * @param record  Record containing the data and dictionary attributes.
   * @param dataAttributeName  Name of the data attribute.
   * @param dictAttributeName  Name of the dictionary attribute
   * @param snapshotsCache  Cache of attribute names and changes from snapshot.
   */
  public static void updateDictionaryData( EOGenericRecord record, String dataAttributeName, String dictAttributeName,
    NSMutableDictionary snapshotsCache ) {
    updateDictionaryData(record, dataAttributeName, dictAttributeName, snapshotsCache, null);
  }
  public static void updateDictionaryData( EOGenericRecord record, String dataAttributeName, String dictAttributeName,
      		NSMutableDictionary snapshotsCache, ClassLoader classLoader ) {
    // The dictionary attribute must hold an NSMutableDictionary or null; any other type fails the
    // cast.
    NSMutableDictionary dict = (NSMutableDictionary) record.valueForKey( dictAttributeName );
    NSData data = (NSData) record.valueForKey( dataAttributeName );
    
    // If the snapshot's data is changed vs. the committed data (meaning that we're dealing with a refetch),
    // then discard the dictionary values and get them from the database.
    if ( record.changesFromSnapshot( record.editingContext().committedSnapshotForObject( record ) ).objectForKey( dataAttributeName ) != null ) {
      // Database data wins here: any unsaved edits in the dictionary are discarded.
      _logger.debug( "Data attribute was changed in the database snaphsot; updating dictionary to reflect..." );
      // Copied into a new mutable dictionary so the attribute can be edited in place afterwards.
      NSMutableDictionary updatedDict = new NSMutableDictionary();
      NSDictionary dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromDataWithEOPlaceholderConversion(
          record.editingContext(), data, classLoader );
      updatedDict.addEntriesFromDictionary( dictFromDb );
      record.takeValueForKey( updatedDict, dictAttributeName );
    } else if ( dict != null ) {
      // When no dictionary has been built yet, the data attribute is left untouched.
      _logger.debug( "Updating data attribute to reflect dictionary..." );
      data = MDSDictionaryConverter.dataForSerializableObjectWithEOPlaceholderConversion( dict );
      // The same data is stored in snapshotsCache, so updatedDataDictionary then sees data equal
      // to the snapshot and returns the current dictionary without merging.
      record.takeValueForKey( data, dataAttributeName );

      // update snapshot so we know that the dictionary has been changed
      snapshotsCache.setObjectForKey( data, dataAttributeName );
    }
  }
  
  /**
   * <p>
   * This method returns an NSMutableDictionary (if you want a regular dictionary, just call 
   * immutableClone() on the resulting object) that represents the key-value pairs stored in the
   * data attribute of the record. When the data attribute differs from the data in the snapshots
   * cache, or no current dictionary exists, entries from the data are merged into the dictionary
   * for keys it doesn't already contain. Otherwise, the current dictionary is simply returned.
   * </p>
   * 
   * @param record  Record containing the data attribute.
   * @param dataAttributeName  Name of the data attribute.
   * @param currentDict  Current dictionary, or null to create a new one.
   * @param snapshotsCache  Cache of attribute names and changes from snapshots.
   * @return a MutableDictionary representing the key-value pairs for the record.
   */
  public static NSMutableDictionary updatedDataDictionary( EOGenericRecord record, String dataAttributeName, 
    NSMutableDictionary currentDict, NSMutableDictionary snapshotsCache ) { 
    return updatedDataDictionary(record, dataAttributeName, currentDict, snapshotsCache, null);
  }
  /* Utility to copy all entries from one dictionary to another as long as the destination doesn't have matching keys. */
  private static void _mergeEntriesFromDictionary( NSMutableDictionary toDict, NSDictionary fromDict ) {
    // A null source leaves toDict unchanged. For example, to {a:1} and from {a:2, b:3} gives {a:1,
    // b:3}.
    if ( fromDict != null ) {
      // Only add entries whose keys aren't present, so that locally stored values are not reverted to the
      // values from the database.
      NSArray toKeys = toDict.allKeys();
      Enumeration objEnum = fromDict.allKeys().objectEnumerator();
      while ( objEnum.hasMoreElements() ) {
        Object fromKey = objEnum.nextElement();
        if ( !( toKeys.containsObject( fromKey ) ) ) {
          toDict.setObjectForKey( fromDict.objectForKey( fromKey ), fromKey );
        }
      }
    }
  }
  public static NSMutableDictionary updatedDataDictionary( EOGenericRecord record, String dataAttributeName, 
      																											NSMutableDictionary currentDict, NSMutableDictionary snapshotsCache,
      																											ClassLoader classLoader ) {
    // Fetch the NSData from the attribute on this record and compare it with the cached snapshot value.
    NSData data = (NSData) record.valueForKey( dataAttributeName );
    // snapshotsCache holds the data last written by updateDictionaryData or last merged below for
    // this attribute.
    NSData snapshotData = (NSData) snapshotsCache.objectForKey( dataAttributeName );
    // If they're different, or if the cached instance hasn't been created yet, merge in the entries from the data.
    if ( currentDict == null || 
      ( data != null && !( data.equals( snapshotData ) ) )
    ) {
      // When data is null and a dictionary already exists, no merge happens and the existing
      // dictionary is returned.
      _logger.debug( "Creating new dictionary [dict == null? " + ( currentDict == null ) + ", snapshot == null? " + ( snapshotData == null ) + "]..." );
      snapshotData = data;
      if ( data != null ) {
        snapshotsCache.setObjectForKey( data, dataAttributeName );
      }
      if ( currentDict == null ) {
        currentDict = new NSMutableDictionary();
      }
      // Only add those entries from the data if they're absent from the current dictionary.
      NSDictionary dictFromDb = (NSDictionary) MDSDictionaryConverter.serializableObjectFromDataWithEOPlaceholderConversion(
          	record.editingContext(), data, classLoader );
      // Existing keys keep their local values; only keys missing locally are taken from the data.
      _mergeEntriesFromDictionary( currentDict, dictFromDb );
      _logger.debug( "Returning dictionary: " + currentDict );
    }
    // Notifies the editing context on every call, including calls that return currentDict
    // unchanged.
    record.willChange();
    return currentDict;
  }
}
