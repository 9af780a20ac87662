/*
 * Turns nested NSArray and NSDictionary structures that hold enterprise objects into plain data
 * and back, either as property-list strings or as Java-serialized NSData. On the way out, each EO
 * at any depth is replaced by a placeholder dictionary: its primary key plus an entry under
 * _convertedObjectTag that holds its entity name. Other values pass through unchanged. On the way
 * back, the same recursion looks for tagged dictionaries and fetches the matching objects into the
 * caller's editing context, dropping any it cannot fetch. The serialization helpers also handle
 * arbitrary Serializable objects, and every method is static.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSPropertyListSerialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
* Converts EO object arrays and dictionaries by replacing EO objects with 
* dictionaries containing their primary keys. It also can convert serializable 
* objects.
**/

public class MDSDictionaryConverter
{
	protected static Logger _logger=LoggerUtils.getLogger(MDSDictionaryConverter.class);

	/**
	 * Key added to a primary-key dictionary, holding the entity name; when reading back, its
	 * presence alone marks a dictionary as a placeholder.
	 */
	private static final String _convertedObjectTag="__MDS_EO_OBJ__";
	private static final String _serializedObjectTag="__MDS_SER_OBJ__";
	private static final String _stringEncoding="US-ASCII";
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private MDSDictionaryConverter()
	{
	}
	
	/*
		Conversion to NSDictionary/NSArray type methods
	*/

	public static String stringFromEOObjectArray(NSArray objArray)
	{
		// Each EO in the array must still belong to an editing context, because its primary key is
		// read through that context when the placeholder is built.
		return NSPropertyListSerialization.stringFromPropertyList(_eoPlaceholderArrayFromEOObjectArray(objArray));
	}
	
	public static String stringFromEOObjectDictionary(NSDictionary objDict)
	{
		return NSPropertyListSerialization.stringFromPropertyList(_eoPlaceholderDictionaryFromEOObjectDictionary(objDict));
	}
	
	public static NSDictionary eoObjectDictionaryFromString(EOEditingContext ec, String propertyListString)
	{
		// Parses the string into a dictionary first, then resolves placeholders in ec; if parsing
		// yields null, the result is an empty dictionary.
		return _eoObjectDictionaryFromEOPlaceholderDictionary(ec,NSPropertyListSerialization.dictionaryForString(propertyListString));
	}
	
	public static NSArray eoObjectArrayFromString(EOEditingContext ec, String propertyListString)
	{
		return _eoObjectArrayFromEOPlaceholderArray(ec,NSPropertyListSerialization.arrayForString(propertyListString));
	}
	
	private static NSDictionary _eoPlaceholderDictionaryFromEOObjectDictionary(NSDictionary objDict)
	{
		NSMutableDictionary stringDict=new NSMutableDictionary();
		
		// Builds a new dictionary rather than editing objDict; nested arrays and dictionaries
		// recurse to any depth.
		Enumeration objEnum=objDict.keyEnumerator();
		
		while (objEnum.hasMoreElements()) {
			Object key=objEnum.nextElement();
			Object value=objDict.objectForKey(key);
			if (value instanceof NSArray) {
				stringDict.setObjectForKey(_eoPlaceholderArrayFromEOObjectArray((NSArray)value),key);
			} else if (value instanceof NSDictionary) {
				stringDict.setObjectForKey(_eoPlaceholderDictionaryFromEOObjectDictionary((NSDictionary)value),key);
			} else if (value instanceof EOEnterpriseObject) {
				stringDict.setObjectForKey(_eoPlaceholderForEOObject((EOEnterpriseObject)value),key);
			} else {
				stringDict.setObjectForKey(value,key);
			}
		}
		
		return stringDict;
	}
	
	private static NSArray _eoPlaceholderArrayFromEOObjectArray(NSArray objArray)
	{
		// Element order is kept, so index i of the result matches index i of the input.
		NSMutableArray stringArray=new NSMutableArray();
		
		Enumeration objEnum=objArray.objectEnumerator();
		
		while (objEnum.hasMoreElements()) {
			Object value=objEnum.nextElement();
			if (value instanceof NSArray) {
				stringArray.addObject(_eoPlaceholderArrayFromEOObjectArray((NSArray)value));
			} else if (value instanceof NSDictionary) {
				stringArray.addObject(_eoPlaceholderDictionaryFromEOObjectDictionary((NSDictionary)value));
			} else if (value instanceof EOEnterpriseObject) {
				stringArray.addObject(_eoPlaceholderForEOObject((EOEnterpriseObject)value));
			} else {
				stringArray.addObject(value);
			}
		}
		
		return stringArray;
	}
	
