/*
 * Static helpers for asset reservations. They build a display label, classify a reservation by its
 * scheduled and actual out/in dates, and validate, check out, check in, save and delete it. The
 * date predicates build on one another: withinPeriodButNotCheckedOut uses
 * isWithinReservationPeriod, and isOverdue and deleteReservation use checkedOutButNotIn. The
 * database operations report each problem through the passed DialogMessage, using a text looked up
 * by key in the translation dictionary, and return false instead of throwing for validation
 * failures. Check-out and check-in only stamp dates on the reservation, so its editing context
 * must still be saved for them to persist.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.DateUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.ui.AssetReservationSearch;
import com.bravelin.whd.util.AssetReservationNumberGenerator;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class AssetReservationHelper {
    
    private static Logger _logger = LoggerUtils.getLogger( AssetReservationHelper.class );
    
    
    
    /**
     * Builds the label from the reservation number and client. With no number and no client it
     * gives "New"; with only a client it gives the client's name; with both it gives "number -
     * name"; with only a number it gives the bare number. For example, number 12 and a client
     * whose displayName() is Smith give "12 - Smith". A null reservation gives null.
     */
    public static String displayString( AssetReservation reservation ) {
        
        if ( reservation == null )
            return null;
        
        String reservationNumber = reservation.reservationNumber();
        Client client = reservation.client();
        
        String str;
        if ( reservationNumber == null )
            str = ( client == null ) ? "New" : client.displayName();
        else
            str = ( client != null ) ? reservationNumber + " - " + client.displayName() : reservationNumber;
        
        
        return str;
    }
    
    
    
    /**
     * True only while today falls inside the scheduled period and no actual out date has been
     * recorded yet; a null reservation gives false.
     */
    public static boolean withinPeriodButNotCheckedOut( AssetReservation reservation ) {
        
        if ( reservation == null )
            return false;
        
        return ( isWithinReservationPeriod( reservation ) && reservation.actualOutDate() == null );
    }
    
    
    
    /**
     * Compares whole days through DateUtils, so both the scheduled out day and the scheduled in
     * day count as inside the period. For example, out on the 3rd and in on the 5th gives true on
     * the 3rd, 4th and 5th. If either scheduled date is missing, the result stays false.
     */
    public static boolean isWithinReservationPeriod( AssetReservation reservation ) {

        if ( reservation == null )
            return false;
        
        NSTimestamp scheduledOutDate = reservation.scheduledOutDate();
        NSTimestamp scheduledInDate = reservation.scheduledInDate();
        boolean withinReservationPeriod = false;
        if ( scheduledOutDate != null  && scheduledInDate != null ) {
            NSTimestamp now = new NSTimestamp();
            withinReservationPeriod = ( DateUtils.dayOnOrBeforeDay( scheduledOutDate, now ) && DateUtils.dayOnOrBeforeDay( now, scheduledInDate ) );
        }
            
        return withinReservationPeriod;
    }
    
    
    
    /**
     * A reservation counts as out when it has an actual out date but no actual in date; a null
     * reservation gives false.
     */
    public static boolean checkedOutButNotIn( AssetReservation reservation ) {
        
        if ( reservation == null )
            return false;
        
        return ( reservation.actualOutDate() != null && reservation.actualInDate() == null );
    }
    
    
    
    /**
     * Overdue means still out and the scheduled in day is strictly before today, so a reservation
     * due back today is not yet overdue. The reservation must not be null, because its scheduled
     * in date is read first.
     */
    public static boolean isOverdue( AssetReservation reservation ) {
        
        NSTimestamp scheduledInDate = reservation.scheduledInDate();
        NSTimestamp today = new NSTimestamp();
        return ( checkedOutButNotIn( reservation ) && DateUtils.dayIsBeforeDay( scheduledInDate, today ) );
    }
    
    
    
    /**
     * The client is brought into the reservation's own editing context before being set, because a
     * relationship must join objects held in the same context, and selectedClient may come from
     * another one.
     */
    public static void addClient( AssetReservation reservation, Client selectedClient ) {
        
        Client localClient = MDSUtils.localInstanceOfObject( reservation.editingContext(), selectedClient );
        reservation.setClient( localClient );
    }
    
    
    
    
                                                    /* * * * *     DATABASE OPERATIONS    * * * * */
    
    
    
    
    public static boolean checkOutReservationAssets( AssetReservation reservation, NSDictionary<String, String> translationDict, DialogMessage dialogMessageObject ) {
        
        // Check-out is refused when the reservation conflicts with other reservations, or when any
        // of its assets is still out on some reservation; each case shows one error message and
        // returns false. On success only actualOutDate is set to now, and nothing is saved here.
        boolean success = false;
        
        // If the reservations has conflicting reservations, it cannot be checked out
        NSArray<AssetReservation> conflictingReservations = reservation.conflictingReservations();
        if ( !MDSUtils.isEmptyOrNullArray( conflictingReservations ) ) {
            String msg = AssetReservation.conflictingReservationsMsg( conflictingReservations, translationDict );
            dialogMessageObject.displayErrorMessage( msg );
            return success;
        }

        // If any of the assets to be checked out are still checked out (in another reservation), this reservation
        //  cannot be checked out.
        NSArray<AssetReservationSearch.AssetAndClient> assetsStillCheckedOut = new NSMutableArray<AssetReservationSearch.AssetAndClient>();
        // A null asset list leaves assetsStillCheckedOut empty, so check-out goes ahead.
        NSArray<Asset> assets = reservation.assets();
        if ( assets != null ) {
            for ( Asset asset : assets ) {
                
                // Fetch set of reservations from db
                NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>( asset, "asset" );
                // Runs the named fetch specification with the asset bound to "asset". Each
                // reservation returned adds one (asset, client) pair, so an asset found on two
                // reservations is listed twice.
                NSArray<AssetReservation> reservations = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings( 
                            reservation.editingContext(), AssetReservation.class, "ReservationsWithAssetOut", bindings );
                
                // For each reservation, create an AssetAndClient object out of it's client and the asset
                for ( AssetReservation aReservation : reservations )
                    assetsStillCheckedOut.add( new AssetReservationSearch.AssetAndClient( asset, aReservation.client() ) );
            }
        }
        
        if ( !MDSUtils.isEmptyOrNullArray( assetsStillCheckedOut ) ) {
            String assetsStillOutMsg = translationDict.objectForKey( "assetRes.msg.assetsUnavailable" );
            
            // The message is HTML: for example, two entries become "&nbsp;&nbsp;&nbsp;A1:
            // Smith<br>&nbsp;&nbsp;&nbsp;A2: Jones".
            String assetsStr = "";
            // isFirst makes "<br>" appear only between entries, never before the first one.
            boolean isFirst = true;
            for ( AssetReservationSearch.AssetAndClient assetAndClient : assetsStillCheckedOut ) {
                if ( !isFirst )
                    assetsStr += "<br>";
                assetsStr += "&nbsp;&nbsp;&nbsp;" + assetAndClient.asset.assetNumber() + ": " + assetAndClient.client.displayName();
                isFirst = false;
            }
            
            // The joined HTML list replaces variable 1 of the translated "assets unavailable"
            // text.
            String msg = LocalizationUtils.replaceVar( assetsStillOutMsg, 1, assetsStr );
            dialogMessageObject.displayErrorMessage( msg );
            return success;
        }

        
        
        // No problem, check out the reservation and indicate success to the caller
        reservation.setActualOutDate( new NSTimestamp() );
        success = true;
        return success;
    }


    
    /**
     * Only stamps actualInDate with the current time and returns true; it neither checks that the
     * reservation was checked out nor saves anything. A null reservation gives false.
     */
    public static boolean checkInReservationAssets( AssetReservation reservation ) {
        
        if ( reservation == null )
            return false;
        
        reservation.setActualInDate( new NSTimestamp() );
        return true;
    }
    
    
    
    /**
     * Validation runs in a fixed order: assets, reservation number, number uniqueness, scheduled
     * out date, scheduled in date, client, then conflicts. The first failure shows its message and
     * returns false before the reservation or the generator is changed. After passing, the method
     * may apply the automatic check-out and check-in, then saves, refreshes and shows a success
     * message.
     */
    public static boolean validateAndSaveReservation( AssetReservation reservation, EOEditingContext ec, DialogMessage dialogMessageObject, NSDictionary<String,String> translationDict, AssetReservationNumberGenerator assetReservationNumberGenerator ) {
        
        if ( MDSUtils.isEmptyOrNullArray( reservation.assets() ) ) {
            String selectAssetsMsg = translationDict.objectForKey( "assetRes.msg.selectAssets" );
            dialogMessageObject.displayErrorMessage( selectAssetsMsg );
            return false;
        }
        
        if ( MDSUtils.isEmptyOrNullString( reservation.reservationNumber() ) ) {
            String selectResMsg = translationDict.objectForKey( "assetRes.msg.selectResNumber" );
            dialogMessageObject.displayErrorMessage( selectResMsg );
            return false;
        }
        
        // Uniqueness is decided by the generator, which compares this reservation's number against
        // other reservations.
        if ( assetReservationNumberGenerator.isIdOfEntityInConflictWithOtherEntities( reservation ) ) {
            String numberInUseMsg = translationDict.objectForKey( "assetRes.msg.numberInUse" );
            dialogMessageObject.displayErrorMessage( numberInUseMsg );
            return false;
        }
                
        if ( reservation.scheduledOutDate() == null ) {
            String selectOutDateMsg = translationDict.objectForKey( "assetRes.msg.selectOutDate" );
            dialogMessageObject.displayErrorMessage( selectOutDateMsg );
            return false;
        }
        
        if ( reservation.scheduledInDate() == null ) {
            String selectInDateMsg = translationDict.objectForKey( "assetRes.msg.selectInDate" );
            dialogMessageObject.displayErrorMessage( selectInDateMsg );
            return false;
        }

        if ( reservation.client() == null ) {
            String selectClientMsg = translationDict.objectForKey( "assetRes.msg.selectClient" );
            dialogMessageObject.displayErrorMessage( selectClientMsg );
            return false;
        }
        
        // Conflicts are checked last, when both scheduled dates and the client are known to be
        // set.
        NSArray<AssetReservation> conflictingReservations = reservation.conflictingReservations();
        if ( !MDSUtils.isEmptyOrNullArray( conflictingReservations ) ) {
            String msg = AssetReservation.conflictingReservationsMsg( conflictingReservations, translationDict );
            dialogMessageObject.displayErrorMessage( msg );
            return false;
        }
        
        
        // The "was new" state is captured before isNew is cleared, because the success message
        // differs for a newly created reservation.
        boolean wasNewBeforeSave = false;
        if ( reservation.isNew() ) {
            wasNewBeforeSave = true;
            // The generator records the number as used before the database save runs.
            assetReservationNumberGenerator.updateWithSuccessfullySavedNewId( reservation.reservationNumber() );
            reservation.setIsNew( false );
        }
        
        
        // One timestamp serves both automatic checks. Each applies only when its flag is set, no
        // actual date exists yet, and now is past the scheduled date. The actual date is then set
        // to the scheduled date rather than to now. For example, a reservation scheduled out
        // Monday 9:00 and saved on Tuesday gets actualOutDate Monday 9:00.
        NSTimestamp now = new NSTimestamp();
        
        // See if we should automatically check out assets on this reservation using the scheduled 'checkedOut' date
        if ( reservation.checkOutAutomaticallyBoolean() && reservation.actualOutDate() == null & now.after( reservation.scheduledOutDate() ) )
            reservation.setActualOutDate( reservation.scheduledOutDate() );
        
        // See if we should automatically check in assets on this reservation using the scheduled 'checkIn' date
        if ( reservation.checkInAutomaticallyBoolean() && reservation.actualInDate() == null & now.after( reservation.scheduledInDate() ) )
            reservation.setActualInDate( reservation.scheduledInDate() );
        
        // Save changes
        MDSDatabaseUtils.saveChangesToDatabase( ec );
        // The reservation is refreshed after the save, so the message built next reads its stored
        // values.
        ec.refreshObject( reservation );
        String msg = reservationSavedMessage( reservation, translationDict, wasNewBeforeSave );
        dialogMessageObject.displayInfoMessage( msg );
        return true;
    }
    
    
    
    /**
     * For a reservation that was new, fills variable 1 of the "reservationCreated" text with the
     * singular or plural assets label followed by the asset numbers. For example, one asset
     * numbered A7 gives the "lbl.asset" text, a space, then A7. Otherwise returns the plain
     * "savedSuccessfully" text.
     */
    private static String reservationSavedMessage( AssetReservation reservation, NSDictionary<String, String> translationDict, boolean reservationWasNewBeforeSave ) {
        
        String msg;
        
        if ( reservationWasNewBeforeSave ) {
            
            String reservationSavedMsg = translationDict.objectForKey( "assetRes.msg.reservationCreated" );
            
            NSArray<Asset> assets = reservation.assets();
            NSArray<String> assetNumbers = (NSArray<String>) assets.valueForKey( "assetNumber" );
            String assetsStr = MDSUtils.arrayToPrettyCommaSeparatedList( assetNumbers );
            
            // The count chooses the singular or plural label; the list is non-empty because
            // validation required assets.
            if ( assets.count() == 1 )
                assetsStr = translationDict.objectForKey( "lbl.asset" ) + ' ' + assetsStr;
            else
                assetsStr = translationDict.objectForKey( "lbl.assets" ) + ' ' + assetsStr;
            
            msg = LocalizationUtils.replaceVar( reservationSavedMsg, 1, assetsStr );
        }
        else {
            msg = translationDict.objectForKey( "assetRes.msg.savedSuccessfully" );
        }
        
        return msg;
    }
    

    
    /**
     * Deletion is refused while the reservation is checked out and not yet returned. Otherwise its
     * assets are cleared and saved, then the reservation is refreshed, deleted and saved in a
     * second step. Any exception is logged and shown with the throwable's message in variable 1,
     * the context is reverted, and false is returned.
     */
    public static boolean deleteReservation( AssetReservation reservation, EOEditingContext ec, DialogMessage dialogMessageObject, NSDictionary<String, String> translationDict ) {
        
        // Cannot delete a reservation that has not been returned yet
        if ( checkedOutButNotIn( reservation ) ) {
            String cannotDeleteResMsg = translationDict.objectForKey( "assetRes.msg.cannotDeleteCheckedOutRes" );
            dialogMessageObject.displayErrorMessage( cannotDeleteResMsg );
            return false;
        }
        
        // Try to delete the reservation
        try {
            // The asset relationship is emptied and saved in its own step before the delete
            // itself.
            reservation.setAssets( NSArray.<Asset> emptyArray() );
            ec.saveChanges();
            ec.refreshObject( reservation );
            ec.deleteObject( reservation );
            ec.saveChanges();
        }
        catch ( Exception ex ) {
            _logger.error( "ERROR while deleting Asset Reservation: ", ex );
            String errorDeletingResMsg = translationDict.objectForKey( "assetRes.msg.errorDeletingReservation" );
            errorDeletingResMsg = LocalizationUtils.replaceVar( errorDeletingResMsg, 1, MDSUtils.beautifiedMessageForThrowable( ex ) );
            dialogMessageObject.displayErrorMessage( errorDeletingResMsg );
            // Reverting discards whatever changes are still pending in ec after the failure.
            ec.revert();
            return false;
        }

        // Indicate to user that deletion was successful
        String deleteSuccessfulMsg = translationDict.objectForKey( "assetRes.msg.deletedSuccessfully" );
        // The reservation number is read from the deleted object to fill variable 1 of the success
        // text.
        deleteSuccessfulMsg = LocalizationUtils.replaceVar( deleteSuccessfulMsg, 1, reservation.reservationNumber() );
        dialogMessageObject.displayInfoMessage( deleteSuccessfulMsg );
        return true;
    }
    
}
