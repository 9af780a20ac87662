package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Holds a store of values retrieved from a discovery connection.
 * Values can be either single objects or arrays of objects.
 * <p>
 * Null values are represented as <code>NullValue</code>
 * objects.
 *
 */
public class AccessedValuesStore
{
    private Logger _logger = LoggerUtils.getLogger( AccessedValuesStore.class );

    /**
     *   Current values in store keyed by tag. Integer to Object. If an Object can
     * possibly be null, Null value objects (<code>NSKeyValueCoding.NullValue</code>)
     * must be used.
     **/
    private NSMutableDictionary<Integer, Object> values = new NSMutableDictionary<Integer, Object>();

    /* ============================================================================================ */

    /**
     * Returns attribute value for the specified tag.
     *
     * @param tag tag #
     *
     * @return the attribute's currently stored value, or <code>null</code>
     *         if none is stored.
     */
    public Object valueForTag( final int tag )
    {
        final Object value = this.values.objectForKey( new Integer(tag) );

        // A tag stored as null and a tag never set both return null, so callers can't tell them
        // apart.
        return value == NSKeyValueCoding.NullValue ? null : value;
    } /* ############################# valueForTag( final int tag ) ############################# */

    /**
     * Sets value for provided tag.
     *
     * @param value For single objects, the object. For arrays, a mutable array that was created temporarily.
     *              Null values are represented as <code>NullValue</code> objects.
     * @param tag tag #
     */
    public void setValueForTag( final Object value, final int tag )
    {
        // Null is stored as NullValue because NSDictionary does not accept null values.
        this.values.setObjectForKey( (value == null ? NSKeyValueCoding.NullValue : value), new Integer( tag ) );
    } /* ############################# setValueForTag( final Object value, final int tag ) ############################# */

    /**
     * Adds the objects in the provided array to the set of values for its tag.
     * If no values exist for that tag yet, then a new array will be created
     * to hold the values.
     *
     * @param values an array of objects to add.
     * @param tag tag #.
     */
    public void addObjectsInArrayToTag( final NSArray values, final int tag )
    {
        Object curValues = this.valueForTag( tag );

        // The tag must hold either nothing or an NSArray; any other single value makes the cast
        // below throw ClassCastException.
        if( curValues == null )
            curValues = new NSMutableArray();
        // We copy it since it may be an array set elsewhere.
        else
            curValues= ((NSArray)curValues).mutableClone();

        ((NSMutableArray)curValues).addObjectsFromArray( values );

        // The old array is replaced, not changed in place, so anyone else holding it does not see
        // the added objects.
        this.setValueForTag( curValues, tag );
    } /* ################################ addObjectsInArrayToTag( final NSArray values, final int tag ) ############################### */

    /**
     * Adds the values accessed by each discovery attribute to this store.
     * Derived attributes are accessed after all other attributes.
     *
     * @param discoveryAttributes attributes whose values are to be accessed and stored.
     * @param args argument to pass to <code>DiscoveryAttributeAccessor.addToStore()</code>.
     */
    public void addValuesAccessedByDiscoveryAttributes( final NSArray<DiscoveryAttribute> discoveryAttributes, final NSDictionary<String,Object> args )
    {
        // Derived attributes are held back and run in a second pass, so they see the values of
        // every non-derived attribute wherever those sit in the input. Among themselves they run
        // in input order.
        final NSMutableArray<DiscoveryAttribute> derivedAttributes = new NSMutableArray<DiscoveryAttribute>();

        for (DiscoveryAttribute anAttribute : discoveryAttributes)
        {
            // We'll access derived values after get during first pass. Order is important. Some derived attributes need super fields.
            if( anAttribute.accessor().isDerivedAttribute() )
            {
                derivedAttributes.addObject( anAttribute );

                continue;
            }

            // The accessor writes the value into this store; the debug line below reads it back by
            // tag.
            anAttribute.accessor().addToStore( anAttribute, this, args );
            this._logger.debug( "For attribute '" + anAttribute.attributeName() + ", added '" + this.valueForTag( anAttribute.attributeTag() ) + "' to attribute store." );
        }

        for (DiscoveryAttribute anAttribute : derivedAttributes)
        {
            anAttribute.accessor().addToStore( anAttribute, this, args );
            this._logger.debug( "For derived attribute '" + anAttribute.attributeName() + ", added '" + this.valueForTag( anAttribute.attributeTag() ) + "' to attribute store." );
        }
    } /* ######################### addValuesAccessedByDiscoveryAttributes ( final NSArray<DiscoveryAttribute> discoveryAttributes, final NSDictionary<String,Object> args ) ############################ */
}
