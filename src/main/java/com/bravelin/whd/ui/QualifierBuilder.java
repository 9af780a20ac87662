/*
 * Edits an ordered list of qualifier conditions taken from the conditionList binding, letting the
 * page insert a condition after the current row or remove the current row. Binding values are read
 * lazily through the accessors and cached in fields, and appendToResponse clears those caches at
 * the start of each render so they are re-read from the parent. Both actions renumber displayIndex
 * from 0 across the list and then write the same list back through the conditionList binding.
 * Button ids get a random suffix that is drawn once per render and shared by every row.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.QualifierCondition;
import com.bravelin.whd.Session;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.helper.QualifierConditionHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import java.util.Random;

/**
 * QualifierBuilder:
 * 
 * <ul>
 * <li>ec: (required) EO editing context
 * <li>conditionDescriptor: (required) ConditionDescriptor - The configuration to use
 * <li>qualifier: (required) Qualifier - where the qualifier related stuff gets loaded and saved
 * <li>conditionList: (required) NSMutableArray<QualifierCondition> - any previously created ones.
 * <li>conditionArgQualifierKey: (required) Key used to relate the new condition back to the Qualifier
 * </ul>
 */
public class QualifierBuilder extends ERXComponent {

   // Bindings

   public static final String EC_KEY = "ec";
   public static final String CONDITION_DESCRIPTOR_KEY = "conditionDescriptor";
   public static final String QUALIFIER_KEY = "qualifier";
   public static final String CONDITION_LIST_KEY = "conditionList";
   public final static String CONDITION_ARG_QUALIFIER_KEY = "conditionArgQualifierKey";
   
   // Fields
   
   protected Session _session;
   /**
    * Replaced in appendToResponse on every render. It is only used to draw the button id suffix.
    */
   private Random _generator;
   /**
    * Stays null until first requested in a render, then stays fixed for the rest of that render.
    */
   private Integer _qualifierId;
   private EOEditingContext _ec;
   private ConditionDescriptor _conditionDescriptor;
   private Qualifier _qualifier;

	public QualifierBuilder(WOContext context) {
		super(context);
      _session = (Session)session();
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
      
      // Reset before rendering so row colors start from the same state each time. The add and
      // remove actions reset it as well.
      rowColorGenerator.reset();
      
      // Clear cached binding values
      
      _conditionDescriptor = null;
      _qualifier = null;
      _ec = null;

      // Clearing the id and replacing the generator gives each render a new random suffix.
      _qualifierId = null;
      _generator = new Random();
      
      // Forces conditionList() to re-sort from the binding, which picks up any changes the parent
      // made.
      _conditionList = null;
      
      super.appendToResponse(response, context);

      // jQuery is loaded into the head and noConflict runs right after it, giving the $ name back
      // to whichever script held it before.
      AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/jquery.min.js");
      AjaxUtils.addScriptCodeInHead(response, context, "jQuery.noConflict();");
	}
	
	/**
	 * Returning false turns off automatic binding sync. The accessors read with valueForBinding,
	 * and the actions write back with setValueForBinding.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
   // Interface / Accessors
   
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext)valueForBinding(EC_KEY);
		}
		return _ec;
	}

   public ConditionDescriptor conditionDescriptor() {
      if (_conditionDescriptor == null) {
         _conditionDescriptor = (ConditionDescriptor)valueForBinding(CONDITION_DESCRIPTOR_KEY);
      }
      return _conditionDescriptor;
   }
   
   public Qualifier qualifier() {
      if (_qualifier == null) {
         _qualifier = (Qualifier)valueForBinding(QUALIFIER_KEY);
      }
      return _qualifier;
   }
   
   public String conditionArgQualifierKey() {
      return stringValueForBinding(CONDITION_ARG_QUALIFIER_KEY);
   }
   
   // Action

   public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	
   /**
    * Condition of the row currently being rendered or acted on. Both actions work on it.
    */
   public QualifierCondition aCondition;
   public int conditionIndex = -1;
   
