/*
 * Stores one subscriber's settings for a discovered plugin as an enterprise object: an enabled
 * flag, plugin and subscriber keys, and a serialized "args" data attribute. descriptor() looks up
 * the plugin id in the discovery registry and caches the result until the id changes. argsDict()
 * uses that descriptor's class loader to turn the args data into a mutable dictionary, and
 * validateForSave writes the dictionary back into the args data. Single arguments are read and
 * written through that dictionary, with null stored as the key-value-coding null marker. A
 * snapshot refresh drops the cached dictionary so the next read rebuilds it from stored data.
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

public class SubscriberPluginPreference extends MDSGenericRecord
{
	private static Logger _logger = LoggerUtils.getLogger(PluginPreference.class);

	/**
	 * True from insertion until the first save validation. isNew is listed in
	 * unstoredAttributeKeys, so it is never written to the database.
	 */
	private boolean _isNew = false;



	//--------------------------------------------------------------------------
	@Override
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		// Set after the superclass call; validateForSave clears it again.
		_isNew = true;
	}



	//--------------------------------------------------------------------------
	// EOF overrides
	// --------------------------------------------------------------------------
	@Override
	public void updateFromSnapshot(NSDictionary snapshot)
	{
		super.updateFromSnapshot(snapshot);
		// Drops the cached dictionary so the next argsDict() call rebuilds it from the refreshed
		// args data instead of returning values read before the refresh.
		_argsDict = null;
	}



	//--------------------------------------------------------------------------
	@Override
	public void validateForSave()
	{
		super.validateForSave();
		// Cleared on every save validation, even if the args write-back below is skipped.
		_isNew = false;
		// Without a descriptor there is no class loader to serialize with, so the stored args data
		// is left untouched.
		if (descriptor() != null)
		{
			// Copies the argsDict contents back into the "args" attribute, using _dataSnapshots,
			// so changes made through setArgForKey reach the stored data before the save.
			DictionaryDataAttributeUtils.updateDictionaryData(this, "args", "argsDict",
					_dataSnapshots, descriptor().classLoader);
		}
	}



	//--------------------------------------------------------------------------
	@Override
	public NSArray unstoredAttributeKeys()
	{
		// Marks isNew as a key-value attribute that is not kept in the database.
		return new NSArray("isNew");
	}



	//--------------------------------------------------------------------------
	// 'isNew' attribute
	// --------------------------------------------------------------------------
	public boolean isNew()
	{
		return _isNew;
	}

	public void setIsNew(boolean value)
	{
		_isNew = value;
	}



	//--------------------------------------------------------------------------
	// plugin descriptor, cached per plugin id
	// --------------------------------------------------------------------------
	private DiscoveryRegistry.DiscoveryDescriptor _prevDescriptor = null;
	/**
	 * The plugin id that _prevDescriptor was resolved for. Comparing it with pluginId() tells
	 * whether the cache is stale.
	 */
	private Number _prevPluginId = null;
	public DiscoveryRegistry.DiscoveryDescriptor descriptor()
	{
		try
		{
			// Looks up again when nothing is cached, or when the id has changed since the last
			// lookup. A null result leaves the cache empty, so the next call repeats the lookup.
			if (_prevDescriptor == null
					|| _prevPluginId == null
					|| (! _prevPluginId.equals(pluginId())))
			{
				if (pluginId() == null)
				{
					_prevDescriptor = null;
				}
				else
				{
					_prevDescriptor = (DiscoveryRegistry.DiscoveryDescriptor) DiscoveryRegistry.getDefaultInstance().getDescriptor(pluginId());
				}
				// Records the id even when it is null, so the comparison above uses the id that
				// was actually looked up.
				_prevPluginId = pluginId();
			}
		}
		catch (Exception e)
		{
			_logger.error("Unable to obtain descriptor for plugin id " + pluginId() + ": " + e, e);
			// On failure this returns null, so argsDict() falls back to an empty dictionary and
			// validateForSave skips the write-back.
			_prevDescriptor = null;
		}

		return _prevDescriptor;
	}



	//------------------------------------------------------------------------------
	public Number pluginId()
	{
		return (Number) storedValueForKey("pluginId");
	}

	public void setPluginId(Number value)
	{
		takeStoredValueForKey(value, "pluginId");
	}





	/**
	 * Transient caches. _argsDict holds the deserialized args, and _dataSnapshots is passed to the
	 * utility on both read and write.
	 */
	private transient NSMutableDictionary _argsDict = null;
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	public void setArgsDict(NSMutableDictionary dict)
	{
		_argsDict = dict;
	}

	//------------------------------------------------------------------------------
	public NSMutableDictionary argsDict()
	{
		// With no descriptor, every call builds a new empty dictionary, so values set through
		// setArgForKey are not kept between calls.
		if (descriptor() == null)
		{
			_argsDict = new NSMutableDictionary();
		}
		else
		{
			try
			{
				// The utility receives the cached dictionary and the snapshots, and whatever it
				// returns becomes the new cache.
				_argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(
						this, "args", _argsDict, _dataSnapshots, descriptor().classLoader);
			}
			catch (IllegalArgumentException e)
			{
				_logger.error("ERROR while attempting to deserialize report argsDict. "
						+ "Returning empty dictionary instead. " + e, e);
				// Data that cannot be deserialized yields an empty dictionary instead of an
				// exception.
				_argsDict = new NSMutableDictionary();
			}
		}

		return _argsDict;
	}



	//--------------------------------------------------------------------------
	public NSData args()
	{
		return (NSData) storedValueForKey("args");
	}

	public void setArgs(NSData value)
	{
		takeStoredValueForKey(value, "args");
	}



	//--------------------------------------------------------------------------
	public Object argForKey(Object key)
	{
		return _getDictValue(argsDict(), key);
	}

	public Object argForKey(Object key, Object defaultValue)
	{
		// The default applies both when the key is absent and when it was stored as null, because
		// _getDictValue turns the null marker back into null.
		Object value = argForKey(key);
		if (value == null)
		{
			value = defaultValue;
		}
		return value;
	}

	public void setArgForKey(Object value, Object key)
	{
		_setDictValue(argsDict(), value, key);
	}



	//--------------------------------------------------------------------------
	// storage hooks
	// --------------------------------------------------------------------------
	private void _setDictValue(NSMutableDictionary dict, Object value, Object key)
	{
		_logger.debug("PluginPreference._setDictValue( '" + value + (value == null ? "" : " (" + value.hashCode() + ")") + "', '" + key + "' )...");
		// provide an alternative to NULL value
		if (value == null)
		{
			// NSDictionary cannot hold null, so the shared marker is stored in its place and read
			// back as null.
			value = NSKeyValueCoding.NullValue;
		}

		dict.setObjectForKey(value, key);
		_logger.debug("PluginPreference.argsDict = " + argsDict());
	}

	private Object _getDictValue(NSMutableDictionary dict, Object key)
	{
		Object value = dict.objectForKey(key);
		_logger.debug("PluginPreference._getDictValue( '"
				+ key + "' ) = " + value + (value == null ? "" : " (" + value.hashCode() + ")"));

		// replace NULL value with Java native
		if (value == NSKeyValueCoding.NullValue)
		{
			value = null;
		}

		return value;
	}



	//--------------------------------------------------------------------------
	public boolean enabledBoolean()
	{
		// Only an Integer equal to 1 counts as enabled. A missing value reads as 0, which gives
		// false.
		return (new Integer(1)).equals(enabled());
	}

	public void setEnabledBoolean(boolean value)
	{
		this.setEnabled(new Integer((value ? 1 : 0)));
	}



	//------------------------------------------------------------------------------
	public Number enabled()
	{
		Number value = (Number) storedValueForKey("enabled");
		if (value == null)
		{
			// A missing flag is treated as 0, meaning disabled.
			value = new Integer(0);
		}
		return value;
	}

	public void setEnabled(Number value)
	{
		takeStoredValueForKey(value, "enabled");
	}






	//------------------------------------------------------------------------------
	// 'subscriberId' attribute

	public Number subscriberId()
	{
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value)
	{
		takeStoredValueForKey(value, "subscriberId");
	}



	//------------------------------------------------------------------------------
	// 'subscriber' relationship

	public Subscriber subscriber()
	{
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value)
	{
		takeStoredValueForKey(value, "subscriber");
	}
}
