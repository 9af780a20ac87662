package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Generates the asset numbers recognized by the software based on the stored 
 * preferences. This generator needs to be initialized with an EOEditingContext 
 * and a Preference.
 * Instances are not thread-safe; only 1 thread should access an instance at a time.
 * The stored next value is only advanced when a number is generated or when a new asset
 * with a given number was successfully saved.
 **/
public class AssetNumberGenerator {

	private static Logger _logger=LoggerUtils.getLogger(AssetNumberGenerator.class);
	// Editing context used for the fetches.
	private EOEditingContext ec;
	// Preference holding the next asset number, local to ec.
	private Preference preference;
	// We only need to extract this info once.
	private static int maxAssetNumberLen=-1;

	/**
	 * Initializes an AssetNumberGenerator with an EOEditingContext and saved Preference.
	 * @param ec	The EOEditingContext to use for database operations.
	 * @param preference	The active Preference instance.
	 */
	public AssetNumberGenerator(EOEditingContext ec,Preference preference) {

		this.ec=ec;
		// The passed Preference instance may not be valid for the passed EOEC so we try to find a local instance.
		this.preference=MDSUtils.localInstanceOfObject(ec,preference);
		// The width is kept in a static and read from the model only on the first construction;
		// every later instance reuses it.
		if (AssetNumberGenerator.maxAssetNumberLen==-1)
			AssetNumberGenerator.maxAssetNumberLen=MDSDatabaseUtils.widthOfAttributeInEntity("assetNumber","Asset");
	
	}	// end AssetNumberGenerator

	/**
	 * Simply returns the number in use for the next new asset.
	 * @return	The default number that would be assigned to the next new asset.
	 */
	public String nextAssetNumber() {
	
		// Note we are not assuming an incremented number from a prior asset has been saved.
		// We also assume the value is valid, i.e. not already in use and within the needed bounds.
		String value;

		// The stored value is returned unchecked. Only when none is stored is one derived from the
		// newest asset's number, e.g. "A009" gives "A010", and that derived value is not stored
		// here.
		value=preference.assetNumberNextValue();
		// This init should not override an existing value; use setNextAssetNumber to do that.
		if (value==null)
			// Initialize it if necessary by incrementation.
			value=stringIncrement(this.lastAssetNumber());

		return value;
	
	}	// end nextAssetNumber

	/**
	 * Saves the value which should be used for the next new asset.
	 * @param value	The value that should be used for the next new asset.
	 */
	public void setNextAssetNumber(String value) {
	
		// Warning: value is assumed to be valid, i.e. not already in use and within the needed bounds.
		preference.setAssetNumberNextValue(value);

	}	// end setNextAssetNumber

	/**
	 * Informs the object that a jobticket with an asset having the passed number was successfully saved, so the next number generated can be based on it.
	 * @param assetNumberUsed	The number that was given to an asset on a jobticket which was successfully saved.
	 */
	public void updateWithSuccessfullySavedNewAssetNumber(String assetNumberUsed) {
	
		// We assume assetNumberUsed is an asset number that was already valid, i.e. not taken and within the needed bounds, so we save its increment.
		setNextAssetNumber(AssetNumberGenerator.stringIncrement(assetNumberUsed));
	
	}	// end updateWithSuccessfullySavedNewAssetNumber

	/**
	 * Generates a valid, not-currently-taken asset number based on the stored prefs, starting at the value of the current pref and incrementing until it finds an available one.
	 * Also updates the preference with the next value for the subscriber.
	 * @return	A valid, not-currently-taken asset number.
	 */
	public String generateNextAssetNumber() {
	
		String candidateNumber;

		candidateNumber=this.nextAssetNumber();
		// Each candidate costs one fetch, and the loop ends only when a free candidate is found.
		while (isAlreadyTaken(candidateNumber)) {
			candidateNumber=AssetNumberGenerator.stringIncrement(candidateNumber);
			// Start over if we go out of bounds.
			if (!isInBounds(candidateNumber)) {
				_logger.error("ERROR: Next available asset number has too many characters to fit in database. Starting over with \"1\"...");
				// The restart drops any prefix and leading zeros. For example, with a width of 4,
				// "A999" increments to "A1000", which is too long, so the search restarts at "1".
				candidateNumber="1";
			}
		}

		// The increment of the number handed out is stored at once, so the next call starts past
		// it before the asset is saved; e.g. handing out "A010" stores "A011". The change lives in
		// ec until ec is saved.
		this.setNextAssetNumber(AssetNumberGenerator.stringIncrement(candidateNumber));
		return candidateNumber;
	
	}	// end generateNextAssetNumber

