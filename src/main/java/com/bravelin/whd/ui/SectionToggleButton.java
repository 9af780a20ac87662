/*
 * Renders a button that shows or hides a section of a page, working entirely through its bindings.
 * It reads the bound container name to build a JavaScript handler that calls that container's
 * update function. It flips the bound visibility flag and picks a divider style from the margin
 * binding.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Provides a toggle button to show a hidden section of content in a page.
 * 
 * This component's action is a JavaScript function that calls the update
 * function of the specified container.
 * 
 */
public class SectionToggleButton extends ERXComponent {

	private static final String _UPDATE_CONTAINER_NAME_KEY = "updateContainerName";
	private static final String _SECTION_VISIBLE_KEY       = "sectionVisible";
	private static final String _NO_TOP_MARGIN_KEY         = "noTopMargin";

	public SectionToggleButton(WOContext ctx) {
		super(ctx);
	}
	
	/**
	 * Bindings are not pushed automatically, so each accessor below reads or writes them
	 * explicitly on every call.
	 */
	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	// Public Methods -------------------------------------------------------------
	// --------------------------------------------------------------------------------
	
	public String toggleSectionAction() {
		// For a bound container name of "notes", this yields "function(e) { notesUpdate() }".
		return "function(e) { " + (String) valueForBinding(_UPDATE_CONTAINER_NAME_KEY) + "Update() }";
	}
	
	public WOComponent toggleVisibilityAction() {
		final Boolean isVisible = (Boolean) valueForBinding(_SECTION_VISIBLE_KEY);
		// A null binding counts as hidden, so the first toggle from an unset value makes the
		// section visible.
		if (Boolean.TRUE.equals(isVisible)) {
			setValueForBinding(Boolean.FALSE, _SECTION_VISIBLE_KEY);
		}
		else {
			setValueForBinding(Boolean.TRUE, _SECTION_VISIBLE_KEY);
		}
		return null;
	}
	
	public Boolean sectionVisible() {
		return (Boolean) valueForBinding(_SECTION_VISIBLE_KEY);
	}
	
	public String updateContainerName() {
		return (String) valueForBinding(_UPDATE_CONTAINER_NAME_KEY);
	}
	
	public Boolean noTopMargin() {
		return (Boolean) valueForBinding(_NO_TOP_MARGIN_KEY);
	}
	
	public String sectionDividerDivType() {
		// Only an explicit TRUE selects the no-margin style; null or FALSE falls back to
		// "sectionDivider".
		return Boolean.TRUE.equals(noTopMargin()) ? "sectionDividerNoTopMargin" : "sectionDivider";
	}
}
