/*
 * Checks each login step for the help desk: blank login fields, the license key and tech seat
 * limits, looking up the user by user name or email, the password, and whether the account is
 * still active. Each check reports failure by throwing an exception whose message comes from the
 * translation dictionary passed in. helpdeskUserForLoginId relies on
 * helpdeskUserExactlyMatchingLoginId and an email locator to find one user. validateLicense may
 * change tech accounts to fit the license, save them through the editing context and post a
 * message for the admin.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WHDLicense;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class UserAuthenticator {

    protected static Logger _logger = LoggerUtils.getLogger(UserAuthenticator.class);

    /**
     * Selects which qualifier helpdeskUserExactlyMatchingLoginId builds: USERNAME_LOGIN matches
     * userName, and any other value matches the primary and secondary email fields.
     */
    public static final int USERNAME_LOGIN = 1;
    public static final int EMAIL_LOGIN = 2;

    /**
     * Thrown for any failed login check; the message is the text shown to the user, usually taken
     * from the translation dictionary.
     */
    public static class AuthenticationException extends Exception {
        public AuthenticationException() {}

        public AuthenticationException(String msg) {
            super(msg);
        }
    }


    /**
     * Thrown only on a loose email match that finds several users; usersFound holds all of them,
     * so callers can show or choose among them.
     */
    public static class MoreThanOneUserForEmailWithNoDomainException extends Exception {
        public NSArray usersFound;

        public MoreThanOneUserForEmailWithNoDomainException(NSArray usersFound) {
            this.usersFound = usersFound;
        }
    }

    /**
     * Carries a step value along with the message; both throws in this file pass "-1", the same as
     * the default.
     */
    public static class LicenseValidationException extends Exception {
        public String dbConfigCurrentStep = "-1";

        public LicenseValidationException() {}

        public LicenseValidationException(String msg, String dbConfigCurrentStep) {
            super(msg);
            this.dbConfigCurrentStep = dbConfigCurrentStep;
        }
    }


    /**
     * Returns normally when the fields are acceptable. A null login is rejected only when the
     * preference's login attribute is email or user name. A password is required only when the
     * plain and MD5 values are both null and client passwords are not ignored.
     */
    public static void validateLoginAndPasswordFields(
    		String login, String password, String md5Password, Preference aPreference, NSDictionary translationDict
    	) throws AuthenticationException {

    	String message = null;

        // Make sure the login id and password aren't blank
        if (login == null) {
            // The login attribute picks the prompt, so users are asked for the same kind of id
            // they log in with.
            if (aPreference != null && (aPreference.loginAttribute().intValue() == Preference.LOGIN_ATTRIBUTE_EMAIL)) {
                String msg = (String) translationDict.objectForKey("login.msg.enterEmail"); 
                throw new AuthenticationException(msg);
            }
            else if (aPreference != null && (aPreference.loginAttribute().intValue() == Preference.LOGIN_ATTRIBUTE_USER_NAME)) {
                String msg = (String) translationDict.objectForKey("login.msg.enterUserName"); 
                throw new AuthenticationException(msg);
            }
        } else if (password == null && md5Password == null && ! AppProperties.ignoreClientPassword()) {
            String msg = (String) translationDict.objectForKey("login.msg.enterPassword"); 
            throw new AuthenticationException(msg);
        }
    }

    /**
     * Throws LicenseValidationException for an invalid key, a hosted key on a stand-alone
     * instance, or a demo whose database is over its limit. When isLimited is true, it may also
     * change tech accounts to fit the license.
     */
    public static void validateLicense(
	    	EOEditingContext ec, Preference preference, boolean isLimited, int numNamedTechs, int numConcurrentTechs,
	    	Number subscriberId, NSDictionary<String, String> translationDict, boolean hostedLicenseAllowed
	    ) throws LicenseValidationException {

    	String whdLicenseKey = preference.whdLicenseKey();
   		WHDLicense lk = null;
    	try {
    		// Any failure here, including the hosted-key check just below, ends in the same catch
    		// block, so every bad key gets the same billing-contact message.
    		lk = WHDLicense.licenseForPreference(preference);

    		if (! hostedLicenseAllowed && lk.isHosted()) {
    			throw new Exception("This is a hosted-account support key. Cannot be used for a stand-alone instance.");
    		}

            
        } catch (Exception e) {
	        _logger.error("Invalid license key: " + e, e);
            
	        // The name and key are URL-encoded because they go into the subject and body of a
	        // mailto link placed into message variable 1.
	        String emailBody = MDSUtils.urlEncode("Name: " + preference.whdLicenseName() + "\n" + "Key: " + whdLicenseKey + "\n\n");
            String emailSubject = MDSUtils.urlEncode("License Error");
            String msg = (String) translationDict.objectForKey("login.msg.problemValidatingLicense");
            msg = LocalizationUtils.replaceVar(msg, 1,  "<a href=\"mailto:billing@vendor.example?subject="+emailSubject+"&body="+emailBody+"\">billing@vendor.example</a>");
            msg = LocalizationUtils.replaceVar(msg, 2, preference.whdLicenseName());
            msg = LocalizationUtils.replaceVar(msg, 3, whdLicenseKey);
            
            throw new LicenseValidationException(msg, "-1");
        }

        // Runs only after lk was set without an exception, so lk is not null here.
        if (lk.isDemo() && DatabaseInfo.isDemoExceeded(ec)) {
            String msg = (String) translationDict.objectForKey("login.msg.maxTicketsForDemo"); 
            msg = LocalizationUtils.replaceVar(msg, 1, "<a href=\"http://www.vendor.example\">www.vendor.example</a>");
            throw new LicenseValidationException(msg, "-1");
        }

        if (isLimited) {
        	// Ensure that we aren't over the allowed number of active named techs

            NSDictionary<String, Number> bindings = new NSDictionary<String, Number>(subscriberId, "subscriberId");
            // The count comes from a stored fetch named ActiveNamedTechnicians, bound to the given
            // subscriber id, and is compared with numNamedTechs passed in by the caller.
            NSArray<Tech> namedTechArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, Tech.class, "ActiveNamedTechnicians", bindings);
            if (namedTechArray.count() > numNamedTechs) {
            	boolean isBeingServiced = false;
            	Enumeration<Tech> techEnum = namedTechArray.objectEnumerator();
            	while (techEnum.hasMoreElements()) {
            		String userName = techEnum.nextElement().userName();
            		if ("admin@bravelin.com".equals(userName)) {
            			// Skip deactivation when the support account is among the active techs
            			isBeingServiced = true;
            		}
            	}

            	// Accounts change only when the support account is not among the active named
            	// techs; otherwise the over-limit state is left as it is.
            	if (! isBeingServiced) {
            		deactivateUnlicensedNamedTechAccounts(ec, preference, lk, namedTechArray);
            	}
            }

            // Also ensure that if the current license prohibits concurrent tech accounts that
            // we don't have any existing concurrent tech accounts still active

            if (numConcurrentTechs == 0) {
            	// Runs whenever the caller's concurrent limit is zero, but the method checks the
            	// license again and does nothing unless the license also allows zero concurrent
            	// techs.
            	deactivateUnlicensedConcurrentTechAccounts(ec, preference, lk);
            }
        }
    }

	/**
	 * Works from the license's own maxNamedTechs, not the caller's count. Changes made to the
	 * techs are saved before the admin message is created, so the message reports changes already
	 * written.
	 */
	private static void deactivateUnlicensedNamedTechAccounts(EOEditingContext ec, Preference aPreference, 
			WHDLicense lk, NSArray<Tech> activeNamedTechs) {

		// Not applied to hosted instances

		if (! AppProperties.isHosted() && (aPreference != null) && lk.isLimited()) {
			// Example: a license for 3 named techs with 5 active gives numTechsToConvert = 2, so
			// the first two techs in the sorted list are changed.
			int activeNamedTechCount = activeNamedTechs.count();

			if (lk.maxNamedTechs() < activeNamedTechCount) {

				// If the active number of named tech accounts is greater than what the current 
				// license key allows, convert as many unlicensed named tech accounts as
				// necessary to concurrent accounts if the license allows it; otherwise
				// deactivate the excess

				int numTechsToConvert = activeNamedTechCount - lk.maxNamedTechs();
				// Any concurrent seat in the license switches the whole pass from deactivating
				// techs to converting them.
				boolean hasConcurrentSeats = lk.maxConcurrentTechs() > 0;
				
				_logger.warn("License permits only " + lk.maxNamedTechs() + " named tech accounts, but " + 
						activeNamedTechCount + " named accounts are active." + 
						(hasConcurrentSeats ? " Converting unlicensed named accounts to concurrent accounts." : 
							" Deactivating unlicensed accounts."));

				// Sort the techs by locked status

				NSArray<Tech> sortedTechArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(
						activeNamedTechs, new NSArray<EOSortOrdering>(EOSortOrdering.sortOrderingWithKey("locked", EOSortOrdering.CompareAscending)));

				// Sorting ascending on locked puts lower locked values first, so unlocked techs
				// are chosen before locked ones. Only techs actually changed are collected for the
				// report.
				NSMutableArray<Tech> convertedTechs = new NSMutableArray<Tech>();
				for (int i = 0; i < numTechsToConvert; i++) {
					// Indexes stay in range because numTechsToConvert is at most the number of
					// active techs.
					Tech aTech = sortedTechArray.objectAtIndex(i);
					if (hasConcurrentSeats) {
						// If concurrent tech accounts are allowed, leave the account active and convert it to a concurrent account

						aTech.setSeatType(Tech.CONCURRENT_SEAT);
						convertedTechs.addObject(aTech);
						
					} else if (! new Integer(1).equals(aTech.locked())) {
						// Otherwise, deactivate the account unless it is locked

						aTech.setInactive(new Integer(1));
						convertedTechs.addObject(aTech);
					}
				}

                // The message grammar depends on the counts; with no concurrent seats, skipped
                // locked techs make convertedTechs smaller than numTechsToConvert, and only the
                // changed techs are listed.
                StringBuilder sb = new StringBuilder();
                sb.append("Your current license key allows only ");
                sb.append(lk.maxNamedTechs());
                sb.append(" named tech ");
                sb.append(lk.maxNamedTechs() == 1 ? "account" : "accounts");
                sb.append(", but ");
                sb.append(activeNamedTechCount);
                sb.append(" named accounts were active. ");
                sb.append("Consequently, the following"); 
                sb.append(convertedTechs.count() == 1 ? " tech account was" : " " + convertedTechs.count() + " tech accounts were");
                if (hasConcurrentSeats) {
                	sb.append(convertedTechs.count() == 1 ? " converted to a concurrent account" : " converted to concurrent accounts");
                } else {
                	sb.append(" deactivated");
                }
                sb.append(":\n[color=red]\n    ");
                // Display names are listed one per line, indented, between the color tags.
                sb.append(((NSArray<String>)convertedTechs.valueForKey("displayName")).componentsJoinedByString("\n    "));
                sb.append("\n[/color]\n");
                sb.append("Please inspect your tech accounts to ensure the correct accounts are active");
                sb.append(hasConcurrentSeats ? " and of the correct type." : ".");
				
                String msg = sb.toString();
                // The message is created only after the save, and it is created even when no tech
                // was changed.
                ec.saveChanges();
	            MessageCreator.newAdminMessage(ec, aPreference.subscriber(), msg);
            }
		}
	}

	/**
	 * Each concurrent tech is switched back to a named seat, locked ones included, but only
	 * unlocked techs are deactivated.
	 */
	private static void deactivateUnlicensedConcurrentTechAccounts(EOEditingContext ec, Preference aPreference, WHDLicense lk) {

		// Not applied to hosted instances
		if (! AppProperties.isHosted() && (aPreference != null) && lk.isLimited() && lk.maxConcurrentTechs() == 0) {

			// Concurrent techs are fetched by the preference's subscriber id, not by the id passed
			// to validateLicense.
			NSDictionary<String, Number> subscriberIdBindings = new NSDictionary<String, Number>(
					aPreference.subscriber().id(), "subscriberId");

			NSArray<Tech> concurrentTechArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
					ec, Tech.class, "ConcurrentTechnicians", subscriberIdBindings);

			if (! MDSUtils.isEmptyOrNullArray(concurrentTechArray)) {
				// Sort the techs by locked status

				NSArray<Tech> sortedTechArray = EOSortOrdering.sortedArrayUsingKeyOrderArray(
						concurrentTechArray, new NSArray<EOSortOrdering>(EOSortOrdering.sortOrderingWithKey("locked", EOSortOrdering.CompareAscending)));

				NSMutableArray<Tech> deactivatedTechs = new NSMutableArray<Tech>();
				for (Tech aTech : sortedTechArray) {
					aTech.setSeatType(Tech.NAMED_SEAT);
					if (! new Integer(1).equals(aTech.locked())) {
						// Deactivate the account unless it is locked
						aTech.setInactive(new Integer(1));
						deactivatedTechs.addObject(aTech);
					}
				}

				// When every concurrent tech is locked, their seat types change in the editing
				// context but nothing is saved or reported here.
				int deactivatedTechCount = deactivatedTechs.count();
				if (deactivatedTechCount > 0) {
					_logger.warn("License does not permit any concurrent tech accounts, but " + concurrentTechArray.count() +
							" concurrent accounts exist. Changed them to named accounts and deactivated them.");

					StringBuilder sb = new StringBuilder();
					sb.append("Your current license key does not permit concurrent tech accounts, but ");
					sb.append("some concurrent accounts existed. "); 
					sb.append("Consequently, the following"); 
					sb.append(deactivatedTechs.count() == 1 ? " tech account was" : " " + deactivatedTechs.count() + " tech accounts were");
					sb.append(" deactivated:\n\n[color=red]     ");
					sb.append(((NSArray<String>)deactivatedTechs.valueForKey("displayName")).componentsJoinedByString("\n     "));
					sb.append("[/color]\n\n");
					sb.append("Please inspect your tech accounts to ensure the correct accounts are active.");

					String msg = sb.toString();
					// The seat changes and deactivations are saved together before the admin
					// message is created.
					ec.saveChanges();
					MessageCreator.newAdminMessage(ec, aPreference.subscriber(), msg);
				}
			}
		}
	}

    /**
     * Returns a user or throws; a null result from the lookups becomes an incorrect-login error
     * that names the expected attribute, user name or email.
     */
    public static HelpdeskUser helpdeskUserForLoginId(
    		EOEditingContext ec, String loginId, Preference aPreference, NSDictionary translationDict
	    ) throws AuthenticationException {

        // Email login is the default, used when there is no preference or the preference does not
        // ask for user names.
        int loginType = EMAIL_LOGIN;

        if ((aPreference != null) && (aPreference.loginAttribute().intValue() == Preference.LOGIN_ATTRIBUTE_USER_NAME)) {
            loginType = USERNAME_LOGIN;
        }

        HelpdeskUser aUser = null;

        try {
	        // First, try and find an exact match for the provided loginId
	        aUser = helpdeskUserExactlyMatchingLoginId(ec, "Tech", USERNAME_LOGIN, loginId, aPreference, translationDict, false);
	        // A tech is always tried first by user name without loose matching; only if that finds
	        // nothing does the login attribute decide between an email search and a client
	        // user-name search.
	        if (aUser == null) {
	            if (loginType == EMAIL_LOGIN) {
	                _logger.debug("using e-mail for login");
	                // The email search is also called with loose matching turned off.
	                aUser = EmailUserLocator.helpdeskUserForEmail(ec, 2, loginId, aPreference, translationDict, false);
	            }
	            else {
	                aUser = helpdeskUserExactlyMatchingLoginId(ec, "Client", USERNAME_LOGIN, loginId, aPreference, translationDict, false);
	            }
	        }
        } catch (MoreThanOneUserForEmailWithNoDomainException e) {
        	// The exception is logged and aUser stays null, so the caller receives the
        	// incorrect-login message.
        	_logger.error("UserAuthenticator: Exception while attempting to locate user with id: " + loginId, e);
        }


        String loginAttributeName;

        if (aUser == null) {
        	_logger.debug("aUser is null");
            if (loginType == USERNAME_LOGIN) {
                loginAttributeName = (String) translationDict.objectForKey("lbl.userName");
            }
            else {
                loginAttributeName = (String) translationDict.objectForKey("lbl.email");
            }
            String msg = (String) translationDict.objectForKey("login.msg.incorrectLoginAttribute");
            msg = LocalizationUtils.replaceVar(msg, 1,  loginAttributeName);
            throw new AuthenticationException(msg);
        }

        // Users found by id but marked inactive are rejected after the lookup, unlike deleted
        // records, which the query itself filters out.
        if (new Integer(1).equals(aUser.inactive())) {
            throw new AuthenticationException("This account has been inactivated.");
        }

        return aUser;
    }


    /**
     * Returns null for no match, the user for exactly one match, and throws when several users
     * match. Only with allowLooseMatch and an id without '@' can
     * MoreThanOneUserForEmailWithNoDomainException be thrown.
     */
    public static HelpdeskUser helpdeskUserExactlyMatchingLoginId(
    		EOEditingContext ec, String userType, int loginType, String loginId, Preference aPreference,
    		NSDictionary translationDict, boolean allowLooseMatch
	    ) throws AuthenticationException, MoreThanOneUserForEmailWithNoDomainException {

        HelpdeskUser aUser = null;

        NSMutableArray andQuals = new NSMutableArray();

        // Exclude deleted records
        andQuals.addObject(ERXQ.equals("deleted", new Integer(0)).or(ERXQ.isNull("deleted")));

        // Limit search to the subscriber who owns the preference record
        if (aPreference != null) {
            // With no preference the search spans all subscribers, which is why the duplicate
            // message below changes when aPreference is null.
            andQuals.addObject(ERXQ.equals("subscriberId", aPreference.subscriber().id()));
        }

        if (loginType == USERNAME_LOGIN) {
            // A case-insensitive like match; wildcards in loginId would act as patterns.
            andQuals.addObject(ERXQ.likeInsensitive("userName", loginId));

        } else {

        	boolean isFullEmailAddress = loginId.indexOf('@') != -1;
            // Example: loginId "support" with allowLooseMatch gives "support*", a prefix match on
            // the primary email, while "support@x" stays exact.
            String primaryEmailMatchValue = loginId + ((allowLooseMatch && !isFullEmailAddress) ? "*" : "");
            andQuals.addObject(
                ERXQ.likeInsensitive("email", primaryEmailMatchValue).or(
                ERXQ.likeInsensitive("secondaryEmail", new StringBuilder().append("*").append(loginId).append("*").toString())
            ));
        }


        EOQualifier qual = new EOAndQualifier(andQuals);
        EOFetchSpecification fetchSpec = new EOFetchSpecification(userType, qual, null);
        
        // Refetched objects take fresh database values, so later checks do not see stale password
        // or status data.
        fetchSpec.setRefreshesRefetchedObjects(true);
        
        // Tech fetches preload these relationships together with the user.
        if (userType.equals("Tech")) {
        	fetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray<String>(
        			new String[] {"techGroupLevels", "techGroupProblemTypes", "locations", "managedLocations", "assignedDepartments", "managedDepartments"}
        			));
        }

        // The secondaryEmail pattern has wildcards on both sides, so this candidate list can
        // include near matches that the email filter below removes.
        NSArray userArray = ec.objectsWithFetchSpecification(fetchSpec);
        int matchCount = 0;
        NSArray matchingUsers;

        // Loose matching skips the exact-email filter below: one candidate is returned as it is,
        // and several candidates are thrown for the caller to choose from.
        if (allowLooseMatch && loginId.indexOf('@') < 0) {
        	// If allowing loose matching and the login id contains no '@' character, treat it as the
            // start of an email address and require a unique match

            if (userArray.count() > 1) {
                throw new MoreThanOneUserForEmailWithNoDomainException(userArray);
            }
            if (userArray.count() == 1) {
                return (HelpdeskUser) userArray.objectAtIndex(0);
            }
            // Else count() is 0 so return 'null'
            return null;
	    }

	    if (loginType != USERNAME_LOGIN) {
	        // If loginId is an email address, make sure an exact match has been found by
	        // checking both the primary & secondary email values
	        matchingUsers = new NSMutableArray();

	        // Keeps only users for whom HelpdeskUserUtils.userHasEmail accepts loginId.
	        for (int i=0; i < userArray.count(); i++) {
	            HelpdeskUser user = (HelpdeskUser) userArray.objectAtIndex(i);
	            if (HelpdeskUserUtils.userHasEmail(user, loginId)) {
	                matchCount++;
	                ((NSMutableArray) matchingUsers).addObject(user);
	            }
	        }
	    } else {
	        // User-name matches are taken as found, with no further filtering.
	        matchCount = userArray.count();
	        matchingUsers = userArray;
	    }
	
	    // Several matches always fail, so an ambiguous id never logs in as any of the matching
	    // users.
	    if (matchCount > 1) {
	        if (aPreference != null) {
	            String errorMsg = (String) translationDict.objectForKey("login.msg.moreThanOneUserFound"); 
	            errorMsg = LocalizationUtils.replaceVar(errorMsg, 1,  "'" + loginId + "'");
	            errorMsg = LocalizationUtils.replaceVar(errorMsg, 2, aPreference.subscriber().id());
	
	            _logger.error(errorMsg);
	            throw new AuthenticationException(errorMsg);
	        }
	        else {
	            String errorMsg = (String) translationDict.objectForKey("login.msg.loginInMultipleAccounts");
	            throw new AuthenticationException(errorMsg);
	        }
	    } 
	    else if (matchCount == 0) {
	        aUser = null;
	    } 
	    else {
	        aUser = (HelpdeskUser) matchingUsers.objectAtIndex(0);
	    }
	
	    return aUser;
    }


    /**
     * Only returns when the password matches. For local accounts the stored value is MD5 form.
     * LDAP accounts check a plain password against the directory, or compare an MD5 value with the
     * stored password.
     */
    public static void validatePassword(
    		EOEditingContext ec, HelpdeskUser aUser, String password, String md5Password, NSDictionary translationDict
	    ) throws AuthenticationException {

        // A null dictionary is replaced so the error messages below can still be built.
        if (translationDict == null) {
            translationDict = LocalizationUtils.defaultTranslationDictionary();
        }

        String incorrectLoginAttributeMessage = (String) translationDict.objectForKey("login.msg.incorrectLoginAttribute");
        incorrectLoginAttributeMessage = LocalizationUtils.replaceVar(
        		incorrectLoginAttributeMessage, 1, aUser.friendlyLoginAttributeName().toLowerCase());

        if (! aUser.isLdapClient()) {
        
	        String userPassword = aUser.password();
	
	        if (userPassword == null) {
	            String msg = (String) translationDict.objectForKey("login.msg.forgotPassword"); 
	            throw new AuthenticationException(msg);
	        }
	
	        // A stored password that MD5.isEncrypted rejects is encrypted and saved first, so the
	        // comparisons below always work on the encrypted form.
	        if (! MD5.isEncrypted(userPassword)) {
	            _logger.debug("encrypting plain text password");
                aUser.setPassword(MD5.encrypt(userPassword));
                userPassword = aUser.password();
                ec.saveChanges();
	        }
	
	        // When both the MD5 and plain passwords are supplied, both must match; supplying
	        // neither fails.
	        boolean passwordMatches = true;
	
	        if (password == null && md5Password == null) {
	             passwordMatches = false;
	         }
	         else {
	             if (md5Password != null && ! userPassword.equals(md5Password)) {
	                 passwordMatches = false;
	             }
	             if (password != null &&  ! userPassword.equals(MD5.encrypt(password))) {
	                 passwordMatches = false;
	             }
	         }
	
	        if (! passwordMatches) {
	            _logger.debug("Incorrect password");
	            throw new AuthenticationException(incorrectLoginAttributeMessage);
	        }
        }
        
        else {
        	// LDAP authentication

        	if (null != password) {
 	            // A plain password takes priority, so any MD5 value sent with it is ignored for
 	            // LDAP users.
 	            if (! HelpDeskLdapSynchronizer.isPasswordValidForLdapUser(password, aUser)) {
	                throw new AuthenticationException(incorrectLoginAttributeMessage);
	            }
	        } else if ((null == md5Password) || (! md5Password.equals(aUser.password()))) {
	                // Without a plain password, the MD5 value must equal the stored password
	                // exactly; a null value fails.
	                throw new AuthenticationException(incorrectLoginAttributeMessage);
	        }
        }
    }


    /**
     * Checks the user's deleted flag first, then the subscriber's active flag.
     */
    public static void verifyIsActiveAccount(HelpdeskUser aUser, NSDictionary translationDict) throws AuthenticationException {

    	// The message gives the subscriber's help desk contact info so the user knows whom to ask.
    	if (new Integer(1).equals(aUser.deleted())) {
            String msg = (String) translationDict.objectForKey("login.msg.accountDeactivated");
            msg = LocalizationUtils.replaceVar(msg, 1, aUser.subscriber().preference().helpDeskContactInfo());
            throw new AuthenticationException(msg);
        }

        // Anything other than 1, including null, counts as an inactive subscription.
        Number active = aUser.subscriber().active();
        if (!new Integer(1).equals(active)) {
            String msg = (String) translationDict.objectForKey("login.msg.subscriptionDeactivated");
            throw new AuthenticationException(msg);
        }
    }
}
