package com.bravelin.whd.discovery;

/**
 * Represents one value that can be accessed for asset discovery. This
 * class is used in <code>DiscoveryEngine.availableAttributes()</code>.
 */
public class DiscoveryAttribute
{
	/**
	 * Numeric tag that uniquely identifies this attribute in
	 * its connection.
	 */
	private int attributeTag;

    /**
     *  Default WHD attribute tags for this attribute.
     */
    private int[] defaultWhdAttributeTags = null;
    
    
    /**
     * Every constructor except the six-argument one sets this to an empty array; that one stores
     * whatever array it is given.
     */
    private int[] hardCodedWhdAttributeTags = null;

	/**
	 * Type of object that can be accessed by this
     * attribute as defined in <code>DiscoveryValueType</code>.
	 */
	private DiscoveryValueType objectType;


    /**
     * May be null; attributeName() then falls back to a placeholder built from the tag.
     */
    private String attributeName;

	/**
	 * Accessor that can access attribute values.
	 */
	private DiscoveryAttributeAccessor accessor;
    
    /** Indicates whether or not this attribute is a candidate for an asset number. */
    private boolean isAssetNumberCandidate;


    /**
     * Creates a new <code>DiscoveryAttribute</code> with an object type of
     * <code>DiscoveryValueType.STRING</code> and no default WHD attribute tag.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param accessor accessor used to access the value.
     */
    public DiscoveryAttribute( final int attributeTag, final String attributeName, final DiscoveryAttributeAccessor accessor )
    {
        // Default tag 0 means none, and it still ends up as the one-element array {0}, not an
        // empty array.
        this( attributeTag, attributeName, 0, accessor );
    }

    /**
     * Creates a new <code>DiscoveryAttribute</code> with an object type of
     * <code>DiscoveryValueType.STRING</code>.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param defaultWhdAttributeTag WHD attribute that this one appears to be derived from. Set to 0 if unknown or not applicable.
     * This is only relevant for attribute mapping.
     * @param accessor accessor used to access the value.
     */
    public DiscoveryAttribute( final int attributeTag, final String attributeName, final int defaultWhdAttributeTag, final DiscoveryAttributeAccessor accessor )
    {
        this( attributeTag, attributeName, DiscoveryValueType.STRING, defaultWhdAttributeTag, accessor );
    }

    /**
     * Creates a new <code>DiscoveryAttribute</code> with an object type of
     * <code>DiscoveryValueType.STRING</code>.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param defaultWhdAttributeTags WHD attributes that this one appears to be derived from.
     * This is only relevant for attribute mapping.
     * @param accessor accessor used to access the value.
     */
    public DiscoveryAttribute( final int attributeTag, final String attributeName, final int[] defaultWhdAttributeTags, final DiscoveryAttributeAccessor accessor )
    {
        // The array passed in is kept as given and hard-coded tags are empty.
        this( attributeTag, attributeName, DiscoveryValueType.STRING, defaultWhdAttributeTags, new int[0], accessor );
    } /* ####################### DiscoveryAttribute( final int attributeTag, final String attributeName, final int[] defaultWhdAttributeTags, final DiscoveryAttributeAccessor accessor ) ############## */
    
    /**
     * Creates a new <code>DiscoveryAttribute</code> with the specified object type.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param objectType <code>DiscoveryValueType</code> for this attribute.
     * @param defaultWhdAttributeTag WHD attribute that this one appears to be derived from. Set to 0 if unknown or not applicable.
     * This is only relevant for attribute mapping.
     * @param accessor accessor used to access the value.
     */
    public DiscoveryAttribute( final int attributeTag,
                              final String attributeName,
                              final DiscoveryValueType objectType,
                              final int defaultWhdAttributeTag,
                              final DiscoveryAttributeAccessor accessor )
    {
        // A single tag is wrapped into a one-element array, so readers of
        // defaultWhdAttributeTags() must treat a 0 entry as "no default".
        this( attributeTag, attributeName, objectType, new int[]{ defaultWhdAttributeTag }, new int[0], accessor );
    }

