/*
 * Renders a chain of popups for drilling down a problem-type tree and turns the submitted popup
 * indices back into a selected type. Each render, appendToResponse clears the selection, reseeds
 * it from the selectedProblemType binding and reads display flags. parentPopupName hands out one
 * numbered name per level, and childListForSelectedParentType supplies the options below the
 * selected parent. takeValuesFromRequest replays those names in order, maps each index into the
 * same-level list of the matching hierarchy entry, then writes the resolved parent type back to
 * the selectedProblemType binding. Lists come from the "Parents" fetch or a type's sorted
 * children, filtered by client, tech, location, department and FAQ mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ProblemTypeSelector extends ERXComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(ProblemTypeSelector.class);

    public final String PARENT_POPUP_NAME = "ParentPopup";
    /**
     * The hashCode suffix keeps form keys apart when several selectors share a page. Parent popup
     * names also get the hashCode, plus a level number, in parentPopupName.
     */
    public final String CHILD_POPUP_NAME = "ChildPopup" + this.hashCode();

    public NSMutableArray problemTypeLists;
    private ProblemType _selectedProblemType;
    private ProblemType _selectedParentType;
    public String errorMessage;
    public boolean highlightSubtype = false;
    public Client clientReporter;
    public boolean isClientInterface = false;
    public boolean restrictSize = false;
    public boolean isFaqSearch = false;
    protected NSArray problemTypeHeirarchy;

    /**
     * Consumed by parentPopupName and reset to 0 on each render, so names match what
     * takeValuesFromRequest looks for. With hashCode 42, the names are "ParentPopup420",
     * "ParentPopup421" and so on.
     */
    private int parentPopupNameNumber = 0;

    public ProblemType aProblemType;

    public boolean isSearchPage = false;

    private static final String _ON_SUCCESS_UPDATE_CONTAINER = "onSuccessUpdateContainer";
    private static final String _SECONDARY_UPDATE_CONTAINER = "secondaryUpdateContainer";

    public ProblemTypeSelector(WOContext context) {
        super(context);
    }

   /** ***********************************************************************************************
    *
    * Standard Methods
    *
    **************************************************************************************************/

   /**
    * This method is implemented (and returns 'false') for performance reason (extra caution)
    *
    * @return <b>boolean</b> FALSE
    */
   public boolean synchronizesVariablesWithBindings() {
      return false;
   }


    /**
     * Both selections are nulled first. setSelectedParentType ignores null, so an unbound or null
     * selectedProblemType leaves the parent null, and the lists start at the top level.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
      //Set the selected parent type to the selectedProblemType binding.
      _selectedParentType = null;
      _selectedProblemType = null;

      // This method will be called possibly more than once, so reset the popup number
      parentPopupNameNumber = 0; 
      if(valueForBinding("selectedProblemType") != null) 
      {
        setSelectedParentType((ProblemType)valueForBinding("selectedProblemType"));
      }

      // highlightSubtype is used once: the value is read and the binding set back to FALSE, so the
      // highlight shows only on this render.
      if(valueForBinding("highlightSubtype") != null) 
      {
        highlightSubtype = ((Boolean)valueForBinding("highlightSubtype")).booleanValue();
        setValueForBinding(Boolean.FALSE, "highlightSubtype");
      }

      clientReporter = (Client) valueForBinding("clientForFilteringProblemTypes");

      if (valueForBinding("isClientInterface") != null) {
        isClientInterface = ((Boolean)valueForBinding("isClientInterface")).booleanValue();
      }
      
      if (valueForBinding("restrictSize") != null) {
        restrictSize = ((Boolean)valueForBinding("restrictSize")).booleanValue();
      }
      
      if (valueForBinding("isSearchPage") != null) {
        isSearchPage = ((Boolean)valueForBinding("isSearchPage")).booleanValue();
      }
      
      super.appendToResponse(aResponse,aContext);
   }

    /**
     * Joins the names with spaces inside braces. Types named A and B give "{ A B }"; a null array
     * gives "{}".
     */
    private String _problemTypeArrayToString(NSArray array) {
        if(array == null) return "{}";

        String str = "{";
        for(int i = 0; i < array.count(); i++) 
        {
          str = str+" "+((ProblemType)array.objectAtIndex(i)).problemTypeName();
        }
        str = str+" }";
        return str;
    }
   
   /**
    * The hierarchy is built from whatever selectedParentType this component holds when the request
    * arrives. Popup n is resolved against entry n of that hierarchy.
    */
   public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
      boolean parentTypeChanged = false;

      // Use the current heirarchy to resolve the parent popups' selections
      NSArray currentProblemTypeHeirarchy = problemTypeHeirarchy();

      int popupNumber = 0;
      String popupName = PARENT_POPUP_NAME + this.hashCode() + popupNumber;
      String formValue;
      ProblemType problemTypeFromForm = null;
      ProblemType problemTypeFromPreviousFormValue = null;
      
      // find the ParentPopup we need
      while( (formValue = aRequest.stringFormValueForKey(popupName)) != null ) 
      {
         try {
            int popupSelectionNumber = Integer.parseInt(formValue);
            ProblemType aParentProblemType = (ProblemType)currentProblemTypeHeirarchy.objectAtIndex(popupNumber);
            NSArray popup = _problemTypeListForProblemType(aParentProblemType);

            problemTypeFromForm = (ProblemType)popup.objectAtIndex(popupSelectionNumber);
            if(currentProblemTypeHeirarchy.count() > 0 
               && !MDSUtils.eoArrayContainsEo(currentProblemTypeHeirarchy,problemTypeFromForm)) 
            {
               setSelectedProblemType(null);
               setSelectedParentType(problemTypeFromForm);
               parentTypeChanged = true;
               break;
            }
         } catch(NumberFormatException e) {
            // fall back to the selection of the previous popup
            _selectedParentType = problemTypeFromPreviousFormValue;
            parentTypeChanged = true;
            
         } catch(Exception e) {
            // Covers failures such as an index outside the list or a hierarchy shorter than the
            // popup count. The failure is logged and the loop moves on to the next popup.
            _logger.warn("Could not set problem type from form.  It was possibly because the problem type location was changed recently (i.e. e few seconds ago) to a location that does not match the client's location.", e);
         }
        // Remembered so that a non-numeric value in the next popup can fall back to this level's
        // choice.
        problemTypeFromPreviousFormValue = problemTypeFromForm;
         
         popupName = PARENT_POPUP_NAME + this.hashCode() + ++popupNumber;
      }

      // The child popup is read only when no parent level changed. Its index refers to
      // childListForSelectedParentType, which depends on the parent resolved above. A non-numeric
      // value is ignored silently.
      if(parentTypeChanged == false) 
      {
        //See if CHILD_POPUP is in the queryDictionary and if so, use that value to set the selectedProblemType.
        String childPopupFormValue = aRequest.stringFormValueForKey(CHILD_POPUP_NAME);
        if(childPopupFormValue != null) 
        {
          try 
          {
           int childPopupSelectionNumber = Integer.parseInt(childPopupFormValue);
           setSelectedProblemType((ProblemType)childListForSelectedParentType().objectAtIndex(childPopupSelectionNumber));
          }
          catch(NumberFormatException e) 
          {
          }
          catch(Exception e) 
          {
          	_logger.warn("Could not set selected problem type.  It was possibly because the problem type location was changed recently (i.e. e few seconds ago) to a location that does not match the client's location.", e);
          }
        }
      }

      // Set the "selectedProblemType" binding to the selectedParentType.
       setValueForBinding(selectedParentType(), "selectedProblemType");
      
   }

    public ProblemType selectedParentType() {
       return _selectedParentType;
    }

    /**
     * Null is ignored. Code that must clear the parent assigns _selectedParentType directly, as
     * appendToResponse and the NumberFormatException branch do.
     */
    public void setSelectedParentType(ProblemType newParentType) {
        if(newParentType != null) {
           _selectedParentType = newParentType;
        }
    }

    public ProblemType selectedProblemType() {
       return _selectedProblemType;
    }

    /**
     * The children test runs on the old selection before the assignment. When the old selection is
     * null, it counts as having children, so a new non-null choice also becomes the parent.
     */
    public void setSelectedProblemType(ProblemType newProblemType) {
        _logger.debug("Setting _selectedProblemType to " +
                   (newProblemType == null ? null : newProblemType.problemTypeName()));
        if(!_areEqual(selectedProblemType(), newProblemType)) {
            if(selectedProblemTypeHasChildren()) {
               setSelectedParentType(newProblemType);
            }
        }
        _selectedProblemType = newProblemType;
    }

    /**
     * A null parent yields the filtered top-level types. A null result is replaced by an empty
     * array, so callers never get null.
     */
    public NSArray childListForSelectedParentType() {
      NSArray problemTypeList;

      // The filtered list may be an array (possibly empty) or null; null is replaced below.

      if(selectedParentType() == null) {
         problemTypeList = _filteredParentProblemTypes();
      } else {
         problemTypeList = _filteredChildProblemTypesForParent(selectedParentType());
      }
      if(problemTypeList == null) {
         problemTypeList = new NSArray(); // If null create an empty array
      }

      return problemTypeList;
    }


    public NSArray problemTypeListForSelectedParentType() {
        return _problemTypeListForProblemType(selectedParentType());
    }

   /**
    * This method is responsible for returning a list of all the problemTypes at the same level as
    * aProblemType.
    *
    * @param aProblemType The input problemType
    * @return <b>NSArray</b>
    */
    private NSArray _problemTypeListForProblemType(ProblemType aProblemType) {
      NSArray problemTypeList;

      if(aProblemType == null || aProblemType.parent() == null)
         problemTypeList = _filteredParentProblemTypes();
      else
         problemTypeList = _filteredChildProblemTypesForParent(aProblemType.parent());

      return problemTypeList;
   }

    /**
     * In the client interface, the four tests cover each pairing of isFaqSearch with
     * clientReporter set or not, so one branch replaces the default. Only the FAQ-without-client
     * case starts from all sorted children instead of the client-visible ones. Outside it, the
     * client filter runs even when clientReporter is null.
     */
    private NSArray _filteredChildProblemTypesForParent(
                                                    ProblemType parent)
    {
      NSArray childProblemTypes;

      childProblemTypes = parent.sortedChildren();
      if(isClientInterface) {
        if (!isFaqSearch() && clientReporter != null)
          childProblemTypes = ProblemType.filteredProblemTypesForClient(parent.sortedChildrenVisibleToClients(),
                                                                        clientReporter, currentTech(), location(), department(), isSearchPage());
        if (!isFaqSearch() && clientReporter == null)
          childProblemTypes = parent.sortedChildrenVisibleToClients();
        if (isFaqSearch()  && clientReporter != null)
          childProblemTypes = ProblemType.filteredFaqCategoriesForClient(parent.sortedChildrenVisibleToClients(),
                                                                         clientReporter);
        if (isFaqSearch() && clientReporter == null)
          childProblemTypes = ProblemType.filteredFaqCategories(parent.sortedChildren());
      } else {
        if(!isFaqSearch())
          childProblemTypes = ProblemType.filteredProblemTypesForClient(parent.sortedChildren(),
                                                                        clientReporter, currentTech(), location(), department(), isSearchPage());

        if(isFaqSearch())
          childProblemTypes = ProblemType.filteredFaqCategories(parent.sortedChildren());
      }

      return childProblemTypes;
    }

    /**
     * Top-level types come from the "Parents" fetch specification on ProblemType, bound to the
     * session subscriber's id. showClient is set to 1 in the client interface. The fetch uses the
     * "ec" binding.
     */
    private NSArray _filteredParentProblemTypes() {
      NSMutableDictionary listBindings = new NSMutableDictionary(((Session)session()).subscriber().id(), "subscriberId");
      NSArray filteredParents = new NSMutableArray();

      if(isClientInterface) {
        listBindings.setObjectForKey(new Integer(1), "showClient");
      }

      filteredParents = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings((EOEditingContext)valueForBinding("ec"),
                                                               "ProblemType",
                                                               "Parents",
                                                               listBindings);

       if(!isFaqSearch()) {
			  filteredParents = ProblemType.filteredProblemTypesForClient(filteredParents, clientReporter,
						                                                         currentTech(), location(), department(), isSearchPage());
		 }

		 if(isFaqSearch() && clientReporter != null) {
				filteredParents = ProblemType.filteredFaqCategoriesForClient(filteredParents, clientReporter);
		 }

		 if(isFaqSearch() && clientReporter == null) {
				filteredParents = ProblemType.filteredFaqCategories(filteredParents);
		 }

		 return filteredParents;
     }

    /**
     * The criterion is chosen in order: client rules first, then location, then the plain leaf
     * test. A null selection always counts as having children.
     */
    public boolean selectedParentTypeHasChildren() {
       if(clientReporter != null) {
           return (selectedParentType() == null || !selectedParentType().isLeafForClient(clientReporter, currentTech(), location(), department(), isClientInterface));
       }
        // If location is present, then consider that as a criterion to determine if current
        // selected parent type is leafChild or not
       if(location() != null) {
         return (selectedParentType() == null || !selectedParentType().isLeafForLocation(location()));
       }

       return (selectedParentType() == null || !selectedParentType().isLeafChild());
    }

    public boolean selectedProblemTypeHasChildren() {
      if(clientReporter != null) {
           return (selectedProblemType() == null || !selectedProblemType().isLeafForClient(clientReporter, currentTech(), location(), department(), isClientInterface));
       }
        // If location is present, then consider that as a criterion to determine if current
        // selected problem type is leafChild or not
       if(location() != null) {
         return (selectedProblemType() == null || !selectedProblemType().isLeafForLocation(location()));
       }

       return (selectedProblemType() == null || !selectedProblemType().isLeafChild());
    }

    /**
     * Returns a fresh empty array when nothing is selected. For a selected type,
     * problemTypeHierarchy supplies the entries that parent popups are resolved against.
     */
    public NSMutableArray problemTypeHeirarchy() {
       NSMutableArray problemTypeHeirarchy;

       if(selectedParentType() != null)
          problemTypeHeirarchy = selectedParentType().problemTypeHierarchy();
       else
          problemTypeHeirarchy = new NSMutableArray();

       return problemTypeHeirarchy;
    }

    public boolean showChildPopup() {
        return true;
    }

    /**
     * Each call increments the counter. It must therefore be called exactly once per popup per
     * render to keep names in step with takeValuesFromRequest.
     */
    public String parentPopupName() {
        return PARENT_POPUP_NAME + this.hashCode() + parentPopupNameNumber++;
    }
    
    public String dropDownSize() {
       if(restrictSize == true) {
          return "width:125px;padding-bottom:5px;";
       }
       else {
          return "padding-bottom:5px;";
       }
    }

    private boolean _areEqual(ProblemType problemType1,
                                ProblemType problemType2)
    {
        return ((problemType1 == null && problemType2 == null) ||
                (problemType1 != null && problemType1.equals(problemType2)));
    }

    public Location location() {
       return (Location)valueForBinding("location");
    }

    public Department department() {
       return (Department)valueForBinding("department");
    }

	/**
	 * Reads the binding on every call. Null or unbound counts as false.
	 */
	public boolean isFaqSearch() {
        return (Boolean) valueForBinding("isFaqSearch") == null ? false : ((Boolean)valueForBinding("isFaqSearch")).booleanValue();
    }
    
   public boolean isSearchPage() {
        return (Boolean) valueForBinding("isSearchPage") == null ? false : ((Boolean)valueForBinding("isSearchPage")).booleanValue();
    }
    
    /**
     * The id changes with depth: two hierarchy entries give "ProblemTypePopup_2".
     */
    public String problemTypePopupId() {
      return "ProblemTypePopup_" + problemTypeHeirarchy().count();
    }
    
    public String onSuccessUpdateContainer() {
      return (String)valueForBinding(_ON_SUCCESS_UPDATE_CONTAINER);
    }
    public String secondaryUpdateContainer() {
      return (String)valueForBinding(_SECONDARY_UPDATE_CONTAINER);
    }
    /**
     * Containers "main" and "side" give "function(e) { mainUpdate();sideUpdate() }". Without a
     * primary container, the secondary is ignored and "" is returned.
     */
    public String onSuccessFunction() {
      if (onSuccessUpdateContainer() != null) {
         if (secondaryUpdateContainer() == null) {
            return "function(e) { " + onSuccessUpdateContainer() + "Update() }"; 
         } else {
            return "function(e) { " + onSuccessUpdateContainer() + "Update();" + secondaryUpdateContainer() + "Update() }";
         }
      }
      return "";
    }               

    /**
     * Requires a selected parent type, and also uses the hashCode of the enclosing component.
     */
    public String uniquePopupId() {
     return selectedParentType().uniqueID() + parent().hashCode();
    }
    
      public Tech currentTech() {
    return ((Session)session()).currentTech();
   }
}
