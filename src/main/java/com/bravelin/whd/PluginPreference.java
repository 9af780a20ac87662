/*
 * Stores a plugin id together with a serialized "args" blob, and offers an in-memory dictionary
 * view of that blob. descriptor() turns the plugin id into a DiscoveryRegistry descriptor and
 * caches it until the id changes. argsDict() uses that descriptor's class loader to deserialize
 * "args" into _argsDict, and validateForSave() writes the dictionary back into "args".
 * updateFromSnapshot() drops the cached dictionary so that the next read rebuilds it. When no
 * descriptor resolves, the dictionary is a plain in-memory map that validateForSave() does not
 * write back.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class PluginPreference extends MDSGenericRecord 
{
    private static Logger _logger = LoggerUtils.getLogger( PluginPreference.class );
    
    /**
     * Set to true on insertion and cleared in validateForSave(); it is not persisted because
     * unstoredAttributeKeys() lists "isNew".
     */
    private boolean      _isNew = false;
    /**
     * Cache key and value for descriptor(): the plugin id that was last looked up and the
     * descriptor found for it.
     */
    private Number                          _prevPluginId;
    private DiscoveryRegistry.DiscoveryDescriptor _prevDescriptor;
    

    // *** LIFECYCLE METHODS ***

    public void awakeFromInsertion( EOEditingContext ec )
    {
        super.awakeFromInsertion( ec );
        _isNew = true;
    }
    
    public void updateFromSnapshot( NSDictionary snapshot )
    {
        super.updateFromSnapshot( snapshot );
        // Without this, argsDict() could keep returning a dictionary built from the bytes that
        // were stored before the snapshot was refreshed.
        _argsDict = null;                                       // Delete cached argsDict
    }
    
    public void validateForSave()
    {
        super.validateForSave();
        _isNew = false;
        // Serializing the args needs the plugin's class loader, so "args" is only rewritten when a
        // descriptor resolves.
        if ( descriptor() != null )
            DictionaryDataAttributeUtils.updateDictionaryData(
                this,
                "args",
                "argsDict",
                _dataSnapshots,
                descriptor().classLoader
            );
    }
    
    // *** LIFECYCLE METHODS ***
    
    
    // *** DERIVED PROPERTIES ***
    
    public NSArray unstoredAttributeKeys()
    {
        return new NSArray( "isNew" );
    }
    
    public boolean isNew()
    {
        return _isNew;
    }
    
    public void setIsNew( boolean value )
    {
        _isNew = value;
    }
    
    public DiscoveryRegistry.DiscoveryDescriptor descriptor()
    {
        try
        {
            // A lookup happens when nothing is cached, no id was recorded, or the id has changed
            // (for example 5 becomes 7). If a lookup returned null, _prevDescriptor stays null, so
            // every later call repeats the lookup.
            if ( 
                _prevDescriptor == null
                ||
                _prevPluginId == null
                ||
                ! _prevPluginId.equals( this.pluginId() )
            )
            {
                if ( this.pluginId() == null )
                    _prevDescriptor = null;
                else
                {
                    _prevDescriptor = (DiscoveryRegistry.DiscoveryDescriptor)
                        DiscoveryRegistry.getDefaultInstance().getDescriptor( this.pluginId() );
                }
                _prevPluginId = this.pluginId();
            }
        }
        catch ( Exception e )
        {
            _logger.error(
                "Unable to obtain descriptor for plugin id " + this.pluginId()
                + ": " + e,
                e
            );
            // A failed lookup yields null. _prevPluginId keeps its earlier value in this case, so
            // the next call tries again.
            _prevDescriptor = null;
        }
        return _prevDescriptor;
    }
        
    // *** DERIVED PROPERTIES ***
    
    
    // *** STORED PROPERTIES ***
    
    public Number pluginId()
    {
        return (Number) storedValueForKey( "pluginId" );
    }

    public void setPluginId( Number value )
    {
        takeStoredValueForKey( value, "pluginId" );
    }
    
    /**
     * _dataSnapshots is passed both to argsDict() and to validateForSave(), so that
     * DictionaryDataAttributeUtils can compare the dictionary with the stored data. Both fields
     * are transient.
     */
    private transient NSMutableDictionary
        _argsDict = null,                                        // Keep in memory; NOT stored
        _dataSnapshots = new NSMutableDictionary();
    
    public void setArgsDict( NSMutableDictionary dict )
    {
        _argsDict = dict;
    }
    
    public NSMutableDictionary argsDict()
    {
        // With no descriptor there is no class loader for deserializing, so a lazily created empty
        // dictionary is kept and reused.
        if ( this.descriptor() == null )
        {
            if ( _argsDict == null )
                _argsDict = new NSMutableDictionary();
            return _argsDict;
        }
        try
        {
            // Each call hands the current dictionary and the snapshots to the utility and replaces
            // the cache with the dictionary it returns.
            _argsDict =
                DictionaryDataAttributeUtils.updatedDataDictionary(
    /* itemToTell */    this,
    /* dataAttrName */ "args",
    /* currentDict */  _argsDict,
    /* dataSnapshots */_dataSnapshots,
    /* classLoader */  this.descriptor().classLoader
                );
        }
        catch ( IllegalArgumentException e )
        {
            _logger.error(
                "ERROR while attempting to deserialize report argsDict. "
                + "Returning empty dictionary instead. "
                + e,
                e
            );
            _argsDict = new NSMutableDictionary();
        }
        return _argsDict;
    }
        
    public NSData args()
    {
        return (NSData) storedValueForKey( "args" );
    }

    public void setArgs( NSData value )
    {
        takeStoredValueForKey( value, "args" );
    }
    
    public Object argForKey( Object key )
    {
        return _getDictValue( argsDict(), key );
    }
    
    public void setArgForKey( Object value, Object key )
    {
        _setDictValue( argsDict(), value, key );
    }
    
    private void _setDictValue( NSMutableDictionary dict, Object value, Object key )
    {
        _logger.debug(
            "PluginPreference._setDictValue( '" 
            + value
            + ( ( value == null ) ? "" : " (" + value.hashCode() + ")" )
            + "', '" + key + "' )..."
        );
        // NSMutableDictionary cannot hold null, so NullValue is stored in its place. _getDictValue
        // maps it back to null, which means a missing key and an explicitly null value read the
        // same way.
        if ( value == null )
            value = NSKeyValueCoding.NullValue;
        dict.setObjectForKey( value, key );
        // This calls argsDict() again, which can rebuild _argsDict, so the logged dictionary may
        // not be the same object as dict.
        _logger.debug(
            "PluginPreference.argsDict = " + this.argsDict()
        );
    }
    
    private Object _getDictValue( NSMutableDictionary dict, Object key )
    {
        Object value = dict.objectForKey( key );
        _logger.debug(
            "PluginPreference._getDictValue( '" + key + "' ) = "
            + value
            + ( ( value == null ) ? "" : " (" + value.hashCode() + ")" )
        );
        if ( value == NSKeyValueCoding.NullValue )
            value = null;
        return value;
    }

    public Number nativeToolLinksEnabled()
    {
        return (Number) storedValueForKey( "nativeToolLinksEnabled" );
    }

    public void setNativeToolLinksEnabled( Number value )
    {
        takeStoredValueForKey( value, "nativeToolLinksEnabled" );
    }
    
    public boolean nativeToolLinksEnabledBoolean()
    {
        // Only an Integer equal to 1 counts as true, because Integer.equals rejects other Number
        // types. A Long 1 or a null value gives false.
        return ( ( new Integer( 1 ) ).equals( nativeToolLinksEnabled() ) );
    }
    
    public void setNativeToolLinksEnabledBoolean( boolean value )
    {
        this.setNativeToolLinksEnabled( new Integer( value ? 1 : 0 ) );
    }
    
    
    // *** STORED PROPERTIES ***


    
}
