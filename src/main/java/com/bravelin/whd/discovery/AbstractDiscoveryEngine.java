package com.bravelin.whd.discovery;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Base for discovery engines: holds the plugin descriptor, the discovery connection and the
 * subscriber's plugin preference for that pair.
 */
public abstract class AbstractDiscoveryEngine implements DiscoveryEngine
{
    /** The descriptor for this plugin. */
    private DiscoveryRegistry.DiscoveryDescriptor _descriptor;

    /** The connection to be used to connect to the jdbc database. */
    private DiscoveryConnection _connection;

    /** Stores enabled state and other variables for this <code>DiscoveryEngine</code> for which the prefs this manager is managing. */
    private SubscriberPluginPreference _pluginPreference;

    /* ============================================================================================ */

    /**
     * Designated initializer for <code>AbstractDiscoveryEngine</code> objects.
     *
     * @param connection jdbc connection for this <code>DiscoveryEngine</code> to use.
     */
    public void init( final DiscoveryConnection connection )
    {
        // Set connection pointer to connection specified in args.
        this._connection = connection;

        // Create plugin prefs for this subscriber if not existing already.
        this._pluginPreference = this.loadPluginPreference();
    }

    /**
     * Sets the jdbc database connection to be used when accessing the external database.
     * <b>Must</b> be set to a non-<code>null</code> value before any of the <code>fetch</code> methods are called.
     *
     * @param connection jdbc connection object.
     */
    public void setConnection( final DiscoveryConnection connection )
    {
        this._connection = connection;
    } /* ############################## setConnection (final DiscoveryConnection connection) ############################# */

    /**
     * Returns the jdbc connection to be used when accessing the external database.
     *
     * @return jdbc connection object.
     */
    public DiscoveryConnection discoveryConnection()
    {
        return this._connection;
    }

    /**
     * Sets the descriptor for this plugin.
     *
     * @param descriptor descriptor to use.  Must be a <code>DiscoveryRegistry.DiscoveryDescriptor</code> object!
     */
    public void setDescriptor( final PluginRegistry.PluginDescriptor descriptor )
    {
        // The cast throws ClassCastException for any other descriptor type. This must be set
        // before init(), because loadPluginPreference() reads the descriptor's pluginId.
        this._descriptor = (DiscoveryRegistry.DiscoveryDescriptor)descriptor;
    }

    /**
     * Returns the descriptor for this plugin.
     *
     * @return the plugin's descriptor.
     */
    public PluginRegistry.PluginDescriptor descriptor()
    {
        return this._descriptor;
    }

    /**
     * Every engine is shown for every preference unless a subclass overrides this.
     */
    public boolean isVisibleForPreference( final Preference aPreference )
    {
        // By default, in future may want to hide from preference
        return true;
    }

    /**
     * Blanks the database name, user name and password, and takes the port from defaultPort(), so
     * the same port is used whatever the driver.
     */
    public void initDiscoveryConnection( final DiscoveryConnection connection )
    {
        // Initialize from defaults
        connection.setDatabaseName( "" );
        connection.setUserName( "" );
        connection.setPasswordDES( "" );

        // Hmmm. The default port may differ depending on driver but so be it for now. Not the end of the world.
        // If it becomes an issue, may have to create an "initJdbcConnection" method as in JdbcDiscoveryEngine.
        connection.setPort( this.defaultPort() );
    }

    public void initSubscriberPluginPreference( final SubscriberPluginPreference aPluginPreference )
    {
        // Disable by default
        aPluginPreference.setEnabledBoolean( false );
    }

    public void initPluginPreferenceForTechAndSubscriberProperties( final PluginPreference aPluginPreference, final Tech aTech, final DiscoveryEngine.PerSubscriberProperties subscriberProperties )
    {
        // Native tool links are enabled no matter which tech or subscriber properties are passed
        // in.
        aPluginPreference.setNativeToolLinksEnabledBoolean( true );
    }