    /**
     * Creates a new <code>DiscoveryAttribute</code> (not an asset number
     * candidate) with the specified values.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param objectType <code>DiscoveryValueType</code> for this attribute.
     * @param defaultWhdAttributeTags default WHD attribute tags.
     * @param hardCodedWhdAttributeTags hard-coded WHD attribute tags.
     * @param accessor accessor used to access the value.
     */
    public DiscoveryAttribute( final int attributeTag,
                               final String attributeName,
                               final DiscoveryValueType objectType,
                               final int[] defaultWhdAttributeTags,
                               final int[] hardCodedWhdAttributeTags,
                               final DiscoveryAttributeAccessor accessor )
    {
        this.attributeTag = attributeTag;
        this.attributeName = attributeName;
        this.objectType = objectType;
        this.accessor = accessor;
        // Both arrays are stored by reference, so later changes to the caller's arrays show up
        // here.
        this.defaultWhdAttributeTags = defaultWhdAttributeTags;
        this.hardCodedWhdAttributeTags = hardCodedWhdAttributeTags;
        this.isAssetNumberCandidate = false;
    } /* ##################### DiscoveryAttribute( final int attributeTag, final String attributeName, final DiscoveryValueType objectType, final int[] defaultWhdAttributeTags, final int[] hardCodedWhdAttributeTags, final DiscoveryAttributeAccessor accessor ) ############### */

    /**
     * Creates an attribute with an object type of <code>DiscoveryValueType.STRING</code> that is an asset number candidate.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param accessor accessor used to access the value.
     *
     * @return the created object.
     */
    public static DiscoveryAttribute assetNumberCandidate( final int attributeTag, final String attributeName, final DiscoveryAttributeAccessor accessor ) {
        // Every assetNumberCandidate overload funnels into the five-argument one, which is the
        // only place, besides the setter, that marks an attribute as a candidate.
        return DiscoveryAttribute.assetNumberCandidate( attributeTag, attributeName, 0, accessor );
    }

    /**
     * Creates and returns a new <code>DiscoveryAttribute</code> that is an asset number candidate.
     *
     * @param attributeTag attribute tag for this attribute.
     * @param attributeName the name of this attribute. Should be localized.
     * @param defaultWhdAttributeTag default WHD attribute that this one appears to be interchangeable with. Set to 0 if unknown or not applicable.
     * @param accessor accessor used to access the value.
     *
     * @return the created object.
     */
    public static DiscoveryAttribute assetNumberCandidate( final int attributeTag, final String attributeName, final int defaultWhdAttributeTag, final DiscoveryAttributeAccessor accessor ) {
        return DiscoveryAttribute.assetNumberCandidate( attributeTag, attributeName, new int[]{defaultWhdAttributeTag}, accessor );
    }

    public static DiscoveryAttribute assetNumberCandidate( final int attributeTag, final String attributeName, final int[] defaultWhdAttributeTags, final DiscoveryAttributeAccessor accessor ) {
        return DiscoveryAttribute.assetNumberCandidate( attributeTag, attributeName, defaultWhdAttributeTags, new int[0], accessor );
    }

    public static DiscoveryAttribute assetNumberCandidate( final int attributeTag, final String attributeName, final int[] defaultWhdAttributeTags, final int[] hardCodedWhdAttributeTags, final DiscoveryAttributeAccessor accessor )
    {
        // Asset number candidates always have the STRING object type.
        final DiscoveryAttribute attr = new DiscoveryAttribute( attributeTag, attributeName, DiscoveryValueType.STRING, defaultWhdAttributeTags, hardCodedWhdAttributeTags, accessor );
        attr.setIsAssetNumberCandidate( true );

        return attr;
    }

