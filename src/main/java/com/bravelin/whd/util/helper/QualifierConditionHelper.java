/*
 * Deletes, inserts and copies qualifier conditions together with their argument trees, handing the
 * argument work to ConditionArgHelper.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.QualifierCondition;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class QualifierConditionHelper {

	
	public static void deleteCondition (QualifierCondition condition) {
		EOEditingContext ec = condition.editingContext();
		// A condition outside any editing context is not deleted, but its argument tree still is.
		if (ec != null) {
			ec.deleteObject(condition);
		}
		ConditionArgHelper.deleteConditionArgAndChildren(condition.headConditionArg());
	}
	
	
	public static void insertCondition (QualifierCondition condition, EOEditingContext ec) {
		// Inserting only when unregistered keeps a second call from inserting again; the head
		// argument is passed on regardless.
		if (condition.editingContext() == null) {
			ec.insertObject(condition);
		}
		ConditionArgHelper.insertConditionArg(condition.headConditionArg(), ec);
	}
	
	
	public static QualifierCondition createConditionWithClonedArgValues (QualifierCondition condition) {
		// The copy belongs to no editing context until inserted, for example with insertCondition.
		QualifierCondition conditionCopy = new QualifierCondition();
		
		NSArray<ConditionArg> args = condition.conditionArgs();
		
		NSArray<ConditionArg> argsCopy = new NSMutableArray<ConditionArg>();
		for(ConditionArg argToClone:args) {
			ConditionArg argCopy = ConditionArgHelper.createArgWithClonedValue(argToClone);
			argCopy.setCondition(conditionCopy);
			argsCopy.add(argCopy);
		}
		
		conditionCopy.setConditionArgs(argsCopy);
		
		return conditionCopy;
	}
	
}
