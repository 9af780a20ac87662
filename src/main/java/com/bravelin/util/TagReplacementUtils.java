package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Fills angle-bracket tags such as <ticket_id> in message templates. Tags match case-insensitively
 * and may hold spaces inside the brackets, so "< Ticket_ID >" is replaced too.
 */
public class TagReplacementUtils
{
	private static Logger _logger = LoggerUtils.getLogger(TagReplacementUtils.class);

	/**
	 * Searches <code>msg</code> and replaces all occurrances of tags with their respective ticket properties.<br>
	 * Stock replacement tags are as follows:<br>
	 * <ul>
	 * <li>&lt;company&gt;</li>
	 * <li>&lt;location&gt;</li>
	 * <li>&lt;model&gt;</li>
	 * <li>&lt;request_type&gt;</li>
	 * <li>&lt;subject&gt;</li>
	 * <li>&lt;report&gt;</li>
	 * <li>&lt;login_url&gt;</li>
	 * <li>&lt;ticket_id&gt;</li>
	 * <li>&lt;client&gt;</li>
	 * <li>&lt;client_short&gt; : Ex. J. Doe</li>
	 * <li>&lt;assigned_to&gt;</li>
	 * <li>&lt;assigned_to_short&gt;</li>
	 * <li>&lt;client_phone&gt;</li>
	 * <li>&lt;client_email&gt;</li>
	 * <li>&lt;tech&gt;</li>
	 * <li>&lt;tech_short&gt;</li>
	 * <li>&lt;tech_phone&gt;</li>
	 * <li>&lt;tech_email&gt;</li>
	 * <li>&lt;room&gt;</li>
	 * <li>&lt;status_type&gt;</li>
	 * <li>&lt;priority_type&gt;</li>
	 * <li>&lt;due_datetime&gt;</li>
	 * <li>&lt;work_time&gt;</li>
	 * <li>&lt;work_datetime&gt;</li>
	 * <li>&lt;custom_N&gt;</li>
	 * </ul>
	 * replaceTagsForUser(): <br>
	 * <ul>
	 * <li>&lt;first_name&gt;</li>
	 * <li>&lt;last_name&gt;</li>
	 * <li>&lt;login_id&gt;</li>
	 * <li>&lt;email&gt;</li>
	 * <li>&lt;password&gt;</li>
	 * <li>&lt;login_url&gt;</li>
	 * <li>&lt;helpdesk_contact_info&gt;</li>
	 * <li>&lt;helpdesk_name&gt;</li>
	 * </ul>
	 * @param msg
	 * @param aTicket
	 * @param formatForHtml - if set to true, the login URL is formatted for HTML usage.
	 * @return
	 */
	public static String replaceTagsForTicket(final String msg, final JobTicket aTicket, final boolean formatForHtml, final Preference preference) {
		// A null msg is returned as null. aTicket and preference must be non-null because both are
		// dereferenced below.
		String returnStr = msg;
		if (returnStr != null) {
			// Stands in for the id when the ticket has none yet.
			String idStr = "<TBD>";
			if (aTicket.jobTicketId() != null)  
				idStr = aTicket.jobTicketId().toString();
			String loginUrl = preference.loginUrlForTicket(aTicket);
			if (formatForHtml) {
				loginUrl = MDSUtils.urlFormattedForHtml(loginUrl);
			}
			// With web links disabled, the tag gets fixed text instead of the URL.
			if (preference.emailNoWebLinksBoolean()) {
				returnStr = replaceTag(returnStr, "login_url", "<links to the web interface are disabled>");
			} else {
				returnStr = replaceTag(returnStr, "login_url", loginUrl);			
			}
			returnStr = replaceTag(returnStr, "ticket_id", idStr);
			returnStr = replaceTag(returnStr, "request_type", _emptyStringIfNull(aTicket, "problemtype.emailDisplayString"));
			returnStr = replaceTag(returnStr, "status_type", _emptyStringIfNull(aTicket, "statustype.statusTypeName"));
			returnStr = replaceTag(returnStr, "priority_type", _emptyStringIfNull(aTicket, "prioritytype.priorityTypeName"));

			// The closing bracket must follow the name, so <client> never matches <client_short>.
			// The order among these calls therefore does not matter.
			returnStr = replaceTag(returnStr, "client", _emptyStringIfNull(aTicket, "clientReporter.fullName"));
			returnStr = replaceTag(returnStr, "client_short", _emptyStringIfNull(aTicket, "clientReporter.firstInitialAndLastName"));
			returnStr = replaceTag(returnStr, "client_phone", _emptyStringIfNull(aTicket, "clientReporter.phone"));
			returnStr = replaceTag(returnStr, "client_email", _emptyStringIfNull(aTicket, "clientReporter.email"));
			
			returnStr = replaceTag(returnStr, "assigned_to", _emptyStringIfNull(aTicket, "responsibleParty.name"));
			returnStr = replaceTag(returnStr, "assigned_to_short", _emptyStringIfNull(aTicket, "responsibleParty.shortName"));

			returnStr = replaceTag(returnStr, "tech", _emptyStringIfNull(aTicket, "clientTech.fullName"));
			returnStr = replaceTag(returnStr, "tech_short", _emptyStringIfNull(aTicket, "clientTech.firstInitialAndLastName"));
			returnStr = replaceTag(returnStr, "tech_phone", _emptyStringIfNull(aTicket, "clientTech.phone"));
			returnStr = replaceTag(returnStr, "tech_email", _emptyStringIfNull(aTicket, "clientTech.email"));

			
			returnStr = replaceTag(returnStr, "room", _emptyStringIfNull(aTicket, "room"));
			returnStr = replaceTag(returnStr, "company", _emptyStringIfNull(aTicket, "location.company.companyName"));
			returnStr = replaceTag(returnStr, "location", _emptyStringIfNull(aTicket, "location.locationName"));
			returnStr = replaceTag(returnStr, "model", _emptyStringIfNull(aTicket, "model.modelName"));
			returnStr = replaceTag(returnStr, "subject", _emptyStringIfNull(aTicket, "subject.trim"));
			returnStr = replaceTag(returnStr, "report", _emptyStringIfNull(aTicket, "questionText.trim"));
			
			// only grab these values if we're going to replace them
			if (returnStr.indexOf("due_datetime") != -1)
				returnStr = replaceTag(returnStr, "due_datetime", _emptyStringIfNull(aTicket, "dueDateSearchDisplayString"));
			// The test looks for the bare word, not the whole tag, so any occurrence triggers the
			// lookup. "work_time" is not part of "work_datetime", so the two tests stay
			// independent.
			if (returnStr.indexOf("work_time") != -1)
				returnStr = replaceTag(returnStr, "work_time", _emptyStringIfNull(aTicket, "scheduledWorkTimeOfDayStr"));
			if (returnStr.indexOf("work_datetime") != -1)
				returnStr = replaceTag(returnStr, "work_datetime", _emptyStringIfNull(aTicket, "scheduledWorkTimeStr"));

			// replace custom fields
			returnStr = _replaceCustomFieldTagsForTicket(returnStr, aTicket);
			
			// replace the user tags for the ticket's client
			returnStr = replaceTagsForUser(returnStr, aTicket.clientReporter(), formatForHtml, preference);
		}
		return returnStr;
	}
	
