/*
 * Maps Asset records to spreadsheet columns for both import and TSV export. _cols() builds the
 * column list: fixed attributes and relationships, then custom fields, then a delete column.
 * importer() and exporter() each build their own copy lazily. Post-processors attached to columns
 * then validate and adjust each imported asset. They generate or check asset numbers, check
 * serial-number uniqueness and service-contract fields, link a purchase-order line item with cost
 * and vendor, default the parent flag, and set parent/child links by sync key. The PO Number,
 * Vendor, Cost and related-asset values reach their post-processors through the context's
 * per-record cache, keyed by column header name.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.BarcodeGenerator;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BarcodeParser;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.CurrencyParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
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
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Tech;
import com.bravelin.whd.Vendor;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Importer for Asset records.
 */
public class AssetImporter extends ClientSyncingHelpDeskImporter implements HelpDeskExporter {
	/**
	 * Static, so it is shared by all instances and by the anonymous post-processors and parser
	 * below.
	 */
	private static Logger _logger = LoggerUtils.getLogger(AssetImporter.class);
	
	/**
	 * These headers are also the keys under which _poPostProcessor reads parsed values from the
	 * record cache, so renaming a column header changes the lookup key too.
	 */
	private static final String _PO_NUMBER_HEADER = "PO Number";
	private static final String _COST_HEADER = "Cost";
	private static final String _VENDOR_HEADER = "Vendor";
	
	/**
	 * Built on first use by importer() and then reused for the life of this instance.
	 */
	private Importer _importer;
	private Tech _currentTech;
	/**
	 * Shared by the Cost column for both parsing imported prices and formatting exported ones.
	 */
	private CurrencyParser _currencyParser;
	private TsvExporter _tsvExporter;

	/**
	 * Currency parsing uses the preference's default business zone, while the dates in _cols() use
	 * the current tech's resolved business zone, so the two formats can come from different zones.
	 */
	public AssetImporter(Preference aPreference, Tech currentTech) {
		super(aPreference);
		_currentTech = currentTech;
		_currencyParser = new CurrencyParser(aPreference.defaultBusinessZone().currencyFormatter());
	}
	
	/**
	 * Nothing is cached beyond _importer and _tsvExporter, and those are left in place, so a built
	 * importer keeps its original columns.
	 */
	public void clearCaches() {
		// Do nothing.
	}

