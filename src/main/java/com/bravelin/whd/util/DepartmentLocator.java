/*
 * Finds a subscriber's department by name in an editing context, and creates and saves one when
 * none matches. The public method first moves the subscriber into that context, then binds the
 * subscriber's id and the name into the "Departments" fetch specification on the "Department"
 * entity. Only an empty result leads to the private factory, whose object is then inserted into
 * the context and saved.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.Subscriber;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Utility for using, or automatically creating a {@link Department}. 
 */
public class DepartmentLocator
{
    protected static Logger _logger = LoggerUtils.getLogger( DepartmentLocator.class );
    
    /**
     * Builds the department with both the subscriber relationship and its id, and marks it not
     * deleted with 0; it is not inserted here, so the caller must insert it into a context.
     */
    private static Department _createDepartmentWithName( final EOEditingContext ec,
                                                         final String departmentName,
                                                         final Subscriber subscriber )
    {
        final Department dep = new Department();
        dep.setName( departmentName );
        dep.setSubscriber( subscriber );
        dep.setSubscriberId( subscriber.id() );
        dep.setDeleted(new Integer(0));

        return dep; 
    }

    @SuppressWarnings("unchecked")
    public static Department locateOrCreateDepartmentWithName( final EOEditingContext ec,
                                                               final String departmentName,
                                                               Subscriber subscriber )
    {
        // Uses the subscriber's instance in ec, so the bindings and any new department refer to an
        // object in the same context.
        subscriber = MDSUtils.localInstanceOfObject( ec,
                                                                  subscriber );

        Department department = null;

        // Fetch matching department:
        final NSMutableDictionary bindings = new NSMutableDictionary();

        bindings.setObjectForKey( subscriber.id(),
                                  "subscriberId" );
        bindings.setObjectForKey( departmentName,
                                  "name" );
        
        try
        {
            final NSArray<Department> departments = EOUtilities.objectsWithFetchSpecificationAndBindings( ec,
                                                                                                          "Department",
                                                                                                          "Departments",
                                                                                                          bindings );

            if ( departments.count() > 0 )
            {
                // If several departments match, the first one in fetch order is returned.
                department = departments.objectAtIndex( 0 );
            }
            else
            {
                // Create department.
                department = _createDepartmentWithName( ec, departmentName, subscriber );

                // Save.
                ec.insertObject( department );
                // Saving commits every pending change in ec, not only the new department.
                ec.saveChanges();

            }
        }
        catch (final Exception e)
        {
            // If the fetch or the save fails, null is returned and an unsaved new
            // department is removed from ec.
            _logger.error( "Error depating/creating department \"" + departmentName + "\": " + e, e );
            // A failed fetch leaves department null; the inserted-objects check deletes only a
            // department that was created here but not saved, never a fetched one.
            if ( department != null && ec.insertedObjects().containsObject( department ) )
            {
                ec.deleteObject( department );
            }
            department = null;
        }

        return department;
    }
}
