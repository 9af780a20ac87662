/*
 * Describes one helpdesk-side attribute: its numeric tag, label and help keys, value type, three
 * flags and a FixedValueDescriptor. The constructor decodes the flags from a bitmap once and
 * substitutes a default descriptor when none is given, so every accessor returns a settled value.
 * FixedValueDescriptor records whether the attribute accepts a fixed text value, a fixed
 * relationship value, both, or neither.
 */
package com.bravelin.whd.discovery;

public class HelpdeskAttribute { 
	private int whdAttributeTag;
	private DiscoveryValueType valueType;
	private boolean isRequiredAttribute;
	private boolean isPrimaryKeyAttribute;
	private boolean isHiddenAttribute;
	private FixedValueDescriptor fixedValueDescriptor;
	private String attributeLabelKey;
	private String attributeHelpKey;

	/**
	 * Describes which fixed values an attribute accepts. The constructor stores its key-named
	 * parameters in the corresponding name fields exactly as given.
	 */
	public static class FixedValueDescriptor {
		private String fixedRelationshipEntityName;
		private String fixedRelationshipName;		// if null: no fixed relationship
		private String fixedRelatedAttributeName;
		private boolean isFixedTextSupported;
		public FixedValueDescriptor(String fixedRelationshipEntityName, String fixedRelationshipNameKey, String fixedRelatedAttributeKey, boolean isFixedTextSupported) {
			super();
			this.fixedRelationshipEntityName = fixedRelationshipEntityName;
			this.fixedRelationshipName = fixedRelationshipNameKey;
			this.fixedRelatedAttributeName = fixedRelatedAttributeKey;
			this.isFixedTextSupported = isFixedTextSupported;
		}
		
		
		public String fixedRelationshipEntityName() {
			return fixedRelationshipEntityName;
		}
		public String fixedRelationshipName() {
			return fixedRelationshipName;
		}
		public String fixedRelatedAttributeName() {
			return fixedRelatedAttributeName;
		}
		public boolean isFixedTextSupported() {
			return isFixedTextSupported;
		}
		public boolean isFixedRelationshipSupported() {
			// Relationship support depends only on the relationship name being non-null. The
			// entity name and related attribute name are not checked.
			return fixedRelationshipName!=null;
		}
		public boolean isFixedValueSupported() {
			// True when either fixed text or a fixed relationship is supported.
			return isFixedTextSupported()||isFixedRelationshipSupported();
		}
		/**
		 * Shared instances: NoFixedValue supports nothing, and TextValueOnly supports fixed text
		 * only.
		 */
		public static FixedValueDescriptor NoFixedValue = new FixedValueDescriptor(null,null,null,false);
		public static FixedValueDescriptor TextValueOnly = new FixedValueDescriptor(null,null,null,true);
		
	}
	
	/**
	 * Each flag occupies its own bit, so flags combine with bitwise OR, and 0 sets none of them.
	 */
	public static final int DEFAULT_FLAGS = 0;
	public static final int REQUIRED = 1;
	public static final int PRIMARY_KEY = 2;
	public static final int HIDDEN = 4;
	
	public HelpdeskAttribute(int whdAttributeTag, String attributeLabelKey, String attributeHelpKey, DiscoveryValueType valueType, int specialAttributesBitmap) {
		// Passes a null descriptor, which the six-argument constructor replaces with NoFixedValue.
		this(whdAttributeTag, attributeLabelKey, attributeHelpKey, valueType, specialAttributesBitmap, null);
	}
	
	public HelpdeskAttribute(int whdAttributeTag, String attributeLabelKey, String attributeHelpKey, DiscoveryValueType valueType, int specialAttributesBitmap, FixedValueDescriptor fixedValueDescriptor) {
		this.whdAttributeTag = whdAttributeTag;
		this.attributeLabelKey = attributeLabelKey;
		this.attributeHelpKey = attributeHelpKey;
		this.valueType = valueType;
		// Each flag is read by masking one bit. A bitmap of 5 (REQUIRED|HIDDEN) makes the
		// attribute required and hidden but not a primary key.
		isRequiredAttribute = (specialAttributesBitmap&REQUIRED)>0; 
		isPrimaryKeyAttribute = (specialAttributesBitmap&PRIMARY_KEY)>0;
		this.isHiddenAttribute = (specialAttributesBitmap&HIDDEN)>0;
		// The null fallback guarantees that fixedValueDescriptor() never returns null.
		this.fixedValueDescriptor = (fixedValueDescriptor!=null) ? fixedValueDescriptor : FixedValueDescriptor.NoFixedValue;
	}
	
	public int whdAttributeTag() {
		return whdAttributeTag;
	}
	
	public String attributeLabelKey() {
		return attributeLabelKey;
	}
	public String attributeHelpKey() {
		return attributeHelpKey;
	}
	
	public boolean isRequiredAttribute()	{
		return this.isRequiredAttribute;
		}
	public boolean isPrimaryKeyAttribute()	{
		return this.isPrimaryKeyAttribute;
		}
	public boolean isHiddenAttribute()	{
		return this.isHiddenAttribute;
		}
	public DiscoveryValueType valueType() {
		return valueType;
	}
	public FixedValueDescriptor fixedValueDescriptor() { 
		return fixedValueDescriptor; 
	}

}
