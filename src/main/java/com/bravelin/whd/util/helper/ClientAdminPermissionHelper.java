/*
 * Removes a client's admin permission and the client's admin-contact link to a location or a
 * department, all within the given editing context; nothing is saved here. Both variants delete
 * the permission if one is given, or log a warning when it is null. They then refresh both objects
 * from the store and unlink the client on both sides of the "adminContacts" relationship.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientAdminPermission;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ClientAdminPermissionHelper {

    private static Logger _logger = LoggerUtils.getLogger( ClientAdminPermissionHelper.class );
    
    
    
    public static void deletePermissionForLocationAndClient( EOEditingContext ec, ClientAdminPermission permission, Location aLocation, Client aClient ) {
        
        if ( permission == null )
            _logger.warn( "No ClientAdminPermission object found for client '" + aClient.lastFirst() + "'." );
        else
            deletePermission( ec, permission );
        
        // Both objects are refreshed from the object store before the relationship is edited, so
        // the unlink starts from their stored state.
        ec.refreshObject( aLocation );
        ec.refreshObject( aClient );
        aLocation.removeObjectFromBothSidesOfRelationshipWithKey( aClient,  "adminContacts" );
    }
    
    
    
    public static void deletePermissionForDepartmentAndClient( EOEditingContext ec, ClientAdminPermission permission, Department aDepartment, Client aClient ) {
        
        if ( permission == null )
            _logger.warn( "No ClientAdminPermission object found for client '" + aClient.lastFirst() + "'." );
        else
            deletePermission( ec, permission );
        
        ec.refreshObject( aDepartment );
        ec.refreshObject( aClient );
        aDepartment.removeObjectFromBothSidesOfRelationshipWithKey( aClient,  "adminContacts" );
    }
    
    
    
    /**
     * Clears the department, location and client relationships before deleting the permission, so
     * it is detached from each of them. The caller must still save the editing context.
     */
    public static void deletePermission( EOEditingContext ec, ClientAdminPermission permission ) {
        
        permission.setDepartment( null );
        permission.setLocation( null );
        permission.setClient( null );
        ec.deleteObject( permission );
    }
        
}