	/**
	 * Performs replacements for <i>first_name</i>, <i>last_name</i>, <i>login_id</i> and <i>email</i>.<br>
	 * If more control is required, use the replaceTag() method.
	 * @param msg
	 * @param firstName
	 * @param lastName
	 * @param userName
	 * @param email
	 * @return
	 */
	public static String replaceUserTags(String msg, String firstName, String lastName, String userName, String email) {
		// msg must not be null, since this overload has no null check and replaceTag calls
		// msg.replaceAll.
		msg = replaceTag(msg, "first_name", firstName);
		msg = replaceTag(msg, "last_name", lastName);
		msg = replaceTag(msg, "login_id", userName);
		msg = replaceTag(msg, "email", email);
		return msg;
	}
	
	/**
	 * Replaces the user tags as well as the password, login URL and help desk tags.
	 * @param msg
	 * @param formatForHtml - if set to true, the login URL is formatted for HTML usage.
	 * @param preference
	 * @return 
	 */
	public static String	replaceUserTags(final String msg, final String firstName, final String lastName, final String userName, final String email, final String password, 
											final boolean formatForHtml, final Preference preference) {
		String returnStr = msg;
		if (returnStr != null) {
			// When this is reached from replaceTagsForTicket, login_url tags have already been
			// replaced there, so this saved URL fills only tags still left.
			String loginUrl = preference.savedLoginUrl();
			if (formatForHtml) {										// format url for HTML usage
				loginUrl = MDSUtils.urlFormattedForHtml(loginUrl);
			}
			returnStr = replaceUserTags(returnStr, firstName, lastName, userName, email);
			returnStr = replaceTag(returnStr, "password", password);
			returnStr = replaceTag(returnStr, "login_url", loginUrl);	
			returnStr = replaceTag(returnStr, "helpdesk_contact_info", preference.helpDeskContactInfo());
			returnStr = replaceTag(returnStr, "helpdesk_name", preference.defaultPageTitle());
		}
		return returnStr;
	}
	