	/**
	 * Returns a new column array on every call, so the importer and the exporter never share
	 * column instances. Custom-field and delete columns depend on the tech's zone and admin flag
	 * at the moment of the call.
	 */
	private ImporterColumn[] _cols() {
		DateParser dateParser = new DateParser(_currentTech.resolvedBusinessZone().dateFormatter());
		BarcodeGenerator generator = new BarcodeGenerator(BarcodeGenerator.BarcodeType.Code128);
		// Export-only column that renders assetNumber as a Code128 barcode. Because of
		// setIsExportColumnOnly it takes no part in import.
		ImporterAttribute barcodeAttribute = new ImporterAttribute("Asset No. Barcode", false, false, false, new BarcodeParser(generator), "assetNumber");
		barcodeAttribute.setIsExportColumnOnly(true);
		// Columns with a null key path, such as Cost and Related Asset Sync Keys, write nothing
		// directly. Their parsed values are applied by their post-processors. Child Asset uses the
		// negating boolean parser, and _isParentPostProcessor then fills a missing isParent with
		// 1.
		NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
				new ImporterAttribute("Asset Number", false, true, false, StringParser.instance, "assetNumber", _assetNumberPostProcessor),
				new ImporterAttribute("Discovery Sync ID", false, true, false, StringParser.instance, "discoveryKey"),
				new ImporterRelationship("Asset Type", true, new KeyPathFormattingParser("model.assettype.assetType"), null, "AssetType", "assetType", null, null),
				new ImporterRelationship("Manufacturer", true, new KeyPathFormattingParser("model.manufacturer.name"), null, "Manufacturer", "name", null, HelpDeskImportUtils.manufacturerInitializer),
				new ImporterRelationship("Model", true, StringParser.instance, "model", "Model", "modelName", new HelpDeskImportUtils.ModelOfManufacturerLocator(), null),
				new ImporterAttribute("Version", false, false, false, StringParser.instance, "version"),
				new ImporterRelationship("Status", false, StringParser.instance, "assetstatus", "AssetStatus", "name", null, null),
				new ImporterAttribute("Serial Number", false, true, false, StringParser.instance, "serialNumber", _serialNumberPostProcessor),
				new ImporterAttribute("IP Address", false, false, false, StringParser.instance, "networkAddress"),
				new ImporterAttribute("Network Name", false, false, false, StringParser.instance, "networkName"),
				new ImporterAttribute("MAC Address", false, false, false, StringParser.instance, "macAddress"),
				new ImporterRelationship("Location", false, StringParser.instance, "location", "Location", "locationName", null, HelpDeskImportUtils.locationInitializer),
				new ImporterRelationship("Room", false, StringParser.instance, "room", "Room", "roomName", new HelpDeskImportUtils.RoomInLocationLocator(), null),
				new ImporterRelationship("Department", false, StringParser.instance, "department", "Department", "name", null, null),
				importerAttributeForClientColumn("Client", "clients", false, true),
				new ImporterAttribute("Purchase Date", false, false, false, dateParser, "purchaseDate"),
				new ImporterRelationship(_PO_NUMBER_HEADER, false, new KeyPathFormattingParser("poItem.purchaseorder.purchaseOrderNumber"), null, "PurchaseOrder", "purchaseOrderNumber", new EOLocator.MandatoryExistenceLocator(), null),
				new ImporterRelationship(_VENDOR_HEADER, false, new KeyPathFormattingParser("poItem.purchaseorder.vendor.vendorName"), null, "Vendor", "vendorName", null, null),
				new ImporterAttribute(_COST_HEADER, false, false, false, new KeyPathFormattingParser("poItem.price", _currencyParser) /* using format() */, null, _poPostProcessor),
				new ImporterAttribute("Audit Date", false, false, false, dateParser, "auditDate"),
				new ImporterAttribute("Service Contract? (Y/N)", false, false, false, BooleanIntegerParser.instance, "serviceContract"),
				new ImporterAttribute("Contract Expiration Date", false, false, false, dateParser, "contractExpiration"),
				new ImporterRelationship("Billing Rate Name", false, StringParser.instance, "billingRate", "BillingRate", "rateName", new EOLocator.MandatoryExistenceLocator(), null, _validServiceContractFieldsPostProcessor),
				new ImporterAttribute("Notes", false, false, false, StringParser.instance, "notes"),
				new ImporterRelationship("Warranty Type", false, StringParser.instance, "warrantyType", "WarrantyType", "warrantyName", null, HelpDeskImportUtils.warrantyTypeInitializer),
				new ImporterAttribute("Child Asset? (Y/N)", false, false, false, BooleanIntegerParser.negateInstance /* see _isParentPostProcessor */, "isParent", _isParentPostProcessor),
				new ImporterAttribute("Related Asset Sync Keys", false, false, false, _relatedAssetsParser, null, _parentChildAssetNumbersPostProcessor),
				new ImporterAttribute("Multi-Install? (Y/N, child assets only)", false, false, false, BooleanIntegerParser.instance, "isMultiInstall"),
				new ImporterAttribute("Install Count (child assets only)", false, false, false, IntegerParser.instance, "multiInstallCount"),
		});
		// Custom-field columns for asset definitions are appended after the fixed columns, using
		// the tech's resolved business zone.
		cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForAccessor(_currentTech.resolvedBusinessZone(), preference().customFieldDefinitionAccessors().assetDefsAccessor()));
		// The delete column always comes last and identifies rows by assetNumber. Whether a tech
		// may use it follows from the isAdmin flag passed here.
		cols.addObject(
				HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("assetNumber", _currentTech.isAdmin())
		);
		return ImporterUtils.importerColumnArrayFromNSArray(cols);
	}

	@Override
	public Importer importer() {
		// Lazy creation means the column set, including custom fields, is fixed at the first call
		// for this instance.
		if(_importer == null) {
			_importer = new Importer("Asset", _cols());
			if(_logger.isDebugEnabled()) {
				_logger.debug("Creating new Asset importer...");
			}
		}
		return _importer;
	}
	
	public TsvExporter exporter() {
		// Built independently of importer(), from a separate _cols() call, and likewise reused
		// after the first call.
		if(_tsvExporter == null) {
			_tsvExporter = new TsvExporter("Asset", _cols(), "asset_export");
		}
		return _tsvExporter;
	}
	
	@Override
	public String templateFilename() {
		return "asset_import_template";
	}

	/**
	 * Rejects a row that gives a contract expiration date or a billing rate unless serviceContract
	 * is exactly Integer 1. For example, a billing rate with serviceContract 0 or null throws.
	 */
	private ImporterColumnPostProcessor _validServiceContractFieldsPostProcessor = new ImporterColumnPostProcessor() {
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			Asset anAsset = (Asset)baseObject;
			if((anAsset.contractExpiration() != null || anAsset.billingRate() != null) && !new Integer(1).equals(anAsset.serviceContract())) {
				throw new ImporterException("Service Contract must be set if Contract Expiration Date or Billing Rate Name is provided.");
			}
		}
	};
	
	/**
	 * Applies the PO Number, Vendor and Cost columns together, reading each parsed value from the
	 * record cache under its header. A missing PO may be covered by the asset's existing PO when
	 * blanks are ignored. A given PO links the asset to one of its line items.
	 */
	private ImporterColumnPostProcessor _poPostProcessor = new ImporterColumnPostProcessor() {
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			Asset anAsset = (Asset)baseObject;
			PurchaseOrder po = (PurchaseOrder)context.recordCacheObjectForKey(_PO_NUMBER_HEADER);
			BigDecimal cost = (BigDecimal)context.recordCacheObjectForKey(_COST_HEADER);
			Vendor vendor = (Vendor)context.recordCacheObjectForKey(_VENDOR_HEADER);
			boolean poProvided = (po != null);
			// No PO number in this row. With ignoreBlanks, the asset's current purchase order
			// stands in, so cost or vendor are accepted only if some PO exists.
			if(!poProvided) {
				if(context.ignoreBlanks()) {
					po = anAsset.purchaseorder();
				}
				if(cost != null || vendor != null) {
					if(po != null) {
						// Good. Do nothing.
					} else {
						String msg = "Since " + _PO_NUMBER_HEADER + " is blank";
						if(context.ignoreBlanks()) { msg += " and asset currently has no associated purchase order"; }
						msg += ", Vendor and Cost must also be blank.";
						throw new ImporterException(msg);
					}					
				} else {
					// PO, cost and vendor all blank. When blanks are not ignored, the current line
					// item is detached on both sides so neither object still points at the other.
					if(context.ignoreBlanks()) {
						// Do nothing.
					} else if(anAsset.poItem() != null) {
						anAsset.poItem().setAsset(null);
						anAsset.setPoItem(null);
					}
				}
			}
			if(poProvided) {
				// Linking comes first because the price is then written to the line item it
				// selects.
				_setAssetPoItemRelationship(anAsset, po);
				// When blanks are not ignored, a blank Cost writes null and clears the price. When
				// blanks are ignored, a blank Cost leaves the price unchanged.
				if(cost != null || !context.ignoreBlanks()) {
					anAsset.poItem().setPrice(cost);
				}
				if(vendor != null) {
					// Vendors are compared by vendorId. A purchase order with no vendor accepts
					// any vendor given in the row.
					if(anAsset.purchaseorder().vendor() == null || anAsset.purchaseorder().vendor().vendorId().equals(vendor.vendorId())) {
						// Both are the same, or the purchase order has no vendor. Do nothing.
					} else {
						throw new ImporterException("If specified, the vendor must match that of the purchase order.");
					}
				}
			}
		}

		// Keeps the current line item when its model equals the asset's model; this test compares
		// models only, not which purchase order the item belongs to. Otherwise it detaches the
		// item on both sides and scans the PO's items in order for the first one with the same
		// model that is either unassigned or already held by an asset with the same asset number.
		// Example: two lines for model X, the first held by A-100; importing A-200 takes the
		// second line.
		private void _setAssetPoItemRelationship(Asset anAsset, PurchaseOrder po) throws ImporterException {
			boolean assetHasValidPoItem = (anAsset.poItem() != null && MDSUtils.eoEqualsEo(anAsset.model(), anAsset.poItem().model()));
			if(assetHasValidPoItem) {
				// Good! Do nothing.
			} else {
				if(anAsset.poItem() != null) {
					if(_logger.isDebugEnabled()) { _logger.debug("Removing poItem for model '" + anAsset.poItem().model().modelName() + "' from asset..."); }
					anAsset.poItem().setAsset(null);
					anAsset.setPoItem(null);
				}
				Enumeration objEnum = po.poItems().objectEnumerator();
				boolean found = false;
				if(_logger.isDebugEnabled()) { _logger.debug("Searching through " + po.poItems().count() + " line items of PO " + po.purchaseOrderNumber() + " for model '" + anAsset.model().modelName() + "..."); }
				while(!found && objEnum.hasMoreElements()) {
					POItem item = (POItem)objEnum.nextElement();
					if(_logger.isDebugEnabled()) { _logger.debug("  Found line item for model '" + ((item.model() == null) ? "null" : item.model().modelName()) + "'. Current asset for line item = " + ((item.asset() == null) ? "null" : item.asset().assetNumber())); }
					if(MDSUtils.eoEqualsEo(anAsset.model(), item.model())) {
						if(item.asset() == null || anAsset.assetNumber().equals(item.asset().assetNumber())) {
							if(_logger.isDebugEnabled()) { _logger.debug("    Matches!"); }
							anAsset.setPoItem(item);
							item.setAsset(anAsset);
							found = true;
						}
					}
				}
				// Reached when every same-model line is taken by a different asset number, or when
				// the PO has no line for this model.
				if(!found) {
					if(_logger.isDebugEnabled()) { _logger.debug("Asset model = " + ((anAsset.model() == null) ? "null" : anAsset.model().modelName()) + " po model = " + ((anAsset.poItem() == null) ? "null" : anAsset.poItem().model().modelName())); }
					throw new ImporterException("Purchase order " + po.purchaseOrderNumber() + " contains no line items for model '" + anAsset.model().modelName() + "' that have not already been associated with an asset.");
				}
			}
		}
		
	};
	
	/**
	 * Only a null isParent is changed, to 1, so a blank Child Asset column yields a parent asset.
	 * A value already equal to 1 is set to 1 again, and any other value is left as it is.
	 */
	private ImporterColumnPostProcessor _isParentPostProcessor = new ImporterColumnPostProcessor() {
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			Asset anAsset = (Asset)baseObject;
			if(_logger.isDebugEnabled()) {
				_logger.debug("AssetImporter._isParentPostProcessor(): Asset = '" + anAsset.assetNumber() + "', anAsset.isParent = " + anAsset.isParent());
			}
			if(anAsset.isParent() == null || new Integer(1).equals(anAsset.isParent())) {
				_logger.debug("  anAsset.isParent == null. Setting to 1...");
				anAsset.setIsParent(new Integer(1));
			}
		}
	};
	
	/**
	 * On import it returns the raw string unchanged, and _parentChildAssetNumbersPostProcessor
	 * reads it from the record cache. On export it lists children for a parent asset or parents
	 * for a child asset.
	 */
	private ObjectParser _relatedAssetsParser = new ObjectParser() {
		public Object parse(String data) throws ImporterException {
			return data;
		}

		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
			Asset anAsset = (Asset)rootObject;
			String relatedAssetNumbersStr = "";
			// The parent flag decides which side of the relationship is exported. A null array
			// yields an empty string.
			NSArray relatedAssets = ((anAsset.isParentBoolean()) ? anAsset.children() : anAsset.parents());
			if(relatedAssets != null) {
				NSMutableArray cleanedRelatedAssets = new NSMutableArray();
				Enumeration objEnum = relatedAssets.objectEnumerator();
				while(objEnum.hasMoreElements()) {
					Asset relatedAsset = (Asset)objEnum.nextElement();
					// Only related assets with the opposite parent flag are kept. A parent linked
					// to another parent is logged and left out of the export.
					if(anAsset.isParentBoolean() != relatedAsset.isParentBoolean()) {
						cleanedRelatedAssets.addObject(relatedAsset);
					} else {
						_logger.warn((anAsset.isParentBoolean() ? "Parent" : "Child") + " asset '" + anAsset.assetNumber() + "'"
								+ " is invalidly related to another " + (anAsset.isParentBoolean() ? "parent" : "child") + " asset"
								+ " ('" + relatedAsset.assetNumber() + "')."
								+ " Relationship will not be included in the export.");
					}
				}
				// Joins the kept asset numbers with semicolons. Children C1 and C2 of a parent
				// produce "C1;C2".
				relatedAssetNumbersStr = ((NSArray)cleanedRelatedAssets.valueForKey("assetNumber")).componentsJoinedByString(";");
			}
			return relatedAssetNumbersStr;
		}
	};
	
	/**
	 * A new asset, one with a null assetId, gets a generated number when the cell is blank.
	 * Otherwise its number must not clash with other assets, and the accepted number is reported
	 * to the generator. An existing asset only gets the clash check. Each path then writes a
	 * different history entry.
	 */
	private ImporterColumnPostProcessor _assetNumberPostProcessor = new ImporterColumnPostProcessor() {
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			Asset anAsset = (Asset)baseObject;
			if(anAsset != null) {
				// The tech is brought into the asset's editing context so the history entry can
				// relate to it.
				Tech localTech = EOUtilities.localInstanceOfObject(anAsset.editingContext(), _currentTech);
				if(anAsset.assetId() == null) {
					// If asset is new....
					AssetNumberGenerator generator = new AssetNumberGenerator(anAsset.editingContext(), anAsset.preference());
					if(MDSUtils.isEmptyOrNullString(anAsset.assetNumber())) {
						// ... and an asset number was not provided for it, then generate a new one.
						anAsset.setAssetNumber(generator.generateNextAssetNumber());
					} else {
						// ... and an asset number WAS provided for it, make sure that it is unique.
						if(AssetNumberGenerator.isAttributeOfAssetInConflictWithOtherAssets("assetNumber", anAsset)) {
							throw new ImporterException("Asset Number is already taken.");
						}
						// Runs only after the uniqueness check passes, so a rejected number is
						// never reported to the generator.
						generator.updateWithSuccessfullySavedNewAssetNumber(anAsset.assetNumber());						
					}
					anAsset.createHistoryEntry("Created by import", localTech);
				} else {
					// Otherwise (if asset is NOT new)....
					if(AssetNumberGenerator.isAttributeOfAssetInConflictWithOtherAssets("assetNumber", anAsset)) {
						throw new ImporterException("Asset Number is already taken.");
					}
					anAsset.createHistoryEntry("Synchronized by import", localTech);
				}
			}
		}
	};
	
	/**
	 * A blank serial number skips the check entirely, so any number of assets may leave it empty.
	 * A non-blank one must not clash with any other asset's serial number.
	 */
	private ImporterColumnPostProcessor _serialNumberPostProcessor = new ImporterColumnPostProcessor() {
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			Asset anAsset = (Asset)baseObject;
			if(anAsset != null) {
				if(!MDSUtils.isEmptyOrNullString(anAsset.serialNumber())) {
					if(AssetNumberGenerator.isAttributeOfAssetInConflictWithOtherAssets("serialNumber", anAsset)) {
						throw new ImporterException("Serial Number is already taken.");
					}
				}
			}
		}
	};
	
	private ImporterColumnPostProcessor _parentChildAssetNumbersPostProcessor = new ImporterColumnPostProcessor() {
		@SuppressWarnings({ "unchecked", "deprecation" })
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			// When the column was ignored for this row, the existing parent/child links stay
			// untouched.
			if(context.colWasIgnored()) {
				return; // Do nothing.
			}
			Object currentSyncValue = context.currentSyncValue();
			String currentSyncValueStr = (currentSyncValue == null) ? "[None]" : currentSyncValue.toString();
			Asset anAsset = (Asset)baseObject;
			if(anAsset != null) {
				// The raw string stored by _relatedAssetsParser is split into sync keys. A child
				// asset with no keys is rejected, while a parent asset may give none.
				String assetNumbersStr = (String)context.recordCacheObjectForKey(col.name);
				NSArray assetNumbers = MDSUtils.parseValuesFromDelimitedString(assetNumbersStr, null);
				if(assetNumbers.count() == 0 && !anAsset.isParentBoolean()) {
					throw new ImporterException("Child asset must provide at least one parent asset.");
				}
				NSMutableArray newRelatedAssets = new NSMutableArray();
				Enumeration objEnum = assetNumbers.objectEnumerator();
				while(objEnum.hasMoreElements()) {
					String assetNumberStr = (String)objEnum.nextElement();
					// Only the listed key is trimmed before the case-insensitive comparison with
					// the row's own sync value, so "  a-1" matches sync key "A-1".
					if(currentSyncValue != null && assetNumberStr.trim().equalsIgnoreCase(currentSyncValue.toString())) {
						throw new ImporterException("Asset with sync key '" + assetNumberStr + "' may not be included in its own list of related assets ('" + assetNumbersStr + "').");
					}
					if(_logger.isDebugEnabled()) { _logger.debug("Looking up related asset with sync key '" + assetNumberStr + "'..."); }
					// Looks up related assets only in the base-object cache, so each one must be
					// in the database or on an earlier row, as the error message below explains.
					Object assetObject = context.baseObjectForKey(assetNumberStr);
					if(assetObject == null) {
						if(_logger.isDebugEnabled()) {
							NSDictionary cache = context.baseObjectCache();
							_logger.debug("Cached base objects: " + cache.allKeys());
						}
						String missingRecordRelationship = (anAsset.isParentBoolean() ? "child" : "parent");
						throw new ImporterException("Unable to link with " + missingRecordRelationship + " asset"
								+ " having sync key '" + assetNumberStr + "'."
								+ " This can happen if (a) the " + missingRecordRelationship + " asset is not included in the import file and is not already in the database;"
								+ " (b) the asset is included in the import file but located after this row; "
								+ " or (c) an error occurred while reading the " + missingRecordRelationship + " asset row."
								);
					}
					Asset relatedAsset = null;
					// Cache entries may be raw row dictionaries or enterprise objects. Both are
					// turned into instances in changesEc so they can be related to anAsset.
					if(assetObject instanceof NSDictionary) {
						relatedAsset = (Asset)EOUtilities.objectFromRawRow(context.changesEc(), "Asset", (NSDictionary)assetObject);
					} else if(assetObject instanceof EOEnterpriseObject) {
						relatedAsset = (Asset)MDSUtils.localInstanceOfObject(context.changesEc(), (EOEnterpriseObject)assetObject);
					} else {
						throw new ImporterException("INTERNAL ERROR: Unrecognized class '" + assetObject.getClass().getName() + "' for Asset object (" + assetObject + ") in importer baseObject cache.");
					}
					if(_logger.isDebugEnabled()) { _logger.debug("Found asset with sync key '" + context.syncValueForBaseObject(relatedAsset) + "'. Setting relationship."); }
					// A parent may relate only to children and a child only to parents. An entry
					// with the same flag as this asset aborts the row.
					if(anAsset.isParentBoolean() == relatedAsset.isParentBoolean()) {
						String relationship = (anAsset.isParentBoolean()) ? "parent" : "child";
						throw new ImporterException("Asset with sync key '" + context.syncValueForBaseObject(relatedAsset) + "'"
								+ " is itself a " + relationship + " asset, so it"
								+ " cannot be made a " + relationship + " of asset with sync key '" + currentSyncValueStr + "'.");
					}
					newRelatedAssets.addObject(relatedAsset);
				}
				// Now set the new relationships.
				if(anAsset.isParentBoolean()) {
					anAsset.setChildren(newRelatedAssets);
				} else {
					anAsset.setParents(newRelatedAssets);
				}				
			}
		}
	};

}
