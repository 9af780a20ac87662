/*
 * Extends the display group so that, before qualifying, enterprise objects used as values in the
 * min, match and max query dictionaries are replaced by their instances in one editing context.
 * That context comes from the constructor or setter, or else is taken from the first listed object
 * when qualifying and then kept once found. It also returns all objects sorted by the group's
 * current sort orderings.
 */
package com.bravelin.util;

import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSEODisplayGroup extends WODisplayGroup {
	
	private Logger _logger=LoggerUtils.getLogger(MDSEODisplayGroup.class);
	/**
	 * Null until set; once detected in qualifyDisplayGroup it is reused on later calls.
	 */
	private EOEditingContext _ec;
	
	public MDSEODisplayGroup()
	{
		super();
		_ec=null;
	}
	
	public MDSEODisplayGroup(EOEditingContext ec) 
	{
		super();
		setEditingContext(ec);
	}
	
	public void setEditingContext(EOEditingContext ec)
	{
		_ec=ec;
	}
	
	public NSArray allObjectsSorted() 
	{
		NSArray allObjects=allObjects();
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(allObjects,sortOrderings());
	}
	
	@Override
	public void qualifyDisplayGroup()
	{
		EOEditingContext ec=_ec;
		
		if (_ec==null) {
			// no editing context set: take it from the displayed objects
			_ec=_detectEcFromObjects();
			ec=_ec;
		}
		
		if (ec!=null) {
			_updateQueryDictToLocalInstances(ec,queryMin());
			_updateQueryDictToLocalInstances(ec,queryMatch());
			_updateQueryDictToLocalInstances(ec,queryMax());
		}
		
		super.qualifyDisplayGroup();
	}
	
	private EOEditingContext _detectEcFromObjects()
	{
		EOEditingContext ec=null;
		
		// Only the first object is checked; an empty list or a first object that is not an
		// enterprise object yields null, so no query values are rewritten.
		if (allObjects().count()>0) {
			Object obj=allObjects().objectAtIndex(0);
			if (obj instanceof EOEnterpriseObject) {
				ec=((EOEnterpriseObject)obj).editingContext();
			}
		}
		
		return ec;
	}
	
	private NSDictionary _updateQueryDictToLocalInstances(EOEditingContext ec, NSMutableDictionary dict)
	{
		if (ec!=null && dict!=null) {
			Enumeration objEnum=dict.allKeys().objectEnumerator();
		
			while (objEnum.hasMoreElements()) {
				Object key=objEnum.nextElement();
				Object value=dict.objectForKey(key);
				if (value instanceof EOEnterpriseObject) {
					Object prevValue=value;
					value=MDSUtils.localInstanceOfObject(ec,(EOEnterpriseObject)value);
					// The dictionary is written back only when a different instance came back.
					if (prevValue!=value) {
						dict.setObjectForKey(value,key);
					}
				}
			}
		}
		
		return dict;
	}
}
