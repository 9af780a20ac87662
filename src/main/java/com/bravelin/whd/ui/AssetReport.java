/*
 * Renders a list of assets from a display group as a response whose content type is set to
 * application/pdf. Each time a row's asset is assigned, the background colour flips, so rows
 * alternate between white and grey. The column selections handler's caches are cleared before
 * every render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class AssetReport extends FOComponent {

    /** Holds value of property assetDG. */
    public WODisplayGroup assetDG;

    /** Holds value of property aAsset. */
    public Asset aAsset;

    /**
     * Starts as white, but the first setAAsset call toggles it, so the first row is grey
     * (#e9e9e9), the second white, and so on.
     */
    public String bgColor = "#ffffff";

    /**
     * Captured once when the component is constructed, not on each render.
     */
    public NSTimestamp currentDate = new NSTimestamp();

    public Tech currentTech;

    public Asset aParent;

    public Asset aChild;

    public Client aClient;

    public ColumnSelectionsHandler columnSelectionsHandler;

    /**
     * Setter method for the binding
     */
    public void setColumnSelectionsHandler(
            ColumnSelectionsHandler newColumnSelectionsHandler) {
        columnSelectionsHandler = newColumnSelectionsHandler;
    }

    /**
     * Getter method for the binding
     */
    public ColumnSelectionsHandler columnSelectionsHandler() {
        return columnSelectionsHandler;
    }

    private static Logger _logger = LoggerUtils.getLogger(AssetReport.class);

    /**
     * Creates a new instance of AssetReport
     */
    public AssetReport(WOContext context) {
        super(context, AppProperties.fontsFolder());

        setContentType("application/pdf");
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // clear cache of FOColums so new list of objects can get new x coord
        // values
        columnSelectionsHandler.clearCaches();
        super.appendToResponse(aResponse, aContext);

    }

    public WODisplayGroup assetDG() {
        // Each call re-sorts every object by the group's current sort orderings and replaces the
        // group's array, so callers always get the sorted order.
        assetDG.setObjectArray(EOSortOrdering.sortedArrayUsingKeyOrderArray(
                assetDG.allObjects(), assetDG.sortOrderings()));
        return assetDG;
    }

    public void setAssetDG(WODisplayGroup newAssetDG) {
        assetDG = newAssetDG;
    }

    /**
     * Setter for property aAsset.
     * 
     * @param newAAsset
     *            New value of property aAsset.
     */
    public void setAAsset(Asset newAAsset) {
        aAsset = newAAsset;
        // Toggling on each assignment is what alternates the row colours.
        toggleBackground();
    }

    public String bgColor() {
        return bgColor;
    }

    public void setBgColor(String newBgColor) {
        bgColor = newBgColor;
    }

    public void toggleBackground() {
        // Any value other than exactly #ffffff, including a custom colour set through setBgColor,
        // switches back to white.
        if (bgColor.equals("#ffffff")) {
            setBgColor("#e9e9e9");
        } else {
            setBgColor("#ffffff");
        }
    }

    public NSTimestamp currentDate() {
        return currentDate;
    }

    public void setCurrentTech(Tech newCurrentTech) {
        currentTech = newCurrentTech;
    }

}
