/*
 * Lays ticket report results out as a four-level grid of cells indexed by repeat, group, major and
 * minor position, and fills in summed cells. The constructor sizes the array from the accessor's
 * title counts and walks the container tree to create one data cell per leaf, plus a cell for each
 * major row in the last minor column. _computeMinorTotals then sums those cells into the last
 * group, last repeat and last major positions. Afterwards the public methods map a flat row index
 * onto repeat, group and major indexes so callers can read cells by row and column.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class TicketReportTable {
	
	private static Logger _logger = LoggerUtils.getLogger(TicketReportTable.class);
	
	/**
	 * Indexed [repeat][group][major][minor]; when a dimension has more than one title, its last
	 * index holds cells summed from the others, and positions never written stay null.
	 */
	private TicketReportTableCell _cells[][][][];
	private CategoryResultsSubcategoryContainer _rootContainer;
	private TicketReport _ticketReport;
	private CategoryResultsCategoryAccessor _catAccessor;

	public TicketReportTable(TicketReport aTicketReport, CategoryResultsContainer rootContainer, boolean shouldUseLongLabels) {
		_ticketReport = aTicketReport;
		// The cast requires the root to be a subcategory container; any other type throws
		// ClassCastException here.
		_rootContainer = (CategoryResultsSubcategoryContainer)rootContainer;
		_catAccessor = new CategoryResultsCategoryAccessor(rootContainer,shouldUseLongLabels);
		_cells = new TicketReportTableCell[_catAccessor.repeatTitles().count()][_catAccessor.groupTitles().count()][_catAccessor.majorTitles().count()][_catAccessor.minorTitles().count()];
		_constructTable();
	}
	
	/**
	 * With one title the loop runs once over the single data index; with n > 1 titles it stops
	 * before n-1, leaving the last index for totals. Example: 4 minor titles give indexes 0 to 2.
	 */
	private int _loopCount(NSArray titles) {
		return (titles.count() == 1 ? 1 : titles.count() - 1);
	}
	/**
	 * Collapses any index to 0 for a single-title dimension, so a counter left one past its loop
	 * end still hits a valid slot.
	 */
	private int _loopIdx(int i, NSArray titles) {
		return (titles.count() == 1 ? 0 : i);
	}
	private TicketReportTableCell _cellForLoopIndexes(int repeatLoopIdx, int groupLoopIdx, int majorLoopIdx, int minorLoopIdx) {
		repeatLoopIdx = _loopIdx(repeatLoopIdx,_catAccessor.repeatTitles()); 
		groupLoopIdx = _loopIdx(groupLoopIdx,_catAccessor.groupTitles());
		majorLoopIdx = _loopIdx(majorLoopIdx,_catAccessor.majorTitles());
		minorLoopIdx = _loopIdx(minorLoopIdx,_catAccessor.minorTitles());
		return _cells[repeatLoopIdx][groupLoopIdx][majorLoopIdx][minorLoopIdx];
	}
	private void _setCellForLoopIndexes(TicketReportTableCell cell, int repeatLoopIdx, int groupLoopIdx, int majorLoopIdx, int minorLoopIdx) {
		repeatLoopIdx = _loopIdx(repeatLoopIdx,_catAccessor.repeatTitles()); 
		groupLoopIdx = _loopIdx(groupLoopIdx,_catAccessor.groupTitles());
		majorLoopIdx = _loopIdx(majorLoopIdx,_catAccessor.majorTitles());
		minorLoopIdx = _loopIdx(minorLoopIdx,_catAccessor.minorTitles());
		_cells[repeatLoopIdx][groupLoopIdx][majorLoopIdx][minorLoopIdx] = cell;
	}
	private void _constructTable() {
		int repeatLoopIdx=0,groupLoopIdx=0,majorLoopIdx=0,minorLoopIdx=0;
		
		// Each level of the container tree is read by position, down to object containers holding
		// the leaf statistics and objects; a child list shorter than the loop count throws.
		NSArray repeatContainers = _rootContainer.subCategoryContainers();
		NSMutableArray contributingRepeatCells = new NSMutableArray(repeatContainers.count());
		for (repeatLoopIdx=0;repeatLoopIdx < _loopCount(_catAccessor.repeatTitles()); repeatLoopIdx++) {
			CategoryResultsSubcategoryContainer repeatContainer = (CategoryResultsSubcategoryContainer)repeatContainers.objectAtIndex(repeatLoopIdx);
			NSArray groupContainers = repeatContainer.subCategoryContainers();
			NSMutableArray contributingGroupCells = new NSMutableArray(groupContainers.count());
			for (groupLoopIdx=0;groupLoopIdx < _loopCount(_catAccessor.groupTitles()); groupLoopIdx++) {
				CategoryResultsSubcategoryContainer groupContainer = (CategoryResultsSubcategoryContainer)groupContainers.objectAtIndex(groupLoopIdx);
				NSArray majorContainers = groupContainer.subCategoryContainers();
				NSMutableArray contributingMajorCells = new NSMutableArray(majorContainers.count());
				for (majorLoopIdx=0;majorLoopIdx < _loopCount(_catAccessor.majorTitles()); majorLoopIdx++) {
					CategoryResultsSubcategoryContainer majorContainer = (CategoryResultsSubcategoryContainer)majorContainers.objectAtIndex(majorLoopIdx);
					NSArray minorContainers = majorContainer.subCategoryContainers();
					NSMutableArray contributingMinorCells = new NSMutableArray(minorContainers.count());
					for (minorLoopIdx=0;minorLoopIdx < _loopCount(_catAccessor.minorTitles()); minorLoopIdx++) {
						CategoryResultsObjectContainer minorContainer = (CategoryResultsObjectContainer)minorContainers.objectAtIndex(minorLoopIdx);
						TicketReportTableCell cell = new TicketReportTableCell();
						_setCellForLoopIndexes(cell,repeatLoopIdx,groupLoopIdx,majorLoopIdx,minorLoopIdx);
						// An empty item list leaves the item null; otherwise it is read at the
						// same index as the title.
						cell.repeatCategoryItem = (_catAccessor.repeatCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(repeatLoopIdx));
						cell.groupCategoryItem  = (_catAccessor.groupCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(groupLoopIdx));
						cell.majorCategoryItem = (_catAccessor.majorCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.majorCategoryItems().objectAtIndex(majorLoopIdx));
						cell.minorCategoryItem = (_catAccessor.minorCategoryItems().count() == 0 ? null :(CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(minorLoopIdx));
						cell.statistics = minorContainer.statistics();
						cell.objects = minorContainer.objects();
						contributingMinorCells.addObject(cell);
					}
					// Total Major Row
					TicketReportTableCell totalCell = new TicketReportTableCell();
					// After the minor loop, minorLoopIdx equals _loopCount, the last minor index,
					// so this cell lands in the totals column: with 4 minor titles it goes to
					// index 3. With a single minor title _loopIdx maps it to 0, replacing the data
					// cell just written there.
					_setCellForLoopIndexes(totalCell,repeatLoopIdx,groupLoopIdx,majorLoopIdx,minorLoopIdx);
					totalCell.repeatCategoryItem = (_catAccessor.repeatCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(repeatLoopIdx));
					totalCell.groupCategoryItem  = (_catAccessor.groupCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(groupLoopIdx));
					totalCell.majorCategoryItem = (_catAccessor.majorCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.majorCategoryItems().objectAtIndex(majorLoopIdx));
					// Statistics come straight from the major container rather than being summed
					// here, and minorCategoryItem stays null.
					totalCell.statistics = majorContainer.statistics();
					totalCell.isTotalsCell = true;
					totalCell.contributingCells = contributingMinorCells;
					contributingMajorCells.addObject(totalCell);
				}
			}
		}
		_computeMinorTotals();
	}
	
	private boolean _isLoopIdxTotalRepeat(int repeatLoopIdx) {
		return _loopIdx(repeatLoopIdx,_catAccessor.repeatTitles()) == _catAccessor.repeatTitles().count() - 1;
	}
	private boolean _isLoopIdxTotalGroup(int groupLoopIdx) {
		return _loopIdx(groupLoopIdx,_catAccessor.groupTitles()) == _catAccessor.groupTitles().count() - 1;
	}
	private boolean _isLoopIdxTotalMinor(int minorLoopIdx) {
		return _loopIdx(minorLoopIdx,_catAccessor.minorTitles()) == _catAccessor.minorTitles().count() - 1;
	}

	/**
	 * Loop order matters: groups run in ascending order, so _addToGroupTotalMajorCell fills the
	 * last-group cells before the loop reaches that group and reads them. Repeats likewise fill
	 * the last-repeat slice before it is reached. The minor, repeat and group loops cover every
	 * index, but the major loop stops before the totals row.
	 */
	private void _computeMinorTotals() {
		int repeatLoopIdx=0,groupLoopIdx=0,majorLoopIdx=0,minorLoopIdx=0;
		for (minorLoopIdx=0; minorLoopIdx < _catAccessor.minorTitles().count(); minorLoopIdx++) {
			for (repeatLoopIdx=0; repeatLoopIdx < _catAccessor.repeatTitles().count(); repeatLoopIdx++) {
				for (groupLoopIdx=0; groupLoopIdx < _catAccessor.groupTitles().count(); groupLoopIdx++) {
					NSMutableArray groupTotalContributingCells = new NSMutableArray();
					TicketStatistics groupTotalStatistics = new TicketStatistics(_ticketReport);
					
					for (majorLoopIdx=0; majorLoopIdx < _loopCount(_catAccessor.majorTitles()); majorLoopIdx++) {
						TicketReportTableCell aCell = _cells[repeatLoopIdx][groupLoopIdx][_loopIdx(majorLoopIdx,_catAccessor.majorTitles())][minorLoopIdx];
						// Positions nothing was written to are null and are skipped.
						if (aCell != null) {
							groupTotalStatistics.add(aCell.statistics);
							groupTotalContributingCells.addObject(aCell);

							// Cells of the last group are already group totals and are not added
							// again.
							if (groupLoopIdx < (_catAccessor.groupTitles().count() - 1)) {
								_addToGroupTotalMajorCell(repeatLoopIdx,_loopIdx(majorLoopIdx,_catAccessor.majorTitles()),minorLoopIdx,aCell);
							}
							// The last group is excluded because that repeat-total group cell is
							// built from the other groups through _addToGroupTotalMajorCell. With
							// one group title, index 0 is both data and last, so the extra test
							// lets it through. Example: with 3 repeat and 3 group titles, cell
							// [0][1] feeds [2][1] and [0][2], while [0][2] feeds neither.
							if (repeatLoopIdx < (_catAccessor.repeatTitles().count() - 1) && (_catAccessor.groupTitles().count() == 1 || groupLoopIdx < (_catAccessor.groupTitles().count() - 1))) {
								_addToRepeatTotalMajorCell(groupLoopIdx,_loopIdx(majorLoopIdx,_catAccessor.majorTitles()),minorLoopIdx,aCell);
							}
						}
					}
					// After the loop, majorLoopIdx equals _loopCount, the last major index, so the
					// sum over the major rows goes into the totals row; with one major title
					// nothing is written.
					if (_catAccessor.majorTitles().count() > 1) {
						_addToCell(repeatLoopIdx,groupLoopIdx,_loopIdx(majorLoopIdx,_catAccessor.majorTitles()),minorLoopIdx,groupTotalContributingCells,groupTotalStatistics);
					}
				}
			}
		}
	}
	
	/**
	 * Accumulates into the cell at the last group index. repeatCategoryItem and minorCategoryItem
	 * are copied only when they don't point at a totals slot, and groupCategoryItem stays null.
	 */
	private void _addToGroupTotalMajorCell(int repeatLoopIdx, int majorLoopIdx, int minorLoopIdx, TicketReportTableCell aCell) {
		TicketReportTableCell cell = _cells[repeatLoopIdx][(_catAccessor.groupTitles().count() - 1)][majorLoopIdx][minorLoopIdx]; 
		if (cell == null) {
			cell = new TicketReportTableCell();
			_setCellForLoopIndexes(cell,repeatLoopIdx,(_catAccessor.groupTitles().count() - 1),majorLoopIdx,minorLoopIdx);
			if (repeatLoopIdx < (_catAccessor.repeatTitles().count() - 1)) {
				cell.repeatCategoryItem = (_catAccessor.repeatCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(repeatLoopIdx));
			}
			if (minorLoopIdx < (_catAccessor.minorTitles().count() - 1)) {
				cell.minorCategoryItem = (_catAccessor.minorCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(minorLoopIdx));
			}
		}
		if (cell.contributingCells == null) {
			cell.contributingCells = new NSMutableArray();
		}
		((NSMutableArray)cell.contributingCells).addObject(aCell);
		if (cell.statistics == null) {
			cell.statistics = new TicketStatistics(_ticketReport);
		}
		cell.statistics.add(aCell.statistics);
	}

	/**
	 * Same as _addToGroupTotalMajorCell along the repeat dimension: the target is the last repeat
	 * index, and groupCategoryItem and minorCategoryItem are copied unless they point at a totals
	 * slot.
	 */
	private void _addToRepeatTotalMajorCell(int groupLoopIdx, int majorLoopIdx, int minorLoopIdx, TicketReportTableCell aCell) {
		TicketReportTableCell cell = _cells[(_catAccessor.repeatTitles().count() - 1)][groupLoopIdx][majorLoopIdx][minorLoopIdx];
		if (cell == null) {
			cell = new TicketReportTableCell();
			_setCellForLoopIndexes(cell,(_catAccessor.repeatTitles().count() - 1),groupLoopIdx,majorLoopIdx,minorLoopIdx);
			if (groupLoopIdx < (_catAccessor.groupTitles().count() - 1)) {
				cell.groupCategoryItem = (_catAccessor.groupCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(groupLoopIdx));
			}
			if (minorLoopIdx < (_catAccessor.minorTitles().count() - 1)) {
				cell.minorCategoryItem = (_catAccessor.minorCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(minorLoopIdx));
			}
			cell.statistics = new TicketStatistics(_ticketReport);
			cell.contributingCells = new NSMutableArray();
		}
		if (cell.contributingCells == null) {
			cell.contributingCells = new NSMutableArray();
		}
		((NSMutableArray)cell.contributingCells).addObject(aCell);
		if (cell.statistics == null) {
			cell.statistics = new TicketStatistics(_ticketReport);
		}
		cell.statistics.add(aCell.statistics);
	}

	/**
	 * Indexes are used as given, so majorLoopIdx must already be collapsed. A new cell gets a null
	 * majorCategoryItem. Either argument may be null, and that part is then skipped.
	 */
	private void _addToCell(int repeatLoopIdx, int groupLoopIdx, int majorLoopIdx, int minorLoopIdx, NSArray contributingCells, TicketStatistics statistics) {
		TicketReportTableCell cell = _cells[repeatLoopIdx][groupLoopIdx][majorLoopIdx][minorLoopIdx];
		if (cell == null) {
			cell = new TicketReportTableCell();
			_cells[repeatLoopIdx][groupLoopIdx][majorLoopIdx][minorLoopIdx] = cell;
			if (repeatLoopIdx < (_catAccessor.repeatTitles().count() - 1)) {
				cell.repeatCategoryItem = (_catAccessor.repeatCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.repeatCategoryItems().objectAtIndex(repeatLoopIdx));
			}
			if (groupLoopIdx < (_catAccessor.groupTitles().count() - 1)) {
				cell.groupCategoryItem = (_catAccessor.groupCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.groupCategoryItems().objectAtIndex(groupLoopIdx));
			}
			cell.majorCategoryItem = null;
			if (minorLoopIdx < (_catAccessor.minorTitles().count() - 1)) {
				cell.minorCategoryItem = (_catAccessor.minorCategoryItems().count() == 0 ? null : (CategoryItem)_catAccessor.minorCategoryItems().objectAtIndex(minorLoopIdx));
			}
		}
		if (contributingCells != null) {
			if (cell.contributingCells == null) {
				cell.contributingCells = new NSMutableArray();
			}
			((NSMutableArray)cell.contributingCells).addObjectsFromArray(contributingCells);
		}
		if (statistics != null) {
			if (cell.statistics == null) {
				cell.statistics = new TicketStatistics(_ticketReport);
			}
			cell.statistics.add(statistics);
		}
	}

	private void _computeStatistics() {
	}
	
	/**
	 * Indexes go straight into the array without collapsing, so out-of-range values throw.
	 */
	TicketReportTableCell cellAtPosition(int repeatIdx, int groupIdx, int majorIdx, int minorCatIdx) {
		return _cells[repeatIdx][groupIdx][majorIdx][minorCatIdx];
	}	
	
	/**
	 * Rows run repeat by repeat, group by group, then major by major. Example: with hasGroups()
	 * true, 3 group titles and 4 major titles give 12 rows per repeat, so row 17 is repeat 1,
	 * group 1, major 1.
	 */
	public int rowInRepeat(int cellOverRowIdx) {
		return cellOverRowIdx % rowsPerRepeat();
	}
	
	public int repeatIdx(int cellOverRowIdx) {
		return cellOverRowIdx / rowsPerRepeat();
	}
	
	public int groupIdx(int cellOverRowIdx) {
		return rowInRepeat(cellOverRowIdx) / rowsPerGroup(); 
	}
	public int rowInGroup(int cellOverRowIdx) {
		return rowInRepeat(cellOverRowIdx) % rowsPerGroup();
	}
	public int majorIdx(int cellOverRowIdx) {
		return rowInGroup(cellOverRowIdx);
	}

	public TicketReportTableCell cellAtRowAndCol(int cellOverRowIdx, int cellOverColIdx) {
		int repeatIdx = repeatIdx(cellOverRowIdx);
		int groupIdx = groupIdx(cellOverRowIdx);
		int majorIdx = majorIdx(cellOverRowIdx);
		int minorCatIdx = cellOverColIdx;
		return _cells[repeatIdx][groupIdx][majorIdx][minorCatIdx];
	}
	
	public int rowsTotal() {
		return (_catAccessor.hasRepeats() ? _catAccessor.repeatTitles().count() : 1) * rowsPerRepeat();
	}
	
	/**
	 * When hasGroups() is false, the group factor is 1 whatever the title count.
	 */
	public int rowsPerRepeat() {
		return (_catAccessor.hasGroups() ? _catAccessor.groupTitles().count() : 1) * (_catAccessor.majorTitles().count());
	}
	
	public int rowsPerGroup() {
		return _catAccessor.majorTitles().count();
	}
	
	/**
	 * A single minor category item gives one column even if minorTitles has more entries.
	 */
	public int colsTotal() {
		return (_catAccessor.minorCategoryItems().count() == 1 ? 1 : _catAccessor.minorTitles().count());
	}
	
	/**
	 * A new group starts whenever the major index is 0, and a new repeat when the group and major
	 * indexes are both 0.
	 */
	public boolean isFirstRepeat(int rowIdx) {
		return (repeatIdx(rowIdx) == 0) && isNewRepeat(rowIdx);
	}
	public boolean isNewRepeat(int rowIdx) {
		return (groupIdx(rowIdx) == 0 && majorIdx(rowIdx) == 0);
	}
	public boolean isNewGroup(int rowIdx) {
		return (majorIdx(rowIdx) == 0);
	}
	
	public CategoryResultsCategoryAccessor catAccessor() {
		return _catAccessor;
	}
}