	/**
	 * Same as the four-argument form, never throwing for an empty value.
	 */
	public static String replaceTag(final String msg, final String tag, final String replacementStr) {
		return replaceTag(msg, tag, replacementStr, false);
	}
	
	/**
	 * Searches <code>msg</code> for <code>tag</code> (enclosed in angle braces), and replaces any occurrence of the tag with <code>replacementStr</code>.<br>
	 * @param msg
	 * @param tag
	 * @param replacementStr
	 * @param throwExceptionIfTagIsIncludedButReplacementIsEmpty If set, will throw an IllegalArgumentException if the tag is found in the <code>msg</code> parameter,
	 * but no suitable replacement value was provided.
	 * @throws IllegalArgumentException If the tag should be replaced in <code>msg</code>, but no suitable replacement value was provided.
	 * @return
	 */
	public static String replaceTag(final String msg, final String tag, final String _replacementStr, final boolean throwExceptionIfTagIsIncludedButReplacementIsEmpty) throws IllegalArgumentException {
		// A null replacement removes the tag. Other values are escaped because replaceAll treats $
		// and \ in the replacement as group references and escapes, so a value like "$5" would
		// otherwise be misread.
		String replacementStr = _replacementStr;
		if (replacementStr == null) {
			replacementStr = "";
		} else {
			replacementStr = MDSUtils.stringEscapedForRegEx(replacementStr);
		}
		// The tag goes into the regex unquoted, so it must hold no regex metacharacters; names
		// like "custom_12" are fine.
		String pattStr = "(?s)(?i)<\\s*" + tag + "\\s*>";
		// Checked only when asked. The exception message carries the whole msg.
		if (throwExceptionIfTagIsIncludedButReplacementIsEmpty && MDSUtils.isEmptyOrNullString(replacementStr)) {
			Pattern patt = Pattern.compile(pattStr);
			Matcher matcher = patt.matcher(msg);
			if (matcher.find()) {
				throw new IllegalArgumentException("Empty replacement value provided for tag '" + tag + "'. String = \"" + msg + "\"");
			}
		}

		// Replaces every occurrence, not just the first.
		return msg.replaceAll(pattStr, replacementStr);
	}
	
	/**
	 * Convenience method that defines default (empty-string) values for the user's properties, filling in replacement
	 * values as appropriate.
	 * @param msg
	 * @param aUser
	 * @param formatForHtml
	 * @param preference
	 * @return 
	 */
	public static String	replaceTagsForUser(final String msg, final HelpdeskUser aUser, final boolean formatForHtml, final Preference preference) {
		// A null msg returns null. A null aUser yields empty names and password, but preference
		// must still be non-null.
		String returnStr = msg;
		if (returnStr != null) {
			String firstName = "";
			if (aUser != null && aUser.firstName() != null)		firstName = aUser.firstName().trim();
			String lastName = "";
			if (aUser != null && aUser.lastName() != null)		lastName = aUser.lastName().trim();
			String email = "";
			if (aUser != null && aUser.email() != null)			email = aUser.email();
			// This value fills <login_id>: the email when preference uses the email attribute,
			// otherwise userName().
			String loginId;
			if (preference.usingEmailAttribute()) {
				loginId = "";
				if (aUser != null && aUser.email() != null)			loginId = aUser.email();
			} else {
				loginId = "";
				if (aUser != null && aUser.userName() != null)		loginId = aUser.userName();
			}
			String password = ""; 
			if (aUser != null) {
				if (aUser.isLdapClient()) {						// ldap client
					password = "[LDAP Password]";
				} else {
					// password() only decides whether anything is shown. For a Client, the shown
					// value is newPassword().
					String tempPw = aUser.password();
					if (tempPw != null) {
						if (aUser instanceof Client) {			// client, not agent/admin
							tempPw = ((Client)aUser).newPassword();
						}
						// Values stored with the {MD5} prefix are shown as asterisks.
						if (tempPw.startsWith("{MD5}")) {		// hashed password, can't be shown
							password = "*****";
						} else {
							password = tempPw;
						}
					}
				}
			}
			// Positional mapping: loginId fills <login_id>, and email, taken from email(),
			// fills <email>.
			returnStr = replaceUserTags(returnStr, firstName, lastName, loginId, email, password, formatForHtml, preference);
		}
		return returnStr;
	}
	
	
	// -------------------------------------------------------------------- //
	// SMS
	// -------------------------------------------------------------------- //
	public static String replaceSmsTagsForTicket(String template, JobTicket aJobTicket) {
		// SMS messages use the short forms of the client and assigned-to names
		String msg = template;
		// These rewrites must run before replaceTagsForTicket so that it fills the inserted short
		// tags. <client_short> itself is untouched, since the pattern needs ">" right after the
		// name.
		msg = replaceTag(msg, "client", "<client_short>");
		msg = replaceTag(msg, "assigned_to", "<assigned_to_short>");
		msg = TagReplacementUtils.replaceTagsForTicket(msg, aJobTicket, false /* for HTML */, aJobTicket.preference());
		return msg;
	}
	