	/**
	 * Checks whether the value of the passed attribute of the Asset is already used by another non-deleted asset of the same subscriber.
	 * @param attribute	Key path of the attribute we are checking.
	 * @param asset		The Asset whose attribute we are checking.
	 * @return	true if another asset has the same value.
	 */
	public static boolean isAttributeOfAssetInConflictWithOtherAssets(String attribute,Asset asset) {

		EOQualifier qualifier;
		EOFetchSpecification fs;
		boolean conflict=false,isNew;
		NSArray<Asset> matches;
		Object attrVal;

		if (asset==null) throw new IllegalArgumentException("INTERNAL ERROR: Asset is null");
		
		// A null assetId marks an unsaved asset, so any match must belong to another asset.
		isNew=(asset.assetId()==null);
		attrVal=asset.valueForKeyPath(attribute);
		// An empty value is rejected rather than reported as no conflict.
		if (MDSUtils.isEmptyOrNullString(attrVal))
			throw new IllegalArgumentException("Asset has no "+attribute);
			
		// A null deleted flag counts as not deleted, the same as 0.
		qualifier=ERXQ.or(new EOQualifier[] { ERXQ.equals("deleted",new Integer(0)),ERXQ.isNull("deleted") }).and(new EOQualifier[] { ERXQ.equals("subscriberId",asset.preference().subscriber().id()),ERXQ.equals(attribute,attrVal) });

		// Let's fetch a max of 2 to save time. The returned array must have either 0 or 1 objects and, if 1, then it must be the Asset.
		fs=new EOFetchSpecification("Asset",qualifier,null);
		// Two rows are enough to tell "only this asset" apart from "this asset plus another".
		fs.setFetchLimit(2);
		matches=asset.editingContext().objectsWithFetchSpecification(fs);
		// If there's 1 or more, then we need to check to make sure it's not us.
		if (matches.count()>0) {
			// If this is new, any hit anywhere is bad.
			if (isNew)
				conflict=true;
			else {
				// If it's not new, then 1 hit of us is OK; otherwise it's not.
				if (matches.count()>1)
					conflict=true;	// Multiple hits, not OK.
				else {
					// 1 hit. Just be sure it's us, else it's not OK.
					conflict=!MDSUtils.eoEqualsEo(asset,(EOEnterpriseObject)matches.objectAtIndex(0));
				}	// end if 1 hit
			}	// end if new
		}	// end if hit(s)
		
		return conflict;	

	}	// end isAttributeOfAssetInConflictWithOtherAssets

	/**
	 * Checks the passed string to see if it's already in use by some other asset belonging to the same subscriber.
	 * @param candidateNumber	The number to check for already being in use.
	 * @return	If candidateNumber is already in use, returns true; returns false if it's available.
	 */
	private boolean isAlreadyTaken(String candidateNumber) {
	
		boolean taken=false;
		EOQualifier qualifier;
		EOFetchSpecification fs;
		NSArray<Asset> assets;

		qualifier=ERXQ.or(new EOQualifier[] { ERXQ.equals("deleted",new Integer(0)),ERXQ.isNull("deleted") }).and(new EOQualifier[] { ERXQ.equals("subscriberId",preference.subscriber().id()),ERXQ.equals("assetNumber",candidateNumber) });
		fs=new EOFetchSpecification("Asset",qualifier,null);
		// Objects already in ec are refreshed from the database, so a number taken since they were
		// cached is seen.
		fs.setRefreshesRefetchedObjects(true);
		assets=ec.objectsWithFetchSpecification(fs);
		taken=assets.count()>0;

		return taken;	

	}	// end isAlreadyTaken

