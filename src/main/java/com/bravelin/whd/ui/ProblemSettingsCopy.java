/*
 * Copies one problem type's settings onto its child problem types and saves them in a single
 * transaction. The parent comes from the aProblemType binding, and copySettings passes each direct
 * child to copySettingsToChild. That method assigns the parent's fields and, when copyType is 1,
 * recurses into deeper descendants. After a successful save through ec(), the session's cached
 * problem type and FAQ arrays are cleared and a message is shown through dialogMessageObject().
 * The cached editing context is discarded on the first render, which is detected from the
 * isFirstView binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ProblemSettingsCopy extends ERXComponent {
   protected static Logger _logger = LoggerUtils.getLogger(ProblemSettingsCopy.class);

   private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
   /**
    * When true, ec() wraps the resolved context in a new nested context, so changes would be saved
    * into that parent context.
    */
   private static boolean _USE_NESTED_EC = false;

   /**
    * A value of 1 makes copySettingsToChild recurse through all descendants; any other value
    * limits the copy to direct children.
    */
   public Integer copyType = new Integer(1);

   private static final String _EC_KEY = "ec";
   private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
   private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
   private static final String _PROBLEM_TYPE_KEY = "aProblemType";

   /** ***********************************************************************************************
    *
    * Standard Methods
    *
    **************************************************************************************************/
   public ProblemSettingsCopy(WOContext context) {
      super(context);
   }

   /**
    * This method is implemented (and returns 'false') for performance reason (extra caution)
    *
    * @return <b>boolean</b> FALSE
    */
   public boolean synchronizesVariablesWithBindings() {
      // With synchronization off, every binding is read through valueForBinding on each call, and
      // isFirstView has to be written back explicitly.
      return false;
   }

   /**+
    * Overriden to call _onFirstView() if isFirstView is set as per
    * normal value
    * @param aResponse
    * @param aContext
    */
   public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      if(_isFirstView()) {
         // If the binding cannot be set, _isFirstView stays true and every render drops the cached
         // editing context.
         if(canSetValueForBinding(_IS_FIRST_VIEW_KEY)) {
            setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
         }
         _onFirstView();
      }
      super.appendToResponse(aResponse, aContext);
   }

   /**+
    * Overriden; simply defers to the superclass
    * @param aRequest
    * @param aContext
    */
   public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
      super.takeValuesFromRequest(aRequest, aContext);
   }

   /** ***********************************************************************************************
    *
    * Bindings
    *
    **************************************************************************************************/

   public ProblemType aProblemType() {
      return (ProblemType)valueForBinding(_PROBLEM_TYPE_KEY);
   }

   private EOEditingContext _ec = null;
   /**
    * The result is cached in _ec until _onFirstView clears it, so every copy made during one page
    * view is saved in the same context.
    */
   public EOEditingContext ec() {
      if(_ec == null) {
         // Get the editing context binding, if it is not provided, use the default one
         _ec = (EOEditingContext) valueForBinding(_EC_KEY);
         if(_ec == null) {
            _logger.debug("ProblemSettingsCopy: No 'ec' binding provided; using session-default editing context.");
            _ec = session().defaultEditingContext();
         }

         if(_USE_NESTED_EC) {
            _ec = MDSEditingContext.newEditingContext(_ec);
         }
      }
      return _ec;
   }

   /**
    * This cache is never cleared, unlike _ec, so a fallback DialogMessage created here lasts as
    * long as the component does.
    */
   DialogMessage _dialogMessageObjectCache = null;
   public DialogMessage dialogMessageObject() {
      if(_dialogMessageObjectCache == null) {
         _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
         if(_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = new DialogMessage(this);
         }
      }
      return _dialogMessageObjectCache;
   }

   /** ***********************************************************************************************
    *
    * Page Specific Actions
    *
    **************************************************************************************************/
   public WOComponent copySettings() {
      // Only direct children are visited here; the save below still runs when there are none.
      if(aProblemType().hasChildren()) {
         Enumeration childEnum = aProblemType().sortedChildren().objectEnumerator();
         while(childEnum.hasMoreElements()) {
            ProblemType childType = (ProblemType)childEnum.nextElement();

            copySettingsToChild(childType);
         }
      }
      try {
         // One save commits the changes to every child. If it fails, the error is displayed and
         // the session caches below are left untouched.
         ec().saveChanges();

      } catch(Exception ex) {
         dialogMessageObject().displayErrorMessage("There was a problem copying the settings: " + ex);
         return null;
      }

      ((Session)session())._problemTypeArrayForCurrentTech = null;
      ((Session)session())._allProblemTypeArray = null;
      ((Session)session())._allFAQCategoriesArray = null;

      dialogMessageObject().displayInfoMessage("Settings copied to children successfully.");

      return null;
   }

   public void copySettingsToChild(ProblemType childType) {

      childType.setTechgroup(aProblemType().techgroup());
      childType.setPriorityType(aProblemType().priorityType());
      childType.setDescriptionRequired(aProblemType().descriptionRequired());
      childType.setDefaultText(aProblemType().defaultText());
      childType.setShowClient(aProblemType().showClient());
      childType.setModelRequired(aProblemType().modelRequired());

      childType.setSpecificLocations(aProblemType().specificLocations());
      // Locations are cloned only when the copied flag is 1; otherwise the child's existing
      // locations stay as they were. The clone gives the child its own array instead of the
      // parent's.
      if(new Integer(1).equals(childType.specificLocations())) {
         childType.setLocations(aProblemType().locations().mutableClone());
      }
      childType.setSpecificDepartments(aProblemType().specificDepartments());
      if(new Integer(1).equals(childType.specificDepartments())) {
         childType.setDepartments(aProblemType().departments().mutableClone());
      }
      childType.setSpecificCustomFields(aProblemType().specificCustomFields());
      // Unlike locations and departments, the custom field definitions are assigned without
      // cloning.
      if(new Integer(ProblemType.SPECIFIC_CUSTOM_FIELDS).equals(childType.specificCustomFields())) {
         childType.setCustomFieldDefinitions(aProblemType().customFieldDefinitions());
      }

      childType.setClient(aProblemType().client());
      childType.setHideFromFaqs(aProblemType().hideFromFaqs());
      childType.setAttachmentsEnabled(aProblemType().attachmentsEnabled());

      childType.setSurvey(aProblemType().survey());
      childType.setApprovalProcess(aProblemType().approvalProcess());

      childType.setHideSubject(aProblemType().hideSubject());
      childType.setHideDetail(aProblemType().hideDetail());

      // Example: A has child B, and B has child C. With copyType 1, copySettings gives B the
      // settings of A, and this recursion also gives them to C; with copyType 2, only B changes.
      // Deeper calls still read from aProblemType(), so every level receives the root's values.
      if(new Integer(1).equals(copyType) && childType.hasChildren()) {
         Enumeration childEnum = childType.sortedChildren().objectEnumerator();
         while(childEnum.hasMoreElements()) {
            ProblemType problemType = (ProblemType)childEnum.nextElement();

            copySettingsToChild(problemType);
         }
      }
   }

   /** ***********************************************************************************************
    *
    * Misc. Methods
    *
    **************************************************************************************************/
   private boolean _isFirstView() {
      // A missing or null binding, or any value other than Boolean.FALSE, counts as a first view.
      return !(Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY)));//NOT set to False: first view i.e. true
   }

   private void _onFirstView() {
      // Clearing the cache makes the next ec() call resolve the binding or the session default
      // again.
      _ec = null; // discard any previously cached editing context
   }
}
