package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStore;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;

import org.apache.log4j.Logger;

/**
 * Carries out save, cancel, delete and next/previous actions for the item selected in a display
 * group. It reads the component's listDG, ec, dialogMessageObject and editMode bindings and any
 * optional callback action bindings.
 */
public class DisplayGroupItemHandler
{
    private WOComponent _component;

    private boolean _nestedEditingContext;
    private boolean _saveChangesToCurrentEcOnly;

    public interface DeletionProvider
    {
        public void deleteObject( Object objectToDelete );
    }

    /**
     * Binding names read from the component. The three callback bindings are optional; when one is
     * absent, the action returns null.
     */
    private static final String _SAVE_CALLBACK_ACTION_KEY = "saveAction";
    private static final String _CANCEL_CALLBACK_ACTION_KEY = "cancelAction";
    private static final String _DELETE_CALLBACK_ACTION_KEY = "deleteAction";
    private static final String _LIST_DG_KEY = "listDG";
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _EDIT_MODE_KEY = "editMode";

    /**
     * Constructor.
     * 
     * @param component : the WO component.
     * @param deletionProvider : an object that can delete objects.
     * @param nestedEditingContext : whether a nested editing context is in use; its cache is cleared in
     *            {@link #clearCaches()}.
     * @param saveChangesToCurrentEcOnly : if <code>false</code>, will call {@code saveChanges()} repeatedly on each parent
     *            editing context until it is no longer an {@link EOEditingContext}.
     */
    public DisplayGroupItemHandler(
        WOComponent component,
        DeletionProvider deletionProvider,
        final boolean nestedEditingContext,
        final boolean saveChangesToCurrentEcOnly )
    {
        _component = component;

        _deletionProvider = deletionProvider;
        _nestedEditingContext = nestedEditingContext;
        _saveChangesToCurrentEcOnly = saveChangesToCurrentEcOnly;
    }

    /**
     * After this call, the next access to each cached value reads the component's bindings again.
     */
    public void clearCaches( )
    {
        _selectedObject = null;
        _localInstances = null;
        _listDG = null;
        _editMode = null;
        _dialogMessageObjectCache = null;

        if ( _nestedEditingContext )
        {
            _ecCache = null; // Don't reuse the editing context.
            
            _logger.warn( "DislayGroupItemHandler.clearCaches(): clearing nested editing context cache. Should this be done in an onFirstView() handler instead?",
                          new Exception( "STACK TRACE" ) );
        }
    }

    protected static Logger _logger = LoggerUtils.getLogger( DisplayGroupItemHandler.class );

    private DeletionProvider _deletionProvider;
    private EOEditingContext _ecCache = null;

    /** Returns the editing context from the {@link #_component}'s ec binding. */
    public EOEditingContext ec( )
    {
        // Not cached: the binding is read on every call.
        return (EOEditingContext) _component.valueForBinding( _EC_KEY );
    }

    DialogMessage _dialogMessageObjectCache = null;

    /**
     * If the binding is missing or null, a new DialogMessage for the component is created. It is
     * cached until clearCaches().
     */
    public DialogMessage dialogMessageObject( )
    {
        if ( _dialogMessageObjectCache == null )
        {
            _dialogMessageObjectCache = (DialogMessage) _component.valueForBinding( _DIALOG_MESSAGE_OBJECT_KEY );

            if ( _dialogMessageObjectCache == null )
                _dialogMessageObjectCache = new DialogMessage( _component );
        }
        return _dialogMessageObjectCache;
    }

    private WODisplayGroup _listDG = null;
    private Boolean _editMode;
    private Object _selectedObject;
    private NSArray _localInstances;

    /**
     * Cached until clearCaches().
     */
    public WODisplayGroup listDG( )
    {
        if ( _listDG == null )
        {
            _listDG = (WODisplayGroup) _component.valueForBinding( _LIST_DG_KEY );
        }

        return _listDG;
    }

