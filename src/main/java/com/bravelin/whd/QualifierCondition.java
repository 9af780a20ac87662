/*
 * Represents one condition row that belongs to either an AND or an OR qualifier, and holds
 * ConditionArg children that are identified by displayIndex. qualifier() returns whichever parent
 * is set, and checks andQualifier first. headConditionArg() looks up the argument at displayIndex
 * 0 and rejects an argument list that is not empty but has no such entry.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSArray;

import er.extensions.foundation.ERXArrayUtilities;

public class QualifierCondition extends MDSGenericRecord
{
	public Qualifier qualifier()
	{
		// If both parents are set, the AND qualifier wins.
		Qualifier qualifier = andQualifier();
		if ( qualifier == null )
			qualifier = orQualifier();
		return qualifier;
	}
	
	public Qualifier andQualifier()
	{
		return (Qualifier) storedValueForKey( "andQualifier" );
	}
	
	public void setAndQualifier( Qualifier value )
	{
		takeStoredValueForKey( value, "andQualifier" );
	}
	
	public Qualifier orQualifier()
	{
		return (Qualifier) storedValueForKey( "orQualifier" );
	}
	
	public void setOrQualifier( Qualifier value )
	{
		takeStoredValueForKey( value, "orQualifier" );
	}
	
	public Number displayIndex()
	{
		return (Number) storedValueForKey( "displayIndex" );
	}
	
	public void setDisplayIndex( Number value )
	{
		takeStoredValueForKey( value, "displayIndex" );
	}
	
	public ConditionArg headConditionArg()
	{
		// For example, args with display indexes 1 and 2 but none at 0 throw an exception, while a
		// condition with no args returns null.
		ConditionArg arg = conditionArgWithDisplayIndex( new Integer( 0 ) );
		if ( arg == null && ! MDSUtils.isEmptyOrNullArray( conditionArgs() ) )
			throw new IllegalStateException(
				"Condition " + primaryKey() + " has invalid ConditionArgs"
			);
		return arg;
	}
	
	public Number forCustomField()
	{
		return (Number) storedValueForKey( "forCustomField" );
	}
	
	public void setForCustomField( Number value )
	{
		takeStoredValueForKey( value, "forCustomField" );
	}
	
	public boolean isForCustomField()
	{
		// Only an Integer equal to 1 counts as true; null or any other Number type gives false.
		return new Integer( 1 ).equals( forCustomField() );
	}
	
	@SuppressWarnings("unchecked")
	public NSArray<ConditionArg> conditionArgs()
	{
		return (NSArray) storedObjectForKey( "conditionArgs" );
	}

	public void setConditionArgs( NSArray<ConditionArg> args )
	{
		takeStoredValueForKey( args, "conditionArgs" );
	}
	
	public void addToConditionArgs( ConditionArg arg )
	{
		includeObjectIntoPropertyWithKey( arg, "conditionArgs" );
	}

	public void removeFromConditionArgs( ConditionArg arg )
	{
		excludeObjectFromPropertyWithKey( arg, "conditionArgs" );
	}
	
	public ConditionArg conditionArgWithDisplayIndex( Number displayIndex )
	{
		NSArray<ConditionArg> args = conditionArgs();
		ConditionArg arg = null;
		// A null or empty list returns null without searching. Otherwise the result is the first
		// arg whose displayIndex matches, or null if none does.
		if ( ! MDSUtils.isEmptyOrNullArray( args ) )
			arg = ERXArrayUtilities.firstObjectWithValueForKeyPath(
				args,
				displayIndex,
				"displayIndex"
			);
		return arg;
	}
}
