/*
 * Renders a ticket's note list. The column count and whether note times show depend on the bound
 * ticket's location. Binding values such as edit mode, the edit-note flag and the hidden-note
 * count are cached in fields that appendToResponse clears on each render, so each is read from the
 * parent at most once per render. ticketNoteList trims the bound list to the session preference's
 * collapsing threshold unless the user has toggled the full list open. It keeps the newest notes
 * according to the preference's note order.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketNote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSRange;

import er.extensions.components.ERXComponent;

public class ClientNoteList extends ERXComponent {

    private static final String _NEW_NOTE_ACTION_KEY = "newNoteAction";
    private static final String _NUMBER_OF_NOTES_NOT_SHOWN = "numberOfNotesNotShown";
    private static final String _TICKET_NOTE_LIST = "ticketNoteList";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _NOTE_BEING_EDITED = "noteBeingEdited";
    
    public ClientNoteList(WOContext context) {
        super(context);
        // Row shading alternates between these two style names.
        rowColorGenerator = new RowColorGenerator("shadedWithBorder", "whiteWithBorder");
    }

    public RowColorGenerator rowColorGenerator;
    public int colspan;
    public boolean showNoteTime;
    /**
     * This is component state rather than a binding, so it persists across requests until
     * toggleNoteList flips it.
     */
    public boolean noteListToggled = false;

    @Override
    public boolean synchronizesVariablesWithBindings() {
        // Returning false means bindings are only read or written through valueForBinding and
        // setValueForBinding.
        return false;
    }

    /**
     * The cached binding values are reset on every render cycle.
     */
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // Clearing these makes each accessor re-read its binding once during this render.
        _translationDict = null;
        _numberOfNotesNotShown = null;
        _editMode = null;
        _editNote = null;
        
        // -determine the number of columns we need to span
        if (aJobTicket().location() != null &&
                new Integer(1).equals(aJobTicket().location().noteTimeVisible())) {
            // A location whose noteTimeVisible is 1 adds a fourth column for the note time. A
            // missing location or any other value gives three columns.
            colspan = 4;
            showNoteTime = true;
        } else {
            colspan = 3;
            showNoteTime = false;
        }

        // -always start with an unshaded row
        rowColorGenerator.setStartRowShaded(false);
        
        super.appendToResponse(response, context);
    }

    // Access Methods
    // --------------
    
    // -the note currently being edited, if any
    public TicketNote noteBeingEdited() {
        return (TicketNote)valueForBinding(_NOTE_BEING_EDITED);
    }
    public boolean isNoteBeingEdited() {
        TicketNote noteBeingEdited = noteBeingEdited();
        // This is an identity comparison: the row is in edit state only when the repeated note is
        // the very same object as the bound noteBeingEdited.
        return noteBeingEdited != null && aNote == noteBeingEdited;
    }
    
    private Integer _numberOfNotesNotShown = null;
    public Integer numberOfNotesNotShown() {
        if (_numberOfNotesNotShown == null)
            _numberOfNotesNotShown = (Integer)valueForBinding(_NUMBER_OF_NOTES_NOT_SHOWN);
        return _numberOfNotesNotShown;
    }

    private Boolean _editMode = null;
    public boolean editMode() {
        if (_editMode == null) {
            // Any binding value other than Boolean.TRUE, including null, counts as false.
            _editMode = new Boolean(Boolean.TRUE.equals(valueForBinding(_EDIT_MODE_KEY)));
        }
        return _editMode;
    }

    private Boolean _editNote = null;
    public boolean editNote() {
        if (_editNote == null) {
            _editNote = new Boolean(Boolean.TRUE.equals(valueForBinding(_EDIT_NOTE_KEY)));
        }
        return _editNote;
    }

    public TicketNote aNote;
    
    public JobTicket aJobTicket() { return (JobTicket)valueForBinding(_JOB_TICKET_KEY); }
    
    private NSDictionary<String, String> _translationDict;
    public NSDictionary<String, String> translationDict() {
        if (_translationDict == null)
            _translationDict = ((Session)session()).translationDict();
        return _translationDict;
    }

    public boolean showAddNoteButton() {
        // The add button is hidden while a note is being edited, even in edit mode.
        return editMode() && !editNote();
    }
    
    public boolean bottomRowVisible() {
        // The bottom row appears when the parent supplies any non-null not-shown count, including
        // zero, or when the add button shows.
        return numberOfNotesNotShown() != null || showAddNoteButton();
    }
    
    public WOComponent newNote() {
        // Returns whatever the parent's newNoteAction binding evaluates to, so the parent decides
        // the resulting page.
        return (WOComponent)valueForBinding(_NEW_NOTE_ACTION_KEY);
    }

    public String editLinkMessage() { return "Edit note #" + aNote.id(); }

    public WOComponent toggleNoteList() {
        noteListToggled = !noteListToggled;        
        // Resetting the shading keeps the first row unshaded after the number of visible rows
        // changes.
        rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    // This link should be shown if the number of notes is greater than the collapsing threshold.
    public boolean showToggleLink() {
        // The link appears only when the bound list is strictly longer than the threshold; with a
        // threshold of 5, six notes show it and five do not.
        return ((NSArray)valueForBinding(_TICKET_NOTE_LIST)).count() > noteCollapsingThreshold().intValue();
    }
    
    public String toggleNoteListString() {
        if (noteListToggled) {
            // When expanded, the link offers to collapse back to the latest notes. Without a
            // translation, the built-in label is used with <var1> replaced by the threshold.
            String latestLbl = translationDict().objectForKey("history.msg.latestNotes");

            return LocalizationUtils.replaceVar(
                    (latestLbl != null ? latestLbl : "Latest <var1>..."), 1, noteCollapsingThreshold());
        } else {
            String remainingNotesLbl = translationDict().objectForKey("history.msg.remainingNotes");

            // When collapsed, for example 12 notes with a threshold of 5 give "7 more...".
            return LocalizationUtils.replaceVar(
                    (remainingNotesLbl != null ? remainingNotesLbl : "<var1> more..."), 1, hiddenNoteCount());
        }
    }
    
    /**
     * The result is only meaningful when the list exceeds the threshold; otherwise it is zero or
     * negative.
     */
    private int hiddenNoteCount() {
        // -returns the number of notes NOT shown within the current collapsed view
        return ((NSArray)valueForBinding(_TICKET_NOTE_LIST)).count() - noteCollapsingThreshold().intValue();
    }
    
    private NSArray _ticketNoteList = null;
    public NSArray ticketNoteList() {
        // The binding is re-read on every call rather than cached, and a null binding becomes an
        // empty array.
        _ticketNoteList = (NSArray)valueForBinding(_TICKET_NOTE_LIST);
        if (_ticketNoteList == null)
            _ticketNoteList = NSArray.emptyArray(); 

        if (noteListToggled)
            return _ticketNoteList;
        
        int collapseThreshold = noteCollapsingThreshold().intValue();
        // Lists at or below the threshold are returned whole.
        if (_ticketNoteList.count() > collapseThreshold) {
            
            // SITE PREFERENCE CHECK FOR DISPLAY ORDER OF NOTES =================================
            // If notes are shown in ascending order, the latest notes are at the end,
            //  so we pick the last [collapseThreshold] notes.
            if (((Session)session()).aPreference().noteOrderAscending()) {
                // For example, 12 notes with a threshold of 5 give a range starting at 7 of length
                // 5, which is indices 7 to 11.
                _ticketNoteList = _ticketNoteList.subarrayWithRange(
                        new NSRange(_ticketNoteList.count() - collapseThreshold, collapseThreshold));
            // Otherwise the latest notes are at the start, so we pick the first [collapseThreshold] notes.
            } else
                _ticketNoteList = _ticketNoteList.subarrayWithRange(
                        new NSRange(0, collapseThreshold));

            return _ticketNoteList;
        } else
            return _ticketNoteList;
    }
    
    public Number noteCollapsingThreshold() {
        // The threshold is read from the session's preference object on every call.
        return ((Session)session()).aPreference().noteCollapsingTresholdForClients();
    }
}
