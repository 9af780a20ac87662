package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXObjectStoreCoordinator;
import er.extensions.eof.ERXQ;

/**
 * ticket-badge-type	Possible Values:
 *      MY_NEW_TICKETS	1
 *      MY_UPDATED_TICKETS	2
 *      MY_REASSIGNED_TICKETS	3
 *      MY_NEW_AND_REASSIGNED_TICKETS	5
 *      MY_NEW_UPDATED_AND_REASSIGNED_TICKETS	6
 *      GROUP_NEW_TICKETS	7
 *      GROUP_UPDATED_TICKETS	8
 *      GROUP_REASSIGNED_TICKETS	9
 *      GROUP_NEW_AND_REASSIGNED_TICKETS	10
 *      GROUP_NEW_UPDATED_AND_REASSIGNED_TICKETS	11
 */
public enum TicketBadgeType {
    /**
     * Id 0 is not a stored badge type. badgeTypeForId also maps unknown ids here, and badgeCount
     * returns -1 for it. Id 4 is unused, so badgeTypeForId(4) gives UNRECOGNIZED.
     */
    UNRECOGNIZED(0),
    MY_NEW_TICKETS(1),
    MY_UPDATED_TICKETS(2),
    MY_REASSIGNED_TICKETS(3),
    MY_NEW_AND_REASSIGNED_TICKETS(5),
    MY_NEW_UPDATED_AND_REASSIGNED_TICKETS(6),
    GROUP_NEW_TICKETS(7),
    GROUP_UPDATED_TICKETS(8),
    GROUP_REASSIGNED_TICKETS(9),
    GROUP_NEW_AND_REASSIGNED_TICKETS(10),
    GROUP_NEW_UPDATED_AND_REASSIGNED_TICKETS(11);

    private final int id;
    TicketBadgeType(int id) { this.id = id; }
    public int id() { return id; }

    /**
     *
     * @param id int
     * @return TicketBadgeType or UNRECOGNIZED if no match found
     */
    public static TicketBadgeType badgeTypeForId(int id) {
        // Linear scan over values(). The default stays UNRECOGNIZED when nothing matches, so
        // callers never get null.
        TicketBadgeType badgeType = UNRECOGNIZED;
        for (TicketBadgeType aBadgeType : values()) {
            if (aBadgeType.id() == id) {
                badgeType = aBadgeType;
                break;
            }
        } // end for
        return badgeType;
    } // end badgeTypeForId


    /* ********* Fetch Sessions/Caching of Fetched Objects ***********/

    /**
     * The purpose of this class is to cache the results of the ticket fetches
     * when making multiple badgeCount() calls within the same session.
     */
    public static class FetchSession {
        /**
         * One session is bound to one editing context and one tech. Each list is fetched at most
         * once, and an empty result is cached too, since only null means not fetched. Results are
         * never refreshed, so a new session is needed to see later changes.
         */
        private EOEditingContext ec;

        // null indicates not yet searched/fetched
        private NSArray<?> myNewOrUpdatedTickets = null;
        private NSArray<?> myReassignedTickets = null;
        private NSArray<?> myNewUpdatedOrReassignedTickets = null;

        // null indicates not yet searched/fetched
        private NSArray<?> groupNewOrUpdatedTickets = null;
        private NSArray<?> groupReassignedTickets = null;
        private NSArray<?> groupNewUpdatedOrReassignedTickets = null;

        private Tech tech;

        /**
         * 0 means no limit to EOF. A positive limit caps each fetched array and so every count
         * taken from it. With a limit of 50 and 80 matching tickets the badge shows at most 50,
         * and the new/updated split is made from those 50 only.
         */
        private int fetchLimit = 0;

        private EOQualifier listFilterStatusTypesQual;
        private NSMutableArray<EOQualifier> basicQualifiersForTechSearch;
        private EOQualifier _groupTicketsQualifier;



        /**
         * Private constructor, as we don't want just any random object
         * creating these.
         *
         * @param ec
         * @param tech
         */
        private FetchSession(EOEditingContext ec, Tech tech) {
            this.ec = ec;
            // Fetches run in ec, so the tech is taken into ec before it is used in the clientTech
            // qualifiers.
            this.tech = MDSUtils.localInstanceOfObject(ec, tech);

            // a null preference leaves the fetch limit at 0 (unlimited)
            Number fetchLimit = tech.preference().maxFetchResults();
            if (fetchLimit != null) {
                this.fetchLimit = fetchLimit.intValue();
            }
        }

        public EOEditingContext ec() { return ec; }

