/*
 * Lists a ticket's history entries and can collapse them to the current tech's threshold count.
 * historyEntriesToggled true means collapsed: only threshold entries are returned, taken from
 * whichever end holds the latest ones according to the session's note-order preference.
 * toggleHistoryEntries flips the state, and the row color generator is reset both there and at
 * each render so stripes restart from the first row.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.HistoryEntryProvider;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSRange;

import er.extensions.components.ERXComponent;

public class TicketHistory extends ERXComponent
{
    public HistoryEntryProvider aHistoryEntry;
    /**
     * Starts true, so the history first renders collapsed when it exceeds the threshold.
     */
    public boolean              historyEntriesToggled = true;
    public NSArray              batchedHistoryEntryArray;
    public RowColorGenerator    rowColorGenerator = new RowColorGenerator();
    private static final String _HISTORY_ENTRIES_KEY = "historyEntries";
    
    public TicketHistory(WOContext context)
    {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        rowColorGenerator.reset();
        
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
     * Captured from the session when the component is created; collapseThreshold reads its
     * threshold value on each call.
     */
    public Tech             currentTech = ((Session)session()).currentTech();
    public NSArray          _historyEntries = null;
    
    public NSArray historyEntries()
    {
        // A null binding is treated as an empty list, which never exceeds the threshold.
        _historyEntries = (NSArray)valueForBinding(_HISTORY_ENTRIES_KEY);
        if(_historyEntries == null) {
            _historyEntries = NSArray.EmptyArray;
        }
        if(!historyEntriesToggled) {
            return _historyEntries;
        }else if(_historyEntries.count() > collapseThreshold()) {
            if(((Session)session()).aPreference().noteOrderAscending()) {
                _historyEntries = _historyEntries.subarrayWithRange(
                    new NSRange(_historyEntries.count() - collapseThreshold(), collapseThreshold())
                );
            }else {
                _historyEntries =  _historyEntries.subarrayWithRange(new NSRange(0, collapseThreshold()));
            }
            return _historyEntries;
        }else {
            return _historyEntries;
        }
        
    }
    
    private int collapseThreshold() {
        return currentTech.historyCollapsingTreshold().intValue();
    }
    
    public boolean emailEncounteredErrors() {
        return HistoryEntryProvider.EMAIL_WITH_ERROR.equals(aHistoryEntry.type());
    }
    
    public WOComponent toggleHistoryEntries()
    {
        historyEntriesToggled = !historyEntriesToggled;
        rowColorGenerator.reset();
        return null;
    }
    
    /**
     * Counts the full bound list, not the collapsed one, so the link stays visible after
     * expanding.
     */
    public boolean showToggleLink() {
        return ((NSArray)valueForBinding(_HISTORY_ENTRIES_KEY)).count() > collapseThreshold();
    }
    
    /**
     * With 12 entries and threshold 5, the collapsed view reads "7 more..." and the expanded view
     * reads "Latest 5...".
     */
    public String toggleHistoryEntryString() {
        return historyEntriesToggled ?
                hiddenNoteCount() + " more..." : "Latest " + collapseThreshold() + "...";
    }
    
    private int hiddenNoteCount() {
        return ((NSArray)valueForBinding(_HISTORY_ENTRIES_KEY)).count() - collapseThreshold();
    }
}
