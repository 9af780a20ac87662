package com.bravelin.whd.util;

import com.bravelin.util.MDSInQualifier;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

/**
 * Each method here returns a list of qualifiers meant to be combined with AND, as
 * faqsFilteredForUserAndSubscriber does by wrapping them in an ERXAndQualifier.
 */
public class FaqFilterUtils {
    /**
     * Returns an NSArray of EOQualifiers containing qualifiers that should
     * be used when searching for FAQ's regardless of who is performing the
     * search.  Most notably, this method will select only FAQs for the
     * subscriber specified.  It will also exclude any deleted FAQs.
     * @param aSubscriber the subscriber that the FAQs must be associated with
     * @return an NSArray of EOQualifiers for filtering FAQ records
     */
    public static NSMutableArray<EOQualifier> basicQualifiersForSearch(Subscriber aSubscriber) {
        // A new array is built on every call, so callers can append their own qualifiers without
        // changing the lists other callers receive.
        NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<EOQualifier>();

        // Select only FAQ's for the subscriber in question.
        qualifiers.addObject(ERXQ.equals("subscriberId", aSubscriber.id()));

        // Do not return deleted FAQ's.
        qualifiers.addObject(ERXQ.or(new EOQualifier[] { ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0)) }));

        return qualifiers;
    }

    /**
     * Returns an NSArray of EOQualifiers for filtering FAQs searched by techs.
     * Currently these are the same as the basic search qualifiers.
     * 
     * @param aSubscriber The subscriber that the FAQs must be associated with
     * @return an NSArray of EOQualifiers for filtering FAQ records for techs.
     */
    public static NSMutableArray<EOQualifier> basicQualifiersForTechSearch(Subscriber aSubscriber) {
        // This is the basic list itself, so anything added here applies to techs and to clients,
        // since the client list is built on top of it.
        NSMutableArray<EOQualifier> qualifiers = basicQualifiersForSearch(aSubscriber);

        return qualifiers;
    }

    /**
     * Returns an NSArray of EOQualifers that filter FAQs to show only those
     * approved, not private, [not] expired, and
     * associated with problem types that are shown to clients.
     * 
     * @param aSubscriber The subscriber that the FAQs must be associated with
     * @return an NSArray of client restriction related EOQualifiers for filtering
     * 			FAQ records.
     */
    public static NSMutableArray<EOQualifier> basicQualifiersForClientSearch(Subscriber aSubscriber) {
        // The client list is a superset of the tech list; every rule added below only narrows the
        // results further.
        NSMutableArray<EOQualifier> qualifiers = basicQualifiersForTechSearch(aSubscriber);

        // Only return FAQs that are approved.
        qualifiers.addObject(ERXQ.equals("approved", new Integer(1)));

        // Only return FAQs that are not expired.
        EOQualifier expirationQualifier = ERXQ.or(
        	new EOQualifier[] {
        		ERXQ.greaterThan("expirationDate", new NSTimestamp()),
        		ERXQ.isNull("expirationDate")
        	});
        qualifiers.addObject(expirationQualifier);

        // Only return FAQs that are NOT marked as private.
        qualifiers.addObject(ERXQ.or(new EOQualifier[] { ERXQ.equals("isPrivate", new Integer(0)), ERXQ.isNull("isPrivate") }));

        // Only return FAQs that have a problemtype that is shown to clients.
        qualifiers.addObject(ERXQ.equals("problemtype.showClient", new Integer(1)));

        return qualifiers;
    }

    /**
     * Filters the given array of FAQ objects to include only those that are accessible
     * to the given helpdesk user and subscriber, and returns the filtered array.  This
     * method presumes that the caller has already established a relationship between the
     * helpdesk user and the subscriber.
     *
     * @param faqs the NSArray of FAQ to be filtered
     * @param user the helpdesk user whose FAQ should be returned
     * @param subscriber the subscriber of the FAQ
     * @return the filtered array of FAQs as above
     */
    public static NSArray<FAQ> faqsFilteredForUserAndSubscriber(NSArray<FAQ> faqs, HelpdeskUser user, Subscriber subscriber) {
    	// ERXQ.filter removes non-matching objects from the mutable array in place, so work on a
    	// copy and leave the caller's array untouched.
    	NSMutableArray<FAQ> filteredFaqs = faqs.mutableClone();
    	
    	// With no user, only FAQs carrying no company, location or department restriction on the
    	// FAQ or on its problem type are returned.
    	if (user == null) {
    		// Apply the same restrictions that would be applied to a general
    		// client user (i.e. fetches all FAQs for the subscriber based on
    		// the client qualifiers) but without any user restrictions.  This
    		// is for a general user and not a specific client user, so only
    		// FAQs without company / location / department restrictions pass.
    		ERXQ.filter(filteredFaqs, ERXQ.and(
                                            new EOQualifier[] {
                                              new ERXAndQualifier(FaqFilterUtils.basicQualifiersForClientSearch(subscriber)),
                                              ERXQ.equals("problemtype.specificLocations", new Integer(0)),
                                              ERXQ.equals("problemtype.specificDepartments", new Integer(0)),
                                              ERXQ.equals("specificCompanies", new Integer(0)),
                                              ERXQ.equals("specificLocations", new Integer(0)),
                                              ERXQ.equals("specificDepartments", new Integer(0))
                                              }
                                            )
    						);
    	} else if (user.isClientUser()) {
    		// Apply the same restrictions that would be applied to a general
    		// client user (i.e. fetches all FAQs for the subscriber based on
    		// the client qualifiers) but applying the location / department
    		// restrictions based on the user's location and department as
    		// specified.
    		Client aClient = (Client)user;

    		// Each filter below narrows the remaining set, and all of them must hold. Their order
    		// changes the work done but not the result.
    		ERXQ.filter(filteredFaqs, new ERXAndQualifier(FaqFilterUtils.basicQualifiersForClientSearch(user.subscriber())));

    		// Company restrictions apply only when the preference enables companies and the client
    		// has a company. Otherwise company-restricted FAQs are not excluded on that basis.
    		if (aClient.preference().useCompaniesBoolean() && aClient.company() != null) {
                ERXQ.filter(filteredFaqs, ERXQ.or(
                                            new EOQualifier[] {
                                                new MDSInQualifier("companies", new NSArray(aClient.company())),
                                                ERXQ.equals("specificCompanies", new Integer(0))
                                               }
                                            )
                					);
            }
    		
    		// An FAQ passes if one of its locations is among the client's locations, or if it is
    		// not location specific. Departments below follow the same rule.
    		ERXQ.filter(filteredFaqs, ERXQ.or(
                                        new EOQualifier[] {
                                          new MDSInQualifier("locations", aClient.locations()),
                                          ERXQ.equals("specificLocations", new Integer(0))
                                          }
                                        )
                            );

    		ERXQ.filter(filteredFaqs, ERXQ.or(
                                        new EOQualifier[] {
                                            new MDSInQualifier("departments", aClient.departments()),
                                            ERXQ.equals("specificDepartments", new Integer(0))
                                            }
                                        )
    						);

            // also must apply restrictions based on problem type
            ERXQ.filter(filteredFaqs, ERXQ.and(new EOQualifier[] {
                ERXQ.or(new EOQualifier[] {
                      new MDSInQualifier("problemtype.locations", aClient.locations()),
                      ERXQ.equals("problemtype.specificLocations", new Integer(0))
                      }),
                ERXQ.or(new EOQualifier[] {
                      new MDSInQualifier("problemtype.departments", aClient.departments()),
                      ERXQ.equals("problemtype.specificDepartments", new Integer(0))
                      })
                }));
    	} else {
    		// Assume tech or admin user
    		Tech tech = (Tech)user;
    		// Admins skip the tech group limit and see every undeleted FAQ of the subscriber.
    		if (tech.isAdmin()) {
    			// Admins can see any FAQ they want
    			ERXQ.filter(filteredFaqs, new ERXAndQualifier(FaqFilterUtils.basicQualifiersForSearch(subscriber)));
    		} else {
    	    	// Apply standard restrictions except for those related to client restrictions		
    			ERXQ.filter(filteredFaqs, new ERXAndQualifier(FaqFilterUtils.basicQualifiersForTechSearch(subscriber)));

                // apply tech group filtering only if it's set for this tech
    			if (tech.techGroupLimitBoolean()) {
    				// All of the techs tech groups
    				NSArray<TechGroup> currentTechGroups = tech.techGroups();
    				// narrow down the set of FAQ filtereds by tech group
    				NSMutableArray<FAQ> filteredFaqsMatchingTechGroups = new NSMutableArray<FAQ>(); 
    				// An FAQ with no tech groups is visible to every limited tech. Otherwise the
    				// tech needs at least one group in common with it.
    				for (FAQ aFaq: filteredFaqs) {
    					// tech groups of an FAQ
    					NSArray<TechGroup> faqTechGroups = aFaq.techGroups();
    					if (MDSUtils.isEmptyOrNullArray(faqTechGroups)) {
    						// no tech group means applicable to all techs
    						filteredFaqsMatchingTechGroups.addObject(aFaq);
    					} else {
    						// FAQ applicable to this tech if they have a tech group in common
    						if (MDSUtils.eoArrayByIntersectingEOArrays(currentTechGroups, faqTechGroups).count() > 0) {
    							filteredFaqsMatchingTechGroups.addObject(aFaq);
    						}
    					}
    				}
    				// The method returns the narrowed array, not the copy made at the start.
    				filteredFaqs = filteredFaqsMatchingTechGroups;
    			}
    		}
    	}

		return filteredFaqs;
    }
    
    /**
     * Performs a more accurate check for whether or no one specific faq is available to a HelpdeskUser
     * @param faq 		The faq being checked
     * @param aUser 	The HelpdeskUser that wants to view this Faq
     * @return			True if the user can see the Faq, false if not
     */
    public static boolean isFaqVisibleToUser(FAQ faq, HelpdeskUser aUser) {
    	// aUser must not be null here, because its subscriber is read before filtering. The FAQ is
    	// visible exactly when the one-element array survives the filters.
    	NSArray<FAQ> viewableFaqs = faqsFilteredForUserAndSubscriber(new NSArray<FAQ>(faq), aUser, aUser.subscriber());
    	return (viewableFaqs.count() > 0);
    }
    
}
