/*
 * A saved query record of one of three types (ticket, asset or client), owned by a subscriber and
 * a creating tech, with a name and a shared flag. Its conditions are kept in two to-many lists,
 * `andConditions` and `orConditions`. Each `QualifierCondition` points back through its own
 * `andQualifier` or `orQualifier` relation.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSArray;

public class Qualifier extends MDSGenericRecord implements StorableQuery
{
	/**
	 * The values stored in `type`; note that `type()` returns a `Number` that may need
	 * `intValue()` when compared with these constants.
	 */
	public final static Integer
		TICKET_TYPE = 0,
		ASSET_TYPE = 1,
		CLIENT_TYPE = 2;
	
	public void setSubscriber( Subscriber value )
	{
		takeStoredValueForKey( value, "subscriber" );
	}
	
	public Number type()
	{
		return (Number) storedObjectForKey( "type" );
	}

	public void setType( Number value )
	{
		takeStoredValueForKey( value, "type" );
	}
	
	public Tech techCreator()
	{
		return (Tech) storedValueForKey( "techCreator" );
	}
	
	public void setTechCreator( Tech value )
	{
		takeStoredValueForKey( value, "techCreator" );
	}
	
	public boolean isShared()
	{
		// True only for an `Integer` 1; because `shared()` turns null into 0, a record with no
		// stored value counts as not shared.
		return ( ( new Integer( 1 ) ).equals( shared() ) );
	}
	
	public Number shared()
	{
		Number value = (Number) storedValueForKey( "shared" );
		// Null reads as 0 here; the stored value itself stays null until `setShared` is called.
		return ( ( value == null ) ? (Number) new Integer( 0 ) : value );
	}

	public void setShared( Number value )
	{
		takeStoredValueForKey( value, "shared" );
	}
	
	public String name()
	{
		return (String) storedValueForKey( "name" );
	}
	
	public void setName( String name )
	{
		takeStoredValueForKey( name, "name" );
	}
	
	public NSArray<QualifierCondition> orConditions()
	{
		return (NSArray) storedValueForKey( "orConditions" );
	}

	public void setOrConditions( NSArray<QualifierCondition> value )
	{
		takeStoredValueForKey( value, "orConditions" );
	}

	public void addToOrConditions( QualifierCondition value )
	{
		// Goes through the relationship helper rather than setting the array, so the new condition
		// is linked into the list by that helper.
		includeObjectIntoPropertyWithKey( value, "orConditions" );
	}

	public void removeFromOrConditions( QualifierCondition value )
	{
		excludeObjectFromPropertyWithKey( value, "orConditions" );
	}

	public NSArray<QualifierCondition> andConditions()
	{
		return (NSArray) storedValueForKey( "andConditions" );
	}

	public void setAndConditions( NSArray<QualifierCondition> value )
	{
		takeStoredValueForKey( value, "andConditions" );
	}

	public void addToAndConditions( QualifierCondition value )
	{
		includeObjectIntoPropertyWithKey( value, "andConditions" );
	}

	public void removeFromAndConditions( QualifierCondition value )
	{
		excludeObjectFromPropertyWithKey( value, "andConditions" );
	}

	public Subscriber subscriber()
	{
		return (Subscriber) storedValueForKey( "subscriber" );
	}
}