    /**
     * Loads (and creates if necessary) the plugin preference for this descriptor and the main license owner (subscriber).
     *
     * @return the created or loaded <code>SubscriberPluginPreference</code>.
     */
    public final SubscriberPluginPreference loadPluginPreference()
    {
        // Requires both the connection and the descriptor to be set, since both are dereferenced
        // below.
        SubscriberPluginPreference pluginPref = null;

        // Set variables dictionary
        final NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey( this._connection.subscriberId(), "subscriberId" );
        bindings.setObjectForKey( this._descriptor.pluginId, "pluginId" );

        // Fetch matching records
        final NSArray pluginPreferences = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings( this._connection.editingContext(), "SubscriberPluginPreference", "SubscriberPluginPreferences", bindings );
        // With no match, the preference is created and saved in a separate temporary editing
        // context. Only that new object is saved, and no other pending changes in the connection's
        // own editing context.
        if( pluginPreferences.count() == 0 )
        {
            // Create and insert new plugin prefs object.
            // This is so small, we can just do a save all. Adding and saving a single plugin prefs won't be that slow.

            // Use a class with method and code an anon inner class, since you can't define
            // a local var as final and still reset it. You can set the object of a final
            // object's ivar, just not the object itself. This way we acheive the same thing.

            final ObjectWrapper objWrapper = new ObjectWrapper();

            try
            {
                // Create in memory, save, then get instance of the object in our passed in editing context
                TemporaryEditingContext.execute( (EOObjectStoreCoordinator)this._connection.editingContext().rootObjectStore(),
                        new TemporaryEditingContext.Client() {
                            @Override
                            public void executeWithEditingContext( EOEditingContext ec ) throws Throwable {
                                final SubscriberPluginPreference newPluginPref = DiscoveryRegistry.getDefaultInstance().createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber( ec, AbstractDiscoveryEngine.this._descriptor, AbstractDiscoveryEngine.this._connection.subscriber() );
                                ec.saveChanges();
                                // An object from the temporary context can't be used in the
                                // connection's context, so the local instance in that context is
                                // handed back.
                                objWrapper.setObject(MDSUtils.localInstanceOfObject( AbstractDiscoveryEngine.this._connection.editingContext(), newPluginPref ));
                            }
                        } );

                // The wrapper carries the result out of the anonymous class, since a local
                // variable assigned inside it would have to be final.
                pluginPref = (SubscriberPluginPreference)objWrapper.object();
            } catch (Throwable t) {
                final String msg = "Error while attempting to create new plugin preference object '" + this._descriptor.pluginName + "' (" + this._descriptor.pluginId + "): " + t;
                _logger.error( msg, t );
	            // Rethrown so that init() fails outright rather than leaving the engine with no
	            // preference.
	            throw new RuntimeException( msg, t );
            }
        }
        else
        {
            // If several preferences match the subscriber and plugin, the first one fetched is
            // used.
            pluginPref = (SubscriberPluginPreference)pluginPreferences.objectAtIndex( 0 );
        }

        return pluginPref;
    }

    /**
     * Returns the plugin preference.
     *
     * @return the plugin pref.
     */
    public SubscriberPluginPreference subscriberPluginPreference()
    {
        // Null until init() has run; reading the preference before then is an error.
        if( this._pluginPreference == null )
        {
            throw new RuntimeException( "INTERNAL ERROR: Attempt to call JdbcDiscoveryEngine.pluginPreference() without first calling init( DiscoveryConnection connection )." );
        }

        return this._pluginPreference;
    }