	private static NSDictionary _eoObjectDictionaryFromEOPlaceholderDictionary(EOEditingContext ec, NSDictionary stringDict)
	{
		NSMutableDictionary objDict=new NSMutableDictionary();
		
		// A null input gives an empty dictionary, not null.
		if (stringDict!=null) {
			Enumeration objEnum=stringDict.keyEnumerator();
		
			while (objEnum.hasMoreElements()) {
				Object key=objEnum.nextElement();
				Object value=stringDict.objectForKey(key);
				
				if (value instanceof NSArray) {
					objDict.setObjectForKey(_eoObjectArrayFromEOPlaceholderArray(ec,(NSArray)value),key);
				} else if (value instanceof NSDictionary) {
					// Any nested dictionary holding the tag key is read as a placeholder, never as
					// ordinary data.
					if (((NSDictionary)value).objectForKey(_convertedObjectTag)!=null) {
						Object eoObj=_eoObjectForEOPlaceholder(ec,(NSDictionary)value);
						// If the object cannot be fetched, its key is left out of the result
						// altogether rather than mapped to null.
						if (eoObj!=null) {
							objDict.setObjectForKey(eoObj,key);
						}
					} else {
						objDict.setObjectForKey(_eoObjectDictionaryFromEOPlaceholderDictionary(ec,(NSDictionary)value),key);
					}
				} else {
					// Null values are skipped; _parseObject hands other values back unchanged.
					if (value!=null) {
						objDict.setObjectForKey(_parseObject(value),key);
					}
				}
			}
		}
		
		return objDict;
	}
	
	private static NSArray _eoObjectArrayFromEOPlaceholderArray(EOEditingContext ec, NSArray stringArray)
	{
		NSMutableArray objArray=new NSMutableArray();
		
		if (stringArray!=null) {
			Enumeration objEnum=stringArray.objectEnumerator();
		
			while (objEnum.hasMoreElements()) {
				Object value=objEnum.nextElement();
				if (value instanceof NSArray) {
					objArray.addObject(_eoObjectArrayFromEOPlaceholderArray(ec,(NSArray)value));
				} else if (value instanceof NSDictionary) {
					if (((NSDictionary)value).objectForKey(_convertedObjectTag)!=null) {
						Object eoObj=_eoObjectForEOPlaceholder(ec,(NSDictionary)value);
						// An unresolved placeholder is dropped, so the result can be shorter than
						// the input and later elements shift down.
						if (eoObj!=null) {
							objArray.addObject(eoObj);
						}
					} else {
						objArray.addObject(_eoObjectDictionaryFromEOPlaceholderDictionary(ec,(NSDictionary)value));
					}
				} else {
					objArray.addObject(_parseObject(value));
				}
			}
		}
		
		return objArray;
	}
	
	public static NSData dataForSerializableObjectWithEOPlaceholderConversion(Serializable obj)
	{
		NSData data=null;
		Object placeholder;
		
		if (obj!=null) {
			// Only a top-level NSArray or NSDictionary gets placeholder conversion; any other
			// object is serialized as it stands, including EOs it holds.
			if (obj instanceof NSArray || obj instanceof NSDictionary) {
				if (obj instanceof NSArray) {
					placeholder=_eoPlaceholderArrayFromEOObjectArray((NSArray)obj);
				} else {
					placeholder=_eoPlaceholderDictionaryFromEOObjectDictionary((NSDictionary)obj);
				}
				data=dataForSerializableObject((Serializable)placeholder);
			} else {
				data=dataForSerializableObject(obj);
			}
		}
		
		return data;
	}
	
	public static NSData dataForSerializableObject(Serializable obj)
	{
		ByteArrayOutputStream bos=null;
		ObjectOutputStream out=null;
		
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
		}
		catch (IOException ex) {
			// IOException is rethrown unchecked, so callers see IllegalArgumentException for any
			// write failure.
			throw new IllegalArgumentException("Error while serializing object of type '"+obj.getClass().getName()+"': "+ex);
		}
		
