/*
 * A WebObjects component that lists a job ticket's notes. It reads the ticket, the note list, edit
 * mode and the hidden-note count from its parent's bindings, and caches some of them until the
 * next render. While collapsed, it shows only as many notes as the current tech's threshold
 * allows, taking them from the end set by the session's note-order preference. Its actions write
 * the chosen note back through a binding and return whatever page the parent's edit-action binding
 * gives.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketNote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSRange;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class TicketNoteList extends ERXComponent {
    
    public TicketNoteList(WOContext context) {
        super(context);		
    }    
    
    /**
     * Returning false turns off automatic binding sync, so every value here is read or written
     * explicitly with valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings(){
        return false;            
    }    	
	
    /**
     * True means the collapsed view, so the list starts trimmed and toggleNoteList flips it to the
     * full list.
     */
    public boolean noteListToggled = true;
    public NSArray batchedNoteListArray;

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {	
        
        // invalidate the cached binding values
    	_aJobTicket = null;
    	// These lazily cached binding values are cleared on each render so that parent changes
    	// show up; ticketNoteList is not cached and is re-read on every call instead.
    	_editMode = null;        
        _numberOfNotesNotShown = null;		 
        
        // reset row colors
        rowColorGenerator.reset();
        
    	super.appendToResponse(aResponse,aContext);
    }  
    
    public void takeValuesFromRequest(WORequest aRequest,WOContext aContext){
        super.takeValuesFromRequest(aRequest,aContext); //always
    }

    protected static Logger _logger = LoggerUtils.getLogger(TicketNoteList.class);
    
    // KEY NAMES
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    
    protected static final String _TICKET_NOTE_LIST = "ticketNoteList";
    
    private static final String _NUMBER_OF_NOTES_NOT_SHOWN = "numberOfNotesNotShown";
    
    private static final String _EDIT_MODE_KEY = "editMode";
    
    protected static final String _A_TICKET_NOTE_TO_EDIT_KEY = "aTicketNoteToEdit";
    
    private static final String _EDIT_TECH_NOTE_ACTION_KEY = "editTechNoteAction";
    
    private static final String _EDIT_NOTE_KEY = "editNote";
    
    private static final String _DIALOG_MESSAGE_OBJECT = "dialogMessageObject";
    
    private JobTicket _aJobTicket = null;
    
    public JobTicket aJobTicket() {
    	if(_aJobTicket == null) {
    		_aJobTicket = (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    	}
    	return _aJobTicket;
    }   	    	

 
    protected NSArray _ticketNoteList = null;  
    public NSArray ticketNoteList() { 
    	_ticketNoteList = (NSArray)valueForBinding(_TICKET_NOTE_LIST);
    	if(_ticketNoteList==null){
    		_ticketNoteList = NSArray.EmptyArray; 
    	}
    	if(!noteListToggled) return _ticketNoteList;
    	// With 10 notes and a threshold of 3, ascending order gives the range (7,3), which is the
    	// last three notes; descending gives (0,3), the first three. A list at or below the
    	// threshold is returned whole.
    	if(_ticketNoteList.count() > collapseThreshold()) {
    		if(((Session)session()).aPreference().noteOrderAscending()){
    			_ticketNoteList = _ticketNoteList.subarrayWithRange(new NSRange(_ticketNoteList.count()-collapseThreshold(),collapseThreshold()));
    		} else {
    			_ticketNoteList = _ticketNoteList.subarrayWithRange(new NSRange(0,collapseThreshold()));
    		}
    		return _ticketNoteList; 
    	}
    	return _ticketNoteList;        
    }

    protected int collapseThreshold(){
        // Reads the tech captured when the component was constructed, not the session's tech at
        // call time.
        return currentTech.noteCollapsingTreshold().intValue();
    }
    
    private Integer _numberOfNotesNotShown = null;
    
    public Integer numberOfNotesNotShown() {
    	
    	if(_numberOfNotesNotShown == null) {
    		_numberOfNotesNotShown = (Integer)valueForBinding(_NUMBER_OF_NOTES_NOT_SHOWN);
    	}
    	return _numberOfNotesNotShown;
    }
	
    private Boolean _editMode = null;
    
    public boolean editMode() {
    	
    	if(_editMode == null) {    	
    		_editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
    	}
    	return _editMode;
    }
    
    /**
     * This field initializer runs during construction after super(context), so the session is
     * already reachable.
     */
    public Tech currentTech = ((Session)session()).currentTech();
	
    public TicketNote aNote;
    
    /**
     * It is reset on each render and on each toggle, so the row striping always starts from the
     * first visible row.
     */
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    

    /* Action Methods */
    
    public boolean isNoteEditableByCurrentTech() {
        // Because && binds tighter than ||, this grants editing to admins, to techs with
        // client-note editing on for non-tech notes, and to a tech note's own creator.
        return currentTech.isAdmin()
            || currentTech.clientNoteEditBoolean() && ! aNote.isTechNote()
            || aNote.isTechNote() && MDSUtils.eoEqualsEo(aNote.creatorObject(), currentTech);                    	
    }    
    
    public WOComponent newTechNote() { 

        // make sure the selected note is nil
        setValueForBinding(null,_A_TICKET_NOTE_TO_EDIT_KEY);
        
        // invalidate the DialogMessage state
        DialogMessage dialogMessageObject = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT);
        // Clears any leftover dialog message before handing off to the editor, which is opened
        // with no note selected.
        dialogMessageObject.clearMessage();
    	
		//create a new techNote.    		
        return (WOComponent)valueForBinding(_EDIT_TECH_NOTE_ACTION_KEY);
    }
	
    public WOComponent editTechNote() { 
    	
    	// aNote is the note of the current repetition row, so the parent receives the row whose
    	// link was clicked.
    	setValueForBinding(aNote, _A_TICKET_NOTE_TO_EDIT_KEY);	
    	
        return (WOComponent)valueForBinding(_EDIT_TECH_NOTE_ACTION_KEY);
    }  
    
    public String editLinkMessage(){
        return "Edit note #" + aNote.id();
    }    
    
    public WOComponent toggleNoteList(){
        noteListToggled = ! noteListToggled;
        rowColorGenerator.reset();
        // Returning null keeps the same page, which re-renders with the new collapse state.
        return null;
    }
    
    public boolean showToggleLink(){
        NSArray notes = (NSArray)valueForBinding(_TICKET_NOTE_LIST);
        // Checks the full bound list rather than the trimmed one, so the link stays visible after
        // the list is expanded.
        return notes != null && notes.count() > collapseThreshold();
    }
    
    public String toggleNoteListString(){
        // With 10 notes and a threshold of 3, the collapsed view reads "7 more..." and the
        // expanded view reads "Latest 3...".
        return noteListToggled ? hiddenNoteCount() + " more..." : "Latest " + collapseThreshold() + "...";
    }
    
    private int hiddenNoteCount(){
        NSArray notes = (NSArray)valueForBinding(_TICKET_NOTE_LIST);
        return (notes == null ? 0 : notes.count()) - collapseThreshold();
    }
    
    public boolean isLinkedParentNote(){
        // True only when the note's ticket has an id and that id differs from the displayed
        // ticket's id.
        return aNote != null 
            && aNote.jobticket() != null 
            && aNote.jobticket().jobTicketId() != null 
            && ! aNote.jobticket().jobTicketId().equals(aJobTicket().jobTicketId()); 
    }
}
