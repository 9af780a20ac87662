package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Base for sequential string ids of one entity type. Subclasses supply the fetch specs, the id
 * key, the entity name, and where the cached next id is kept.
 */
abstract public class IdGenerator<T extends EOEnterpriseObject>
{
    //================================================================================
    // Properties.
    //================================================================================
	// Tell the Logger class which class name to put next to message outputs.
    private static Logger _logger = LoggerUtils.getLogger(IdGenerator.class);
    
    /** Context used to fetch data, etc. */
    protected EOEditingContext ec;

    /** Max number of characters in an id. */
    private int maxIdLen = -1;

    //================================================================================
    // Constructors.
    //================================================================================
	public IdGenerator(EOEditingContext anEC)
	{
	    // The column width is looked up once per instance, for this generator's own entity.
	    // idKey() and entityName() run before the subclass constructor body, so they
	    // must not depend on subclass fields.
	    ec = anEC;
	    if (maxIdLen == -1)
	       maxIdLen = MDSDatabaseUtils.widthOfAttributeInEntity(idKey(), entityName());
	}
	
    //================================================================================
    // Abstract methods
    //================================================================================
	public abstract String nextId();
	/**
	 * Stores the value that nextId() and nextAvailableId return next.
	 */
	public abstract void setNextId(String value);

	/** Fetchspec for the entity whose id attribute we need to fetch, which must order
	*	by the id attribute, descending.
	*/ 
    protected abstract EOFetchSpecification fetchSpecForMostRecentlyCreatedEntity();

	/** Fetchspec for the entity in question which matches a property value. */ 
    protected abstract EOFetchSpecification fetchSpecForEntitiesWithProperty(String key, 
    		Object value);

    protected abstract boolean isNew(T anEntity);

    /** Id Attribute key. */
    protected abstract String idKey();
    
    /** Entity class name. */
    protected abstract String entityName();

    //================================================================================
    // Public methods
    //================================================================================
    /**
     * Checks local EC for a nextId object and returns the value; if there's none, it
     * returns the last asset number in the db, plus one.
     */
    public String nextAvailableId()
    {
        // A cached value is returned without a database check; generateNextId does that check.
        String value = nextId();
        if (value == null)
            value = stringIncrement(lastId());

        return value;
    }

    /**
     * After successfully incrementing an Id number, save the new number. This should
     * be done only after successfully saving to the database because otherwise the
     * EC could get reverted, leaving the Id number out of sync.
     */
    public void updateWithSuccessfullySavedNewId(String value)
    {
        // Stores the successor of the saved id, so saving "A-9" stores "A-10".
        setNextId(stringIncrement(value));
    }

    // Returns the next available Id to use; used when creating a new Asset or other entity.
    // Has to make sure that it's valid by checking against the db.
    public String generateNextId()
    {
        // Steps upward past ids already in the database. An id longer than the column restarts at
        // "1". Example: "PC99" is taken and maxIdLen is 4, so "PC100" is too long and the search
        // restarts at "1".
        String nextId = nextAvailableId();
        while (isAlreadyTaken(nextId))
        {
            nextId = stringIncrement(nextId);
            // make sure it's within bounds
            if (!isInBounds(nextId))
            {
                _logger.error("ERROR: Next available asset number has too many characters"
                             + " to fit in database. Starting over with \"1\"...");
                nextId = "1";
            }
        }
        // Caches the successor before the caller saves, so a second call does not hand out the
        // same id.
        setNextId(stringIncrement(nextId));

        return nextId;
    }

//--------------------------------------------------------------------------------------
// MDS Utilities.
//--------------------------------------------------------------------------------------
    /** Determines whether a given entity has an Id which is identical to another entity
     * in the db.  If there is another entity with the Id, it determines whether that other
     * entity is in fact the same database row, which would mean there's no conflict:
     *     if (the entity is new) then id is in conflict
     *     if (there is more than one entity with that id) then id is in conflict
     *     if (the entity in the database and the entity passed in don't match) then id is in conflict
     *  All other scenarios mean that the Id is not in conflict.
     */
    public boolean isIdOfEntityInConflictWithOtherEntities(T anEntity)
    { 
        return isAttributeOfEntityInConflictWithOtherEntities(idKey(), anEntity);
    }
    
