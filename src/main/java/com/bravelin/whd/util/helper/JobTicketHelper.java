/*
 * Reports whether a ticket has active editing sessions, builds a sentence naming the techs editing
 * it, and escapes image tags in text so they appear as text.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.JobTicket;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class JobTicketHelper {

	public static boolean isLocked (JobTicket jobTicket) {
		// A null ticket is never locked; otherwise any active session locks it.
		if (jobTicket == null) {
			return false;
		}
		else {
			NSArray<ActiveSession> activeSessions = jobTicket.activeSessions();
			return !MDSUtils.isEmptyOrNullArray(activeSessions);
		}
	}
	
	public static String editingTechsStr(JobTicket jobTicket, NSDictionary<String,String> translationDict) {
		
		// Unlike isLocked, a null ticket is not handled here.
		NSArray<ActiveSession> activeSessions = jobTicket.activeSessions();	
		
		if(MDSUtils.isEmptyOrNullArray(activeSessions)){
			return "";
		}else{
			String ticketLbl = translationDict.objectForKey("lbl.ticket");
			
			String str = ticketLbl + " is being edited by " + MDSUtils.arrayToPrettyCommaSeparatedList(activeSessions, "tech.displayName") + ".";
			
			return str;
		}
		
	}

	/**
	 * Matches img tags with a double-quoted src, in any letter case and across line breaks, with
	 * or without a closing slash.
	 */
	public static final Pattern IMG_TAG_PATTERN = Pattern.compile("(?s)(?i)<\\s*img\\s+src=\".*?\"\\s*/?>");

	public static String htmlEncodeImgTags(String text) {
		if(text != null) {
			Matcher m = IMG_TAG_PATTERN.matcher(text);
			while(m.find()) {
				String imgTag = m.group();
				String fixedTag = StringUtils.replace(imgTag, "<", "&lt;");
				fixedTag = StringUtils.replace(fixedTag, ">", "&gt;");
				// Each found tag is replaced everywhere in the text, so <img src="a.png"> becomes
				// &lt;img src="a.png"&gt;.
				text = StringUtils.replace(text, imgTag, fixedTag);
			}
		}
		return text;
	}

}
