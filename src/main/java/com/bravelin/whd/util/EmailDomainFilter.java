/*
 * Splits e-mail addresses into username and domain and matches domains against the accepted
 * domains of a preference and of the locations fetched for its subscriber. Domains are compared
 * label by label from the right end, ignoring case, so an accepted domain matches itself and any
 * of its subdomains. The public checks build an accepted-domain list from the preference's own
 * filter plus every location's domain names, then keep the entries whose labels all match the
 * trailing labels of the e-mail's domain. Location lookup uses the same matching but prefers the
 * most specific domain.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Utilities for splitting e-mail addresses into their username and domain
 * parts and for matching e-mail domains against the accepted domains of a
 * preference and its locations.
 */
public class EmailDomainFilter {
    
    /**
     * Shared by every static method for debug traces and for warnings when an address cannot be
     * split.
     */
    protected static Logger _logger = LoggerUtils.getLogger(EmailDomainFilter.class);
        
    
    /**
     * A null preference gives an empty array. Otherwise the preference's own filter entries come
     * first, then the domains of every subscriber location. Duplicates are kept.
     */
    public static NSArray acceptedDomainsForPreference(Preference aPreference) {
        NSMutableArray domains = new NSMutableArray();
        
        if (aPreference != null) {
            domains.addObjectsFromArray(MDSUtils.parseValuesFromDelimitedString(
                    aPreference.emailDomainFilter(), null));
            domains.addObjectsFromArray(EmailDomainFilter.acceptedLocationDomainsForPreference(aPreference));
        }
        
        
        return domains;
    }
    
    
    /**
     * Collects the parsed domain names of each location in enumeration order, without removing
     * duplicates.
     */
    private static NSArray _acceptedDomainsForLocations(NSArray locations) {
        NSMutableArray domains = new NSMutableArray();
        
        // Loop through locations, adding the acceptable domains defined
        // in the location.
        Enumeration objEnum = locations.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Location loc = (Location)objEnum.nextElement();
            domains.addObjectsFromArray(MDSUtils.parseValuesFromDelimitedString(loc.domainName(), null));
        }
        
