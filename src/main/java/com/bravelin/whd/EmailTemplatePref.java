package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/** 
 * EmailTemplatesPref Entity, which manages the order various elements of 
 * incoming email forwarded to users by the system. Used in conjunction with 
 * the EmailTemplate class.
 */
public class EmailTemplatePref extends MDSGenericRecord
{
    private static Logger _logger = LoggerUtils.getLogger(EmailTemplatePref.class);
    
    /**
     * An order of 0 hides a section. Visible sections use 1 to NUM_ORDERINGS.
     */
    public static final int HIDDEN = 0;
    private static final int NUM_ORDERINGS = 4;
    
    // Arbitrary constants for argument readability
    private static final boolean UPWARD = true;
    private static final boolean DOWNWARD = false;
    
    /**
     * Staged orders keyed by attribute name. Entries are cleared after a commit.
     */
    private NSMutableDictionary<String, Integer> newDisplayOrders = 
        new NSMutableDictionary<String, Integer>();
    
    public EmailTemplatePref()
    {
        super();
    }

    public Number clientInfoDisplayOrder()
    {
        return (Number)storedValueForKey("clientInfoDisplayOrder");
    }
        
    public void setClientInfoDisplayOrder(final Number value)
    {
        takeStoredValueForKey(value, "clientInfoDisplayOrder");
    }
    
    /**
     * Paired with the propagating setter so the property can be bound under one key. It reads the
     * plain stored value.
     */
    public Number clientInfoDisplayOrderPropagatingChanges()
    {
        return clientInfoDisplayOrder();
    }
    
    public void setClientInfoDisplayOrderPropagatingChanges(final Number value)
    {
        setDisplayOrderForAttributePopagatingChanges("clientInfoDisplayOrder", value);
    }

    public Number ticketInfoDisplayOrder()
    {
        return (Number)storedValueForKey("ticketInfoDisplayOrder");
    }
        
    public void setTicketInfoDisplayOrder(final Number value)
    {
        takeStoredValueForKey(value, "ticketInfoDisplayOrder");
    }

    public Number ticketInfoDisplayOrderPropagatingChanges()
    {
        return ticketInfoDisplayOrder();
    }
    
    public void setTicketInfoDisplayOrderPropagatingChanges(final Number value)
    {
        setDisplayOrderForAttributePopagatingChanges("ticketInfoDisplayOrder", value);
    }
    
    public Number notesDisplayOrder()
    {
        return (Number)storedValueForKey("notesDisplayOrder");
    }
        
    public void setNotesDisplayOrder(final Number value)
    {
        takeStoredValueForKey(value, "notesDisplayOrder");
    }

    public Number notesDisplayOrderPropagatingChanges()
    {
        return notesDisplayOrder();
    }
    
    public void setNotesDisplayOrderPropagatingChanges(final Number value)
    {
        setDisplayOrderForAttributePopagatingChanges("notesDisplayOrder", value);
    }
    
    public Number recipientsDisplayOrder()
    {
        return (Number)storedValueForKey("recipientsDisplayOrder");
    }
        
    public void setRecipientsDisplayOrder(final Number value)
    {
        takeStoredValueForKey(value, "recipientsDisplayOrder");
    }

    public Number recipientsDisplayOrderPropagatingChanges()
    {
        return recipientsDisplayOrder();
    }
    
    /**
     * Equals NUM_ORDERINGS, so recipients sorts after the other three sections.
     */
    public static final Integer DEFAULT_RECIPIENTS_DISPLAY_ORDER = new Integer(NUM_ORDERINGS); // Displayed last by default.
    public void setRecipientsDisplayOrderPropagatingChanges(final Number value)
    {
        setDisplayOrderForAttributePopagatingChanges("recipientsDisplayOrder", value);
    }
    
