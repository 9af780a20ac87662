/*
 * Checks license and support keys and turns each problem into a message for the user, where null
 * means no problem was found. The support-key methods return null unless the application runs as
 * the support app. errorMessageForInvalidSupportLicense parses the key through
 * supportLicenseForKey, then tests expiry, support expiry and the free flag in that order.
 * errorMessageForInvalidLicenseNameAndKey checks for blank input, a rejected free name, parse
 * failure and expiry.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskLicense;
import com.bravelin.whd.WHDLicense;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ClientHelper {
    
    private static Logger _logger = LoggerUtils.getLogger( ClientHelper.class );

    /**
     * HTML text shared by both validators whenever a free license is rejected.
     */
    private static final String _FREE_LICENSE_ERROR_MSG = "Support is not available for the free license. Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to purchase a support license. You may also visit our forums at <a href=\"http://forums.vendor.example/\">http://forums.vendor.example/</a>.";
    /**
     * Appended to the message shown when no support key was given.
     */
    private static final String INSTRUCTIONS_FOR_OBTAINING_LICENSE = "If you are using Web Help Desk verion 10.0.17 or higher, you can find your support key at <i>Setup > General > License</i>, or you may generate your support key using your License Name and Key using the link below.";

    
    
    
    /**
     * Returns null outside the support app or for a null key; otherwise it parses the key, and an
     * unreadable key raises InvalidKeyException to the caller.
     */
    public static WHDLicense supportLicenseForKey( String supportKey ) throws InvalidKeyException {
        
        if ( !AppProperties.isSupportApp() ) 
            return null;
        
        WHDLicense license;
        
        if ( supportKey == null )
            license = null;
        else
            license = WHDLicense.licenseFromLicenseKey( supportKey );
        
        return license;
    }
    
    
    
    public static String errorMessageForInvalidSupportLicense( String supportKey ) {
        
        if ( !AppProperties.isSupportApp() )
            return null;
        
        String msg;
        if ( supportKey == null )
            msg = "An active support license is required to submit tickets. <br><br>" + INSTRUCTIONS_FOR_OBTAINING_LICENSE;
        else {
            try {
                WHDLicense supportLicense = supportLicenseForKey( supportKey );
                
                // The first matching check wins, so a key that is both expired and free is
                // reported as expired.
                if ( supportLicense.isExpired() )
                    msg = "An active support license is required to submit tickets. The key entered has expired. Please contact billing@vendor.example to obtain a new license.";
                else if ( supportLicense.isSupportExpired() )
                    msg = "An active support license is required to submit tickets. Support has expired for the key entered. Please contact billing@vendor.example to renew your support contract.";
                else if ( supportLicense.isFree() )
                    msg = _FREE_LICENSE_ERROR_MSG;
                else
                    msg = null;
            }
            catch ( InvalidKeyException e ) {
                // An unparseable key is logged together with the key text and reported as invalid,
                // instead of propagating the exception.
                _logger.warn( "Invalid support key: " + supportKey, e );
                msg = "The Support Key entered is invalid. Please enter a valid key.";
            }
        }
        
        return msg;
    }

    
    
    /**
     * Returns the first problem found. The name and then the key are checked for emptiness before
     * any parsing, so blank input never reaches the license classes.
     */
    public static String errorMessageForInvalidLicenseNameAndKey( String licenseName, String licenseKey, boolean freeLicenseIsInvalid ) {
        
        if ( MDSUtils.isEmptyOrNullString( licenseName ) )
            return "Please enter a License Name";
        
        if ( MDSUtils.isEmptyOrNullString( licenseKey ) )
            return "Please enter a License Key";
        
        // When free licenses are not allowed, the single-user key name or a name accepted by
        // isInitCode is rejected before any parsing.
        if ( freeLicenseIsInvalid && ( HelpDeskLicense.SINGLE_USER_KEY_NAME.equals( licenseName ) || isInitCode( licenseName ) ) )
            return _FREE_LICENSE_ERROR_MSG;

        HelpDeskLicense license;
        // Any exception from parsing gives the same generic message as a null license.
        try {
            license = HelpDeskLicense.licenseForNameAndKey( licenseName, licenseKey );
        }
        catch ( Exception e ) {
            return "Invalid License Name or Key";
        }
        
        if ( license == null )
            return "Invalid License Name or Key";
        
        // isExpired can throw InvalidKeyException, which is mapped to the same generic message.
        try {
            if ( license.isExpired() )
                return "The key entered has expired. Please contact billing@vendor.example to obtain a new license."; 
        }
        catch ( InvalidKeyException e ) {
            return "Invalid License Name or Key";
        }
        
        return null;
    }
    
    
    
    /**
     * True for a non-empty name that NumberUtils accepts as a number and whose length is 10 or 11
     * characters. For example, "1234567890" gives true, while the 9-character "123456789" gives
     * false.
     */
    private static boolean isInitCode( String licenseName ) {
        
        boolean isInitCode = ( !MDSUtils.isEmptyOrNullString( licenseName ) && NumberUtils.isNumber( licenseName ) &&
                licenseName.length() > 9 && licenseName.length() < 12 );
        return isInitCode;
    }
    
}