        return domains;
    }
    
    /**
     * Builds a readable summary such as "a.com, b.com (Main); c.org (Branch)". Locations that list
     * no domains are left out, and the result is "None" when no location lists any.
     */
    public static String acceptedLocationDomainsString(Preference aPreference) {
        NSMutableArray locationDescriptions = new NSMutableArray();
        
        NSArray locations = _locationsForPreference(aPreference);
        Enumeration locEnum = locations.objectEnumerator();
        while (locEnum.hasMoreElements()) {
            Location aLocation = (Location)locEnum.nextElement();
            // Wraps the single location in an array so the shared parser can be reused per
            // location, keeping each location's domains separate for its own label.
            NSArray domains = _acceptedDomainsForLocations(new NSArray(aLocation));
            if (domains.count() > 0)
                locationDescriptions.addObject(domains.componentsJoinedByString(", ")+" ("+aLocation.locationName()+")");
        }
        
        String str = "None";
        if (locationDescriptions.count() > 0)
            str = locationDescriptions.componentsJoinedByString("; ");
        return str;
    }
    
    /**
     * Dereferences the preference without a null check, unlike acceptedDomainsForPreference, so
     * the caller must pass a non-null preference.
     */
    public static NSArray acceptedLocationDomainsForPreference(Preference aPreference) {
        return _acceptedDomainsForLocations(_locationsForPreference(aPreference));
    }
    
    /**
     * Finds the location whose accepted domain matches the search domain with the most labels. For
     * locations L1 "example.com" (2 labels) and L2 "sales.example.com" (3 labels), searching
     * "x.sales.example.com" matches both, and L2 wins.
     */
    private static Location _locationForDomain(String searchDomain, Preference aPreference) {
        Location foundLocation = null;
        // Starts at zero so any match with at least one label replaces the initial null.
        int foundLocationAcceptedDomainSize = 0;
        
        NSArray locations = _locationsForPreference(aPreference);
        
        // Loop though locations, searching each accepted domain to see if it matches
        // the searchDomain.
        Enumeration objEnum = locations.objectEnumerator();
        while (objEnum.hasMoreElements()) {
            Location loc = (Location)objEnum.nextElement();
            NSArray acceptedDomains = MDSUtils.parseValuesFromDelimitedString(
                    loc.domainName(), null);
            
            Enumeration acceptedDomainsEnum = acceptedDomains.objectEnumerator();
            while (acceptedDomainsEnum.hasMoreElements()) {
                String acceptedDomain = (String)acceptedDomainsEnum.nextElement();
                if (_isDomainSubsetOfDomain(acceptedDomain, searchDomain)) {
                    int acceptedDomainSize = EmailDomainFilter._domainPartsFromDomain(acceptedDomain).count();
                    // Keep the location whose matching domain is the most specific.
                    if (acceptedDomainSize > foundLocationAcceptedDomainSize) {
                        foundLocationAcceptedDomainSize = acceptedDomainSize;
                        foundLocation = loc;
                    }
                }
            }
        }
        
        // When the matching location belongs to a company, that company's default location is
        // returned instead of the location that matched.
        if (foundLocation != null && foundLocation.company() != null) {
            return foundLocation.company().defaultLocation();
        }
        return foundLocation;
    }
    
    /**
     * Fetches the Location entities bound to the preference's subscriber id in the preference's
     * own editing context. It needs a preference with a subscriber.
     */
    private static NSArray _locationsForPreference(Preference aPreference) {
                
        // Fetch locations associated with subscriber.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aPreference.subscriber().id(), "subscriberId");
        NSArray locations = EOUtilities.objectsWithFetchSpecificationAndBindings(
                aPreference.editingContext(), "Location", "Locations", bindings);
        
        return locations;
    }
    
    /**
     * fromDaemon selects which preference setting decides. Mail from the daemon uses
     * rejectUnknownMail and everything else uses selfEnroll. An "accept" value recognizes any
     * address, an "if location matches" value requires a domain match, and any other value leaves
     * the result false.
     */
    public static boolean isRecognizedDomain(String email, Preference aPreference, 
            boolean fromDaemon) {
        boolean isRecognized = false;
        
        boolean needDomainCheck = false;
        
        if (fromDaemon) {
            if (Preference.ACCEPT_UNKNOWN_MAIL.equals(aPreference.rejectUnknownMail()))
                isRecognized = true;
            else if (Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals(aPreference.rejectUnknownMail()))
                needDomainCheck = true;
        } else {
            if (Preference.SELF_ENROLL_ENABLED.equals(aPreference.selfEnroll()))
                isRecognized = true;
            else if (Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals(aPreference.selfEnroll()))
                needDomainCheck = true;
        }
        
        if (needDomainCheck) {
            NSArray acceptedDomains = acceptedDomainsForPreference(aPreference);
            _logger.debug("Accepted domains for preference: "+acceptedDomains);
            // Only the count of surviving domains matters here. A single match is enough to
            // recognize the address.
            acceptedDomains = EmailDomainFilter.acceptedDomainsValidForEmail(acceptedDomains, email);
            _logger.debug("Accepted domains valid for email '"+email+"': "+acceptedDomains);
            
            isRecognized = acceptedDomains.count() > 0;
        }
            
        return isRecognized;
    }
    
    
    /**
     * Keeps each accepted domain whose labels all match the tail of the e-mail's domain. If the
     * address cannot be split, its domain is the empty string.
     */
    public static NSArray acceptedDomainsValidForEmail(NSArray acceptedDomains,            
            String email) {
        NSMutableArray filteredDomains = new NSMutableArray();
        
        Enumeration objEnum = acceptedDomains.objectEnumerator();
        String emailDomain = EmailDomainFilter.domainFromEmailAddress(email);
        while (objEnum.hasMoreElements()) {
            String domain = (String)objEnum.nextElement();
            if (_isDomainSubsetOfDomain(domain, emailDomain))
                filteredDomains.addObject(domain);
        }
            
        return filteredDomains;
    }
    
    /**
     * True when every label of subset matches the trailing labels of superset. "b.com" is a subset
     * of "a.b.com" (2 of 2 labels match), but "orb.com" is not a subset of "b.com" (only "com"
     * matches).
     */
    private static boolean _isDomainSubsetOfDomain(String subset, 
            String superset) {
        NSArray subsetParts = EmailDomainFilter._domainPartsFromDomain(subset);
        // Check number of parts
        return (EmailDomainFilter._countOfMatchingDomainParts(subset, superset)) == subsetParts.count();
    }
    
    private static NSArray _domainPartsFromDomain(String domain) {
        return MDSUtils.parseValuesFromDelimitedString(domain, ".");
    }
    
    private static NSArray _domainPartsFromEmail(String email) {
        return MDSUtils.parseValuesFromDelimitedString(
                EmailDomainFilter.domainFromEmailAddress(email), ".");
    }
    
    
    
    /**
     * Falls back to the whole address when no '@' is found, and to "" when the parsed part is
     * null.
     */
    public static String usernameFromEmailAddress(String address) {
        String usernamePart = address;
        try {
            NSArray emailParts = _splitEmailIntoParts(address);
            usernamePart = (String)emailParts.objectAtIndex(0);
        } catch (IllegalArgumentException e) {
            _logger.warn("Error while parsing username part from e-mail '"+
                    address+"': "+e+". Using entire e-mail for username part.", e);
        }
        if (usernamePart == null)
            usernamePart = "";
        
        return usernamePart;
    }
    
    /**
     * Unlike the username, an address without '@' yields an empty domain rather than the address
     * itself.
     */
    public static String domainFromEmailAddress(String address) {
        String domainPart = "";
        try {
            NSArray emailParts = _splitEmailIntoParts(address);
            domainPart = (String)emailParts.objectAtIndex(1);
        } catch (IllegalArgumentException e) {
            _logger.warn("Error while parsing domain part from e-mail '"+
                    address+"': "+e+". Using empty string for domain part.", e);
        }
        if (domainPart == null)
            domainPart = "";
        
        return domainPart;
    }
    
    
    /**
     * The match is looked up in the preference's editing context and then brought into ec, so the
     * caller gets an object it can use in its own context.
     */
    public static Location locationForEmailAddress(EOEditingContext ec, String address,
            Preference aPreference) {
        Location foundLocation = null;
        
        try {
            foundLocation = _locationForDomain(EmailDomainFilter.domainFromEmailAddress(address), aPreference);
        } catch (IllegalArgumentException e) {
            _logger.warn("ERROR: Attempt to parse invalid e-mail address: "+e, e);
        }
        
        foundLocation = MDSUtils.localInstanceOfObject(ec, foundLocation);
        
        return foundLocation;
    }
    
    /**
     * A null address gives an empty array, while a non-null address without '@' throws
     * IllegalArgumentException. Both callers catch only that exception.
     */
    private static NSArray _splitEmailIntoParts(String address) 
            throws IllegalArgumentException {
        NSMutableArray emailParts = new NSMutableArray();
        
        if (address != null) {
            RE emailRE = null;
            try {
                emailRE = new RE("^\\s*(.*?)@(.*?)\\s*$");
            } catch (RESyntaxException se) {
                _logger.error("", se);
                throw new RuntimeException("INTERNAL ERROR: "+se, se);
            }
            
            if (!emailRE.match(address)) {
                throw new IllegalArgumentException("Invalid e-mail address: "+address);
            }

            // Index 0 is always the username and index 1 is always the domain, which is what the
            // two public accessors read.
            emailParts.addObject(emailRE.getParen(1));
            emailParts.addObject(emailRE.getParen(2));
            
        }
        return emailParts;
    }
    
    public static int countOfDomainPartsMatchingSearchEmail(String testEmail, String searchEmail) {
        if (testEmail != null && searchEmail != null) {
            String testEmailDomain = EmailDomainFilter.domainFromEmailAddress(testEmail);
            String searchEmailDomain = EmailDomainFilter.domainFromEmailAddress(searchEmail);
            return EmailDomainFilter._countOfMatchingDomainParts(testEmailDomain, searchEmailDomain);
        }
        return 0;
    }
    
    
    /**
     * Returns the number of contiguous matching domain parts starting at the end
     * of the domain (e.g., example.com, a.example.com, and b.example.com has
     * 2 matching parts).
     *   
     * @param domain1
     * @param domain2
     * @return
     */
    private static int _countOfMatchingDomainParts(String domain1, String domain2) {
        
        NSArray domain1Parts = EmailDomainFilter._domainPartsFromDomain(domain1);
        NSArray domain2Parts = EmailDomainFilter._domainPartsFromDomain(domain2);
        
        int count = 0;
        
        // Bounding the loop by the shorter list keeps both right-aligned indexes in range.
        int maxMatches = Math.min(domain1Parts.count(), domain2Parts.count());
        for (int i = 0; i < maxMatches; ++i) {
            int domain1PartsIdx = (domain1Parts.count() - i - 1);
            int domain2PartsIdx = (domain2Parts.count() - i - 1);
            // The comparison ignores case, and the first mismatch ends the count, so only a
            // contiguous suffix is counted.
            if (((String)domain1Parts.objectAtIndex(domain1PartsIdx)).equalsIgnoreCase(
                    (String)domain2Parts.objectAtIndex(domain2PartsIdx))) {
                ++count;
            } else 
                break;
        }
        
        return count;
    }
    
    /**
     * Returns true if the passed <code>email</code> matches one of the 
     * <code>acceptedDomains</code>.  An email passes as long as one of the
     * acceptedDomains match (i.e., they are OR'd).  An acceptedDomain of "b.com"
     * would match a "somebody@a.b.com" and "someboy@b.com" but not a "somebody@orb.com".
     * 
     * @param email
     * @param acceptedDomains
     * @return true if the passed accepted domains match the e-mail.
     */
    public static boolean emailMatchesAcceptedDomains(String email, NSArray acceptedDomains) {
        boolean emailMatches = false;

        _logger.debug("Testing whether '"+email+"' matches accepted domains "+acceptedDomains+"...");
        
        // An address that cannot be split has an empty domain string, which is what is then parsed
        // into labels.
        NSArray emailParts = EmailDomainFilter._domainPartsFromEmail(email);
        _logger.debug("  Domain parts of test email: "+emailParts);
        
        // Loop through domains until a passing domain is found.
        Enumeration objEnum = acceptedDomains.objectEnumerator();
        // The loop stops as soon as one accepted domain has matched, so later entries are not
        // examined.
        while (!emailMatches && objEnum.hasMoreElements()) {
            NSArray acceptedDomainParts = EmailDomainFilter._domainPartsFromDomain((String)objEnum.nextElement());
            _logger.debug("  Domain parts of accepted domain: "+acceptedDomainParts);
            boolean domainMatches = true;
            for (int i = 0; i < acceptedDomainParts.count(); ++i) {
                if (i >= emailParts.count()) {
                    domainMatches = false;
                    _logger.debug("    Test e-mail does not have enough parts to match.");
                    break;
                }
                
                // The indexes are right-aligned so that i = 0 compares the last labels ("com" with
                // "com"), then moves leftward.
                int acceptedDomainPartsIdx = acceptedDomainParts.count() - i - 1;
                int emailPartsIdx = emailParts.count() - i - 1;

                _logger.debug("    Comparing "+acceptedDomainParts.objectAtIndex(acceptedDomainPartsIdx)+" with "+
                        emailParts.objectAtIndex(emailPartsIdx)+"...");
                
                // IF one of the accepted domain parts does not match the corresponding email part
                // then the e-mail does not match.
                if (!((String)acceptedDomainParts.objectAtIndex(acceptedDomainPartsIdx))
                        .equalsIgnoreCase((String)emailParts.objectAtIndex(emailPartsIdx))) {
                    domainMatches = false;
                    _logger.debug("     No match.");
                    break;
                } else 
                    _logger.debug("     Matches.");
            }
            
            // A domain that finished the loop without a break stays true and ends the outer
            // search.
            emailMatches = domainMatches;
            
            _logger.debug("Email matches? "+emailMatches);
        }
        
        
        return emailMatches;
    }
    
    /**
     * Unlike the suffix matching above, an entry passes only on an exact, case-insensitive
     * equality with the whole domain, so "b.com" does not accept "a.b.com".
     */
    private static boolean _domainPassesFilter(String domain, String domainFilter) {
        boolean passes = false;
        
        NSArray domainFiltersArray = MDSUtils.parseValuesFromDelimitedString(
                domainFilter, null);
        Enumeration filterEnum = domainFiltersArray.objectEnumerator();
        while (filterEnum.hasMoreElements()) {
            String filter = (String)filterEnum.nextElement();
            if (filter != null && filter.equalsIgnoreCase(domain)) {
                passes = true;
                _logger.debug("Domain '"+domain+"' accepted by filter '"+
                        filter+"' in filter list '"+domainFilter+"'");
                break;
            }
            // Logged for each entry tried before a match, so a domain that is accepted late is
            // also shown as rejected by the earlier entries.
            _logger.debug("Domain '"+domain+"' rejected by filter '"+
                    filter+"' in filter list '"+domainFilter+"'");
        }
        
        
        return passes;
    }
}
