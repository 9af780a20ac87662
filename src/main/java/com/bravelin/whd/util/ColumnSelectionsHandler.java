/*
 * Keeps a tech's column selections, parsed from a property-list string stored on the tech under a
 * given key, and derives a displayed column count from them. columnSelections parses the string on
 * first use and caches a mutable copy; columnCount builds on that cache, adding to the minimum
 * count. clearCaches drops both cached values, so the next call re-reads the tech's stored string.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

public class ColumnSelectionsHandler {

	private NSArray _columnSelectionKeys;
	private int _minColCount;
	private Tech _currentTech;
	private String _selectionsPropListStringKey;
	private CustomFieldDefinitionAccessor _accessor;

	public ColumnSelectionsHandler( CustomFieldDefinitionAccessor accessor, 
									Tech currentTech, 
									String selectionsPropListStringKey, 
									int minColCount )
	{
		_accessor = accessor;
		// The allowed selection keys are resolved once from the accessor's entity type; selections
		// stored under any other key are ignored when counting.
		_columnSelectionKeys = ColumnSet.columnSelectionKeysForType( ColumnSet.columnSetTypeForCustomFieldType( accessor.entityType() ).intValue() );
		_minColCount = minColCount;
		_currentTech = currentTech;
		_selectionsPropListStringKey = selectionsPropListStringKey;
	}

	public void clearCaches() {
		System.out.println( "CLEARING CACHES" );
		_columnSelections = null;
		_columnCount = null;
	}

	private NSDictionary _columnSelections;
	public NSDictionary columnSelections()
	{
		if (_columnSelections == null) {
			String selectionsStr = (String) _currentTech.valueForKey( _selectionsPropListStringKey );
			NSDictionary propList  = (NSDictionary) NSPropertyListSerialization.propertyListFromString( selectionsStr );
			// A null parse result becomes an empty mutable dictionary, so both branches return a
			// non-null dictionary.
			_columnSelections =  (propList == null) ? new NSMutableDictionary() : propList.mutableClone();
		}
		return _columnSelections;
	}

	public Tech currentTech() {
		return _currentTech;
	}

	private Number _columnCount = null;
	public Number columnCount()
	{
		if (_columnCount == null) {
			int numColumns = _minColCount;
			NSArray keys = this.columnSelections().allKeys();
			for (Enumeration objEnum = keys.objectEnumerator(); objEnum.hasMoreElements(); )
			{
				String key = (String) objEnum.nextElement();
				// A key adds a column only if its value reads as true and it is an allowed key.
				// For example, with a minimum of 2, selections A and C true and B false, where C
				// is not allowed, this loop gives 3.
				if (NSPropertyListSerialization.booleanForString( (String) this.columnSelections().objectForKey( key ) ) &&
						_columnSelectionKeys.containsObject( key ) )
				{
					numColumns++;
				}
			}
			// Custom column definitions selected for the tech are added on top; with 2 of them the
			// example above reaches 5.
			numColumns += _accessor.selectedColumnDefinitionsForTech( _currentTech ).count();

			// The count stays cached until clearCaches, so later changes to the tech's selections
			// are not seen before then.
			_columnCount = new Integer( numColumns );
		}
		return _columnCount;
	}
}
