package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Provides a common mechanism for incorporating the column set
 * selection interface into a page.
 * 
 */
public class ColumnSetSelector extends ERXComponent 
{

    /**
     * Object for obtaining logging instances.
     */
    protected static Logger _logger = LoggerUtils.getLogger(ColumnSetSelector.class);
    
    /**
     * Parameter key for the EC. 
     */
    private static final String _EC_KEY = "ec";
    
    /**
     * Parameter key for the dialog message object. 
     */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    
    /**
     * Name of the binding key used for the target method on the form submit action.
     */
    private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitActionMethodName";

    /**
     * Name of the binding key used for the specification of the column set type.
     */
    private static final String _COLUMN_SET_TYPE_KEY = "columnSetType";
    
    /**
     * Name of the binding key used for the specification of the tech who owns the column set.
     */
    private static final String _TECH_KEY = "tech";
    
    
    /**
     * Default constructor.
     * 
     * @param context Context this component operates within.
     */
    public ColumnSetSelector(WOContext context)
    { super(context); }

    
    /*===========================================================
    |  WOComponent (override) / Overriding objects lifecycle methods 
    \===========================================================*/
    /**
     * {@inheritDoc}
     * <p>
     * This method simply calls the parent class method.
     *
     * @see er.extensions.components.ERXComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
     */
    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext)
    {
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This method skips taking values from the request if a column set was
     * added by the last HTTP request, and then clears that flag.
     *
     * @see er.extensions.components.ERXComponent#takeValuesFromRequest(com.brimemex.appserver.WORequest, com.brimemex.appserver.WOContext)
     */
    @Override
    public void takeValuesFromRequest (WORequest aRequest, WOContext aContext)
    {
        // When the previous request added a column set, posted values are not pushed into this
        // component. The flag is cleared after every request, so the skip affects exactly one
        // request.
        if (!((Session)session()).columnSetAddedByLastHttpRequest()) {
            super.takeValuesFromRequest(aRequest, aContext);
        }
        ((Session)session()).setColumnSetAddedByLastHttpRequest(false);
    }

    
    /*==============================================================
    | Accessor Methods
    \==============================================================*/

    /**
     * Sets the user's selected columnSet for the current columnSetType.
     */
    public void setSelectedColumnSet(ColumnSet value)
    {
        // The change goes into the tech held in the field and is not saved here. Types 1/2/3 map
        // to ticket, asset and client; other values throw. An unbound type throws
        // NullPointerException at intValue().
        switch(columnSetType().intValue()) {
        case ColumnSet.TICKET_TYPE:
            tech.setTicketColumnSet(value);
            break;
        case ColumnSet.ASSET_TYPE:
            tech.setAssetColumnSet(value);
            break;
        case ColumnSet.CLIENT_TYPE:
            tech.setClientColumnSet(value);
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }
    }
    /**
     * Obtains the currently selected ColumnSet for the Tech's columnSetType.
     */
    public ColumnSet selectedColumnSet()
    {
        // Read from the tech on every call, with no cache, so it reflects changes made through
        // setSelectedColumnSet.
        ColumnSet value = null;
        
        switch(columnSetType().intValue()) {
        case ColumnSet.TICKET_TYPE:
            value = tech.ticketColumnSet();
            break;
        case ColumnSet.ASSET_TYPE:
            value = tech.assetColumnSet();
            break;
        case ColumnSet.CLIENT_TYPE:
            value = tech.clientColumnSet();
            break;
        default:
            throw new RuntimeException("INTERNAL ERROR: Unrecognized column set type: " + columnSetType());
        }
        return value;
    }

    
    /**
     * Caches the editing context this component uses.
     */
    private EOEditingContext _ecCache = null;
    
    /**
     * Obtains the editing context this component uses.
     *
     * @return Editing context this component uses.
     */
    public EOEditingContext ec()
    {
        if (_ecCache == null) {
            // There is no fallback context. When the binding is unbound this logs and returns
            // null, and it reads the binding again on each call.
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.error("ColumnSetSelector: No '"+ _EC_KEY +"' binding provided.");
            }
        }
        return _ecCache;
    }

    
    /**
     * Caches the dialog message object used for this component.
     */
    DialogMessage _dialogMessageObjectCache = null;

    /**
     * Obtains the major message object used for this component.
     *
     * @return Major message object used for this component.
     */
    public DialogMessage dialogMessageObject()
    {
        if (_dialogMessageObjectCache == null) {
            // Unlike the popup, no private message object is made. A missing binding is logged and
            // null is returned.
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _logger.error("ColumnSetSelector.dialogMessageObject(): No dialog message object provided.");
            }
        }
        return _dialogMessageObjectCache;
    }
    
    
    /**
     * Variable to cache the column set type.
     */
    private Number _columnSetType = null;
    
    /**
     * Relays the columnSetType we work with.
     * 
     * @return The type we work with (from the ColumnSet entity class).
     */
    public Number columnSetType()
    {
        if (_columnSetType == null) {
            // Cached once non-null. An unbound type stays null and makes the switches in this
            // class throw.
            _columnSetType = (Number)valueForBinding(_COLUMN_SET_TYPE_KEY);
        }
        return _columnSetType;
    }
    
    
    
    
    /**
     * Variable for columnSetDG cache.
     */
    private WODisplayGroup _columnSetDG = new WODisplayGroup();
    
    /**
     * Obtains display group of ColumnSets applicable to the current session's tech.
     * 
     * @return Display group of current session's tech's ColumnSets.
     */
    public WODisplayGroup columnSetDG()
    {
        /*=====================================
        | Get appropriate ColumnSet type...
        \=====================================*/
        switch(columnSetType().intValue()) {
        // The object array is reset on every call, so the list follows the session's sets after
        // refreshColumnSets. An unknown type leaves the previous array, which starts empty. The
        // display group itself is kept, so its selection and batch state persist.
        case ColumnSet.TICKET_TYPE:
            _columnSetDG.setObjectArray(((Session)session()).ticketColumnSets());
            break;
        case ColumnSet.ASSET_TYPE:
            _columnSetDG.setObjectArray(((Session)session()).assetColumnSets());
            break;
        case ColumnSet.CLIENT_TYPE:
            _columnSetDG.setObjectArray(((Session)session()).clientColumnSets());
            break;
        default:
            break;
        }
        
        return _columnSetDG;
    }

    
    /**
     * Object required for repetition(s).
     */
    public ColumnSet aColumnSet;
    
    
    /**
     * Holds the name/id of the action method the form click/submit
     * should go to.
     */
    public String formSubmitActionMethodName = "";
    
    /**
     * Sets the name of the action method the form click can go to.
     */
    public void setFormSubmitActionMethodName(String value)
    {
        _logger.debug("ColumnSetSelector.setFormSubmitActionMethodName(): Setting submit action to " + value);
        // The name is pushed to the parent's binding. The public field keeps its own value.
        setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);
    }    

    
    /**
     * Stores the session's current tech locally.
     */
    public Tech tech = ((Session)session()).currentTech();

}
