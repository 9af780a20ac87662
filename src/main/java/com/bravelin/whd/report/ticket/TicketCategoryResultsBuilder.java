/*
 * Builds a tree of result containers for a ticket report, one level per category, taken from the
 * last entry of the category array at the top down to the first entry at the leaves, where object
 * containers hold tickets. The constructor reads the report's fetch-time qualifier, post-fetch
 * qualifier and the user's filter settings once, and later steps reuse them. buildCategoryResults
 * creates the tree and loads tickets into it. Tickets are fetched at the first container with a
 * category item on each path and narrowed in memory below it. Statistics are computed next, then
 * the trimmers run in two passes, so pruning happens after the statistics exist.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketCategoryResultsBuilder {
	
	private static Logger _logger = LoggerUtils.getLogger(TicketCategoryResultsBuilder.class);
	
	private TicketReport _ticketReport;
	
	private HelpdeskUser _currentUser;
	
	private NSDictionary<String, String> _translationDict;
	
	/**
	 * The fetch qualifier goes into the SQL fetch, and the post-fetch qualifier is applied in
	 * memory to the fetched objects.
	 */
	private EOQualifier _fetchFilterQual;
	private EOQualifier _postFetchFilterQual;
	/**
	 * Elements are cast to CategoryFilterSetting when searched, and null entries are skipped.
	 */
	private NSArray _filterSettings;
	
	/**
	 * Thrown when a category yields no items for the tree. It extends IllegalArgumentException, so
	 * it is unchecked and buildCategoryResults can pass it to its caller undeclared.
	 */
	public static class NoItemsInCategoryException extends IllegalArgumentException {
		public NoItemsInCategoryException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Set on the root container; each call creates a new TicketStatistics for the given item, all
	 * sharing the same report.
	 */
	public static class TicketStatisticsFactory implements CategoryResultsStatisticsFactory {
		
		private TicketReport _ticketReport;
		
		public TicketStatisticsFactory(TicketReport ticketReport) {
			_ticketReport = ticketReport;
		}
		
		public CategoryResultsStatistics createStatistics(CategoryItem catItem) {
			return new TicketStatistics(_ticketReport, catItem);
		}
		
	}
	
	public TicketCategoryResultsBuilder(TicketReport ticketReport, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
		_ticketReport = ticketReport;
		_currentUser = currentUser;
		_translationDict = translationDict;
		
		_fetchFilterQual = _ticketReport.fetchQualifierForFilterSettings();
		_postFetchFilterQual = _ticketReport.postFetchQualifierForFilterSettings();
		_filterSettings = _ticketReport.initializedFilterSettings(_currentUser);
		
		_logger.debug("TicketCategoryResultsBuilder(): _fetchFilterQual = " + _fetchFilterQual +
			" _postFetchFilterQual = " + _postFetchFilterQual + " _filterSettings = " + _filterSettings);
	}
	
	/**
	 * Linear search in which the first setting whose provider's category equals the given one
	 * wins. Returns null when none matches, and the caller then uses all of the category's items.
	 * Each non-null setting must have a provider with a non-null category.
	 */
	private CategoryFilterSetting _filterSettingForCategory(CategoryProvider category) {
		CategoryFilterSetting filterSetting = null;
		for (Enumeration iter = _filterSettings.objectEnumerator(); iter.hasMoreElements(); ) {
			CategoryFilterSetting aFilterSetting = (CategoryFilterSetting)iter.nextElement();
			if ((aFilterSetting != null) && aFilterSetting.provider().category().equals(category)) {
				filterSetting = aFilterSetting;
				break;
			}
		}
		return filterSetting;
	}
	
	public CategoryResultsContainer buildCategoryResults() {
		CategoryProvider[] categories = _ticketReport.categories();
		// Gives the categories the report, user and translations before the tree building asks
		// them for their items.
		CategoryProviderUtils.initCategories(categories, _ticketReport.report(), _currentUser, _translationDict);
		
		NSMutableArray treeTrimmersArray = new NSMutableArray();
		// The order counts: while pruning, the first trimmer that rejects a container stops the
		// check, so the later trimmers are not asked.
		treeTrimmersArray.addObject(new ReportFiltersTrimmer(_filterSettings));
		treeTrimmersArray.addObject(new ZeroValuesTrimmer(_ticketReport));
		
		Collection<CategoryResultsTreeTrimmer> treeTrimmers = treeTrimmersArray;
		
		CategoryResultsSubcategoryContainer rootContainer = _buildCategoryResultsTree(categories);
		_fetchResultsIntoObjectContainer(rootContainer, null);
		rootContainer.computeStatistics(); // Compute stats now while we still have objects if necessary.
		_runTrimFiltersFirstPass(treeTrimmers, rootContainer, "root"); // only needs to be run if first pass
		// trimmers exist
		_trimFilteredContainers(treeTrimmers, rootContainer, "root");
		return rootContainer;
	}
	
	/**
	 * Chooses where the item qualifier is applied. If the category's sqlFetchPriority is non-zero,
	 * the qualifier is ANDed into the SQL fetch, and afterwards only the post-fetch qualifier is
	 * applied. Otherwise SQL gets only the report fetch qualifier, and the item qualifier, ANDed
	 * with the post-fetch qualifier, filters the results in memory. Example: a custom field
	 * category has priority 0, so SQL carries only _fetchFilterQual plus the basic qualifiers.
	 */
	private NSArray _fetchFilteredObjectsForCategoryItem(CategoryItem catItem) {
		boolean catItemQualSupportsSql = catItem.category().sqlFetchPriority() != 0;
		EOQualifier fetchQual = null;
		_logger.debug("TicketCategoryResultsBuilder._fetchFilteredObjectsForQualifier(): catItemQual = " +
			catItem.qualifier());
		if (_fetchFilterQual != null || catItemQualSupportsSql) {
			if (catItemQualSupportsSql) {
				if (_fetchFilterQual != null)
					fetchQual = new EOAndQualifier(new NSArray(new EOQualifier[] {catItem.qualifier(),
						_fetchFilterQual}));
				else
					fetchQual = catItem.qualifier();
			} else {
				fetchQual = _fetchFilterQual;
			}
		}
		// fetchQual may still be null here when neither qualifier applies.
		fetchQual = _ticketReport.addBasicQualifiers(fetchQual);
		EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", fetchQual, null, false, false, null);
		NSArray results = _ticketReport.report().editingContext().objectsWithFetchSpecification(fetchSpec);
		// Keeps one object per jobTicketId value, because the fetch spec above does not ask for
		// distinct rows.
		results = ERXArrayUtilities.arrayWithoutDuplicateKeyValue(results, "jobTicketId");
		_logger.debug("Fetched " + results.count() + " objects with spec " + fetchSpec + ".");
		if (!catItemQualSupportsSql) {
			if (_postFetchFilterQual != null)
				fetchQual = new EOAndQualifier(new NSArray(new EOQualifier[] {catItem.qualifier(),
					_postFetchFilterQual}));
			else
				fetchQual = catItem.qualifier();
		} else {
			fetchQual = _postFetchFilterQual;
		}
		if (fetchQual != null) { // rather than run unfiltered objects through qualifier needlessly.
			results = EOQualifier.filteredArrayWithQualifier(results, fetchQual);
		}
		_logger.debug("  " + results.count() + " objects after post-fetch filter " + _postFetchFilterQual + ".");
		return results;
	}
	
	/**
	 * Post-order traversal, so every trimmer inspects each child before its parent. This pass must
	 * come before _trimFilteredContainers, which asks the trimmers for their verdicts.
	 */
	private void _runTrimFiltersFirstPass(final Collection<CategoryResultsTreeTrimmer> treeTrimmers,
		CategoryResultsSubcategoryContainer container, final String containerTrail) {
		CategoryResultsTraverser.visitDepthFirst(CategoryResultsTraverser.POST_ORDER, container,
			new CategoryResultsTraverser.Visitor() {
			public void visit(CategoryResultsContainer container) {
				for (CategoryResultsTreeTrimmer aTrimmer : treeTrimmers) {
					aTrimmer.inspectContainerInFirstPassTraversal(container);
				}
			}
		});
	}
	
	
	
	/**
	 * Recurses into each child before judging it, so grandchildren are pruned first. A child
	 * survives only if every trimmer allows it. The trail grows as "root", then "root:" plus the
	 * item, and so on, and is passed to the trimmers.
	 */
	private void _trimFilteredContainers(Collection<CategoryResultsTreeTrimmer> treeTrimmers,
		CategoryResultsSubcategoryContainer container, String containerTrail) {
		_logger.debug("TicketCategoryResultsBuilder._trimFilteredContainers(): " +
			"Trimming filtered subcategory containers in " + containerTrail + " container...");
		NSMutableArray filteredSubContainers = new NSMutableArray();
		NSArray subCategoryContainers = container.subCategoryContainers();
		for (Enumeration objEnum = subCategoryContainers.objectEnumerator(); objEnum.hasMoreElements(); ) {
			CategoryResultsContainer subContainer = (CategoryResultsContainer)objEnum.nextElement();
			if (subContainer instanceof CategoryResultsSubcategoryContainer)
				_trimFilteredContainers(treeTrimmers, (CategoryResultsSubcategoryContainer)subContainer,
					containerTrail + ":" + subContainer.categoryItem());
			boolean isAllowed = true;
			for (CategoryResultsTreeTrimmer aTrimmer : treeTrimmers) {
				if (!aTrimmer.isContainerAllowed(subContainer, containerTrail)) {
					isAllowed = false;
					_logger.debug("   TicketCategoryResultsBuilder._trimFilteredContainers(): " +
						"Filter DOES NOT allow container " + subContainer.categoryItem());
					break;
				}
			}
					
			if (isAllowed)
				filteredSubContainers.addObject(subContainer);
		}
		// When everything is rejected, the first original child is kept with its category item
		// cleared, so the parent never ends with an empty child list. This relies on the container
		// having at least one child.
		if (filteredSubContainers.count() == 0) {
			CategoryResultsContainer unfilteredFirstSubcategoryContainer =
				(CategoryResultsContainer)container.subCategoryContainers().objectAtIndex(0);
			unfilteredFirstSubcategoryContainer.setCategoryItem(null);
			filteredSubContainers.addObject(unfilteredFirstSubcategoryContainer);
		}
		container.setSubCategoryContainers(filteredSubContainers);
	}
	
	/**
	 * A null parentObjects means nothing has been fetched on this path yet. A container with no
	 * category item, such as the root, passes the parent objects through unchanged. So the root's
	 * children fetch from the database and deeper levels filter those results in memory.
	 */
	private void _fetchResultsIntoObjectContainer(CategoryResultsContainer container, NSArray parentObjects) {
		_logger.debug("TicketCategoryResultsBuilder._fetchResultsIntoObjectContainer(): container = " + container);
		NSArray containerObjects = parentObjects;
		if (container.categoryItem() != null) {
			EOQualifier catItemQual = container.categoryItem().qualifier();
			if (parentObjects != null)
				containerObjects = EOQualifier.filteredArrayWithQualifier(parentObjects, catItemQual);
			else
				containerObjects = _fetchFilteredObjectsForCategoryItem(container.categoryItem());
		}
		if (container instanceof CategoryResultsObjectContainer) {
			((CategoryResultsObjectContainer)container).setObjects(containerObjects);
		} else {
			for (Enumeration iter = container.subCategoryContainers().objectEnumerator(); iter.hasMoreElements(); ) {
				CategoryResultsContainer subContainer = (CategoryResultsContainer)iter.nextElement();
				if (subContainer == null) {
					_logger.debug("Encountered null subContainer inside container: " + container + ". Skipping...");
					continue;
				}
				_fetchResultsIntoObjectContainer(subContainer, containerObjects);
			}
		}
	}
	
	/**
	 * The root has no parent or item and uses the last category. The array must be non-empty.
	 */
	private CategoryResultsSubcategoryContainer _buildCategoryResultsTree(CategoryProvider[] categories) {
		CategoryResultsSubcategoryContainer rootContainer =
			new CategoryResultsSubcategoryContainer(null, null, categories[categories.length-1]);
		rootContainer.setStatisticsFactory(new TicketStatisticsFactory(_ticketReport));
		rootContainer.setSubCategoryContainers(_buildContainers(rootContainer, categories, 0));
		return rootContainer;
	}
	
	/**
	 * Depth d uses category index length-1-d. Example with [A, B, C]: depth 0 uses C, depth 1 uses
	 * B, and depth 2 (A) produces the leaf object containers. A null category yields a single
	 * container with no item, at a leaf or at an inner level.
	 */
	private NSArray _buildContainers(CategoryResultsContainer parentContainer,
		CategoryProvider[] categories, int curDepth) {
		NSMutableArray containers = new NSMutableArray();
		int curCatIndex = categories.length-1 - curDepth;
		CategoryProvider curCategory = categories[curCatIndex];
		if (curDepth == categories.length-1) { // last category is containing objects.
			if (curCategory == null) { // support for root container only case.
				containers.addObject(new CategoryResultsObjectContainer(parentContainer, null));
			} else {
				NSArray categoryItems = _filteredCategoryItemsForCategory(curCategory, curCatIndex);
				for (Enumeration objEnum = categoryItems.objectEnumerator(); objEnum.hasMoreElements(); ) {
					CategoryItem aCatItem = (CategoryItem)objEnum.nextElement();
					containers.addObject(new CategoryResultsObjectContainer(parentContainer, aCatItem));
				}
			}
		} else if (curCategory == null) { // support for single level only case.
			_addSubCategoryContainer(parentContainer, containers, categories, null, curDepth);
		} else {
			NSArray categoryItems = _filteredCategoryItemsForCategory(curCategory, curCatIndex);
			for (Enumeration objEnum = categoryItems.objectEnumerator(); objEnum.hasMoreElements(); ) {
				_addSubCategoryContainer(parentContainer, containers, categories, (CategoryItem)objEnum.nextElement(),
					curDepth);
			}
		}
		return containers;
	}
	
	/**
	 * Uses the matching filter setting's items if there is one, else all of the category's items.
	 * An empty result aborts the whole build with NoItemsInCategoryException. catIndex only labels
	 * the message.
	 */
	private NSArray _filteredCategoryItemsForCategory(CategoryProvider category, int catIndex) {
		_logger.debug("TicketCategoryResultsBuilder._filteredCategoryItmemsForCategory(): " +
			"looking up filter setting for category '" + category + "'...");
		CategoryFilterSetting filterSetting = _filterSettingForCategory(category);
		_logger.debug("  filterSetting = " + filterSetting);
		NSArray catItems;
		if (filterSetting == null)
			catItems = category.unfilteredCategoryItems();
		else
			catItems = filterSetting.provider().filteredCategoryItems(filterSetting);
		_logger.debug("Category '" + category + "' filtered category items: " + catItems);
		if (catItems.count() == 0)
			throw new NoItemsInCategoryException("No unfiltered " + category.name() + " items in " +
				TicketReport.labelForCategoryIndex(catIndex) + ".");
		return catItems;
	}
	
	/**
	 * Builds the child's whole subtree at depth+1 before appending the child to the list.
	 */
	private void _addSubCategoryContainer(CategoryResultsContainer parentContainer, NSMutableArray containers,
		CategoryProvider[] categories, CategoryItem catItem, int curDepth) {
		CategoryResultsSubcategoryContainer subContainer =
			new CategoryResultsSubcategoryContainer(parentContainer, catItem,
				categories[categories.length-1 - curDepth]);
		subContainer.setSubCategoryContainers(_buildContainers(subContainer, categories, curDepth + 1));
		containers.addObject(subContainer);
	}
	
	/**
	 * inspectContainerInFirstPassTraversal is called for every container in the post-order first
	 * pass. isContainerAllowed is called afterwards, during pruning, with the trail of the parent.
	 */
	public static interface CategoryResultsTreeTrimmer {
		boolean isContainerAllowed(CategoryResultsContainer container, String containerTrail);
		void inspectContainerInFirstPassTraversal(CategoryResultsContainer container);
	}
	
}
