/*
 * Maps an alert's numeric level, 0 to 3, to an icon path, a CSS class, a CSS base token and a
 * label. A null level is treated as 0, and any other value throws IllegalStateException. The alert
 * also holds a priority type and a list of conditions. Helper methods return the first condition
 * in stored order and the conditions sorted by displayOrder, ascending or descending.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

public class Alert extends MDSGenericRecord {
	//Icon paths and CSS class names per alert level
	public static final String LEVEL_0_ICON_PATH = "/helpdesk/status_green.gif";
	public static final String LEVEL_1_ICON_PATH = "/helpdesk/status_yellow.gif";
	public static final String LEVEL_2_ICON_PATH = "/helpdesk/status_orange.gif";
	public static final String LEVEL_3_ICON_PATH = "/helpdesk/status_red.gif";
	
	public static final String LEVEL_0_CSS_CLASS = "statusGreen";
	public static final String LEVEL_1_CSS_CLASS = "statusYellow";
	public static final String LEVEL_2_CSS_CLASS = "statusOrange";
	public static final String LEVEL_3_CSS_CLASS = "statusRed";
	
	public static final String LEVEL_1_CSS_BASE = "yellowAlertToken";
	public static final String LEVEL_2_CSS_BASE = "orangeAlertToken";
	public static final String LEVEL_3_CSS_BASE = "redAlertToken";
	
	public Alert() {
		super();
	}

	public String iconPath() {
		String path = "";

		// A null level falls back to 0, the green icon. A level outside 0–3 throws, and the
		// message shows the raw stored value.
		int level = (level() == null) ? 0 : level().intValue();
		switch ( level ) {
			case 0:
				path = Alert.LEVEL_0_ICON_PATH;
				break;
			case 1:
				path = Alert.LEVEL_1_ICON_PATH;
				break;
			case 2:
				path = Alert.LEVEL_2_ICON_PATH;
				break;
			case 3:
				path =  Alert.LEVEL_3_ICON_PATH;
				break;
			default:
				throw new IllegalStateException( "Unrecognized alert level: " + level() );
		}
		return path;
	}

	public String cssClass() {
		String cssClass = "";

		// This uses the same null-to-0 fallback and 0–3 range as iconPath, so the class and the
		// icon always agree for a given level.
		int level = (level() == null) ? 0 : level().intValue();
		switch ( level ) {
			case 0:
				cssClass = Alert.LEVEL_0_CSS_CLASS;
				break;
			case 1:
				cssClass = Alert.LEVEL_1_CSS_CLASS;
				break;
			case 2:
				cssClass = Alert.LEVEL_2_CSS_CLASS;
				break;
			case 3:
				cssClass =  Alert.LEVEL_3_CSS_CLASS;
				break;
			default:
				throw new IllegalStateException( "Unrecognized alert level: " + level() );
		}
		return cssClass;
	}
	
	public String cssBase() {
		String cssBase = "";
		
		int level = (level() == null) ? 0 : level().intValue();
		switch ( level ) {
			case 0:
				// Level 0 has no base token, so callers get null rather than an empty string.
				cssBase = null;
				break;
			case 1:
				cssBase = Alert.LEVEL_1_CSS_BASE;
				break;
			case 2:
				cssBase = Alert.LEVEL_2_CSS_BASE;
				break;
			case 3:
				cssBase =  Alert.LEVEL_3_CSS_BASE;
				break;
			default:
				throw new IllegalStateException( "Unrecognized alert level: " + level() );
		}
		return cssBase;
	}

	public Condition aCondition() {
		// This returns the first condition in stored order, not by displayOrder. A null conditions
		// array throws NullPointerException.
		return (Condition)conditions().objectAtIndex(0);
	}

	public NSArray sortedConditions() {
		NSArray conditions = conditions();
		// A null array is returned as null. Otherwise the sort builds a new array, and the stored
		// relation keeps its order.
		if ( conditions != null ) {
			NSArray sortOrderings = new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending));
			conditions = EOSortOrdering.sortedArrayUsingKeyOrderArray(conditions, sortOrderings);
		}
		return conditions;
	}
	
	public NSArray reverseSortedConditions() {
		NSArray conditions = conditions();
		if ( conditions != null ) {
			// Same as sortedConditions, but ordered by displayOrder from highest to lowest.
			NSArray sortOrderings = new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareDescending));
			conditions = EOSortOrdering.sortedArrayUsingKeyOrderArray(conditions, sortOrderings);
		}
		return conditions;
	}
	
	/*
	 * EOModeling Accessor Methods
	 */
	public Number level() {
		return (Number)this.storedValueForKey("level");
	}
	
	public void setLevel(Number aLevel) {
		this.takeStoredValueForKey(aLevel, "level");
	}
	
	public PriorityType priorityType() {
		return (PriorityType)this.storedValueForKey("priorityType");
	}
	
	public void setPriorityType(PriorityType aPriorityType) {
		this.takeStoredValueForKey(aPriorityType, "priorityType");
	}

	public NSArray conditions() {
		return (NSArray)this.storedValueForKey("conditions");
	}

	public void setConditions(NSArray conditions) {
		this.takeStoredValueForKey(conditions, "conditions");
	}

	public void addToConditions(EOEnterpriseObject obj) {
		this.includeObjectIntoPropertyWithKey(obj, "conditions");
	}

	public void removeFromConditions(EOEnterpriseObject obj) {
		this.excludeObjectFromPropertyWithKey(obj, "conditions");
	}
	
	public String labelString() {
		String labelString = "";

		// The fallback and range match the other level methods: null counts as 0, and values
		// outside 0–3 throw IllegalStateException.
		int level = (level() == null) ? 0 : level().intValue();
		switch ( level ) {
			case 0:
				// Level 0 has no label, so callers get null and should show nothing.
				labelString = null;
				break;
			case 1:
				labelString = "Alert Level 1";
				break;
			case 2:
				labelString = "Alert Level 2";
				break;
			case 3:
				labelString =  "Alert Level 3";
				break;
			default:
				throw new IllegalStateException( "Unrecognized alert level: " + level() );
		}
		return labelString;
	}

}
