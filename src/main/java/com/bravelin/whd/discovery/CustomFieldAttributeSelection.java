package com.bravelin.whd.discovery;

import com.bravelin.whd.CustomFieldDefinition;

import java.io.Serializable;

/**
 *  User selection of the <code>DiscoveryAttribute</code> in the subscriber field mapping hash for a <code>CustomFieldDefintion</code>
 * and whether or not it should overwrite an existing value.
 */
public class CustomFieldAttributeSelection implements Serializable
{

    /**
     * The attribute tag held as a decimal string, e.g. "42"; null until set.
     */
    private String attributeTagString = null;

    /**
     * Defaults to true, so a new selection overwrites existing values unless told otherwise.
     */
    private boolean overwriteExistingValues = true;
    
    CustomFieldDefinition customFieldDefinition = null;

    /** Key path for the attribute tag string. */
    public static final String ATTRIBUTE_TAG_STRING_KEY = "attributeTagString";
    /**
     * Serialization UID for this class.
     */
    private static final long serialVersionUID = 1L;

    public CustomFieldAttributeSelection()
    {
    }

    public void setAttributeTagString( final String value )
    {
        this.attributeTagString = value;
    }

    public String attributeTagString()
    {
        return this.attributeTagString;
    }

    public void setOverwriteExistingValues( final boolean overwrite )
    {
        this.overwriteExistingValues = overwrite;
    }

    public boolean overwriteExistingValues()
    {
        return this.overwriteExistingValues;
    }

}