	/**
	 * Utility that gets a value for <code>keyPath</code> within <code>aJobTicket</code>, returning an empty string if the value was null.<br>
	 * Useful if you're going to concatenate other strings, and you'd otherwise end up with 'null' values littering your code.
	 * @param aJobTicket
	 * @param keyPath
	 * @return
	 */
	private static String	_emptyStringIfNull(final JobTicket aJobTicket, final String keyPath) {
		// A null ticket and any lookup failure both yield an empty string. Failures are logged as
		// warnings, not thrown.
		if (aJobTicket == null) {
			return "";
		}
		Object valueForKey = null;
		try {
			valueForKey = aJobTicket.valueForKeyPath(keyPath);
		} catch (Exception e) {
			_logger.warn("Error while getting value '" + keyPath + "' from ticket: " + e, e);
		}
		if (valueForKey == null) {
			valueForKey = "";
		}
		return valueForKey.toString();
	}
	
	/**
	 * Replaces each <custom_N> tag with the ticket's custom field N. An unknown or null field
	 * gives an empty string.
	 */
	private static String	_replaceCustomFieldTagsForTicket(String msg, final JobTicket aJobTicket) {
		// process each custom tag in message
		Matcher matcher = customFieldTagPattern().matcher(msg);
		// matches() is true only when msg holds at least one custom tag, since the lazy .*? on
		// each side can stretch over the whole text.
		if (matcher.matches()) {
			int i = 0;
			// The matcher scans the original text while msg is rewritten, so its positions stay
			// valid. Example: for "a <custom_3> b <custom_7>", find(0) yields 3 and ends after
			// "<custom_3>", and the next find yields 7.
			while (matcher.find(i)) {
				// A digit run too long for an int makes parseInt throw NumberFormatException,
				// which reaches the caller.
				int customFieldNumber = Integer.parseInt(matcher.group(2));
				Object objValue;
				try {
					objValue = aJobTicket.customFieldHandler().valueForCustomField(customFieldNumber);
				} catch (IllegalArgumentException e) {
					_logger.warn("TagReplacementUtils: Could not find custom field number " + customFieldNumber + " in Ticket " + aJobTicket.jobTicketId());
					objValue = "";
				}
				if (objValue == null) {
					objValue = "";
				}
				// Replaces every copy of this tag at once. A later repeat of the same N finds
				// nothing left.
				msg = TagReplacementUtils.replaceTag(msg, "custom_" + customFieldNumber, objValue.toString());
				i = matcher.end();
			}
		}
		return msg;
	}

	/**
	 * Compiled lazily without locking. Concurrent first calls may each compile a pattern, and any
	 * of the equal results serves.
	 */
	private static Pattern customFieldTagPattern() {
		if (_customFieldTagPattern == null) {
			_customFieldTagPattern = Pattern.compile("(?s)(?i).*?(<\\s*custom_(\\d+)\\s*>).*?");
		}
		return _customFieldTagPattern;
	}
	private static Pattern _customFieldTagPattern = null;
	

}