    /**
     * Defaults to TRUE when there is no editMode binding or it yields null.
     */
    public Boolean editMode( )
    {
        if ( _editMode == null )
        {

            if ( _component.hasBinding( _EDIT_MODE_KEY ) )
            {
                _editMode = (Boolean) _component.valueForBinding( _EDIT_MODE_KEY );
            }
            else
            {
                _logger.debug( "Component has no binding for editMode" );
            }

            // Default:
            if ( _editMode == null )
                _editMode = Boolean.TRUE;
        }

        return _editMode;
    }

    /**
     * value must not be null, because it is unboxed to a boolean.
     */
    public void setEditMode( final Boolean value )
    {

        setEditModeIfPossible( value );
    }

    /**
     * If the binding cannot be set, the cached value is left as it was, so editMode() keeps
     * returning it.
     */
    public void setEditModeIfPossible( final boolean value )
    {
        // Set this only if the binding can be set:
        if ( _component.canSetValueForBinding( _EDIT_MODE_KEY ) )
        {
            _editMode = new Boolean( value );

            _component.setValueForBinding( _editMode, _EDIT_MODE_KEY );
        }
    }

    /**
     * Cached until clearCaches(), nextItem() or prevItem() resets it. Throws if the display group
     * has no selected object.
     */
    public Object selectedObject( )
    {
        if ( _selectedObject == null )
        {
            _selectedObject = listDG().selectedObject();
            
            if ( _selectedObject == null )
                throw new RuntimeException(
                    "INTERNAL ERROR: DisplayGroupItemHandler: No selected object. (Check if display group was refreshed without subsequently selecting an object.) " );
            else if ( _selectedObject instanceof EOEnterpriseObject )
            {
                if ( ( (EOEnterpriseObject) _selectedObject ).editingContext() == null )
                {
                    // An object with no editing context is inserted into ec so that later saves
                    // and reverts apply to it.
                    ec().insertObject( (EOEnterpriseObject) _selectedObject );
                    _logger.warn( "INTERNAL ERROR: Selected object in DisplayGroupItemHandler has a null editing context. Inserting into "
                                                    + ec() + ". Object = " + _selectedObject,
                                  new Exception( "STACK TRACE" ) );
                }
                else
                {
                    // Reads the object's isNew value; the result is not used.
                    ( (Boolean) ( (NSKeyValueCoding) _selectedObject ).valueForKey( "isNew" ) ).booleanValue();
                }
            }
        }

        return _selectedObject;
    }

    private NSArray localInstancesOfDG( )
    {
        if ( _localInstances == null )
        {
            // Cached until clearCaches(), so objects added to the display group later are not
            // included.
            _localInstances = EOUtilities.localInstancesOfObjects( ec(), listDG().allObjects() );
        }
        return _localInstances;
    }

    public Boolean notEditMode( )
    {
        // Any value other than TRUE, including null, counts as not editing.
        return new Boolean( !Boolean.TRUE.equals( editMode() ) );
    }

    public void setNotEditMode( final Boolean value )
    {
        setEditModeIfPossible( !Boolean.TRUE.equals( value ) );
    }

    /** @return the next page that the session should open. */
    public WOComponent save( )
    {
        // Saves ec and, unless only the current one should be saved, each parent editing context.
        // It then ends edit mode and reports the result in the dialog message.
        WOComponent nextPage = null;
        dialogMessageObject().clearMessage();

        String msg = "";
        String errorMsg = "";
        try
        {
            ec().saveChanges();

            // Also save each parent editing context, unless only the current one should be saved.
            if ( !_saveChangesToCurrentEcOnly )
            {
                EOObjectStore parentObjectStore;
                EOEditingContext ec = ec();
                // Saving a nested editing context only pushes its changes to the parent. The loop
                // keeps saving upward until the parent is no longer an editing context.
                while ( ( parentObjectStore = ec.parentObjectStore() ) instanceof EOEditingContext )
                {
                    ec = (EOEditingContext) parentObjectStore;

                    ec.saveChanges();
                }
            }
            setEditModeIfPossible( false );

            // Invalidate listDG caches, ensuring that the correct objects will be displayed.
            listDG().updateDisplayedObjects();

            msg = "Changes have been saved.";
        }
        catch ( Exception e )
        {
            errorMsg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable( e );
            _logger.error( "LdapConnectionEditor: " + msg, e );
        }
        // Only one of the two messages is non-empty. The save callback below runs whether or not
        // the save succeeded.
        dialogMessageObject().appendInfoMessage( msg );
        dialogMessageObject().appendErrorMessage( errorMsg );

        // Use save callback if binding found:
        if ( _component.hasBinding( _SAVE_CALLBACK_ACTION_KEY ) )
            nextPage = (WOComponent) _component.valueForBinding( _SAVE_CALLBACK_ACTION_KEY );

        return nextPage;
    }