   private NSArray<QualifierCondition> _conditionList;
   
   public NSArray<QualifierCondition> conditionList() {
      if (_conditionList == null) {
         // Sorted by displayIndex so the rendered order matches the numbering kept by
         // updateDisplayIndexes.
         _conditionList = CollectionUtils.sortedArrayByKeyPath((NSArray)valueForBinding(CONDITION_LIST_KEY), "displayIndex");
         if (_conditionList == null) {
            // Falls back to a mutable array, because insertion later casts the list to
            // NSMutableArray.
            _conditionList = new NSMutableArray();
         }
      }
      return _conditionList;
   }
   
   /**
    * Returns the condition's head argument. If there is none, it creates one with displayIndex 0,
    * adds it to the condition and links it back, so calling this getter can change the condition.
    */
   public ConditionArg headConditionArgForCondition() {

      ConditionArg headArg = aCondition.headConditionArg();
      
      // Create ConditionArg if this is null
      
      if (headArg == null) {
         headArg = new ConditionArg();
         headArg.setDisplayIndex(0);
         aCondition.addToConditionArgs(headArg);
         headArg.setCondition(aCondition);
      }
      
      return headArg;
   }

   public String inactiveButtonId() {
      // Example: conditionIndex 2 and qualifierId 417 give "inactiveButton_2_417".
      return "inactiveButton_" + conditionIndex + '_' + qualifierId();
   }
   public String activeButtonId() {
      return "activeButton_" + conditionIndex + '_' + qualifierId();
   }
   
   private int qualifierId() {
      if (_qualifierId == null) {
         // nextInt(1000000) yields a value from 0 to 999999.
         _qualifierId = _generator.nextInt(1000000);
      }
      return _qualifierId;
   }
   
   /**
    * Inserts a new condition after the current one.
    */
   public WOActionResults addNewCondition() {
      
      rowColorGenerator.reset();
      
      NSArray<QualifierCondition> conditions = conditionList();
      QualifierCondition newCondition = new QualifierCondition();
      // Links the new condition to the bound qualifier under the key named by the
      // conditionArgQualifierKey binding.
      newCondition.takeValueForKey(qualifier(), conditionArgQualifierKey());
      // Example: if aCondition sits at position 1, the new condition goes in at 2. With no current
      // condition, -1 becomes 0 and the new condition goes first.
      int preceedingIndex = aCondition == null ? -1 : conditions.indexOf(aCondition);
      preceedingIndex++;
      // The helper casts the list to NSMutableArray, so the bound list must be mutable.
      insertConditionAndUpdateDisplayIndexes(conditions, newCondition, preceedingIndex);
      // Writes the same array back so the parent's binding sees the change.
      setValueForBinding(conditions, CONDITION_LIST_KEY);
      
		return null;
   }
   
   /**
    * Removes the current condition.
    */
   public WOActionResults removeCondition() {

      rowColorGenerator.reset();
      
      NSArray<QualifierCondition> conditions = conditionList();
      // Removing and then renumbering keeps displayIndex contiguous. For example, removing
      // position 1 of three leaves indices 0 and 1.
      conditions.remove(aCondition);
      updateDisplayIndexes(conditions);
      // The condition is deleted only after it has been taken out of the list.
      QualifierConditionHelper.deleteCondition(aCondition);
      setValueForBinding(conditions, CONDITION_LIST_KEY);

      return null;
   }
   
   // Helpers
   
   private void insertConditionAndUpdateDisplayIndexes(NSArray<QualifierCondition> conditionList, QualifierCondition newCondition, int index) {
      ((NSMutableArray)conditionList).insertObjectAtIndex(newCondition, index);
      updateDisplayIndexes(conditionList);
   }
   
   private void updateDisplayIndexes(NSArray<QualifierCondition> conditionList) {
      // Each condition's displayIndex becomes its position in the list.
      for (int i = 0; i < conditionList.count(); i++) {
         QualifierCondition condition = conditionList.objectAtIndex(i);
         condition.setDisplayIndex(i);
      }
   }
   
}
