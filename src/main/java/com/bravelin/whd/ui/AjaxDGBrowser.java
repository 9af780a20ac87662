/*
 * Supplies a paging display-group browser with the values an Ajax page needs: script text for
 * inserting updated content, script text for refreshing a footer after success, and a count of
 * every object across all batches. The display group is read from the aDisplayGroup binding on
 * each count, and counting walks the batches and then puts the group back on the batch it started
 * from.
 */
package com.bravelin.whd.ui;

import com.bravelin.widgets.DGBrowser;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;

public class AjaxDGBrowser extends DGBrowser {

	public AjaxDGBrowser(WOContext context) {
		super(context);
	}
	
	//---------------------------------------------------------------------------------------------
	public boolean syncronizesVariablesWithbindings() {
		return false;
	}
	
	//---------------------------------------------------------------------------------------------
	public boolean zeroItems(){
		return total() == 0;
	}
	
	//---------------------------------------------------------------------------------------------
	public String insertionString(){
		// When useEffect is bound to true, the script fades the receiver to 0.1 opacity with zero
		// duration before replacing its contents and fading it back in; a missing or false binding
		// skips the fade.
		if (Boolean.TRUE.equals((Boolean)valueForBinding("useEffect"))){
			return "function(receiver, response) {Effect.Fade(receiver, {to: 0.1, duration:0.0, afterFinish: function() {Element.update(receiver, response); Effect.Appear(receiver)}})}";
		} else {
			return "function(receiver, response)  {Element.update(receiver, response); Effect.Appear(receiver)}";
		}
	}
	
	/**
	 * Convenience method to avoid keystrokes: simply look-up the string value for
	 * the "footerId" binding.
	 *
	 * @return String representing the HTML ID for the footer element on the page.
	 */
	//---------------------------------------------------------------------------------------------
	public String footerId() {
		return (String)valueForBinding("footerId");
	}
	
	//---------------------------------------------------------------------------------------------
	public String onSuccessFunction(){
		if (footerId() != null) {
			// With footerId "pager" this yields "function(e) { pagerUpdate() }", so the called
			// function's name is the id plus Update.
			return "function(e) { " + footerId() + "Update() }";
		} 
		return "function(e) {}";
	}
	
	private int _total;
	@Override
	public int total() {
		WODisplayGroup displayGroup = _displayGroup();
		// A batch size of zero means no batching, so the displayed objects are already the whole
		// set.
		if (displayGroup.numberOfObjectsPerBatch() == 0) _total = displayGroup.displayedObjects().count();
		else {
			// Each batch from 1 to batchCount is selected in turn and its displayed count added;
			// with 23 objects at 10 per batch that is 10 + 10 + 3 = 23. The saved index is
			// restored afterwards so the page still shows the batch it was on.
			int savedBatchIndex = displayGroup.currentBatchIndex();
			int total = 0;
			for (int i = 1; i <= displayGroup.batchCount(); i++) {
				displayGroup.setCurrentBatchIndex(i);
				total += displayGroup.displayedObjects().count();
			}
			displayGroup.setCurrentBatchIndex(savedBatchIndex);
			_total = total;
		}
		return _total;
	}

	private WODisplayGroup _displayGroup = null;
	
	private WODisplayGroup _displayGroup(){
		// A missing binding yields a new empty group, so callers never get null.
		_displayGroup = (WODisplayGroup)valueForBinding("aDisplayGroup");
		if(_displayGroup == null){
			_displayGroup = new WODisplayGroup();
		}
		return _displayGroup; 
	}
}
