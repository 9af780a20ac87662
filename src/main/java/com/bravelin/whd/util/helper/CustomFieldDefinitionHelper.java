/*
 * Brings the stored values of existing custom fields in line with a definition's encryption
 * setting, on a background thread. The caller's definition and preference are turned into global
 * IDs. The thread refetches them in a fresh editing context that has its own object store
 * coordinator. If the conversion throws, the error is logged and an admin message is created for
 * the preference's subscriber. Once the context has been created, every exit path disposes of it
 * and its root store.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCryptString;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.MessageCreator;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.eof.ERXObjectStoreCoordinator;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.log4j.Logger;

public class CustomFieldDefinitionHelper {

    private static Logger _logger = LoggerUtils.getLogger( CustomFieldDefinitionHelper.class );
    
    /**
     * Returns as soon as the thread starts, so the caller never learns whether conversion
     * succeeded. translationDict is used only to build the error message.
     */
    public static void syncExistingCustomFieldsWithDef( CustomFieldDefinition customFieldDef, Preference preference, NSDictionary<String, String> translationDict ) {
        
        // The objects belong to the caller's editing context, so only their global IDs are passed
        // to the worker thread.
        final EOGlobalID customFieldDefId = MDSDatabaseUtils.globalIDForEnterpriseObject( customFieldDef );
        final EOGlobalID prefId = MDSDatabaseUtils.globalIDForEnterpriseObject( preference );
        Thread thread = new Thread( new Runnable() {
            
            public int max = 100;
            public int count = 0;
            
            @Override
            public void run() {
                
                // Null means creation failed and was already logged, so there is nothing to
                // dispose.
                EOEditingContext ec = newEcWithNewCoordinator();
                if ( ec == null )
                    return;
                
                CustomFieldDefinition def = defForGlobalId( customFieldDefId, ec );
                // The lookup failed and was logged, but the context still exists and must be
                // disposed.
                if ( def == null ) {
                    disposeEc( ec );
                    return;
                }
                
                try {
                    // The definition supplies the entity class that its custom fields are fetched
                    // from.
                    Class typeClass = def.typeClass();
                    
                    // Matches fields of this definition whose deleted flag is null or 0, so
                    // soft-deleted fields are left untouched.
                    ERXAndQualifier qualifier = ERXQ.equals( "definition", def ).and( 
                                ERXQ.or( ERXQ.isNull( "deleted" ), ERXQ.equals( "deleted", Integer.valueOf( 0 ) ) ) );
                    
                    NSArray<CustomField> customFields = MDSDatabaseUtils.objectsMatchingQualifier( ec, typeClass, qualifier );
                    if ( !MDSUtils.isEmptyOrNullArray( customFields ) ) {
                        for ( CustomField customField : customFields ) {
                            // The definition's current flag decides the direction for every
                            // fetched field. Values go through the IfUnencrypted and IfEncrypted
                            // variants rather than plain encrypt and decrypt.
                            if ( def.useEncryptionBoolean() )
                                customField.setStringValue( MDSCryptString.encryptIfUnencrypted( customField.stringValue() ) );
                            else
                                customField.setStringValue( MDSCryptString.decryptIfEncrypted( customField.stringValue() ) );
                        }
                    }
                    
                    // One save covers all changed fields. A failure here lands in the catch block
                    // below.
                    MDSDatabaseUtils.saveChangesToDatabase( ec );
                }
                catch ( Exception e ) {
                    _logger.error( "Unable to apply changes from custom field def to existing custom fields.", e );
                    // The preference is refetched in this thread's context to find the subscriber
                    // who receives the message.
                    Preference pref = (Preference) MDSDatabaseUtils.objectForGlobalId( ec, prefId );
                    String useEncryptionLbl = translationDict.objectForKey( "lbl.encryptInDatabase" );
                    String stackTrace = MDSUtils.stackTraceForThrowable( e );
                    // The stack trace is cut to 1024 characters by cutoffString. The bracket tags
                    // are markup within the message text.
                    String msg = "Encountered error while attempting to convert existing values for " + def.typeLbl( translationDict ) + " '" + def.label() + "' after '" + useEncryptionLbl + "' was changed on the field definition.\n\n" +
                                    "[color=red][b]" + MDSUtils.beautifiedMessageForThrowable( e ) + "[/b]\n\n" + 
                                    MDSUtils.cutoffString( stackTrace, 1024 ) + "[/color]";
                    MessageCreator.newAdminMessage( ec, pref.subscriber(), msg );
                }
                finally {
                    // Runs on success and on failure alike.
                    disposeEc( ec );
                }
            }
        } );
        
        thread.start();
    }
    
    
    
    /**
     * Any exception is logged and turned into a null return.
     */
    private static EOEditingContext newEcWithNewCoordinator() {
        
        EOEditingContext ec;
        try {
            EOObjectStoreCoordinator coordinator = new ERXObjectStoreCoordinator( false );
            ec = MDSEditingContext.newEditingContext( coordinator, "customFieldSyncEc" );
        }
        catch ( Exception e ) {
            _logger.error( "Unable to apply changes from custom field def to existing custom fields - Unable to create EC", e );
            ec = null;
        }
        
        return ec;
    }
    
    
    
    /**
     * Returns null, after logging, when the lookup throws.
     */
    private static CustomFieldDefinition defForGlobalId( EOGlobalID customFieldDefId, EOEditingContext ec ) {
        
        CustomFieldDefinition def;
        try {
            def = (CustomFieldDefinition) MDSDatabaseUtils.objectForGlobalId( ec, customFieldDefId );
        }
        catch ( Exception e2 ) {
            _logger.error( "Unable to obtain CustomfieldDefinition with global ID: " + customFieldDefId, e2 );
            def = null;
        }
        
        return def;
    }
    
    
    
    private static void disposeEc( EOEditingContext ec ) {
        // The root store is taken before dispose, then disposed too, because this context owns a
        // private coordinator. ec must not be null.
        EOObjectStore store = ec.rootObjectStore();
        ec.dispose();
        store.dispose();
    }
    
}