    /**
     * Current orders are read from the stored attributes, and the reshuffled values are only
     * staged in newDisplayOrders. Nothing changes until commitNewDisplayOrders() runs, so two
     * changes before a commit both slide from the same stored values.
     */
    public void setDisplayOrderForAttributePopagatingChanges(final String attributeName, final Number value)
    {
        Number oldValue = (Number)valueForKey(attributeName);
        
        _logger.debug("Attribute " + attributeName + ": oldValue = " + oldValue + ", value = " + value);
        
        // Don't propagate changes if the new number is the same as the old.
        if (!(((value == null) && (oldValue == null)) || ((value != null) && value.equals(oldValue)))) {
            // Resort & Constrain the objects if necessary to prevent values that 
            // address beyond those available (i.e., keep the numbers sequential)
            // 3, 2, 1 -> 2, 1 or 
            // 4, 3, 1 -> 2, 3, 1
            // 4, 3, 2 -> 3, 2
            
            // Get the ranges spanned by the order numbers.
            int oldIdx = (oldValue == null) ? HIDDEN : oldValue.intValue();
            int newIdx = (value == null) ? HIDDEN : value.intValue();
            
            
            // Hiding ticket from 1, 2, 3, 4 decrements orders 3 and up: client 1, ticket 0, notes
            // 2, recipients 3.
            if (newIdx == HIDDEN) { // Hiding a row
                // Slide up rows that were below this one.
                slideOrderings(oldIdx + 1, -1, UPWARD, newIdx, attributeName);
            } else if (oldIdx == HIDDEN) { // unhiding a row
                // Slide down rows that are currently the new number or higher
                slideOrderings(newIdx, -1, DOWNWARD, newIdx, attributeName);
            } else if (newIdx > oldIdx) { // moving from e.g., 1 to 3, we decrement rows >= 2
                // From client 1, ticket 2, notes 3, recipients 4, moving client to 3 decrements
                // 2..3: ticket 1, notes 2, client 3, recipients 4.
                slideOrderings(oldIdx + 1, newIdx, UPWARD, newIdx, attributeName);
            } else if (newIdx < oldIdx) { // moving from e.g., 3 to 1, we increment rows <= 2 and >= 1
                // From 1, 2, 3, 4, moving notes to 1 increments 1..2: client 2, ticket 3, notes 1,
                // recipients 4.
                slideOrderings(newIdx, oldIdx - 1, DOWNWARD, newIdx, attributeName);
            }
        }
    }
    
    private int intValueForAttribute(final String attributeName)
    {
        // Null values for newly initialized objects are treated as if 
        // they are off bottom of ordering.
        Number value = (Number)valueForKey(attributeName);
        if (value == null) {
            // -1 is neither HIDDEN nor inside any slid range, since ranges start at 1 or above, so
            // an unset order never slides.
            value = new Integer(-1);
        }
        return value.intValue();
    }
    
    private static final String[] displayOrderAttributeNames = new String[] { 
        "clientInfoDisplayOrder",
        "ticketInfoDisplayOrder",
        "notesDisplayOrder",
        "recipientsDisplayOrder"
    };

    /**
     * Handles shuffling the order values when one is changed. This works by
     * taking a range specified by start and end, and either incrementing or 
     * decrementing all of the non-hidden values in that range, or, if we encounter 
     * the attributeName attribute, setting it to the selectedOrder.
     * The new values are collected and applied by commitNewDisplayOrders().
     * 
     * @param startOrder The first order number in the range, or -1 for 1.
     * @param endOrder The last order number in the range, or -1 for NUM_ORDERINGS.
     * @param slideUpward true to decrement the values in the range, false to increment them.
     * @param selectedOrder The new order number for the attributeName attribute.
     * @param attributeName The name of the attribute that uses a range from 0-NUM_ORDERINGS.
     */
    private void slideOrderings(int startOrder, int endOrder, final boolean slideUpward, final int selectedOrder, final String attributeName)
    {
        // -1 means use the full range
        if (startOrder == -1) {
            startOrder = 1;
        }
        if (endOrder == -1) {
            endOrder = NUM_ORDERINGS;
        }
        
        for (String attr : displayOrderAttributeNames) {
            int curValue = intValueForAttribute(attr);
            // The changed attribute always gets selectedOrder, whether or not its current value
            // lies in the range.
            if (attr.equals(attributeName)) {
                newDisplayOrders.setObjectForKey(new Integer(selectedOrder), attr);
            } else if (curValue == HIDDEN) {
                // Hidden rows stay hidden
                continue;
            } else if ((curValue >= startOrder) && (curValue <= endOrder)) {
                int newValue = curValue + (slideUpward ? -1 : 1);
                newDisplayOrders.setObjectForKey(new Integer(newValue), attr);
            }
        }
    }
    