    /**
     * @see com.bravelin.whd.discovery.DiscoveryEngine#updateDataToVersion2_0( com.bravelin.whd.DiscoveryConnection )
     */
    public void updateDataToVersion2_0( final DiscoveryConnection aDiscoveryConnection )
    {
        // Turns String mappings (attribute names) into CustomFieldAttributeSelection objects
        // holding the matching attribute's tag. Entries that are already selections stay as they
        // are, so running it again changes nothing more.
        AbstractDiscoveryEngine._logger.error( "Updating discovery connection \"" + aDiscoveryConnection.name() + "\" to version 2.0..." );
        final NSArray<CustomFieldDefinition> defs = aDiscoveryConnection.customFieldDefinitions();
        final NSArray<String> defIds = (NSArray<String>)defs.valueForKeyPath( "id.toString" );
        // Keys are id strings, the same form as the keys of customFieldAttributesDict that are
        // checked against defIds below.
        final NSDictionary<String, CustomFieldDefinition> defsKeyedById = new NSDictionary<>(defs, defIds);

        // Get the new available attributes
        final NSArray<DiscoveryAttribute> attributes = aDiscoveryConnection.createDiscoveryEngine().availableAttributes();
        // Attribute names are the lookup key for old String mappings, and the whole list is logged
        // when a name can't be found.
        final NSArray<String> attributeNames = (NSArray<String>)attributes.valueForKey( "attributeName" );

        // Create a dictionary keyed by attribute name to make it easier to find the new
        // attribute object that corresponds to the attribute that the user mapped to.
        final NSDictionary<String, DiscoveryAttribute> attributesKeyedByAttributeName = new NSDictionary<>(attributes, attributeNames);

        final NSMutableDictionary<String, Object> dict = aDiscoveryConnection.customFieldAttributesDict();
        for (String aCustomFieldDefId : dict.allKeys())
        {
            // Remove mappings for field definitions that no longer exist.
            if( !defIds.containsObject( aCustomFieldDefId ) )
            {
                // The mapping's custom field definition was deleted, so the mapping goes too.
                dict.removeObjectForKey( aCustomFieldDefId );

                continue;
            }

            // At this point, we're looking at the mapping of a custom field
            // that currently exists as a valid field. A String mapping holds
            // the name of the attribute for the field and is replaced by a
            // CustomFieldAttributeSelection that has the tag of the matching
            // discovery attribute.
            final Object mappedValue = dict.objectForKey( aCustomFieldDefId );

            // The definition is used for its label in the log messages below.
            final CustomFieldDefinition def = defsKeyedById.objectForKey( aCustomFieldDefId );

            // If it's already an attribute selection object, it was
            // converted in an earlier call to this method, so leave it as is.
            if( mappedValue instanceof CustomFieldAttributeSelection )
                continue;
            else if( mappedValue instanceof String )
            {
                // We have an attribute name, we must convert it to an attribute object
                final String attributeName = (String)mappedValue;

                // Find attribute instance for the specified name
                final DiscoveryAttribute attributeForName = attributesKeyedByAttributeName.objectForKey( attributeName );

                // A name that no longer matches any available attribute is dropped instead of
                // being kept as a String.
                if( attributeForName == null )
                {
                    // The mapped attribute no longer exists among the available attributes.
                    AbstractDiscoveryEngine._logger.error( "ERROR while updating " + this.descriptor().pluginName + " plugin (id=" + this.descriptor().pluginId + ") to version " + this.descriptor().version + ": Discovery connection '" + aDiscoveryConnection.displayName() + "' mapped custom field '" + def.label() + "' to attribute named '" + mappedValue + "', which could not be found in available attributes " + attributeNames + ". Mapping will be removed." );
                    dict.removeObjectForKey( aCustomFieldDefId );

                    // Continue to next value for loop processing.
                    continue;
                }

                // Create a new selection object that overwrites existing values
                final CustomFieldAttributeSelection selection = new CustomFieldAttributeSelection();
                // Converted mappings always overwrite existing values, whatever the user had
                // before.
                selection.setOverwriteExistingValues( true );
                // The tag is stored as a decimal string, e.g. tag 42 becomes "42".
                selection.setAttributeTagString( String.valueOf( attributeForName.attributeTag() ) );

                // Set the mapped value to the corresponding new attribute selection object.
                dict.setObjectForKey( selection, aCustomFieldDefId );
            }
            // Value of a type we weren't expecting
            else
            {
                // def is never null here, because the key passed the defIds check and
                // defsKeyedById is built from the same ids.
                AbstractDiscoveryEngine._logger.error( "ERROR: Discovery connection '" + aDiscoveryConnection.displayName() + "' mapped custom field '" + def.label() + "' to value '" + mappedValue + "' of unsupported type " + mappedValue.getClass().getName() + ". (Expected a String containing the name of the attribute to be mapped to.) Mapping will be removed." );
                dict.removeObjectForKey( aCustomFieldDefId );
            }
        }

        //-----------------------------------------------
        // Save the changes to the attribute mapping.
        //-----------------------------------------------
        aDiscoveryConnection.editingContext().saveChanges();
    }
}