    /**
     * Returns the tag for the attribute.
     *
     * @return the tag.
     */
    public int attributeTag() { return this.attributeTag; }

    /**
     * Returns <code>DiscoveryValueType</code> of the object for this attribute.
     *
     * @return the object type.
     */
    public DiscoveryValueType objectType() { return this.objectType; }

    /**
     * Returns the name of the this attribute.
     *
     * @return the attribute name.
     */
    public String attributeName()
    {
        String name = this.attributeName;
        // E.g. tag 7 with no name gives "<Attribute 7>".
        if( name == null )
            name = "<Attribute " + this.attributeTag() + ">";

        return name;
    } /* ############################## attributeName() ################################# */

    /**
     * Returns the default WHD attribute tags for this discovery attribute.
     *
     * @return the WHD attribute tags (integers).
     */
    public int[] defaultWhdAttributeTags() { return this.defaultWhdAttributeTags; }

    /**
     * Returns the hard-coded WHD attribute tags for this discovery attribute
     * (empty if none).
     *
     * @return the WHD attribute tags (integers).
     */
    public int[] hardCodedWhdAttributeTags() { return this.hardCodedWhdAttributeTags; }

    /**
     * Returns the accessor for this attribute.
     *
     * @return the accessor.
     */
    public DiscoveryAttributeAccessor accessor() { return this.accessor; }

    /**
     * Whether or not this attribute is a candidate for an asset number.
     *
     * @return <code>true</code> if the attribute is a candidate for an asset number.
     */
    public boolean isAssetNumberCandidate() { return this.isAssetNumberCandidate; }

    /**
     *  Sets whether or not this attribute is a candidate for an asset number.
     *
     * @param isCandidate <code>true</code> if the attribute is a candidate for an asset number.
     **/
    public void setIsAssetNumberCandidate( final boolean isCandidate )
    {
        this.isAssetNumberCandidate = isCandidate;
    } /* ############################## setIsAssetNumberCandidate( final boolean isCandidate ) ############################# */

    /**
     * Overrides base method and returns <code>true</code> if the
     * the attribute tag of this object is equal to that of the
     * passed in <code>DiscoveryAttribute</code> object.
     *
     * @param value object to compare to.
     *
     * @return <code>true</code> if the attribute tags are equal.
     */
    @Override
    public boolean equals( final Object value )
    {
        boolean equals = false;
        if( value != null && value instanceof DiscoveryAttribute )
        {
            final DiscoveryAttribute attribute = (DiscoveryAttribute)value;

            // Only the tags are compared; name, type and accessor are ignored, so two attributes
            // with the same tag count as equal in containsObject and similar lookups.
            if( attribute.attributeTag() == this.attributeTag() )
                equals = true;
        }

        return equals;
    } /* ################################## equals( final Object value ) ##################################### */

    /**
     * Returns a hash code based on the attribute tag, consistent with <code>equals</code>.
     *
     * @return the hash code.
     */
    @Override
    public int hashCode()
    {
        return this.attributeTag();
    } /* ################################## hashCode() ##################################### */

    /**
     * Returns the attribute name of the this attribute.
     * To get the attribute's tag, call attributeTag().
     * 
     * @return the attribute name.
     */
    @Override
    public String toString()
    {
        // Returns the name, or the tag placeholder when there is no name.
        return this.attributeName();
    } /* ############################## toString() ################################# */

    // Attribute for asset numbers generated by Web Help Desk.
    public static int WhdGeneratedAssetNumberTag = 99999;
    /**
     * Shared instance with a null accessor, so it must not be passed to
     * AccessedValuesStore.addValuesAccessedByDiscoveryAttributes(). Because equality is by tag
     * alone, no engine attribute should use this tag.
     */
    public static DiscoveryAttribute WhdGeneratedAssetNumber = new DiscoveryAttribute( DiscoveryAttribute.WhdGeneratedAssetNumberTag, "Web Help Desk numbering", null );
}
