package com.bravelin.whd.ui;

import com.google.common.base.Supplier;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSRange;

import er.extensions.components.ERXComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Component that processes a generated response and reorders each item that is
 * "marked" for reordering by a tag within each of those items. The component
 * uses a very simple wrapping template, consisting merely of the HTML code
 * within which the items to be reordered are wrapped. For ordering to take
 * effect, the item must be wrapped within a tag that specifies the order in
 * which the item should appear. This tag must be wrapped with comment brackets
 * to keep the tag from displaying in the body of the HTML, e.g.
 * "&lt;!--mdsOrderingItem: displayOrder=2-->&lt;!--/mdsOrderingItem-->" IMPORTANT: Must wrap ALL items to be sorted with these comments.
 */
public class MDSOrderingComponent extends ERXComponent
{
    // static logging setup
    protected static Logger _logger = LoggerUtils
            .getLogger(MDSOrderingComponent.class);

    /**
     * number of slots read from the array passed to _arrayWithEmptySlotsRemoved().
     */
    private static final int _MAX_ARRAY_SIZE = 50;

    /**
     * Constructor for this component.
     * 
     * @param context
     *            Current context
     */
    public MDSOrderingComponent(WOContext context)
    {
        super(context);
    }

    /**
     * This component reads its bindings explicitly through valueForBinding()
     * instead of having them synchronized automatically.
     * 
     * @return false whether or not this component synchronizes values to its
     *         parent component
     */
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }

    /**
     * Flag to determine whether or not items with a display order of 0 (indicating
     * disabled) are displayed.
     * 
     * @return Flag to determine whether or not items with a display order of 0 (indicating
     *         disabled) are displayed.
     */
    public boolean showDisabledItems()
    {
    	// Disabled items are hidden unless the binding is true.
    	return this.booleanValueForBinding("showDisabledItems", false);
    }

    /**
     * Processes the generated response using a regular expression to create a
     * series of new items in the response. Reassembles the generated response
     * with the items in the new order and removes the ordering comments.
     * 
     * @param aResponse
     *            Response to be appended to
     * @param aContext
     *            current context
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Content must be rendered first, because the reordering works on the text already in the
        // response and then replaces it.
        super.appendToResponse(aResponse, aContext);
        String contentString = aResponse.contentString();
        // slice off everything before the first "<!--mdsOrderingItem",
        // since those items will not be part of the sorting process.
        int indexOfFirstSortableItem = contentString
                .indexOf("<!--mdsOrderingItem");
        // With no marker the response is left exactly as rendered. Text before the first marker is
        // never reordered.
        if (indexOfFirstSortableItem != -1)
        {
            String beginContentString = contentString.substring(0,
                    indexOfFirstSortableItem);
            String sortablePartOfContentString = contentString
                    .substring(indexOfFirstSortableItem);

            // Disabled items are removed before sorting, so the sort never sees them.
            if (!showDisabledItems())
                sortablePartOfContentString = _removeDisabledItems(sortablePartOfContentString);
            sortablePartOfContentString = _sortItemsInContentString(sortablePartOfContentString);

            contentString = beginContentString
                    + sortablePartOfContentString;
            // append the sorted contentString to the response.
            aResponse.setContent(contentString.toCharArray());
        }
    }

    /**
     * Overriden to do nothing.
     * 
     * @param aRequest
     *            request being posted to this component
     * @param aContext
     *            context for request being posted to this component
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

	private String _removeDisabledItems(String contentString)
	{
		// create a matcher to find the ordering items and their display order
		String str = contentString;
        // Because of the surrounding .* and the (?s) flag, matches() is true only when at least
        // one complete item exists. find(i) then returns the first item starting at or after i.
        Matcher matcher = _pattern.matcher(str);
        int startIdx = 0, lastIdx = 0;
        try
        {
            if (matcher.matches())
            {
                String strWithoutDisabledItems = "";
                // find each item; keep it unless its display order is 0
                int i;
                // Each search resumes at the end of the previous whole item, which is group 1.
                for (i = 0; matcher.find(i); i = matcher.end(1))
                {
                    String originalItem = matcher.group(1);
                    int displayOrder;
                    try
                    {
                        displayOrder = Integer.parseInt(matcher.group(2));
                    }
                    catch (NumberFormatException e)
                    {
                        // An order that does not parse counts as 0, so that item is dropped as
                        // disabled.
                        displayOrder = 0;
                    }
                    
                    String replacement = (displayOrder == 0) ? "" : originalItem;
                    strWithoutDisabledItems += str.substring(i, matcher.start(1)) + replacement;
                }
                // Here i is the end of the last item, so any trailing text after it is kept.
                strWithoutDisabledItems += contentString.substring(i);
                str = strWithoutDisabledItems;
            }
        }
        catch (Exception e)
        {
            // On any failure the input is returned unchanged.
            _logger.warn("MDSOrderingComponent: Error while attempting to reorder:", e);
            _logger.warn("MDSOrderingComponent: Using default order...");
            str = contentString;
        }
        return str;
	}

	private String _sortItemsInContentString(String contentString)
	{
		// create a matcher to find the ordering items and their display order
		String str = contentString;
        Matcher matcher = _pattern.matcher(str);
        try
        {
            if (matcher.matches())
            {
                // find each group and its start and end indices
            	NSMutableArray <NSRange>itemLocations = new NSMutableArray();
            	
            	// orders by display order, placing display order 0 last
            	Comparator<Integer> zerosLastComparator = new Comparator<Integer>() {
            		 // Order 0 is mapped to Integer.MAX_VALUE so disabled items sort after every
            		 // real order.
            		 public int compare(Integer o1, Integer o2) {
            			if (new Integer(0).equals(o1))
            				o1 = Integer.MAX_VALUE;
            			if (new Integer(0).equals(o2))
            				o2 = Integer.MAX_VALUE;
            			return o1.compareTo(o2); // delegates work to Integer.compareTo  
            		   }
            	};
            		
                // Values come out grouped by display order and then in string order. Items with
                // the same order and identical content are all kept.
                Multimap <Integer, String> itemsMappedToSlots = Multimaps.newListMultimap(
                        new TreeMap<Integer, Collection<String>>(zerosLastComparator),
                        new Supplier<List<String>>() {
                            public List<String> get() {
                                return new ArrayList<String>();
                            }
                        });

            	// Resuming at the end of the content, group 3, still skips this item's closing
            	// marker, since the next match needs a new opening marker.
            	for (int i = 0; matcher.find(i); i = matcher.end(3))
                {
            		// store the range locations of each item separately
            		// so that when we loop through the Map of items, 
            		// from first to last, the strings can be reassembled
            		// with locations in mind.
            		itemLocations.addObject(new NSRange (matcher.start(1), matcher.group(1).length()));
            		
            		// Put the item content in the multimap, keyed by its display order;
            		// items with the same display order are ordered by their content
                    int displayOrder;
                    try
                    {
                        displayOrder = Integer.parseInt(matcher.group(2));
                    }
                    catch (NumberFormatException e)
                    {
                        // Here an unparseable order sorts as 1. It reaches this point only when
                        // disabled items are shown, because otherwise it was already removed as 0.
                        displayOrder = 1;
                    }
                    // Only the bare content is stored, so each slot is refilled without its marker
                    // comments.
                    String replacement = matcher.group(3);
                    itemsMappedToSlots.put(displayOrder, replacement);
                }
                for (Integer key : itemsMappedToSlots.keySet())
                    Collections.sort((List<String>) itemsMappedToSlots.get(key));
                // The k-th item position receives the k-th sorted content. For example, items
                // ordered 3, 1, 2 at positions A, B, C become the order-1 content at A, order-2 at
                // B and order-3 at C.
                str = _replaceOriginalItemsWithSortedItems(itemLocations, itemsMappedToSlots, str);
            }
        }
        catch (Exception e)
        {
            _logger.warn("MDSOrderingComponent: Error while attempting to reorder:", e);
            _logger.warn("MDSOrderingComponent: Using default order...");
            str = contentString;
        }
        // remove all comments using regular expressions.
        str = str.replaceAll("<!--.*?mdsOrderingItem.*?-->", "");
		// Marker comments have been stripped by this point on both the sorted and the fallback
		// path, so they never reach the page.
		return str;
	}

    /**
     * Processes the invoking array and removes all slots from the array with
     * value null.
     * 
     * @param sortedItemsWithEmptySlots
     * @return newarrayWithEmptySlotsRemoved
     */
    private NSArray _arrayWithEmptySlotsRemoved(
            String[] sortedItemsWithEmptySlots)
    {
        // declare a new array for holding only non-empty slots
        NSMutableArray arrayWithEmptySlotsRemoved = new NSMutableArray();
        for (int i = 0; i < _MAX_ARRAY_SIZE; i++)
        {
            String aString = sortedItemsWithEmptySlots[i];
            if (aString != null)
                arrayWithEmptySlotsRemoved.addObject(aString);
        }
        return arrayWithEmptySlotsRemoved;
    }
    
    /**
     * Locations must be ascending and non-overlapping, with one value per location; if values run
     * out, next() throws NoSuchElementException and the caller keeps the default order.
     */
    private String _replaceOriginalItemsWithSortedItems(
    		 NSMutableArray<NSRange> itemLocations,
    		 Multimap <Integer, String> itemsMappedToSlots, String str) {
    	String newStr = "";
    	Iterator <String>fragmentIterator = itemsMappedToSlots.values().iterator();
    	
    	int startIdx = 0, lastIdx = 0;
    	for (NSRange anItemLocation : itemLocations) {
    		startIdx = anItemLocation.location();
    		// This copies the text between the previous item and the current one unchanged.
    		newStr += str.substring(lastIdx, startIdx); // up to but not including the item we're concerned with
    		newStr += fragmentIterator.next(); // add the item from the Map (which will be in its proper place as the Map is sorted.
    		lastIdx = anItemLocation.location() + anItemLocation.length(); // keep track of where we were.
    	}
    	// add any other bits of text or whatnot to the end of our reconstituted String.
    	if (lastIdx < str.length())
    		newStr += str.substring(lastIdx); 
    	return newStr;
    }
    
    /**
     * Takes the invoking HTML page and swaps each subtree of text defined by
     * elements from array originalItems with the element with the same index 
     * in the sortedItems array, each in place of the other. Ordering of each 
     * element in the sort array should correspond with its own replacement 
     * element in the originalItems array. 
     * 
     * @param str the string to have elements swapped.
     * @param originalItems a string array containing all elements in str to be swapped
     *        and replaced with a corresponding replacement element
     * @param sortedItems a string array containing the new, sorted element to be 
     *        used as the replacement string or str for the element at the same 
     *        index of originalItems
     * @return str the new string with all appropriate elements replaced with their
     *         corresponding elements in the same position.
     */
    private String _replaceOriginalItemsWithSortedItemsInStr(
            NSArray originalItems, NSArray sortedItems, String str)
            throws Exception
    {
        // iterate through each originalItem and replace it with an associated
        // item in sortedItems..
        for (int i = 0; i < originalItems.count(); i++)
        {
            // each item will need to be handled individually as the positions
            // of the items and the replacements will be changing with each
            // iteration
            String anOriginalItem = (String) originalItems.objectAtIndex(i);
            // find the original location of anOriginalItem.
            int beginIndex = str.indexOf(anOriginalItem);
            if (beginIndex < 0)
                throw new Exception("Could not find sequence:" + "\n\n"
                        + anOriginalItem + "\n\n"
                        + "in content string:" + "\n\n" + str + "\n\n");
            int endIndex = beginIndex + anOriginalItem.length() - 1;
            // create two substrings to represent everything before and 
            // after the item to be replaced.
            String beginString = null, endString = null;
            if ((beginIndex - 1) < 0)
                beginString = "";
            else
                beginString = str.substring(0, beginIndex - 1);
            if (str.length() < (endIndex + 1))
                endString = "";
            else
                endString = str.substring(endIndex + 1, str.length());
            // replace the original str with the reconstituted 
            // rendition, with the proper replacement item.
            str = beginString + (String) sortedItems.objectAtIndex(i)
                    + endString;
        }
        return str;
    }
    /**
     * Pattern for finding an ordering item. Returns the whole item as group 1,
     * its display order as group 2 and its content as group 3.
     */
    private Pattern _pattern = Pattern
            .compile("(?s).*?(<!--mdsOrderingItem: displayOrder=(.*?)-->(.*?)<!--/mdsOrderingItem.*?-->).*");
}
