/*
 * Lists, adds, edits and deletes the localized child templates of an EmailTemplate passed in
 * through the "parentTemplate" binding, working in an editing context supplied by the "ec"
 * binding. Each render clears the cached parent and the template being edited, reverts that
 * context and resets row colouring, so changes not saved by an action do not carry over. Adding
 * inserts a new template flagged as new and links it to the parent and the session's subscriber.
 * Cancel unlinks a still-new template and reverts, save clears the new flag and saves, and delete
 * unlinks, deletes and saves to the database at once.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

import java.util.Locale;

public class LocalizedTemplateList extends ERXComponent {

	// ********************************************************************
	// * <span>Binding Constants</span>
	// ********************************************************************
	
	// Input:
	private final static String PARENT_TEMPLATE_KEY = "parentTemplate";
	
	// ********************************************************************
	// * <span>Binding Converters</span>
	// ********************************************************************
	
	// Input: EmailTemplate
	public EmailTemplate _parentTemplate;
	
	
	// ********************************************************************
	// * <span>WOComponent OID Bindings & Variables</span>
	// ********************************************************************
	
	// Iterators:
	public EmailTemplate aTemplate;
	
	// Other:
	public EmailTemplate templateToEdit;
	/**
	 * Per-row variable for an iterated locale list.
	 */
	public Locale aLocale;

	// ********************************************************************
	// * <span>Constructor(s)</span>
	// ********************************************************************
	
	public LocalizedTemplateList(final WOContext context) {
		super(context);
	}

	// ********************************************************************
	// * <span>Handling Overrides</span>
	// ********************************************************************
	
	public void appendToResponse(final WOResponse aResponse, final WOContext aContext) {
		// Clearing the cache makes parentTemplate() re-read the binding on this render.
		_parentTemplate = null;
		templateToEdit = null;
		ec().revert();
		rowColorGenerator.reset();
		
		super.appendToResponse(aResponse, aContext);
	}
	
	// ********************************************************************
	// * <span>Public Generated Setters / Getters</span>
	// ********************************************************************

	// Booleans:
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	// Public Objects:
	
	public EmailTemplate parentTemplate() {
		// Copies the bound parent into this component's editing context on first access after a
		// render.
		if (_parentTemplate == null) {
			 _parentTemplate = MDSUtils.localInstanceOfObject(ec(), (EmailTemplate)valueForBinding(PARENT_TEMPLATE_KEY));
		}
		return _parentTemplate;
	}
	
	/**
	 * Reset on every render so row colours restart from the first row.
	 */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	// ********************************************************************
	// * <span>Editing Context Management Methods</span>
	// ********************************************************************

	protected final static String _EC_KEY = "ec";
	private EOEditingContext _ecCache = null;
	/**
	 * The context comes from the parent through the "ec" binding and is cached; this component
	 * saves and reverts it but does not create it.
	 */
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
		}
		return _ecCache;
	}

	// ********************************************************************
	// * <span>Utility Methods</span>
	// ********************************************************************
	
	public boolean hasLocalizedTemplates() {
		// True when the parent has at least one localized template.
		return ! MDSUtils.isEmptyOrNullArray(parentTemplate().localizedTemplates());
	}
	
	public WOActionResults addLocalizedTemplate() {
		// The new template is flagged as new so cancel() knows to unlink it from the parent.
		templateToEdit = new EmailTemplate();
		templateToEdit.setIsNew(true);
		ec().insertObject(templateToEdit);
		// The session's subscriber is copied into this editing context before being assigned, as
		// the relationship requires both objects in the same context.
		templateToEdit.setSubscriber(MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber()));
		templateToEdit.setParentTemplate(parentTemplate());
		parentTemplate().addToLocalizedTemplates(templateToEdit);
		return null;
	}
	
	public WOComponent cancel() {
		// Expects an edit in progress; a new template is removed from the parent's list before the
		// revert discards its insertion.
		if (templateToEdit.isNew()) {
			parentTemplate().removeFromLocalizedTemplates(templateToEdit);
		}
		templateToEdit = null;
		ec().revert();
		return null;	
	}
	
	public WOActionResults saveChanges() {
		// The new flag is cleared before saving so it is stored as false.
		if (templateToEdit.isNew()) {
			templateToEdit.setIsNew(false);
		}
		ec().saveChanges();
		templateToEdit = null;
		return null;
	}
	
	public WOActionResults editTemplate() {
		templateToEdit = aTemplate;
		return null;
	}
	
	public WOActionResults deleteTemplate() {
		// Both sides of the relationship are cleared before deletion, and the change is saved at
		// once rather than waiting for saveChanges().
		parentTemplate().removeFromLocalizedTemplates(aTemplate);
		aTemplate.setParentTemplate(null);
		ec().deleteObject(aTemplate);
		MDSDatabaseUtils.saveChangesToDatabase(ec());
		return null;
	}
}
