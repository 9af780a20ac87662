/*
 * Imports purchase orders and their line items from tab-separated rows through a column-driven
 * Importer. _cols builds the column list, and importer() builds the Importer from it once and
 * caches it. Each row fills one PurchaseOrder's attributes and vendor. Two post-processors then
 * work on the same record cache. The one on the line-number column finds or creates the target
 * POItem and caches it under _ITEM_EO_KEY. The one on the price column reads that cached item and
 * attaches an asset or model, the price and the part number.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.importer.CurrencyParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.KeyPathFormattingParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Model;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Tech;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class POImporter extends ClientSyncingHelpDeskImporter implements HelpDeskImporter {
    private static Logger _logger = LoggerUtils.getLogger(POImporter.class);
    /**
     * Built on the first call to importer() and reused after that, so the column list, with its
     * date and currency formatters, is captured only once for each POImporter.
     */
    private Importer _importer;
    /**
     * The tech the import runs for. It supplies the business zone for date parsing and custom
     * fields, and its admin flag for the delete column.
     */
    private Tech _currentTech;
    
    /**
     * Each header string is a column name in the import file. It is also the key used to read that
     * column's raw text from rawColumnData and its parsed value from recordCacheObjectForKey.
     */
    private static final String _ITEM_LINE_NUMBER_HEADER = "Item Line Number";
    private static final String _ITEM_ASSET_NUMBER_HEADER = "Item Asset Number";
    private static final String _ITEM_MANUFACTURER_HEADER = "Item Manufacturer";
    private static final String _ITEM_ASSET_TYPE_HEADER = "Item Asset Type";
    private static final String _ITEM_MODEL_HEADER = "Item Model";
    private static final String _ITEM_PART_NUMBER_HEADER = "Item Part Number";
    private static final String _ITEM_PRICE_HEADER = "Item Price";

    
    /**
     * Record-cache key under which _itemLocatorPostProcessor stores the POItem for the current
     * row. _poPostProcessor reads it back, and ModelOfManufacturerLocator is given it too.
     */
    private static final String _ITEM_EO_KEY = "__ITEM__";
    private TsvExporter _tsvExporter;

    /**
     * Public constructor.
     * 
     * @param aPreference
     * @param aCurrentTech
     */
    public POImporter(Preference aPreference, Tech aCurrentTech) {
        super(aPreference);
        _currentTech = aCurrentTech;
    }
    
    /**
     * Builds the PurchaseOrder columns first, then the item columns (line number, asset number,
     * asset type, manufacturer, model, part number, price), then custom fields and the delete
     * column. The item columns have a null key, so they are not written straight onto the
     * PurchaseOrder. The two post-processors apply them instead.
     */
    private ImporterColumn[] _cols() {
        // Dates are parsed with the current tech's resolved business zone, while currency uses the
        // preference's default business zone, so the two formats can come from different zones.
        DateParser dateParser = new DateParser(_currentTech.resolvedBusinessZone().dateFormatter());
        CurrencyParser currencyParser = new CurrencyParser(preference().defaultBusinessZone().currencyFormatter());
        // Importer columns for PurchaseOrders
        NSMutableArray<ImporterColumn> cols = new NSMutableArray<ImporterColumn>(
            new ImporterColumn[] {
                new ImporterAttribute(
                        "PO Number", true, true, false, 
                        StringParser.instance, "purchaseOrderNumber"),
                new ImporterAttribute(
                        "Request Date", false, false, false, 
                        dateParser, "orderDate"),
                new ImporterAttribute(
                        "Invoice Date", false, false, false, 
                        dateParser, "invoiceDate"),
                new ImporterRelationship(
                        "Vendor", true,
                        StringParser.instance,
                        "vendor",
                        "Vendor",
                        "vendorName",
                        null, null),
                new ImporterAttribute(
                        "Notes", false, false, false,
                        StringParser.instance, "notes"),
                importerAttributeForClientColumn("Originator Client", "originatorclient", false, false),
                importerAttributeForClientColumn("Delivered-To Client", "delivertoclient", false, false),
                
                // Initial PO Item info
                new ImporterAttribute(
                        _ITEM_LINE_NUMBER_HEADER, false, false, false,
                        IntegerParser.instance,
                        null, _itemLocatorPostProcessor),
                // Asset number
                new ImporterAttribute(
                        _ITEM_ASSET_NUMBER_HEADER, false, false, false,
                        StringParser.instance, null),
                // Asset Type (or blank)
                new ImporterRelationship(
                        _ITEM_ASSET_TYPE_HEADER, false,
                        new KeyPathFormattingParser(
                            "model.assettype.assetType"),
                        null,
                        "AssetType",
                        "assetType",
                        null, null),
                // Manufacturer (or blank)
                new ImporterRelationship(
                        _ITEM_MANUFACTURER_HEADER, false,
                        new KeyPathFormattingParser(
                            "model.manufacturer.name"),
                        null,
                        "Manufacturer",
                        "name",
                        null, HelpDeskImportUtils.manufacturerInitializer),
                // Model (or blank)
                new ImporterRelationship(
                        _ITEM_MODEL_HEADER, false,
                        StringParser.instance,
                        null,
                        "Model",
                        "modelName",
                        new HelpDeskImportUtils.ModelOfManufacturerLocator(
                            _ITEM_MANUFACTURER_HEADER, 
                            _ITEM_ASSET_TYPE_HEADER,
                            _ITEM_EO_KEY),
                        null),
                // Part number
                new ImporterAttribute(
                        _ITEM_PART_NUMBER_HEADER, false, false, false,
                        StringParser.instance,
                        null),
                // Item price
                new ImporterAttribute(
                        _ITEM_PRICE_HEADER, false, false, false,
                        currencyParser, null, _poPostProcessor)
            });
        
        // Custom fields
        cols.addObjectsFromArray(
                CustomFieldImporterUtils.customFieldImporterColumnsForAccessor(
                        _currentTech.resolvedBusinessZone(), preference().customFieldDefinitionAccessors().poDefsAccessor()));
        // The delete column identifies the purchase order by purchaseOrderNumber and is passed
        // whether the current tech is an admin.
        cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("purchaseOrderNumber", _currentTech.isAdmin()));
        return ImporterUtils.importerColumnArrayFromNSArray(cols);
    }

    public void clearCaches() {
        // no op
    }

    /**
     * @return This helper class' Importer instance (see {@link Importer})
     */
    @Override
    public Importer importer() {
        // Lazy creation means _cols(), and the custom-field lookup inside it, runs only on the
        // first call.
        if(_importer == null) {
            _importer = new Importer("PurchaseOrder", _cols());
            _logger.debug("Creating new Purchase Order importer...");
        }
        return _importer;
    }

    /**
     * Exports are not supported for PurchaseOrders.
     * 
     * @exception RuntimeException Always thrown.
     */
    public TsvExporter exporter() {
        // Throws on every call, so callers must not ask this helper for an exporter.
        throw new RuntimeException("INTERNAL ERROR: Exports not currently supported for Purchase Orders.");
    }

    /**
     * @return Base filename for generating a template of this helper's importer.
     */
    @Override
    public String templateFilename() {
        return "po_import_template";
    }
    
    /**
     * Runs for the Item Line Number column and decides which POItem the row's item data goes to. A
     * non-null number from 1 to the current item count selects that existing item. A null number,
     * or one equal to count + 1, creates a new item. Anything else throws. If every item column is
     * blank, no item is touched and nothing is cached.
     */
    private ImporterColumnPostProcessor _itemLocatorPostProcessor = new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
            PurchaseOrder aPurchaseOrder = (PurchaseOrder)baseObject;
            if(aPurchaseOrder != null) {
                Tech localTech = EOUtilities.localInstanceOfObject(aPurchaseOrder.editingContext(), _currentTech);
                // The parsed Integer value from the record cache, as opposed to the raw strings
                // read below.
                Number itemLineNumber = (Number)context.recordCacheObjectForKey(_ITEM_LINE_NUMBER_HEADER);
                
                // A null itemLineNumber means a new POItem is created.
                
                String itemAssetNumber = (String)context.rawColumnData().objectForKey(_ITEM_ASSET_NUMBER_HEADER);
                // The blank check uses the raw text of each item column, so a row counts as having
                // item data even if that text later fails to parse.
                String itemAssetType = (String)context.rawColumnData().objectForKey(_ITEM_ASSET_TYPE_HEADER);
                String itemModel = (String)context.rawColumnData().objectForKey(_ITEM_MODEL_HEADER);
                String itemManufacturer = (String)context.rawColumnData().objectForKey(_ITEM_MANUFACTURER_HEADER);
                String itemPartNumber = (String)context.rawColumnData().objectForKey(_ITEM_PART_NUMBER_HEADER);
                String itemPrice = (String)context.rawColumnData().objectForKey(_ITEM_PRICE_HEADER);
                
                boolean isItemInfoBlank = MDSUtils.isEmptyOrNullString(itemAssetNumber)
                                      && MDSUtils.isEmptyOrNullString(itemAssetType)
                                      && MDSUtils.isEmptyOrNullString(itemModel)
                                      && MDSUtils.isEmptyOrNullString(itemManufacturer)
                                      && MDSUtils.isEmptyOrNullString(itemPartNumber)
                                      && MDSUtils.isEmptyOrNullString(itemPrice);
                
                // A blank row with a line number is an error, because it names an item but gives
                // nothing to put on it. A blank row without a line number just imports the PO
                // header.
                if(isItemInfoBlank) {
                    if(itemLineNumber != null) {
                        throw new ImporterException(
                                "No line-item asset information provided " +
                                "for line item " + itemLineNumber + ". ");
                    }
                    // Else: creating a blank PO with no initial line items.
                    // None of the other following logic needs to be done.
                    return;
                }
                
                _logger.debug("Locating PO '" + aPurchaseOrder.purchaseOrderNumber() + "' line item " + itemLineNumber + "... ");
                
                boolean isNewItem = false;
                POItem poItem = null;
                if(itemLineNumber != null) {
                    NSArray poItems = aPurchaseOrder.poItems();
                    int poItemCount = aPurchaseOrder.poItems().count();
                    int itemLineNumberInt = itemLineNumber.intValue();
                    // The upper bound is checked before the lower one, so a number that is too
                    // large is reported against the current count.
                    if(itemLineNumberInt > poItemCount + 1) {
                        throw new ImporterException(
                                "Specified line-item number '" + itemLineNumber + "'" +
                                " may not exceed current count of line items (" + poItemCount + ")" +
                                " by more than one."
                        );
                    }
                    else if(itemLineNumberInt < 1) {
                        throw new ImporterException(
                                "Invalid line-item number '" + itemLineNumber + "'. " +
                                "Must be 1 or greater."
                        );
                    }
                    else if(itemLineNumberInt <= poItemCount) {
                        // Line numbers are 1-based, while poItems is indexed from 0.
                        poItem = (POItem)poItems.objectAtIndex(itemLineNumberInt - 1);
                    }
                }
                // poItem is still null here when no line number was given or when the number is
                // exactly count + 1.
                if(poItem == null) {
                    isNewItem = true;
                    // The new item is inserted into the import's changes editing context and
                    // linked on both sides of the PurchaseOrder relationship. It also takes the
                    // order's subscriber, which the asset lookup in _poPostProcessor later reads.
                    poItem = (POItem)EOUtilities.createAndInsertInstance(context.changesEc(), "POItem");
                    aPurchaseOrder.addToPoItems(poItem);
                    poItem.setPurchaseorder(aPurchaseOrder);
                    poItem.setSubscriber(aPurchaseOrder.subscriber());
                }
                // Caches the item for this record so the model locator and _poPostProcessor work
                // on the same POItem.
                context.cacheRecordObject(poItem, _ITEM_EO_KEY);
            }
        }
    };
    
    /**
     * Runs for the Item Price column and applies the parsed item values to the POItem cached by
     * _itemLocatorPostProcessor. It relies on that post-processor having already run for the same
     * record. If an asset number is given, it finds or creates that asset and links it. Otherwise
     * it only sets the model. Price and part number are set in both cases.
     */
    private ImporterColumnPostProcessor _poPostProcessor = new ImporterColumnPostProcessor() {

        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
            PurchaseOrder aPurchaseOrder = (PurchaseOrder)baseObject;
            if(aPurchaseOrder != null) {
                Tech localTech = EOUtilities.localInstanceOfObject(aPurchaseOrder.editingContext(), _currentTech);
                // Item stuff
                Number itemLineNumber = (Number)context.recordCacheObjectForKey(_ITEM_LINE_NUMBER_HEADER);
                // Unlike the locator, these reads take parsed objects from the record cache: an
                // AssetType, a Model and a BigDecimal rather than strings.
                String itemAssetNumber = (String)context.recordCacheObjectForKey(_ITEM_ASSET_NUMBER_HEADER);
                AssetType itemAssetType = (AssetType)context.recordCacheObjectForKey(_ITEM_ASSET_TYPE_HEADER);
                Model itemModel = (Model)context.recordCacheObjectForKey(_ITEM_MODEL_HEADER);
                String itemPartNumber = (String)context.recordCacheObjectForKey(_ITEM_PART_NUMBER_HEADER);
                BigDecimal itemPrice = (BigDecimal)context.recordCacheObjectForKey(_ITEM_PRICE_HEADER);
                
                _logger.debug("Importing PO '" + aPurchaseOrder.purchaseOrderNumber() + "' (" + itemLineNumber + "): " +
                              itemAssetNumber + " (" + itemAssetType + ", " + itemModel + ") " +
                              "Part #: " + itemPartNumber + " Price: " + itemPrice);
                
                POItem poItem = (POItem)context.recordCacheObjectForKey(_ITEM_EO_KEY);
                
                // Null when the locator returned early for a row with blank item data, so there is
                // no item to update.
                if(poItem == null) {
                    // There is no PO item to process.
                    // silently return.
                    return;
                }
                
                // Assume the POItem was successfully found/created
                // in the post processor for the Item Line Number
                // ImporterAttribute. If we're in here, the postProcessed
                // object should be ready to have any provided asset location
                // details applied.
                // If asset number is provided, create/re-use that asset and connect
                // it to the PO item.
                // If an asset number is not provided, just set the model.
                
                if(itemAssetNumber != null) {
                    _logger.debug("POImporter._poPostProcessor.postProcess(): itemAssetNumber = " + itemAssetNumber);
                    // Asset location information has been provided.
                    // Try to find the asset being referenced by this
                    // PO item.
                    // Create if it doesn't exist.
                    NSMutableDictionary bindings = new NSMutableDictionary();
                    // The lookup is scoped to the item's subscriber, so an asset number only
                    // matches assets of the same subscriber.
                    bindings.setObjectForKey(itemAssetNumber, "assetNumber");
                    bindings.setObjectForKey(poItem.subscriber().id(), "subscriberId");
                    NSArray assets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                            context.changesEc(), "Asset", "Assets", bindings);
                    // Empty array should be returned if there's no error
                    Asset asset = null;
                    // The anonymous Client below cannot assign to a local of this method, so the
                    // created asset is handed back through this wrapper.
                    ObjectWrapper assetWrapper = new ObjectWrapper<>();
                    if(assets.count() == 0) {
                        // Asset doesn't exist, so create one.
                        // Need to ensure there's at least a model provided
                        if(itemModel == null) {
                            throw new ImporterException("A valid model, asset type, and manufacturer must " +
                                    "be provided for new asset '" + itemAssetNumber + "'.");
                        }
                        _logger.debug("POImporter._poPostProcessor.postProcess(): Creating new asset with number '" + itemAssetNumber + "'...");
                        try {
                            // The new asset is created in a separate temporary editing context on
                            // the same object store coordinator and saved there by its own
                            // saveChanges. It is then brought into changesEc as a local instance,
                            // so the rest of this method works on the copy in the import's
                            // context.
                            TemporaryEditingContext.execute((EOObjectStoreCoordinator)context.changesEc().rootObjectStore(), new TemporaryEditingContext.Client() {
                                @Override
                                public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                                    Asset asset = (Asset)EOUtilities.createAndInsertInstance(ec, "Asset");
                                    asset.setAssetNumber(itemAssetNumber);
                                    asset.setSubscriber(aPurchaseOrder.subscriber());
                                    asset.setSubscriberId(aPurchaseOrder.subscriberId());
                                    ec.saveChanges();
                                    assetWrapper.setObject(MDSUtils.localInstanceOfObject(context.changesEc(), asset));
                                }
                            });
                        }
                        catch(Throwable t) {
                            _logger.error("Error while attempting to save new asset '" + itemAssetNumber + "': " + t, t);
                            throw new ImporterException("Error while attempting to create new asset '" + itemAssetNumber + "': " + MDSUtils.beautifiedMessageForThrowable(t));
                        }
                        asset = (Asset)assetWrapper.object();
                        // The model is set on the local instance in changesEc, after the asset
                        // itself was already saved, so it is stored with the import's other
                        // changes.
                        asset.setModel(itemModel);
                    }
                    else {
                        // Only the first match is used if the fetch returns more than one asset.
                        asset = (Asset)assets.objectAtIndex(0);
                        // An asset may belong to only one PO item. Re-importing the same item with
                        // the same asset passes, but linking an asset already held by another item
                        // throws and names that item's purchase order.
                        if(asset.poItem() != null && !MDSUtils.eoEqualsEo(asset.poItem(), poItem)) {
                            throw new ImporterException("Asset " + asset.assetNumber() +
                                                        " is already associated with purchase order " + 
                                                        asset.poItem().purchaseorder().purchaseOrderNumber() + ".");
                        }
                        _logger.debug("POImporter._poPostProcessor.postProcess(): Found asset numbered '" + itemAssetNumber + "': " + asset);
                        _logger.debug("POImporter._poPostProcessor.postProcess(): Provided model = " + (itemModel == null ? "null" : ("'" + itemModel.modelName() + "'")) + "; existing asset model = " + (asset.model() == null ? "null" : ("'" + asset.model().modelName() + "'")));
                        // Asset found. It must already have a model, and
                        // a provided model has to match the already-assigned
                        // model.
                        if(asset.model() == null) {
                            throw new ImporterException("Asset '" + itemAssetNumber + "' " +
                                                        "is not associated with a model. " +
                                                        "Please provide a model in the " +
                                                        "asset editor and try the import " +
                                                        "again.");
                        }
                        // A model in the row is optional for an existing asset. If one is given it
                        // must be the same EO as the asset's model, otherwise the row fails.
                        if(itemModel != null && !MDSUtils.eoEqualsEo(asset.model(), itemModel)) {
                            throw new ImporterException("Model '" +
                                                        itemModel.fullModelNameWithAssetType() + "' " +
                                                        "provided for asset '" + itemAssetNumber + "' " +
                                                        "does not match model already assigned: " +
                                                        "'" + asset.model().fullModelNameWithAssetType() +
                                                        "'.");
                        }
                        _logger.debug("  Provided model matches existing model.");
                    }
                    // Both sides of the asset link are set, and the item's model is copied from
                    // the asset so the two always agree.
                    poItem.setAsset(asset);
                    poItem.setModel(asset.model());
                    asset.setPoItem(poItem);
                }
                
                else { // asset number not provided. Just set the provided model on the PO item.
                    _logger.debug("POImporter._poPostProcessor.postProcess(): No asset number provided; setting PO model only...");
                    // Without an asset number, the model is the only thing that identifies what
                    // was ordered, so it is required.
                    if(itemModel == null) {
                        throw new ImporterException("A valid model must be provided.");
                    }
                    poItem.setModel(itemModel);
                }
                // Set after either branch. A blank price or part number column leaves whatever
                // value its parser returned for it, which may be null.
                poItem.setPrice(itemPrice);
                poItem.setVendorItemId(itemPartNumber);
            }
        }
    };
}