		return new NSData(bos.toByteArray());
	}
	
	public static Serializable serializableObjectFromDataWithEOPlaceholderConversion(EOEditingContext ec, NSData data) 
	{
		return serializableObjectFromDataWithEOPlaceholderConversion(ec,data,null);
	}
	
	public static Serializable serializableObjectFromDataWithEOPlaceholderConversion(EOEditingContext ec, NSData data, ClassLoader classLoader) 
	{
		// Deserializes first, then resolves placeholders if the result is an array or dictionary,
		// mirroring dataForSerializableObjectWithEOPlaceholderConversion.
		Serializable object=serializableObjectFromData(data,classLoader);
		Object converted;
		
		if (object instanceof NSArray) {
			converted=_eoObjectArrayFromEOPlaceholderArray(ec,(NSArray)object);
		} else if (object instanceof NSDictionary) {
			converted=_eoObjectDictionaryFromEOPlaceholderDictionary(ec,(NSDictionary)object);
		} else {
			converted=serializableObjectFromData(data,classLoader);
		}
		
		return (Serializable)converted;
	}
	
	public static Serializable serializableObjectFromData(NSData data) 
	{
		return serializableObjectFromData(data,null);
	}
	
	public static Serializable serializableObjectFromData(NSData data, ClassLoader classLoader) 
	{
		// Null data gives null instead of an exception.
		if (data == null)
			return null;
			
		ByteArrayInputStream bis=null;
		ObjectInputStream in=null;
		Serializable obj=null;
		
		try {
			bis = new ByteArrayInputStream(data.bytes());
			// With no class loader the default stream resolves classes; otherwise
			// CustomObjectInputStream is given the supplied loader.
			if (classLoader==null) {
				in = new ObjectInputStream(bis);
			} else {
				in = new CustomObjectInputStream(bis, classLoader);
			}
			obj = (Serializable) in.readObject();
			in.close();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Error while de-serializing object data: "+e
				+"\nData = "+new String(data.bytes())+"\n",e);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Error while de-serializing object data: "+e
				+"\nData = "+new String(data.bytes())+"\n",e);
		}
		catch (IllegalArgumentException e) {
			// IllegalArgumentException is rewrapped so the message carries the data and the
			// version hint; all three failure kinds end up as IllegalArgumentException.
			throw new IllegalArgumentException("Error while de-serializing object data: "+e+". "
				+"This typically is caused by a serialized class having an incompatible serialVersionUID.\n"
				+"Data = "+new String(data.bytes())+"\n",e);
		}
		
		return obj;
	}
	
	/*
		Convenience methods
	*/
		
	private static NSDictionary _eoPlaceholderForEOObject(EOEnterpriseObject eoObj)
	{
		String entityName=eoObj.entityName();
		EOEditingContext ec=eoObj.editingContext();
		// For example, a Person object with key {id=5} becomes {id=5, __MDS_EO_OBJ__=Person}.
		NSDictionary priKeyDict=EOUtilities.primaryKeyForObject(ec,eoObj);
		// Clones so the key dictionary returned by EOUtilities is not changed by adding the tag.
		NSMutableDictionary newPriKeyDict=priKeyDict.mutableClone();
		newPriKeyDict.setObjectForKey(entityName,_convertedObjectTag);
		return newPriKeyDict;
	}
	
	private static EOEnterpriseObject _eoObjectForEOPlaceholder(EOEditingContext ec, NSDictionary dict) 
	{
		// Works on a clone so the caller's placeholder keeps its tag; removing the tag leaves only
		// the key attributes for the fetch.
		NSMutableDictionary pkDict=dict.mutableClone();
		String entityName=(String)pkDict.removeObjectForKey(_convertedObjectTag);
		EOEnterpriseObject eoObj;
		EOEntity entity=MDSDatabaseUtils.entityForEntityNamed(entityName);
		
		Enumeration keyEnum=pkDict.keyEnumerator();
		while (keyEnum.hasMoreElements()) {
			Object pkDictKey=keyEnum.nextElement();
			Object pkObj=pkDict.objectForKey(pkDictKey);
			EOAttribute pkAttr=entity.attributeNamed((String)pkDictKey);
			// A key the entity does not know keeps its value and stays in pkDict; only a warning
			// is logged.
			if (pkAttr==null) {
				_logger.warn("Could not get primary-key attribute named '"+pkDictKey+"' from entity '"+entityName+"'. "+
					"Will attempt to find object without it.");
				continue;
			}
			int pkAttrValType=pkAttr.adaptorValueType();
			// Numeric key attributes whose value arrives as text are parsed, e.g. "42" becomes
			// Integer 42; text that is not a number raises IllegalStateException.
			if (pkAttrValType==EOAttribute.AdaptorNumberType && (!(pkObj instanceof Number))) {
				try {
					pkObj=new Integer(pkObj.toString());
				}
				catch (NumberFormatException e) {
					throw new IllegalStateException("Unable to convert serialized primary key '"+pkObj+"' of type "+pkObj.getClass().getName()+" to an integer.");
				}
			}
			pkDict.setObjectForKey(pkObj,pkDictKey);
		}
		
		eoObj=null;
		try {
			// Any fetch failure, such as no matching row, is logged and yields null, which the
			// callers treat as "drop this entry".
			eoObj=EOUtilities.objectWithPrimaryKey(ec,entityName,pkDict);
		}
		catch (Exception e) {
			_logger.error("Error while attempting to retrieve "+entityName+" object with PK dictionary "+pkDict+": "+e,e);
		}
		
		return eoObj;
	}
	
	private static Object _parseObject(Object value)
	{
		return value;
	}
}