    /** @return the next page that the session should open. */
    public WOComponent cancel( final boolean editingNewObject )
    {
        // For a new object, it is removed from the display group before the editing context is
        // reverted.
        _logger.debug( "DisplayGroupItemHandler.cancel( " + editingNewObject + " )..." );

        // If a new object, *remove* it from the DG:
        if ( editingNewObject )
            listDG().setObjectArray( MDSUtils.eoArrayByRemovingEo( listDG().allObjects(), (EOEnterpriseObject) selectedObject() ) );

        return cancel();
    }

    /** @return the next page that the session should open. */
    public WOComponent cancel( )
    {
        WOComponent nextPage = null;

        _logger.debug( "DisplayGroupItemHandler.cancel(): reverting ec " + ec() + "..." );

        // This discards every unsaved change in ec, not only those to the selected object.
        ec().revert();

        setEditModeIfPossible( /* not editing */false );

        // Use cancel callback if binding found:
        if ( _component.hasBinding( _CANCEL_CALLBACK_ACTION_KEY ) )
            nextPage = (WOComponent) _component.valueForBinding( _CANCEL_CALLBACK_ACTION_KEY );

        return nextPage;
    }

    /** @return the next page that the session should open. */
    public WOComponent delete( )
    {
        WOComponent nextPage = null;

        Object selectedObject = selectedObject();

        boolean succeeded = false;
        try
        {
            // If the provider throws, the object stays in the display group, an error is shown,
            // edit mode is unchanged and null is returned.
            _deletionProvider.deleteObject( selectedObject );

            succeeded = true;
            setEditModeIfPossible( false );
        }
        catch ( Exception e )
        {
            _logger.error( "Error while deleting object: " + e, e );
            dialogMessageObject().displayErrorMessage( MDSUtils.beautifiedMessageForThrowable( e ) );
        }

        // The display group and the delete callback are touched only after a successful deletion.
        if ( succeeded )
        {
            // Remove the item from the DG:
            listDG().setObjectArray( MDSUtils.eoArrayByRemovingEo( listDG().allObjects(), (EOEnterpriseObject) selectedObject ) );

            // Use delete callback if binding found:
            if ( _component.hasBinding( _DELETE_CALLBACK_ACTION_KEY ) )
                nextPage = (WOComponent) _component.valueForBinding( _DELETE_CALLBACK_ACTION_KEY );
        }

        return nextPage;
    }

    /**
     * Discards unsaved changes and selects the next item.
     * 
     * @return null, so the current page is shown again.
     */
    public WOComponent nextItem( )
    {
        // Unsaved edits to the current item are discarded before moving, so they do not carry over
        // to the next item.
        ec().revert();
        listDG().selectNext();

        setEditModeIfPossible( /* not editing */false );
        // Clearing the cache makes selectedObject() read the new selection.
        _selectedObject = null;

        return null;
    }

    /**
     * Discards unsaved changes and selects the previous item.
     * 
     * @return null, so the current page is shown again.
     */
    public WOComponent prevItem( )
    {
        // Unsaved edits to the current item are discarded before moving, so they do not carry over
        // to the previous item.
        ec().revert();
        listDG().selectPrevious();

        setEditModeIfPossible( /* not editing */false );
        _selectedObject = null;

        return null;
    }
}