	/**
	 * Determines if the passed number fits within the length bounds of the database.
	 * @param candidateNumber	The number to check for fitting within the length bounds of the database.
	 * @return	If candidateNumber is the right length, returns true; returns false otherwise.
	 */
	private boolean isInBounds(String candidateNumber) {
	
		// Compares the length in characters with the column width read at first construction.
		return candidateNumber.length()<=maxAssetNumberLen;

	}	// end isInBounds

	/**
	 * Increments the trailing numeric portion of a string by 1, keeping its leading zeros as long as the width allows, e.g. "A009" becomes "A010" and "99" becomes "100".
	 * A string without trailing digits gets "-1" appended.
	 * @param	val	The string to increment.
	 * @return	The incremented string, or "" if it could not be parsed.
	 */
	private static String stringIncrement(String val) {

		RE re;
		String reslt="",pre,cnt;

		// A null val throws here. Surrounding spaces are dropped before matching, so " 7 " becomes
		// "8".
		val=val.trim();
		try {
			// The lazy prefix leaves the whole trailing digit run to group 2, e.g. "A009" splits
			// into "A" and "009".
			re=new RE("(.*?)(\\d*)$");
			if (re.match(val)&&(re.getParenCount()>=2)) {
				pre=re.getParen(1);
				cnt=re.getParen(2);
				// With no trailing digits, "-1" is appended, so "AB" becomes "AB-1" and the next
				// increment gives "AB-2".
				if ("".equals(cnt))
					// No trailing digits.
					cnt="-1";
				else {
					// BigInteger accepts digit runs longer than a long. A carry can widen the
					// number, "99" to "100", and this is what can push a number past the column
					// width.
					String newCnt=(new BigInteger(cnt)).add(BigInteger.ONE).toString();
					// BigInteger drops leading zeros, so pad back to the original width.
					if (newCnt.length()<cnt.length())
						newCnt=MDSUtils.stringPrePaddedToWidth(newCnt,cnt.length()).replace(' ','0');
					cnt=newCnt;
				}	// end if new count
				reslt=pre+cnt;
			} else
				reslt="";
		} catch (RESyntaxException ex) {
			_logger.error("INTERNAL ERROR: "+ex,ex);
			reslt="";
		}

		return reslt;
	
	}	// end stringIncrement

	/**
	 * Retrieves the asset number of the non-deleted Asset with the greatest assetId belonging to the same subscriber. If there is none or it is empty, just returns "0".
	 * This isn't exactly foolproof in the face of multiple users.
	 * @return	The last number that was added to a saved Asset.
	 */
	private String lastAssetNumber() {
	
		String lastNumber=null;
		EOQualifier qualifier;
		EOFetchSpecification fs;
		EOSortOrdering sortOrdering;
		NSArray<Asset> assets;

		qualifier=EOQualifier.qualifierWithQualifierFormat("((deleted = 0) or (deleted = nil)) and (subscriberId = %@)",new NSArray(preference.subscriber().id()));
		// Get newest first.
		sortOrdering=new EOSortOrdering("assetId",EOSortOrdering.CompareDescending);
		// The highest assetId is taken as the newest; its number need not be the highest number in
		// use.
		fs=new EOFetchSpecification("Asset",qualifier,new NSArray(sortOrdering));
		fs.setFetchLimit(1);
		assets=ec.objectsWithFetchSpecification(fs);
		// Should return typically 1, but certainly no more than 1.
		if (assets.count()>0)
			lastNumber=assets.objectAtIndex(0).assetNumber();
		// An empty number on the newest asset also falls back to "0", so the first derived number
		// is "1".
		if (MDSUtils.isEmptyOrNullString(lastNumber))
			// Could be, say, on 1st startup, or the 1 asset we had we deleted.
			lastNumber="0";
	
		return lastNumber;
	
	}	// end lastAssetNumber

}	// end AssetNumberGenerator
