/*
 * Ticket search whose query is always a Qualifier object built from conditions and held in the
 * builder's own editing context, so edits can be saved or reverted without touching the main
 * context. Each render drops the cached qualifier, sorted query list and descriptor, resets the
 * builder when the selected query has no subscriber, and copies the qualifier's name and shared
 * flag into the form fields. qualifier() picks the selected saved query, a clone of it, the
 * session's last-viewed qualifier, or a new one, and the chosen object is then used by searches
 * and saveQuery. resetQualifierBuilder undoes all of this and clears the session copy.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.QualifierCondition;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.TicketConditionDescriptor;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class TicketQualifierBuilder extends TicketSearch {

    public TicketQualifierBuilder(WOContext context) {
        super(context);
    }

    protected Session _session = (Session) session();

    public void appendToResponse(WOResponse response, WOContext context) {
        // Clearing the caches makes qualifier() and the sorted list follow a selectedQuery that
        // may have changed since the last request.
        _qualifier = null;
        _sortedQualifiers = null;
        _conditionDescriptor = null;
        Qualifier selectedQualifier = (Qualifier) selectedQuery;
        // A selected query with no subscriber is not used; the builder is reset to a fresh state
        // instead.
        if (selectedQualifier != null && selectedQualifier.subscriber() == null) {
            resetQualifierBuilder();
        }
        if (qualifier() != null) {
            queryName = qualifier().name();
            allTechs = qualifier().shared();
        }
        super.appendToResponse(response, context);
    }

    public boolean synchronizesVariablesWithBindings() {
        // True makes fields such as selectedQuery, queryName and allTechs sync automatically with
        // the parent's bindings.
        return true;
    }

    private EOEditingContext _ecCache;

    /**
     * Created lazily and kept for the life of the component, so unsaved condition edits survive
     * across requests until saved or reverted.
     */
    public EOEditingContext ticketQualifierBuilderEc() {
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("ticketQualifierBuilderEc");
        }
        return _ecCache;
    }

    /**
     * Routes savedQueryEc to the builder's context, so saved queries and the qualifier being
     * edited share one context.
     */
    protected EOEditingContext savedQueryEc() {
        return ticketQualifierBuilderEc();
    }

    private NSMutableArray<Qualifier> _sortedQualifiers = null;

    /**
     * Cached per render. Sorted by isShared descending, then by name ignoring case, so "alpha"
     * comes before "Beta" when both have the same isShared value.
     */
    public NSMutableArray<Qualifier> sortedQueries() {
        if (_sortedQualifiers == null) {
            _sortedQualifiers = queryDG.displayedObjects().mutableClone();
            NSArray<EOSortOrdering> sortOrderings = new NSArray(new EOSortOrdering[]{
                        new EOSortOrdering("isShared", EOSortOrdering.CompareDescending),
                        new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending)
                    });
            EOSortOrdering.sortArrayUsingKeyOrderArray(_sortedQualifiers, sortOrderings);
        }
        return _sortedQualifiers;
    }

    public boolean savedQueriesExist() {
        return !MDSUtils.isEmptyOrNullArray(queryDG.displayedObjects());
    }
    public Qualifier _qualifier;

    public Qualifier qualifier() {
        if (_qualifier == null) {
            if (selectedQuery != null) {
                // Admins and the query's creator edit the saved query itself; any other tech gets
                // a clone with copied conditions, so their changes cannot alter someone else's
                // saved query.
                if (currentTech().isAdmin() || currentTechCreatedQualifier((Qualifier) selectedQuery)) {
                    _qualifier = (Qualifier) selectedQuery;
                } else {
                    _qualifier = QualifierHelper.createQualifierWithClonedConditions((Qualifier) selectedQuery);
                }
            } else {
                // With no selection, the session's last-viewed qualifier is reused so the search
                // being built lasts across pages.
                _qualifier = ((Session) session()).lastViewedTicketSearchQualifier();
                if (_qualifier == null) {
                    // A new qualifier gets one empty AND condition at display index 0, linked both
                    // ways, so the builder always has a row to show.
                    _qualifier = new Qualifier();
                    _qualifier.setType(Qualifier.TICKET_TYPE);
                    // The creator is the local copy of the current tech in the builder's context,
                    // so the relationship and the qualifier live in the same context.
                    _qualifier.setTechCreator(MDSUtils.localInstanceOfObject(ticketQualifierBuilderEc(), currentTech()));
                    final QualifierCondition defaultAndCondition = new QualifierCondition();
                    defaultAndCondition.setDisplayIndex(0);
                    _qualifier.addToAndConditions(defaultAndCondition);
                    defaultAndCondition.setAndQualifier(_qualifier);
                    ((Session) session()).setLastViewedTicketSearchQualifier(_qualifier);
                }
            }
        }

        return _qualifier;
    }

    private ConditionDescriptor _conditionDescriptor;

    public ConditionDescriptor conditionDescriptor() {
        if (_conditionDescriptor == null) {
            // Built with the builder's context so condition choices come from the same context as
            // the qualifier.
            _conditionDescriptor = new TicketConditionDescriptor(ticketQualifierBuilderEc(), (Session) session(), translationDict());
        }
        return _conditionDescriptor;
    }

    // OVERRIDDEN: THIS COMPONENT ALWAYS USES THE QUALIFIER BUILDER SEARCH
    protected boolean usingQueryBuilderSearch() {
        return true;
    }

    private boolean currentTechCreatedQualifier(Qualifier qualifier) {
        Tech creator = qualifier.techCreator();
        // A qualifier with no creator counts as created by any tech, so it is edited directly
        // instead of cloned.
        return creator == null || MDSUtils.eoEqualsEo(creator, currentTech());
    }

    public NSArray<JobTicket> queryTicketsByType(int queryType) {
        Qualifier qualifier = qualifier();

        // queryType is not used; every query is the current qualifier, checked against the current
        // tech and run in the main context.
        return findTicketsMatchingQualifierFilteredForTech(qualifier, currentTech(), conditionDescriptor(), ec());
    }

    public WOComponent saveQuery() {
        // Without a name nothing is saved.
        if (queryName == null) {
            return null;
        }
        Qualifier qualifier = qualifier();
        QualifierHelper.insertQualifer(qualifier, ticketQualifierBuilderEc(), this.subscriber, this.currentTech());
        qualifier.setShared(allTechs);
        qualifier.setName(queryName);
        ticketQualifierBuilderEc().saveChanges();
        // Refaulting after the save makes objects in the builder's context reload from the store
        // on their next access.
        ticketQualifierBuilderEc().refaultAllObjects();
        selectedQuery = qualifier;
        queryDG = null;
        return null;
    }

    public WOComponent resetQualifierBuilder() {
        // Reverting discards unsaved condition edits; dropping the cached and session qualifiers
        // makes the next qualifier() call build a new default.
        ticketQualifierBuilderEc().revert();
        _qualifier = null;
        ((Session) session()).setLastViewedTicketSearchQualifier(null);
        selectedQuery = null;
        queryName = null;
        allTechs = null;
        return null;
    }
}
