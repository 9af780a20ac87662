package com.bravelin.util;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Pre-process an array of enterprise objects that all contain numeric order keys so that the value of this key is
 * adjusted for the case where multiple values have the same order. These instances cause user-provided ordering to be
 * rejected, because a simple ascending sort is done on the key.
 */
public class DisplayOrderHandler {
  
  protected static Logger _logger = LoggerUtils.getLogger( DisplayOrderHandler.class );

  private NSArray _enterpriseObjects;
  private String _orderKey;
  private NSKeyValueCoding _currentItem;
  
  public DisplayOrderHandler( NSArray enterpriseObjects, String orderKey, NSKeyValueCoding currentItem ) {
    this._enterpriseObjects = enterpriseObjects;
    this._orderKey = orderKey;
    this._currentItem = currentItem;
    
    // enterpriseObjects must not be null. With an empty array and no current item, _currentItem
    // stays null and currentOrder() fails. The default is the first object in the array's given
    // order, not the lowest order value.
    if ( this._currentItem == null && enterpriseObjects.count() > 0 ) {
      this._currentItem = (NSKeyValueCoding)enterpriseObjects.objectAtIndex(0);
    }
  }
  
  public NSArray sortedObjects() {
    // Returns a new sorted array; _enterpriseObjects keeps its own order.
    return EOSortOrdering.sortedArrayUsingKeyOrderArray( 
                                    this._enterpriseObjects,
                                    new NSArray( new EOSortOrdering( this._orderKey, EOSortOrdering.CompareAscending ) ) );
  }
      
  public Number currentOrder() { return (Number)this._currentItem.valueForKey( this._orderKey ); }
  public void setCurrentOrder( Number newOrder ) {
    Number prevOrder = this.currentOrder();
    _logger.debug( "In DisplayOrderHandler.setCurrentOrder( "+ newOrder + " ): prevOrder = " + prevOrder );
    _logger.debug( "  " + this._displayOrdersString() );
    // A null order is ignored. equals() also compares the Number type, so an Integer and a Long
    // with the same value pass this check, but _moveCurrentItemToPosition then sees equal ints and
    // does nothing.
    if ( newOrder != null ) {
      if ( !( newOrder.equals( prevOrder ) ) ) {
        this._moveCurrentItemToPosition( newOrder.intValue() );
      }
    }
    _logger.debug( "  After sorting:" );
    _logger.debug( "  currentItem." + this._orderKey + " = " + this._currentItem.valueForKey( this._orderKey ) );
    _logger.debug( "  " + this._displayOrdersString() );
  }
  
  /**
   * This takes the initial set of display orders and reassigns them so that they run in increasing order (with no gaps).
   */
  public void refreshOrdering() {
    // Sort by current ordering.
    this._enterpriseObjects = EOSortOrdering.sortedArrayUsingKeyOrderArray( this._enterpriseObjects, 
        new NSArray( new EOSortOrdering( this._orderKey, EOSortOrdering.CompareAscending ) )	);
    // Now assign each of these in ascending order.
    Enumeration objEnum = this._enterpriseObjects.objectEnumerator();
    // Renumbers from 1 with no gaps; for example, orders 3, 3, 7 become 1, 2, 3.
    int curNewIdx = 1;
    while ( objEnum.hasMoreElements() ) {
      NSKeyValueCoding obj = (NSKeyValueCoding) objEnum.nextElement();
      obj.takeValueForKey( new Integer( curNewIdx ), this._orderKey );
      curNewIdx++;
    }
  }

  private String _displayOrdersString() {
    String str = "Display orders = ( ";
    str += ((NSArray)this._enterpriseObjects.valueForKey( this._orderKey )).componentsJoinedByString( ", " );
    str += " )";
    return str;
  }
  /**
   * Moves the current item to newIdx and renumbers the rest 1..n. For example, with A=1, B=2, C=3,
   * D=4, moving A to 3 gives B=1, C=2, A=3, D=4. A target past the end lands last: moving A to 10
   * gives A=4.
   */
  private void _moveCurrentItemToPosition( int newIdx ) {
    int prevIdx = ((Number)this._currentItem.valueForKey( this._orderKey )).intValue();
    if ( prevIdx != newIdx ) {
      // Assign it to the current idx
      this._currentItem.takeValueForKey( new Integer( newIdx ), this._orderKey );
      // Sort by the current ordering.
      this._enterpriseObjects = EOSortOrdering.sortedArrayUsingKeyOrderArray( this._enterpriseObjects, 
          new NSArray( new EOSortOrdering( this._orderKey, EOSortOrdering.CompareAscending ) )	);
      // Now assign each of these in ascending order.
      Enumeration objEnum = this._enterpriseObjects.objectEnumerator();
      int curNewIdx = 1;
      while ( objEnum.hasMoreElements() ) {
        NSKeyValueCoding obj = (NSKeyValueCoding) objEnum.nextElement();
        int order = this._orderOfObj( obj );
        if ( order == newIdx ) {
          // Winner and loser are taken in either order because the sort does not fix which of two
          // equal orders comes first.
          if ( objEnum.hasMoreElements() ) {
            // Two objects share the new order: the current item wins the position, the other one is moved.
            NSKeyValueCoding winner = null, loser = null;
            if ( this._currentItem.equals( obj ) ) {
              // First of the two is winner, so second is loser
              winner = obj;
              loser = (NSKeyValueCoding)objEnum.nextElement();
            } else {
              loser = obj;
              winner = (NSKeyValueCoding)objEnum.nextElement();
            }
            // The winner keeps newIdx; the loser always takes the next free index. When curNewIdx
            // already equals newIdx, the loser takes the index after it.
            if ( this._orderOfObj( winner ) != curNewIdx ) {
              // curNewIdx is free; use it for loser, and keep incrementing...
              this._setOrderOfObj( curNewIdx++, loser );
            } else {
              // Winner has already been assigned the curNewIdx, so increment and assign it to loser
              curNewIdx++;
              this._setOrderOfObj( curNewIdx, loser );
            }
          } else {
            // When the current item is the last object at newIdx, it is given curNewIdx, so an
            // oversized target is pulled to the end.
            this._setOrderOfObj( curNewIdx, obj );
          }
        } else {
          this._setOrderOfObj( curNewIdx, obj );
        }
        curNewIdx++;
      }
      }
  }
  /**
   * Generate a new array containing consecutive integers from 1 to the count of enterprise objects
   * (e.g. if there are 4 objects, then { 1, 2, 3, 4 }).
   * @return an array of integers
   */
  public NSArray displayOrders() {
    // Matches the 1..n numbering that refreshOrdering() and moves produce, so it can serve as the
    // list of valid positions.
    int count = this._enterpriseObjects.count();
    NSMutableArray displayOrders = new NSMutableArray();
    for ( int i = 0; i < count; i++ ) {
      displayOrders.addObject( new Integer( i + 1 ) );
    }
    return displayOrders;
  }
  private int _orderOfObj( NSKeyValueCoding obj ) {
    Number order = (Number)obj.valueForKey( this._orderKey );
    // Every object must have a non-null numeric value for the order key.
    return order.intValue();
  }
  private void _setOrderOfObj( int order, NSKeyValueCoding obj ) {
    obj.takeValueForKey( new Integer( order ), this._orderKey );
  }
}
