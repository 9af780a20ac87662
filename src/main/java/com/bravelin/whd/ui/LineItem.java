/*
 * A page component that lists the line items of the purchase order selected in the detail display
 * group and edits them in an inline editor. The list is rebuilt from the order's poItems each time
 * it is read. The row actions delete, duplicate and save at once. createNewLineItem or
 * editLineItem loads the editor fields and opens the editor; insertNewLineItem or updateLineItem
 * then checks the typed asset number, links the asset, saves and closes the editor. Before each
 * render, appendToResponse copies the editor's visibility into the "editingLineItem" binding and
 * points localDialogMessageObject at the page's message box.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

public class LineItem extends DetailComponent {
    protected static org.apache.log4j.Logger _logger =
        com.bravelin.util.LoggerUtils
            .getLogger(LineItem.class);

    /**
     * The row that delete, duplicate and edit act on; editLineItem copies it into aPOItemToEdit.
     */
    public com.bravelin.whd.POItem aPOItem;
    /**
     * Opened by createNewLineItem and editLineItem and closed by cancel or a successful insert or
     * update; validation failures return before closing, so the editor stays open.
     */
    public boolean showLineItemEditor;
    public com.bravelin.whd.Model aModel;
    /**
     * The item held by the editor: a new POItem from createNewLineItem, which is not inserted into
     * the editing context until insertNewLineItem saves, or the existing row from editLineItem.
     */
    public com.bravelin.whd.POItem aPOItemToEdit;
    /**
     * Asset number typed in the editor. When it is null, insertNewLineItem requires a model
     * instead, and updateLineItem detaches any asset the item already has.
     */
    public String aAssetNumber;
    public boolean isNewLineItem;
    /**
     * The Asset fetched by aAssetNumber in insertNewLineItem and updateLineItem.
     */
    public com.bravelin.whd.Asset tempAsset;

    public float lineItemTotal;
    public PurchaseOrder tempPO;
    public boolean defaultAction;
    public com.bravelin.whd.AssetType aAssetType;
    public com.bravelin.whd.AssetType selectedAssetType;

    /**
     * Stores the subscriber id in bindings, so the dictionary passed to the Asset fetch carries it
     * along with the "assetNumber" key set later.
     */
    public LineItem(WOContext context) {
        super(context);
        bindings.setObjectForKey(((com.bravelin.whd.Session) session())
            .subscriber().id(), "subscriberId");
    }

    @Override
    public void appendToResponse(WOResponse r, WOContext c) {
        // The list panel is built once and then reused on later renders.
        if (listPanel == null) {

            listPanel = new ListPanel("LineItems", this.currentTech(), this
                .listDG, (com.bravelin.whd.Session) this.session());
        }
        // Publishes the editor's state to the parent so the parent can read it through
        // editingLineItem().
        if (this.showLineItemEditor()) {
            this.setValueForBinding(Boolean.TRUE, "editingLineItem");
        }
        else {
            this.setValueForBinding(Boolean.FALSE, "editingLineItem");
        }
        // Only the page's first message box is drawn, so the editor's checks go to the page's one.
        localDialogMessageObject = dialogMessageObject();
        super.appendToResponse(r, c);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public Boolean editingLineItem() {
        return (Boolean) valueForBinding("editingLineItem");
    }

    @Override
    public boolean editMode() {
        // The editMode binding must hold a Boolean, because the value is unboxed directly.
        return ((Boolean) valueForBinding("editMode")).booleanValue();
    }

    /**
     * Resetting the array on every call keeps the list in step with items that were just added,
     * duplicated or deleted.
     */
    public WODisplayGroup listDG() {
        listDG.setObjectArray(this.aPurchaseOrder().poItems());
        return listDG;
    }

    /**
     * Read fresh from the detail display group on every call, so selecting a different order
     * changes the list at once.
     */
    public PurchaseOrder aPurchaseOrder() {
        return (PurchaseOrder) detailItemDG().selectedObject();
    }

    @Override
    public boolean showMessage() {
        return showMessage;
    }

    @Override
    public void setShowMessage(boolean newShowMessage) {
        showMessage = newShowMessage;
    }

    public PurchaseOrder tempPO() {
        return tempPO;
    }

    public void setTempPO(PurchaseOrder newTempPO) {
        tempPO = newTempPO;
    }

    /**
     * revert() throws away every unsaved change in the editing context, including edits made to an
     * existing row while the editor was open.
     */
    public WOComponent cancelLineItem() {
        this.ec().revert();
        this.setShowLineItemEditor(false);
        this.setShowMessage(false);
        return null;
    }

    /**
     * The asset is detached and saved in a separate save before the item is deleted, so no asset
     * still refers to the item when it is removed.
     */
    public WOComponent deleteLineItem() {
        if (this.aPOItem.asset() != null) {
            this.aPOItem.asset().setPoItem(null);
            this.ec().saveChanges();
            this.ec().refreshObject(this.aPOItem.asset());
        }
        ec().deleteObject(this.aPOItem);
        ec().saveChanges();
        // trigger display group to re-fetch
        ec().refreshObject(this.aPurchaseOrder());
        // Restarts row shading on an unshaded row because the list length changed.
        this.rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    /**
     * The copy takes the model, price, vendor item id and subscriber but not the asset, and is
     * saved immediately as a new row of the same order.
     */
    public WOComponent duplicateLineItem() {
        com.bravelin.whd.POItem newItem = new com.bravelin.whd.POItem();
        ec().insertObject(newItem);
        this
            .aPurchaseOrder()
            .addObjectToBothSidesOfRelationshipWithKey(newItem, "poItems");
        newItem.setModel(this.aPOItem.model());
        newItem.setPrice(this.aPOItem.price());
        newItem.setVendorItemId(this.aPOItem.vendorItemId());
        newItem.setSubscriber(this.aPOItem.subscriber());

        ec().saveChanges();
        this.rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    /**
     * Fills the editor from the row. For example, an item whose asset number is 1042 gets
     * aAssetNumber "1042", and selectedAssetType is taken from the item's model.
     */
    public WOComponent editLineItem() {
        setAPOItemToEdit(this.aPOItem);
        if (this.aPOItem.asset() != null) {
            this.setAAssetNumber(this.aPOItem.asset().assetNumber().toString());
        }
        else {
            this.setAAssetNumber(null);
        }
        if (this.aPOItem.model() != null) {
            this.selectedAssetType = this.aPOItem.model().assettype();
        }
        else {
            this.selectedAssetType = null;
        }

        setShowLineItemEditor(true);
        this.setIsNewLineItem(false);
        // Clears any earlier message so errors from a previous edit do not appear in the freshly
        // opened editor.
        dialogMessageObject().clearMessage();
        return null;
    }

    /**
     * Saves a new line item. When an asset number is given, the matching asset must exist and must
     * not already belong to another order; the item then takes the asset's model. When no number
     * is given, a model must have been chosen.
     */
    public WOComponent insertNewLineItem() {
        if (aAssetNumber != null) {
            try {
                bindings.setObjectForKey(aAssetNumber, "assetNumber");
                this.setTempAsset((com.bravelin.whd.Asset) MDSDatabaseUtils
                    .objectWithFetchSpecificationAndBindings(this.ec(), "Asset",
                        "Assets", bindings));
            }
            catch (Exception ex) {
                localDialogMessageObject
                    .displayErrorMessage("No Asset with this number is in the system.");
                return null;
            }
            // Rejects an asset that already has an order, unless it is the asset this item already
            // holds.
            if (tempAsset.purchaseorder() != null
                    && !tempAsset.equals(this.aPOItemToEdit.asset())) {
                localDialogMessageObject
                    .displayErrorMessage("This Asset Number is already used in a PO.");
                return null;
            }
            aPOItemToEdit.setAsset(tempAsset);
            // The asset's model replaces whatever model was chosen in the editor.
            aPOItemToEdit.setModel(tempAsset.model());
            // The asset's purchase date is taken from the order's invoice date.
            tempAsset.setPurchaseDate(this.aPurchaseOrder().invoiceDate());
            tempAsset.setPoItem(aPOItemToEdit);
        }
        else if (aPOItemToEdit.model() == null) {
            // With no asset number, the item must have a model chosen before it can be saved.
            localDialogMessageObject
                .displayErrorMessage("You must choose a Model for the Line Item.");
            this.setAAssetType(null);
            return null;
        }
        try {
            // The item is inserted only after every check has passed, so a rejected item never
            // enters the editing context.
            ec().insertObject(aPOItemToEdit);
            aPOItemToEdit.setSubscriber(((Session) session()).subscriber());
            this.aPurchaseOrder().addObjectToBothSidesOfRelationshipWithKey(
                aPOItemToEdit, "poItems");
            ec().saveChanges();
        }
        catch (Exception ex) {
            // On a failed save the pending changes are reverted, the editor stays open and the
            // user is shown a message.
            _logger.error("Caught Exception adding line item " + ex);
            this.ec().revert();
            localDialogMessageObject
                .displayErrorMessage("The Line Item could not be saved.");
            return null;
        }
        this.setShowMessage(false);
        this.setShowLineItemEditor(false);
        this.rowColorGenerator.setStartRowShaded(false);
        return null;
    }

    public com.bravelin.whd.Asset tempAsset() {
        return tempAsset;
    }

    public void setTempAsset(com.bravelin.whd.Asset newTempAsset) {
        tempAsset = newTempAsset;
    }

    /**
     * Applies editor changes to an existing row. A typed asset number must match an asset that is
     * free or already on this item, and its model must be the item's model; the old asset is then
     * swapped for the new one on both sides. A null number detaches the current asset. The changes
     * are then saved.
     */
    public WOComponent updateLineItem() {
        com.bravelin.whd.POItem item = new com.bravelin.whd.POItem();
        _logger.debug("aAssetNumber = " + aAssetNumber);
        if (aAssetNumber != null) {
            try {
                bindings.setObjectForKey(aAssetNumber, "assetNumber");
                this.setTempAsset((com.bravelin.whd.Asset) MDSDatabaseUtils
                    .objectWithFetchSpecificationAndBindings(this.ec(), "Asset",
                        "Assets", bindings));
            }
            catch (Exception ex) {
                localDialogMessageObject
                    .displayErrorMessage("No Asset with this number is in the system.");
                return null;
            }
            if (tempAsset.purchaseorder() != null
                    && !tempAsset.equals(this.aPOItemToEdit.asset())) {
                localDialogMessageObject
                    .displayErrorMessage("This Asset Number is already used in a PO.");
                return null;
            }
            // Compares the models by reference. Within one editing context each database row is a
            // single instance, so an item on one model and an asset on another model produce the
            // mismatch message.
            if (aPOItemToEdit.model() != tempAsset.model()) {
                localDialogMessageObject
                    .displayErrorMessage("This Asset Type does not match the Asset Number supplied.");
                return null;
            }
            // The old asset's link to the item is removed before the new asset is linked, so the
            // old asset no longer points at this item.
            com.bravelin.whd.Asset existingAsset = aPOItemToEdit.asset();
            if (existingAsset != null) {
                existingAsset
                    .removeObjectFromBothSidesOfRelationshipWithKey(
                        aPOItemToEdit, "poItem");
            }
            aPOItemToEdit.addObjectToBothSidesOfRelationshipWithKey(tempAsset,
                "asset");
            tempAsset.setPurchaseDate(this.aPurchaseOrder().invoiceDate());
            tempAsset.addObjectToBothSidesOfRelationshipWithKey(aPOItemToEdit,
                "poItem");
        }
        else if ((aAssetNumber == null) && (aPOItemToEdit.asset() != null)) {
            aPOItemToEdit
                .asset()
                .removeObjectFromBothSidesOfRelationshipWithKey(aPOItemToEdit,
                    "poItem");

            aPOItemToEdit
                .removeObjectFromBothSidesOfRelationshipWithKey(
                    this.aPOItemToEdit.asset(), "asset");
        }
        ec().saveChanges();
        this.setShowLineItemEditor(false);
        this.rowColorGenerator.setStartRowShaded(false);

        return null;
    }

    public boolean isNewLineItem() {
        return isNewLineItem;
    }

    public void setIsNewLineItem(boolean newIsNewLineItem) {
        isNewLineItem = newIsNewLineItem;
    }

    public com.bravelin.whd.POItem aPOItemToEdit() {
        return aPOItemToEdit;
    }

    public void setAPOItemToEdit(com.bravelin.whd.POItem newAPOItemToEdit) {
        aPOItemToEdit = newAPOItemToEdit;
    }

    public com.bravelin.whd.POItem aPOItem() {
        return aPOItem;
    }

    public void setAPOItem(com.bravelin.whd.POItem newAPOItem) {
        aPOItem = newAPOItem;
    }

    /**
     * The new POItem stays outside the editing context until insertNewLineItem, so cancelling
     * leaves nothing behind; the model, asset number and asset type selections are cleared for the
     * blank form.
     */
    public WOComponent createNewLineItem() {
        this.setShowLineItemEditor(true);
        this.setAPOItemToEdit(new com.bravelin.whd.POItem());
        this.setAModel(null);
        this.setAAssetNumber(null);
        this.setIsNewLineItem(true);
        dialogMessageObject().clearMessage();
        this.selectedAssetType = null;
        return null;
    }

    public boolean showLineItemEditor() {
        return showLineItemEditor;
    }

    public void setShowLineItemEditor(boolean newShowLineItemEditor) {
        showLineItemEditor = newShowLineItemEditor;
    }

    public com.bravelin.whd.Model aModel() {
        return aModel;
    }

    public void setAModel(com.bravelin.whd.Model newAModel) {
        aModel = newAModel;
    }

    public String aAssetNumber() {
        return aAssetNumber;
    }

    public void setAAssetNumber(String newAAssetNumber) {
        aAssetNumber = newAAssetNumber;
    }

    public com.bravelin.whd.AssetType aAssetType() {
        return aAssetType;
    }

    public void setAAssetType(com.bravelin.whd.AssetType newAAssetType) {
        aAssetType = newAAssetType;
    }

    /**
     * Only commits the pending changes in the editing context and stays on the page.
     */
    public WOComponent recalculateTotal() {
        ec().saveChanges();
        return null;
    }

    /**
     * Brings the asset types into this component's editing context so they can be assigned to
     * objects that belong to it.
     */
    public NSArray localAssetTypeArray() {
        return MDSUtils.localInstancesOfObjects(ec(), this.assetTypeArray());
    }

    public NSMutableDictionary modelBindings = new NSMutableDictionary();

    /**
     * Holds editor validation errors; from the first render on it is dialogMessageObject().
     */
    public DialogMessage localDialogMessageObject = new DialogMessage(this);
}
