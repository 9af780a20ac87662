/*
 * A page component for editing one ReportGroup, whose selection, editing context, edit mode,
 * navigation and saving are all delegated to a DisplayGroupItemHandler that this component
 * creates. On the first render it sets the isFirstView binding to FALSE and builds a fresh
 * handler, with edit mode switched on only for a new group. A save first checks that the group has
 * a name and then lets the handler save. After a save or a delete, it clears the session's cached
 * report-group array and updates the subscriber's refresh flag so that other views reload. The
 * dialog message and the preference come from bindings, falling back to a new DialogMessage or the
 * session's preference.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ReportGroupEditor extends ERXComponent implements DisplayGroupItemHandler.DeletionProvider
{
    protected static Logger _logger = LoggerUtils.getLogger(ReportGroupEditor.class); 

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    private static boolean _USE_NESTED_EC = true;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _PREFERENCE_KEY = "preference";
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
    
    public ReportGroupEditor(WOContext context)
    {
        super(context);
    }

    /**
     * Returning false turns off automatic field-to-binding syncing, so bindings are only read and
     * written through valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    
    /**
     * First-view setup runs before rendering, so the template already sees the new handler and
     * edit mode. Writing FALSE back, when the parent binding is settable, stops later renders from
     * resetting again.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        if(_isFirstView()) {
            if(canSetValueForBinding(_IS_FIRST_VIEW_KEY)) setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            onFirstView();
        }
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * The handler calls this as the DeletionProvider. The delete is saved at once in the handler's
     * context, and the session array is nulled so the session no longer holds the deleted group.
     */
    public void deleteObject(Object object)
    {
        ReportGroup reportGroup = (ReportGroup)object;
        ec().deleteObject(reportGroup);
        MDSDatabaseUtils.saveChangesToDatabase(ec());
        ((Session)session())._reportGroupArray = null;
        RefreshFlagHandler.updateRefreshFlagForSubscriber(preference().subscriber(), false);
    }

    protected void onFirstView()
    {
        _onFirstView();
    }

    private EOEditingContext _ec = null;
    /**
     * Returns the handler's context, so deletes here act on the same objects the handler edits and
     * saves.
     */
    public EOEditingContext ec()
    {
        return displayGroupItemHandler().ec();
    }

    DialogMessage _dialogMessageObjectCache = null;

    private Preference _preference;
    
    public String selectedTabName;
    public int selectedTabIndex;
    public boolean isSubtabFirstView;
    public Report aReport;

    public TechGroup aTechGroup;
    public LocationGroup aLocationGroup;
    public DepartmentGroup aDepartmentGroup;
    
    /**
     * Resolved on the first call and cached: the parent's bound DialogMessage if there is one,
     * otherwise a new one attached to this component.
     */
    public DialogMessage dialogMessageObject()
    {
        if(_dialogMessageObjectCache==null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache==null) _dialogMessageObjectCache = new DialogMessage(this);
        }
        return _dialogMessageObjectCache;
    }

    /**
     * The bound preference wins; if none is bound, the session's preference is used and cached.
     */
    public Preference preference()
    {
        if(_preference==null) {
            _preference = (Preference)valueForBinding(_PREFERENCE_KEY);
            if(_preference==null) _preference = ((Session)session()).aPreference();
        }
        return _preference;
    }

    /**
     * If the name is missing, the error is shown and null is returned, which keeps the current
     * page. Otherwise the handler's save result becomes the next page and the session cache is
     * cleared.
     */
    public WOComponent saveAction()
    {
        _logger.debug("In ReportGroupEditor.saveAction()...");
        WOComponent nextPage = null;
        String requiredValuesMissingMessage = requiredValuesMissingMessage();
        if(requiredValuesMissingMessage==null) {
            nextPage = displayGroupItemHandler().save();
            ((Session)session())._reportGroupArray = null;
            RefreshFlagHandler.updateRefreshFlagForSubscriber(preference().subscriber(), false);
        } else {
            dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
        }
        return nextPage;
    }

    public ReportGroup reportGroup()
    {
        return (ReportGroup)displayGroupItemHandler().selectedObject();
    }

    private DisplayGroupItemHandler _itemHandler = null;
    /**
     * Built on first use from this component (passed twice) plus the static flags: nested editing
     * context true, saving only to the current context false.
     */
    public DisplayGroupItemHandler displayGroupItemHandler()
    {
        if(_itemHandler==null) {
            _itemHandler = new DisplayGroupItemHandler(this, this, _USE_NESTED_EC, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
        }
        return _itemHandler;
    }

    /**
     * Marks the subtab as first-viewed so it is treated as fresh for the item the handler moves
     * to.
     */
    public WOComponent nextItem()
    {
        isSubtabFirstView = true;
        return displayGroupItemHandler().nextItem();
    }

    public WOComponent prevItem()
    {
        isSubtabFirstView = true;
        return displayGroupItemHandler().prevItem();
    }
    
    /**
     * Tells the handler whether the group being cancelled has never been saved.
     */
    public WOComponent cancelAction()
    {
        return displayGroupItemHandler().cancel(reportGroup().isNew());
    }

    /**
     * Only the name is checked; a null or empty name yields the message, and anything else yields
     * null.
     */
    protected String requiredValuesMissingMessage()
    {
        String msg = null;
        if(MDSUtils.isEmptyOrNullString(reportGroup().name())) msg = "You must provide a name for the Report Group.";
        return msg;
    }

    public WOComponent altSaveAction()
    {
        return saveAction();
    }

    /**
     * Cancel runs only when saving left no error showing, and its page replaces the save result.
     * After a failed check, the error stays up and null is returned.
     */
    public WOComponent shiftSaveAction()
    {
        WOComponent nextPage = saveAction();
        if(!dialogMessageObject().isShowingErrorMessage()) {
            nextPage = cancelAction();
        }
        return nextPage;
    }

    public WOComponent altShiftSaveAction()
    {
        return shiftSaveAction();
    }

    public Boolean editMode()
    {
        return displayGroupItemHandler().editMode();
    }

    public WOComponent switchTabs()
    {
        isSubtabFirstView = true;
        return null;
    }
    
    public WOComponent updateDisplay()
    {
        return null;
    }
    
    /**
     * Only an explicit Boolean.FALSE means the page was already shown; a missing binding (null) or
     * TRUE both count as the first view.
     */
    private boolean _isFirstView()
    {
        return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
    }

    /**
     * Nulling _itemHandler forces a new handler before reportGroup() reads its selection. A new
     * group therefore opens in edit mode, and an existing one opens read-only.
     */
    private void _onFirstView()
    {
        selectedTabName = "Group Options";
        _itemHandler = null;
        displayGroupItemHandler().setEditMode(new Boolean(reportGroup().isNew()));
    }


}
