package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

/**
 * Chooses CSS class names for the left edge, middle and right edge of one tab from its selected
 * state and its position.
 */
public class MDSSegmentedTab extends SubMenuButton {

  // Strings used for building css identifiers.
  private static final String _firstTabLeftDown = "segmentedTab firstTabLeftDown"; 
  private static final String _firstTabLeftUp = "segmentedTab firstTabLeftUp";
  private static final String _lastTabRightDown = "segmentedTab lastTabRightDown"; 
  private static final String _tabRightDown = "segmentedTab tabRightDown";
  private static final String _tabRightUp = "segmentedTab tabRightUp";
  private static final String _lastTabRightUp = "segmentedTab lastTabRightUp";
  private static final String _tabMiddleDown = "segmentedTab tabMiddleDown";
  private static final String _tabMiddleUp = "segmentedTab tabMiddleUp";
  private static final String _tabRightUpActiveNext = "segmentedTab tabRightUpActiveNext";
  
  public MDSSegmentedTab( WOContext context ) { super(context); }




  /** public (String) cssLeftEdge()
   * Returns the css selector representing the left edge of the current tab. */
    
  public String cssLeftEdge() {
    // Only the first tab gets a left-edge class; every other tab returns null.
    if( selected() ) {
      if( isFirstTab() ) return _firstTabLeftDown;
      else return null;
    }
    else {
      if( isFirstTab() ) return _firstTabLeftUp;
      else return null;
    }
  }
  


  /** public (String) cssRightEdge()
   * Returns the css selector representing the right edge of the current tab. */

  public String cssRightEdge() {
    if( selected() ) {
      if( isLastTab() ) return _lastTabRightDown;
      else return _tabRightDown;
    } else {
      // For an unselected tab, being the last tab wins over the next tab being active.
      if( isLastTab() ) return _lastTabRightUp;
      else if( nextTabActive() ) return _tabRightUpActiveNext;
      else return _tabRightUp;
    }
  }
  
  
  
  /** public (String) cssMiddle()
   * Returns the css selector representing the middle section of the current tab. */

  public String cssMiddle() {
    if( selected() ) return _tabMiddleDown;
    else return _tabMiddleUp;
  }
}