        /**
         * @return the tickets assigned directly to the tech which are flagged as new or updated.
         */
        public NSArray<?> myNewOrUpdatedTickets() {
            if (myNewOrUpdatedTickets == null) {
                // Only updatedFlag = 1 is checked in the database. New versus updated is told
                // apart afterwards by updateFlagType, so MY_NEW_TICKETS and MY_UPDATED_TICKETS
                // share this one fetch.
                EOQualifier qual = qualifierForNewOrUpdatedTickets(
                        new EOAndQualifier(basicQualifiersForTechSearch()));
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                myNewOrUpdatedTickets = tickets;
            } // end if cached array not fetched

            return myNewOrUpdatedTickets;
        } // end myNewOrUpdatedTickets


        /**
         * @return the tickets assigned directly to the tech which are flagged as reassigned.
         */
        public NSArray<?> myReassignedTickets() {
            if (myReassignedTickets == null) {
                // updatedFlag = 3 is matched in the query itself, so this count needs no
                // post-fetch filter.
                EOQualifier qual = qualifierForReassignedTickets(
                        new EOAndQualifier(basicQualifiersForTechSearch()));
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                myReassignedTickets = tickets;
            } // end if cached array not fetched

            return myReassignedTickets;
        } // end myReassignedTickets


        public NSArray<?> myNewUpdatedOrReassignedTickets() {
            if (myNewUpdatedOrReassignedTickets == null) {
                // Any non-null, non-zero updatedFlag. MY_NEW_AND_REASSIGNED_TICKETS narrows this
                // list in memory, while MY_NEW_UPDATED_AND_REASSIGNED_TICKETS counts it whole.
                EOQualifier qual = qualifierForNewUpdatedOrReassignedTickets(
                        new EOAndQualifier(basicQualifiersForTechSearch()));
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                myNewUpdatedOrReassignedTickets = tickets;
            } // end if cached array not fetched

            return myNewUpdatedOrReassignedTickets;
        } // end myNewUpdatedOrReassignedTickets



        /* ********* tickets in tech's Group **********/

        public NSArray<?> groupNewOrUpdatedTickets() {
            if (groupNewOrUpdatedTickets == null) {
                // Same split as the tech's own lists, but over the group qualifier, which also
                // takes in tickets assigned to the tech.
                EOQualifier qual = qualifierForNewOrUpdatedTickets(groupTicketsQualifier());
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                groupNewOrUpdatedTickets = tickets;
            } // end if cached array not fetched

            return groupNewOrUpdatedTickets;
        } // end groupNewOrUpdatedTickets


        public NSArray<?> groupReassignedTickets() {
            if (groupReassignedTickets == null) {
                EOQualifier qual = qualifierForReassignedTickets(groupTicketsQualifier());
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                groupReassignedTickets = tickets;
            } // end if cached array not fetched

            return groupReassignedTickets;
        } // end groupReassignedTickets


        public NSArray<?> groupNewUpdatedOrReassignedTickets() {
            if (groupNewUpdatedOrReassignedTickets == null) {
                EOQualifier qual = qualifierForNewUpdatedOrReassignedTickets(groupTicketsQualifier());
                EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", qual, null);
                fetchSpec.setFetchLimit(fetchLimit);
                NSArray<?> tickets = ec.objectsWithFetchSpecification(fetchSpec);

                groupNewUpdatedOrReassignedTickets = tickets;
            } // end if cached array not fetched

            return groupNewUpdatedOrReassignedTickets;
        } // end groupNewUpdatedOrReassignedTickets



        /********************** Qualifiers - tickets assigned to tech ************/

        /**
         * ALIAS :: job_ticket.deleted is NULL or job_ticket.deleted = 0
         */
        private EOQualifier notDeletedQual() {
            // Both NULL and 0 count as not deleted; matching only 0 would drop rows where deleted
            // was never set.
            return ERXQ.or(new EOQualifier[] {
                    ERXQ.isNull("deleted"), ERXQ.equals("deleted", Integer.valueOf(0))
            }); // end OR
        } // end notDeletedQual


        /**
         * Restricts tickets to the status types returned by the "ListFilterTypes"
         * fetch specification for the tech's subscriber.
         *
         * @return cached qualifier on statustype
         */
        private EOQualifier listFilterStatusTypesQual() {
            // Fetched once per session with the subscriber id bound; the tech and group searches
            // both reuse it.
            if (listFilterStatusTypesQual == null) {
                // fetch the StatusTypes allowed in the ticket list
                NSArray<StatusType> statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                        ec,
                        StatusType.class,
                        "ListFilterTypes",
                        new NSDictionary(tech.subscriber().id(), "subscriberId")
                );

                listFilterStatusTypesQual = ERXQ.in("statustype", statusTypes);
            } // end if not fetched