    public void commitNewDisplayOrders()
    {
        // Writes with takeStoredValueForKey and bypasses the propagating setters, so committing
        // does not start another reshuffle.
        for (String attr : newDisplayOrders.allKeys()) {
            takeStoredValueForKey(newDisplayOrders.objectForKey(attr), attr);
        }
        newDisplayOrders = new NSMutableDictionary<String, Integer>();
    }
    
    public Number showRecipientsSection()
    {
        return (Number)storedValueForKey("showRecipientsSection");
    }
    
    public void setShowRecipientsSection(final Number value)
    {
        takeStoredValueForKey(value, "showRecipientsSection");
    }    
    
    private boolean _isNew = false;

    /**
     * Returns true if this EmailTemplatePref is a new, unsaved one.
     * 
     * @return true if this EmailTemplatePref is a new, unsaved one.
     */
    public boolean isNew()
    {
        return _isNew;
    }
    
    public void setIsNew(final boolean value)
    {
        _isNew = value;
    }
    
    //---------------- Business Methods ------------------------
    
    public boolean isValid()
    {
        boolean isValid = true;
        for (int i = 0; i < displayOrderAttributeNames.length; i++) {
            Number attrValue = (Number)valueForKey(displayOrderAttributeNames[i]);
            if (attrValue == null) {
                isValid = false;
                break;
            }
            for (int j = i + 1; j < displayOrderAttributeNames.length; j++) {
                Number otherValue = (Number)valueForKey(displayOrderAttributeNames[j]);
                // Only case of allowed duplicates is when a number is hidden, and
                // then two numbers are both 0.
                if ((attrValue.intValue() != HIDDEN) && attrValue.equals(otherValue)) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }
    
    /**
     * When defaults are needed, these are the standard ordering. This is used
     * to produce the standard ordering when resetting the defaults.
     */
    public void setToDefaultValues()
    {
        setClientInfoDisplayOrder(new Integer(1));
        setTicketInfoDisplayOrder(new Integer(2));
        setNotesDisplayOrder(new Integer(3));
        setRecipientsDisplayOrder(DEFAULT_RECIPIENTS_DISPLAY_ORDER);
    }
    
    /**
     * Overridden for informational display purposes only.
     */
    public String toString()
    {
        String result = "clientInfoDisplayOrder = " + clientInfoDisplayOrder() +
            ", ticketInfoDisplayOrder = " + ticketInfoDisplayOrder() +
            ", notesDisplayOrder = " + notesDisplayOrder() +
            ", recipientsDisplayOrder = " + recipientsDisplayOrder();
        return result;
    }
    
    /**
     * Null orders are not counted as hidden, so visiblePartsCount() counts them as visible. E.g.
     * 1, 0, null, 0 gives 2 hidden and 2 visible.
     */
    public int hiddenPartsCount()
    {
        int count=0;
        Number values[] = new Number[]  {
            clientInfoDisplayOrder(), ticketInfoDisplayOrder(), 
            notesDisplayOrder(), recipientsDisplayOrder(),
        };
        for (Number aValue : values) {
            if ((aValue != null) && (aValue.intValue() == HIDDEN)) {
                count++;
            }
        }
        return count;
    }
    
    public int visiblePartsCount()
    {
        return NUM_ORDERINGS - hiddenPartsCount(); 
    }

}
