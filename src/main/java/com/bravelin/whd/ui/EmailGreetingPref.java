/*
 * Backs an editing page for e-mail templates that belong to a status type and may be limited to
 * specific request (problem) types. emailTemplate() resolves the selected template or creates a
 * new one, and appendToResponse clears the caches each render. A status may hold one generic
 * template, or several that each claim their own problem types. The option lists offer only
 * statuses and types not already taken by another template of that status. A separate editing
 * context for localized templates is saved before ec() and reverted on cancel.
 */
package com.bravelin.whd.ui;

import com.google.common.base.Predicate;
import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

public class EmailGreetingPref extends DetailComponent {

	public StatusType aStatusType;
	public ProblemType aRequestType;
	
	private EOEditingContext _localizedTemplateEc;
	private EmailTemplate _emailTemplate;
	private NSArray<StatusType> _statusTypeList;

	public EmailGreetingPref(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_emailTemplate = null;
		_availableProblemTypes = null;
		_statusTypeList = null;
		// Example: a status with one stored template while a new one is being edited counts 1+1=2,
		// so the template is forced to use specific problem types.
		if (!isOnlyTemplateWithStatus()) {
			// when we're adding a second "Override status" template,
			// force the specificity to be applied
			this.emailTemplate().setUseSpecificProblemTypes(1);
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	public void setDialogMessageObject(DialogMessage dialogMessageObject) {
		_dialogMessageObjectCache = dialogMessageObject;
	}

	public EmailTemplate emailTemplate() {
		if (_emailTemplate == null) {
			_emailTemplate = (EmailTemplate)detailItemDG().selectedObject();
			if (_emailTemplate == null) {
				_emailTemplate = new EmailTemplate();
				_emailTemplate.setIsNew(true);
				this.ec().insertObject(_emailTemplate);
				_emailTemplate.setSubscriber(MDSUtils.localInstanceOfObject(ec(),this.subscriber()));
				detailItemDG().insertObjectAtIndex(_emailTemplate, detailItemDG().displayedObjects().count());		
			}
		}
		return _emailTemplate;
	}
	
	/**
	 * Lazily creates the editing context used for localized templates.
	 */
	public EOEditingContext localizedTemplateEc() {
		if (_localizedTemplateEc == null) {
			// Created once per component and never cleared in appendToResponse, so pending
			// localized edits survive across renders until saved or reverted.
			_localizedTemplateEc = MDSEditingContext.newEditingContext("localizedTemplateEc");
		}
		return _localizedTemplateEc;
	}
	
	public NSArray<StatusType> statusTypeList() {
		if (_statusTypeList == null) {
			// in addition to listing those StatusTypes which have no
			// templates, we must include the StatusType associated with
			// the EmailTemplate currently being edited in case more than
			// one template is allowed for that StatusType (because some
			// request types haven't been assigned.
			_statusTypeList = new NSMutableArray<StatusType>();
			// A status is listed if it is the edited template's own status, or if some problem
			// type is still unclaimed among its templates.
			NSArray<ProblemType> allProblemTypes = ProblemType.problemTypeArrayForSubscriberId(this.ec(), this.subscriber().id(), false, null);
			NSArray<StatusType> statusTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(this.ec(), StatusType.class, "StatusTypes", this.bindings());
			StatusType currentStatusType = null;
			NSDictionary<String,EmailTemplate> bindings = new NSDictionary<String,EmailTemplate>(this.emailTemplate(), "emailTemplate");
			try {
				// Finds the status that holds this template; when none matches, as for a template
				// not yet added, the exception leaves it null.
				currentStatusType = MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), StatusType.class, "StatusTypeWithTemplate", bindings);
			} catch (EOObjectNotAvailableException e) {
				currentStatusType = null;
			}
			for (StatusType aStatusType : statusTypes) {
				if (currentStatusType != null && MDSUtils.eoEqualsEo(currentStatusType, aStatusType)) {
					_statusTypeList.add(currentStatusType);
				} else {
					if (hasAvailableRequestTypes(aStatusType, allProblemTypes)) {
						_statusTypeList.add(aStatusType);
					}
				}
			}
		}
		return _statusTypeList;
	}
	
	/**
	 * Starts from all of the subscriber's types and removes those claimed by each template of the
	 * status. Any generic template makes the result false at once. Example: types {A,B} with
	 * templates claiming {A} and {B} gives false; claiming only {A} gives true.
	 */
	private boolean hasAvailableRequestTypes(StatusType statusType, NSArray<ProblemType> allProblemTypes) {
		String statusTypeName = statusType.statusTypeName();
		_logger.debug("Checking status: " + statusTypeName);
		NSMutableArray<ProblemType> availableRequestTypes = allProblemTypes.mutableClone();
		NSArray<EmailTemplate> templates = statusType.emailTemplates();
		if (templates != null) {
			for (EmailTemplate template : templates) {
				if (template.useSpecificProblemTypesBoolean()) {
					NSArray<ProblemType> problemTypes = template.problemTypes();
					if (problemTypes != null) {
						availableRequestTypes.removeAll(problemTypes);
					}
				} else {
					// this statusType is useless, so exclude it
					availableRequestTypes = null;
					break;
				}
			}
		}
		return !MDSUtils.isEmptyOrNullArray(availableRequestTypes);
	}

	private NSMutableArray<ProblemType> _availableProblemTypes = null;