            return this.listFilterStatusTypesQual;
        } // end listFilterStatusTypesQual




        /**
         * Clauses shared by all searches for tickets assigned to the tech:
         * not deleted, clientTech is the tech, and statustype in the list filter types.
         */
        private NSMutableArray<EOQualifier> basicQualifiersForTechSearch() {
            // The cached array itself is returned, and each caller wraps it in a new
            // EOAndQualifier. Adding to it would change every later tech search in this session.
            if (basicQualifiersForTechSearch == null) {
                NSMutableArray<EOQualifier> qualifierArray = new NSMutableArray<EOQualifier>();

                // job_ticket.deleted is NULL or job_ticket.deleted = 0
                qualifierArray.addObject(notDeletedQual());

                // tickets.clienttech = ?
                qualifierArray.addObject(ERXQ.equals("clientTech", tech));

                // job_ticket.statustype in the list filter types
                qualifierArray.addObject(listFilterStatusTypesQual());

                basicQualifiersForTechSearch = qualifierArray;
            } // end if not cached

            return basicQualifiersForTechSearch;
        } // end basicQualifiersForTechSearch()



        /* **********************Qualifiers - tickets assigned to tech's GROUP ************/

        /**
         * All non-deleted tickets with a list filter status type which either match the
         * tech's group levels or problem types (and the tech's locations and departments,
         * if any are set), or are assigned to the tech.
         */
        private EOQualifier groupTicketsQualifier() {
            if (_groupTicketsQualifier == null) {
                NSMutableArray<EOQualifier> essentials = new NSMutableArray();
                NSMutableArray<EOQualifier> basics = new NSMutableArray();

                // job_ticket.statustype in the list filter types
                basics.add(listFilterStatusTypesQual());

                // job_ticket.deleted is NULL or job_ticket.deleted = 0
                basics.add(notDeletedQual());

                // A ticket matches on either group level list (with or without location) or on
                // problem type. This is the first AND term of the essentials.
                essentials.add(ERXQ.or(new EOQualifier[] {
                        ERXQ.or(new EOQualifier[] {
                               ERXQ.in("techGroupLevel", tech.techGroupLevelsForQuery()),
                               ERXQ.in("techGroupLevel", tech.techGroupLevelsIgnoringLocation())
                        }),
                        ERXQ.in("problemtype", tech.problemtypes())
                }));

                // job_ticket.location IN (<Tech.locations>)
                if (tech.locations().count() > 0) {
                    // Location and department terms are added only when the tech has values, so an
                    // empty list leaves that dimension unrestricted rather than matching nothing.
                    MDSUtils.addOrQualifierUsingArrayAndAttribute(essentials, tech.locations(), "location");
                } // end if tech has location values

                // job_ticket.department IN (<tech.departments>)
                if (tech.departments().count() > 0) {
                    MDSUtils.addOrQualifierUsingArrayAndAttribute(essentials, tech.departments(), "department");
                } // end if tech has department values

                // put the OR clause inside the AND block.
                EOQualifier basicsQualifier = ERXQ.and(basics);
                EOQualifier essentialsQualifier = ERXQ.and(essentials);
                // Essentials are ORed with clientTech = tech, so tickets assigned to the tech
                // count in group badges even outside its group levels, locations or departments.
                _groupTicketsQualifier = ERXQ.and(new EOQualifier[] {
                        basicsQualifier,
                        ERXQ.or(new EOQualifier[] {
                                essentialsQualifier,
                                ERXQ.equals("clientTech", tech)
                        })
                }); // end AND
            } // end if not yet fetched

            return _groupTicketsQualifier;
        } // end groupTicketsQualifier()



        /* ********************** Qualifiers - update flag restricted  ************/

        private EOQualifier qualifierForNewOrUpdatedTickets(EOQualifier baseQualifier) {
            return ERXQ.and(new EOQualifier[] {
                    baseQualifier,
                    ERXQ.equals("updatedFlag", Integer.valueOf(1))
            });
        } // end qualifierForNewOrUpdatedTickets()


        /**
         * @return baseQual, ANDed to (job_ticket.updatedFlag IS NOT NULL) AND (job_ticket.updatedFlag IS NOT 0) 
         */
        private EOQualifier qualifierForNewUpdatedOrReassignedTickets(EOQualifier baseQualifier) {
            // NOT (updatedFlag IS NULL OR updatedFlag = 0) matches 1, 3 and any other non-zero
            // value.
            return ERXQ.and(new EOQualifier[] {
                    baseQualifier,
                    ERXQ.not(ERXQ.isNull("updatedFlag").or(
                            ERXQ.equals("updatedFlag", Integer.valueOf(0))
                    )) // end OR nested below NOT
            }); // end AND
        } // end qualifierForNewUpdatedOrReassignedTickets()


