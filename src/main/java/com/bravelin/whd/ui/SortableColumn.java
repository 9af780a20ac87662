/*
 * Pairs a sort key with its ListPanel and forwards every query and selection to that panel. It
 * passes itself along, so the panel decides which column is current and in which direction it
 * sorts.
 */
package com.bravelin.whd.ui;

public class SortableColumn {

    public String sortKey;
    public ListPanel listPanel;

    public SortableColumn(ListPanel aListPanel, String aSortKey) {
        listPanel = aListPanel;
        sortKey = aSortKey;
    }
    
    public boolean isCurrentSelection() {
        return listPanel.isCurrentSelection(this);
    }

    public boolean isAscending() {
        return listPanel.isAscending(this);
    }

    public void select() {
        listPanel.selectColumn(this);
    }
    
    /**
     * Unlike select, this calls selectColumnNoToggle on the panel.
     */
    public void selectNoToggle() {
        listPanel.selectColumnNoToggle(this);
    }
    
}