    public boolean isAttributeOfEntityInConflictWithOtherEntities(String attributeKey, 
    		T anEntity)
    {
        boolean isConflict = false;
        
        if (anEntity == null)
            throw new IllegalArgumentException("INTERNAL ERROR: " + entityName() + " is null");
        boolean isNew = isNew(anEntity);
        Object attributeValue = anEntity.valueForKeyPath(attributeKey);
        // A null or empty value throws IllegalArgumentException instead of reporting no conflict.
        if (MDSUtils.isEmptyOrNullString(attributeValue))
            throw new IllegalArgumentException(entityName() + " has no " + attributeKey);

        EOFetchSpecification fetchSpec = fetchSpecForEntitiesWithProperty(attributeKey, attributeValue);
        // Two rows are enough to tell none, one and more than one apart.
        fetchSpec.setFetchLimit(2);
        // Fetched in the entity's own editing context, not ec.
        NSArray<Asset> dupEntities = anEntity.editingContext().objectsWithFetchSpecification(fetchSpec);

        if (dupEntities.count() > 0)
        {
            // the entity is new, and so conflicts with other entities
            if (isNew)
            {
                isConflict = true;
            }
            // the entity isn't new, but...
            else
            {
                // there's more than one entity in the database with that Id, so is in conflict
                if (dupEntities.count() > 1)
                {
                    isConflict = true;
                }
                // there's one entity in the db with that Id, but it's not equal to the one
                // that was passed in, so there are two Ids which are conflicting
                else if (!MDSUtils.eoEqualsEo(anEntity, (EOEnterpriseObject)dupEntities.objectAtIndex(0)))
                {
                    isConflict = true;
                }
                // if the entity in the db is equal to the one that was passed in, then
                // the Id change doesn't induce a conflict with existing db data
            }
        }

        return isConflict;
    }

    //================================================================================
    // Private methods
    //================================================================================
    // Says whether an id can fit in the database.
    private boolean isInBounds(String id)
    {
        // Compares character count with the width read in the constructor.
        return (id.length() <= maxIdLen);
    }

    // Queries the database to figure out whether id value is in use.
    private boolean isAlreadyTaken(String id)
    {
        EOFetchSpecification fetchSpec = fetchSpecForEntitiesWithProperty(idKey(), id);
        NSArray<T> entities = ec.objectsWithFetchSpecification(fetchSpec);
        return entities.count() > 0;
    }

    // Increments a str number by 1. The returned str starts with the prefix, followed by
    // the incremented number.  If the value has no trailing number, "-1" is appended.
    private static String stringIncrement(String val)
    {
        // Surrounding whitespace is trimmed first. Examples: "PC9" gives "PC10", "abc" gives
        // "abc-1", and "" gives "-1".
        val = val.trim();
        String result = "";

        try
        {
            // The lazy prefix lets \d* take every trailing digit, so "A12" splits into "A" and
            // "12", not "A1" and "2".
            RE re = new RE("(.*?)(\\d*)$");     // all chars, followed by optional numerics
            if (re.match(val))
            {
                if (re.getParenCount() >= 2)
                {
                    String prefix = re.getParen(1);
                    String count = re.getParen(2);

                    if ("".equals(count))
                    {
                        count = "-1";
                    }
                    else
                    {
                        // BigInteger has no size limit, but leading zeros are lost, so "X007"
                        // becomes "X8".
                        count = (new BigInteger(count)).add(BigInteger.ONE).toString();
                    }
                    result = prefix + count;
                }
            }
        }
        catch (RESyntaxException ex)
        {
            _logger.error("INTERNAL ERROR: " + ex, ex);
            result = "";    // initialized above
        }

        return result;
    }

    /**
     * Will look up the last Id number, or "0" if there is none.
     */
    private String lastId()
    {
        String lastNumber = null;

        // The spec sorts by id descending, so element 0 holds the last id.
        EOFetchSpecification fetchSpec = fetchSpecForMostRecentlyCreatedEntity();
        NSArray<T> entities = ec.objectsWithFetchSpecification(fetchSpec);
        if (entities.count() > 0)
        {
            lastNumber = (String) entities.objectAtIndex(0).valueForKey(idKey());
        }
        // With no rows or an empty id, "0" is used, so the first generated id is "1".
        if (MDSUtils.isEmptyOrNullString(lastNumber))
        {
            lastNumber = "0";
        }

        return lastNumber;
    }

}