        /**
         * @return baseQualifier AND'd to (job_ticket.updatedFlag IS 3)
         */
        private EOQualifier qualifierForReassignedTickets(EOQualifier baseQualifier) {
            return ERXQ.and(new EOQualifier[] {
                    baseQualifier,
                    ERXQ.equals("updatedFlag", Integer.valueOf(3))
            }); // end AND
        } // end qualifierForReassignedTickets()
    } // end class FetchSession




    /**
     * Pass the same session to badgeCount for several badge types so each fetch runs only once.
     */
    public static FetchSession newFetchSessionForTech(EOEditingContext ec, Tech tech) {
        return new FetchSession(ec, tech);
    } // end newFetchSessionForTech






    /**
     * Counts one badge with a session of its own, so nothing is shared between calls. aUser must
     * be a Tech, or the cast throws ClassCastException.
     */
    public int badgeCountForUser(HelpdeskUser aUser) {
        int badgeCount = 0;
        // A separate coordinator and context per call. Locks are taken coordinator first, then
        // context, and released in reverse in the finally blocks. The coordinator is disposed even
        // if the count throws.
        EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
        osc.lock();
        try {
            EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "UpdatedTicketsEc");
            ec.lock();
            try {
                badgeCount = badgeCount(new FetchSession(ec, (Tech)aUser));
            } finally {
                ec.unlock();
            } // end ec lock() try/finally
        } finally {
            osc.unlock();
            osc.dispose();
        } // end try/finally

        return badgeCount;
    } // end badgeCountForUser








    /* ********** Post-fetch qualifiers ************/

    private static EOQualifier postFetchQualifierForNewTickets() {
        // These filter already-fetched objects in memory on updateFlagType, not in the database.
        return ERXQ.equals("updateFlagType", Integer.valueOf(2));
    } // end postFetchQualifierForNewTickets

    private static EOQualifier postFetchQualifierForUpdatedTickets() {
        return ERXQ.equals("updateFlagType", Integer.valueOf(1));
    } // end postFetchQualifierForUpdatedTickets


    private static EOQualifier postFetchQualifierForNewOrReassignedTickets() {
        return ERXQ.hasValues("updateFlagType", new NSArray(
                    Integer.valueOf(2),   // new status
                    Integer.valueOf(3) )); // reassigned status
    } // end postFetchQualifierForNewOrReassignedTickets






    /**
     * Returns -1 for UNRECOGNIZED and a count of 0 or more otherwise. Each type reads one cached
     * list from fetchSession, so types sharing a list fetch it once per session.
     */
    public int badgeCount(FetchSession fetchSession) {
        int badgeCount = 0;

        // Tech's own tickets
        if (UNRECOGNIZED.equals(this)) {
            badgeCount = -1;

        } else if (MY_NEW_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.myNewOrUpdatedTickets(),
                    postFetchQualifierForNewTickets()
            ).count();

        } else if (MY_UPDATED_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.myNewOrUpdatedTickets(),
                    postFetchQualifierForUpdatedTickets()
            ).count();

        } else if (MY_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = fetchSession.myReassignedTickets().count();

        } else if (MY_NEW_AND_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.myNewUpdatedOrReassignedTickets(),
                    postFetchQualifierForNewOrReassignedTickets()
            ).count();

        } else if (MY_NEW_UPDATED_AND_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = fetchSession.myNewUpdatedOrReassignedTickets().count();


        // Tech's group tickets
        } else if (GROUP_NEW_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.groupNewOrUpdatedTickets(),
                    postFetchQualifierForNewTickets()
            ).count();

        } else if (GROUP_UPDATED_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.groupNewOrUpdatedTickets(),
                    postFetchQualifierForUpdatedTickets()
            ).count();

        } else if (GROUP_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = fetchSession.groupReassignedTickets().count();

        } else if (GROUP_NEW_AND_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = EOQualifier.filteredArrayWithQualifier(
                    fetchSession.groupNewUpdatedOrReassignedTickets(),
                    postFetchQualifierForNewOrReassignedTickets()
            ).count();

        } else if (GROUP_NEW_UPDATED_AND_REASSIGNED_TICKETS.equals(this)) {
            badgeCount = fetchSession.groupNewUpdatedOrReassignedTickets().count();
        } // end if ticketBadgeType



        return badgeCount;
    } // end badgeCount()

} // end TicketBadgeType
