/*
 * Renders a popup whose options come from the "values" and "labels" bindings and passes the chosen
 * option back through the "selection" binding. Before each render, appendToResponse drops the
 * cached arrays, resolves both bindings again, pairs them into labelsDict keyed by value, and
 * reads the current selection. takeValuesFromRequest lets the superclass handle the request first
 * and then writes selectedValue to "selection". values() gives the option order, either as bound
 * or sorted by label, and labelForCurrentValue looks up the label for aValue.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSComparator;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/* LabelValuePopupButton.java */
public class LabelValuePopupButton extends ERXComponent {
    
    ////////////////////////////////////////////////////////////////////
    // Logging 
    ////////////////////////////////////////////////////////////////////
    protected static Logger _logger = LoggerUtils.getLogger( LabelValuePopupButton.class );
    
	public LabelValuePopupButton( WOContext aContext ) {
        super( aContext );
    }
    
    /**
     * Syncing is off, so "selection" is read and written only by the explicit calls in
     * appendToResponse and takeValuesFromRequest.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    // outputs
    // ---------------
    public NSMutableDictionary labelsDict = null;
    public Object selectedValue = null;
    public Object aValue = null;
    
    // Convenience methods
    // ---------------------------
    public String labelForCurrentValue() {
        // labelsDict must already have been built by appendToResponse when aValue is non-null. A
        // null aValue, a value with no entry, or the NullValue marker gives an empty string;
        // otherwise the label's toString() is returned.
        Object lbl = aValue == null ? "" : labelsDict.objectForKey( aValue );
        // if null value, return empty string
        lbl = ( lbl == null || NSKeyValueCoding.NullValue.equals( aValue ) ) ? "" : lbl.toString();
        return ( String ) lbl;
    }

    //  ** public session data management methods **
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // clear caches
        _valuesFromBinding = null;
        // Both caches are reset on every render so that changed bindings are resolved again. The
        // dictionary built next takes labels as objects and values as keys, pairing them by
        // position, so values "1,2" with labels "Low,High" map 1 to Low and 2 to High.
        _labelsFromBinding = null; 
        // tell the labelsDict the key/values
        labelsDict = new NSMutableDictionary( _labelsFromBinding(), _valuesFromBinding() );
        // call super and render
        selectedValue = valueForBinding( "selection" ); // must do now from binding
        _logger.debug("id = " + valueForBinding("id") + " selectedValue = " + selectedValue + " labelsDict = " + labelsDict); 
        super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
        super.takeValuesFromRequest( aRequest, aContext );
        // Runs after super so that selectedValue already holds whatever the superclass's request
        // handling left there, and then pushes it to the parent's "selection".
        setValueForBinding( selectedValue, "selection" );
    }

    // ** private methods
    
    // labels/values
    // ---------------------------
    private NSArray _valuesFromBinding = null;
    
    /**
     * Resolves "values" lazily. An NSArray is used as is. A String is split by
     * MDSUtils.parseValuesFromDelimitedString with the delimiters ",;", and each piece becomes an
     * Integer, so a non-numeric piece throws NumberFormatException. Null or any other type throws
     * IllegalArgumentException.
     */
    private NSArray _valuesFromBinding() {
        if ( _valuesFromBinding == null ) {                       
            Object bv = valueForBinding("values");
            if ( bv instanceof NSArray ) {
                _valuesFromBinding = ( NSArray ) bv;
            } else if ( bv instanceof String ) {                
                NSArray strArr = MDSUtils.parseValuesFromDelimitedString( (String) bv, ",;", false, false );
                NSMutableArray labels = new NSMutableArray();
                for ( Enumeration enumerator = strArr.objectEnumerator(); enumerator.hasMoreElements(); ) {
                    labels.addObject( new Integer( (String) enumerator.nextElement() ) );
                }
                _valuesFromBinding = labels;
            } else {
                throw new IllegalArgumentException("Value for binding 'values' must be String of delimited Integers or an NSArray of Integers");
            }                
        }
        return _valuesFromBinding;
    }
    
    private NSArray _labelsFromBinding = null;
    
    /**
     * Resolves "labels" the same way, except that the pieces stay strings; the error message
     * reports null or the actual class name.
     */
    private NSArray _labelsFromBinding() {
        if ( _labelsFromBinding == null ) {                       
            Object bv = valueForBinding( "labels" );
            if ( bv instanceof NSArray ) {
                _labelsFromBinding = ( NSArray ) bv;
            } else if ( bv instanceof String ) {                
                NSArray strArr = MDSUtils.parseValuesFromDelimitedString( (String) bv, ",;", false, false );
                _labelsFromBinding = strArr;
            } else {
                throw new IllegalArgumentException("Value for binding 'labels' is " + ( bv == null ? "null" : bv.getClass().getName() )  + "; must be String of delimited Strings or an NSArray of Strings");
            }                
        }
        return _labelsFromBinding;
    }
    
    public NSArray values() {
        
	// Unless the "sort" binding is exactly Boolean.TRUE, values are returned in their bound order.
	if ( !Boolean.TRUE.equals( valueForBinding( "sort" ) ) ) {
            return _valuesFromBinding();
        } else {
            // set up unsorted dict
            // TODO: should we allow key instances in the dict?
            NSDictionary dict = new NSDictionary();
            // Before the first render labelsDict is null, so the dictionary stays empty and the
            // sorted result is an empty array.
            if ( labelsDict != null ) {
                // Inverts labelsDict by using its keys as objects and its values as keys, so that
                // each label now maps to its value.
                dict = new NSDictionary( labelsDict.allKeys(), labelsDict.allValues() );
            }
            // sort; catch exception if bad comparison
            NSArray sortedResults;
            try {
                // Sorts the labels case-insensitively. If the labels cannot be compared as
                // strings, the error is logged and the keys keep the dictionary's own order.
                sortedResults = dict.allKeys().sortedArrayUsingComparator( NSComparator.AscendingCaseInsensitiveStringComparator );
            } catch ( NSComparator.ComparisonException ce ) {
                _logger.error("Error while sorting labels for LabelValuePopupButton " + labelsDict + ": " + ce,ce);
                sortedResults = dict.allKeys();
            }
            NSMutableArray vals = new NSMutableArray( sortedResults.count() );
            // put the values in the array
            for ( Enumeration enumerator = sortedResults.objectEnumerator(); enumerator.hasMoreElements(); ) {
                // Maps each sorted label back to its value: labels "b" and "A" for values 2 and 1
                // sort to "A", "b" and yield [1, 2].
                vals.addObject( dict.objectForKey( enumerator.nextElement() ) );
            }            
            return vals;
        }
    }
}
