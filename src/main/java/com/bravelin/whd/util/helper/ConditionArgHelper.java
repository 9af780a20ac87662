/*
 * Works on chains of ConditionArg objects linked through nextConditionArg: it inserts a chain into
 * an editing context, detaches and deletes a chain, or copies one arg's value.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.QualifierCondition;
import com.brimemex.eocontrol.EOEditingContext;

public class ConditionArgHelper {
    
    /**
     * Walks the chain from the given arg and inserts only the args not yet in any context, leaving
     * already registered ones as they are; a null start does nothing.
     */
    public static void insertConditionArg( ConditionArg conditionArg, EOEditingContext ec ) {
        
        while ( conditionArg != null ) {
            
            if ( conditionArg.editingContext() == null )
                ec.insertObject( conditionArg );
            conditionArg = conditionArg.nextConditionArg();
        }
    }
    
    
    
    public static void deleteConditionArgAndChildren( ConditionArg conditionArg ) {
        
        // For each arg in the chain, it removes the arg from its condition and deletes it from its
        // own context if it has one. condition() must be non-null for every arg, and the next link
        // is read after the delete.
        while ( conditionArg != null ) {
            QualifierCondition condition = conditionArg.condition();
            condition.removeFromConditionArgs( conditionArg );
            EOEditingContext ec = conditionArg.editingContext();
            if ( ec != null )
                ec.deleteObject( conditionArg );

            conditionArg = conditionArg.nextConditionArg();
        }
    }
    
    
    /**
     * Copies only the display index and the value; the copy has no condition, no next arg and no
     * editing context.
     */
    public static ConditionArg createArgWithClonedValue( ConditionArg argToClone ) {
        
        ConditionArg argCopy = new ConditionArg();
        argCopy.setDisplayIndex( argToClone.displayIndex() );
        argCopy.setValue( argToClone.value() );
        return argCopy;
    }
    
}
