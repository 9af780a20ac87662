/*
 * Drives the asset search qualifier builder: it picks the qualifier being edited, runs asset
 * searches with it and saves it as a named query. The qualifier comes from the selected saved
 * query, cloned when a non-admin tech did not create it. Failing that, it is the session's last
 * qualifier for this pageId, or a new one stored there. Saved-query work uses a private editing
 * context created on first use, while searches run in the page's ec(). Every render clears the
 * cached qualifier and condition descriptor, so they are rebuilt from the current bindings.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.AssetConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.util.helper.QualifierHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

public class AssetQualifierBuilder extends AssetSearch {
    /**
     * Created lazily by qualifierBuilderEc and kept for the component's life. It is also what
     * savedQueryEc returns.
     */
    private EOEditingContext _ecCache;
    public String listUpdateContainerId;
    public String formName;
    public String pageId;
    public Qualifier _qualifier;
    private ConditionDescriptor _conditionDescriptor;
    
    public AssetQualifierBuilder(WOContext context) {
        super(context);
    }
    
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // Clearing both caches first makes qualifier() resolve the qualifier again from
        // selectedQuery or the session.
        _qualifier = null;
        _conditionDescriptor = null;
        // queryName won't update unless it gets a force-set here
        if (this.qualifier() != null) {
            this.queryName = this.qualifier().name();
            this.allTechs = this.qualifier().shared();
        }
        super.appendToResponse(response, context);
    }

    /**
     * Returning true lets public fields such as pageId, formName and listUpdateContainerId follow
     * their bindings automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return true;
    }
    
    public EOEditingContext qualifierBuilderEc() {
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("assetQualifierBuilderEc");
        }
        return _ecCache;
    }
    
    @Override
    protected EOEditingContext savedQueryEc() {
        return qualifierBuilderEc();
    }
    
    public String formName() {
        // Falls back to SearchForm when formName is null.
        if (formName == null) {
            formName = "SearchForm";
        }
        return formName;
    }
    
    public boolean savedQueriesExist() {
        // False when the query display group is null or shows no objects.
        return ((queryDG != null) && !(MDSUtils.isEmptyOrNullArray(queryDG.displayedObjects())));
    }
    
    public Qualifier qualifier() {
        if (_qualifier == null) {
            // A query is selected.
            if (this.selectedQuery != null) {
                // A non-admin who did not create the selected query gets a copy with cloned
                // conditions, so the selected query itself is not edited. A query with no creator
                // counts as the tech's own.
                if (!this.currentTech().isAdmin() && !currentTechCreatedQualifier((Qualifier)this.selectedQuery)) {
                    _qualifier = QualifierHelper.createQualifierWithClonedConditions((Qualifier)this.selectedQuery);
                }
                else {
                    _qualifier = (Qualifier)this.selectedQuery;
                }
            }
            else {
                _qualifier = ((Session)session()).lastViewedAssetSearchQualifierForPage(this.pageId);
                // If qualifier doesn't exist or was cleared (reset).
                if (_qualifier == null) {
                    _qualifier = QualifierHelper.createNewQualifier(Qualifier.ASSET_TYPE, this.qualifierBuilderEc(), this.currentTech());
                    ((Session)session()).setLastViewedAssetSearchQualifierForPage(_qualifier, this.pageId);
                }
            }
        }
        return _qualifier;
    }

    @Override
    public ConditionDescriptor conditionDescriptor() {
        if (_conditionDescriptor == null) {
            _conditionDescriptor = new AssetConditionDescriptor(this.qualifierBuilderEc(), (Session)session(), this.translationDict());        
        }
        return _conditionDescriptor;
    }
    
    private boolean currentTechCreatedQualifier(Qualifier qualifier) {
        Tech creator = qualifier.techCreator();
        // A null creator counts as the current tech's, so such queries are used directly.
        return ((creator == null) || MDSUtils.eoEqualsEo(creator, currentTech()));
    }
    
    @Override
    public NSArray<Asset> queryAssets() {
        // Searches with the current qualifier and descriptor, filtered for the current tech, in
        // the page's ec() rather than the builder context.
        Qualifier qualifier = qualifier();
        return findAssetsMatchingQualifierFilteredForTech(qualifier, currentTech(), conditionDescriptor(), ec());
    }

    @Override
    public WOComponent saveQuery() {
        // A null query name makes saving do nothing.
        if (this.queryName == null) {
            return null;
        }
        Qualifier qualifier = qualifier();
        // The qualifier is inserted, given its shared flag and name, and saved in the builder
        // context. Refaulting then discards cached object state, the saved qualifier becomes the
        // selection, and queryDG is cleared.
        QualifierHelper.insertQualifer(qualifier, qualifierBuilderEc(), this.subscriber, this.currentTech());
        qualifier.setShared(this.allTechs);
        qualifier.setName(this.queryName);
        qualifierBuilderEc().saveChanges();
        qualifierBuilderEc().refaultAllObjects();
        this.selectedQuery = qualifier;
        this.queryDG = null;
        return null;
    }
    
        
    public WOComponent resetQualifierBuilder() {
        // Reverting discards unsaved edits in the builder context before the page and session
        // references are cleared.
        qualifierBuilderEc().revert();
        _qualifier = null; // qualifier() builds a fresh one on its next call
        ((Session)session()).setLastViewedAssetSearchQualifierForPage(null, pageId);
        this.selectedQuery = null;
        this.queryName = null;
        this.allTechs = null;
        return null;
    }

}
