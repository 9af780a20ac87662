/*
 * Runs a technician admin page that shows either a list of techs or a detail view for one,
 * switched through setListVisible. Rendering fills the list when it is empty and builds a
 * ListPanel once. The actions select a tech, start a new one after a license check, return to the
 * list with a refresh, filter the list, or log a tech out.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ClientType;
import com.bravelin.whd.Department;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

public class Technicians extends ListComponent
{
    public ListPanel listPanel = null;
    public Tech aTechnician, aTechnicianToEdit;
    public Department aDepartment;
    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;
    public TechGroupLevel aTechGroupLevel;
    public DepartmentGroup aDepartmentGroup;
    public ClientType aClientType;

    public Technicians(WOContext context)
    {
        super(context);

        setListVisible(true);
    }

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    public void appendToResponse(WOResponse res, WOContext context)
    {
        if (listVisible())
        {
            // The list is refetched only when the display group holds no objects, so an empty
            // result is fetched again on every render.
            if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) refreshList();
            // The panel is built once and kept for this component, so it keeps the tech and
            // display group it was given at first render.
            if (listPanel == null)
            {
                listPanel = new ListPanel("TechnicianList", currentTech(), listDG(), (Session)session());

            }
        }

        rowColorGenerator.setStartRowShaded(false);
        super.appendToResponse(res, context);
    }

    public void refreshList()
    {
        ((Session)session()).sessionManager().removeOldLingeringSessionsForSubscriber(subscriber);
        buildList("Tech", "Technicians", 25);
        rowColorGenerator.setStartRowShaded(false);
    }

    private NSArray _clientTypes = null;

    public NSArray clientTypes()
    {
        // The fetch is cached for the life of this component, so client types added later are not
        // seen here.
        if (_clientTypes == null)
        {
            _clientTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ClientType", "Techs", null);
        }
        return _clientTypes;
    }

    public WOComponent editTechnician()
    {
        listDG().setSelectedObject(aTechnician);
        setListVisible(false);
        // The selected tech opens in the detail view with edit mode off.
        setEditMode(false);
        return null;
    }

    public WOComponent newTech()
    {
        Session session = (Session)session();

        // The limit applies only to limited sessions with no concurrent-tech allowance; for
        // example, with a named-tech limit of 5 and 5 active named techs, the error is shown and
        // the list stays visible.
        if (session.limited() && session.maxConcurrentTechs() == 0)
        {
            NSDictionary<String, Number> subscriberIdBindings = new NSDictionary(subscriber.id(), "subscriberId");
            NSArray<Tech> namedTechArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), Tech.class, "ActiveNamedTechnicians", subscriberIdBindings);
            if (namedTechArray.count() >= session.maxNamedTechs())
            {
                dialogMessageObject().displayErrorMessage("You have reached the number of active tech accounts permitted by your license. For upgrade options, please contact sales@vendor.example.");
                return null;
            }
        }

        // Clearing the selection means the detail view opens with no existing tech.
        listDG().setSelectedObject(null);
        setListVisible(false);

        return null;
    }

    public WOComponent hideDetail()
    {
        setListVisible(true);
        refreshList();
        return null;
    }

    public WOComponent filterTechs()
    {
        refreshList();
        // The refresh comes first, so the filter runs on the newly fetched objects.
        listDG().qualifyDisplayGroup();

        return null;
    }

    public boolean techIsLoggedIn()
    {
        return ((Session)session()).sessionManager().hasActiveSession(aTechnician);
    }

    public WOActionResults logOutTech()
    {
        Session session = (Session)session();
        session.sessionManager().logOffSessionsForTech(aTechnician, session.currentTech());
        // If the logged-out tech is the current user, the logout page is returned because their
        // own session was ended.
        if (MDSUtils.eoEqualsEo(currentTech(), aTechnician))
        {
            return pageWithName(LogoutPage.class);
        }

        return null;
    }
}
