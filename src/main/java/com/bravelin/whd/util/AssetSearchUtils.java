/*
 * Builds a display group of the stored asset search qualifiers a tech may use: those of the given
 * subscriber whose type is the asset type and which are either shared or created by that tech.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

public class AssetSearchUtils {
	
	public static WODisplayGroup initQueryDG(EOEditingContext ec, Subscriber subscriber, Tech currentTech) {
		WODisplayGroup queryDG;
		NSArray<Qualifier> qualifiers;
		EOQualifier qualifier;
		
		queryDG = new WODisplayGroup();
		// shared is compared with 1, so a qualifier that is not shared and was created by another
		// tech is left out.
		qualifier = ERXQ.and(new EOQualifier[] {	ERXQ.equals("subscriber",subscriber),
													ERXQ.equals("type",Qualifier.ASSET_TYPE),
													ERXQ.or(new EOQualifier[] {		ERXQ.equals("shared",1),
																					ERXQ.equals("techCreator",currentTech) })
											});

		qualifiers = MDSDatabaseUtils.objectsMatchingQualifier(ec,Qualifier.class,qualifier);
		queryDG.setObjectArray(qualifiers);
		
		return queryDG;
	}//end initQueryDG
}//end AssetSearchUtils