	/**
	 * Other templates of the same status either empty the list, if any is generic, or remove the
	 * types they claim. The edited template's own types stay available.
	 */
	public NSArray<ProblemType> availableProblemTypes() {
		if (_availableProblemTypes == null) {
			StatusType statusType = emailTemplate().statusType();
			NSArray<EmailTemplate> otherTemplatesForStatus;
			if (statusType != null) {
				otherTemplatesForStatus = statusType.emailTemplates().mutableClone();
				// The edited template is removed from the copy so that its own choices are not
				// counted as taken.
				otherTemplatesForStatus.remove(emailTemplate());
			} else {
				otherTemplatesForStatus = NSArray.emptyArray();
			}

			_availableProblemTypes = (NSMutableArray<ProblemType>)
					ProblemType.problemTypeArrayForSubscriberId(this.ec(), this.subscriber().id(), false, null);
			for (EmailTemplate template : otherTemplatesForStatus) {
				if (!template.useSpecificProblemTypesBoolean()) {
					// an generic template exists for this status, so
					// no problemTypes are available
					_availableProblemTypes.removeAllObjects();
				} else {
					final NSArray<ProblemType> problemTypes  = template.problemTypes();
					if (problemTypes != null) {
						Predicate<ProblemType> notInArrayPred = new Predicate<ProblemType>() {
							@Override
							public boolean apply(ProblemType input) {
								return MDSUtils.eoArrayContainsEo(problemTypes, input);
							}
						};
						// The predicate is true for types in that template's list, so exactly
						// those are removed.
						CollectionUtils.remove(_availableProblemTypes, notInArrayPred);
					}
				}
			}
		}
		return _availableProblemTypes;
	}
	
	public String templateHelpMessage() {
		String helpMsg = "";
		// Returns "" when there is no key; otherwise the translation for that key.
		String helpMessageKey = emailTemplate().helpMessageKey();
		if (!MDSUtils.isEmptyOrNullString(helpMessageKey)) {
			helpMsg = this.translationDict().objectForKey(helpMessageKey);
		}
		return helpMsg;
	}
	
	public boolean isOnlyTemplateWithStatus() {
		StatusType statusType = emailTemplate().statusType();
		if (statusType != null) {
			int count = statusType.emailTemplates().count();
			// A new template is only added to its status's emailTemplates in saveChanges, so it is
			// counted here by hand.
			if (emailTemplate().isNew()) count++;
			return (count < 2);
		} else {
			return true;
		}
	}
	
	/**
	 * Saves the changes to the emailTemplate, including the
	 * localized editing context.
	 */
	public WOComponent saveChanges() {
		// Demo mode reverts ec(). The status and name checks return without reverting, leaving the
		// edits open for correction.
		EmailTemplate emailTemplate = emailTemplate();
		if (((Session)session()).demoMode()) {
			this.dialogMessageObject().displayErrorMessage("Settings cannot be changed in the online demo.");
			ec().revert();
			return null;
		}
		String statusTypeLbl = this.translationDict().objectForKey("lbl.statusType");
		if (emailTemplate.isStatusTypeTemplate() && emailTemplate.statusType() == null) {
			this.dialogMessageObject().displayErrorMessage("You must select a "+statusTypeLbl+".");
			return null;
		}
		if (MDSUtils.isEmptyOrNullString(emailTemplate.name())) {
			this.dialogMessageObject().displayErrorMessage("You must enter a name.");
			return null;
		}
		try {
			// On first save the template is added to its status's templates and stops being new.
			if (emailTemplate.isNew()) {
				StatusType statusType = emailTemplate.statusType();
				if (statusType != null) {
					statusType.addToEmailTemplates(emailTemplate);
				}
				emailTemplate.setIsNew(false);
			}
			// Localized templates are committed before the main context; any exception is shown as
			// an error.
			this.localizedTemplateEc().saveChanges();
			this.ec().saveChanges();
			this.dialogMessageObject().displayInfoMessage("Settings were updated successfully.");
		} catch (Exception e) {
			this.dialogMessageObject().displayErrorMessage(e);
		}
		return null;
	}
	
	@Override
	public WOComponent cancel() {
		if (emailTemplate().isNew()) {
			detailItemDG().deleteSelection();
		}
		// The localized context is reverted too, since appendToResponse never resets it.
		this.localizedTemplateEc().revert();
		return super.cancel();
	}
	
	public WOComponent delete() {
		String emailTemplateLbl = this.translationDict().objectForKey("lbl.emailTemplate");
		try {
			EmailTemplate emailTemplate = emailTemplate();
			// Links to the status and problem types are cleared and localized templates deleted,
			// and that is committed first. Then the template is refreshed, deleted and committed;
			// a failure reverts only ec().
			StatusType statusType = emailTemplate.statusType();
			if (statusType != null) {
				statusType.removeFromEmailTemplates(emailTemplate);
			}
			emailTemplate.setProblemTypes(new NSArray<ProblemType>());
			emailTemplate.setStatusType(null);
			NSArray<EmailTemplate> localizedTemplates = emailTemplate.localizedTemplates();
			if (localizedTemplates != null) {
				for (EmailTemplate localizedTempl : localizedTemplates) {
					ec().deleteObject(localizedTempl);
				}
			}
			this.ec().saveChanges();
			ec().refreshObject(emailTemplate);
			ec().deleteObject(emailTemplate);
			this.ec().saveChanges();
        } catch (Exception ex) {
        	_logger.error("ERROR while deleting "+emailTemplateLbl+": ", ex);
        	this.dialogMessageObject().displayErrorMessage("There was a problem deleting the "+emailTemplateLbl+": " + ex);
        	this.ec().revert();
        	return null;
        }
		cancel();
		this.dialogMessageObject().displayInfoMessage(emailTemplateLbl+" was deleted successfully.");
		return null;
	}

}
