/*
 * Imports inventory rows from a spreadsheet, each row becoming a PartAdd record for one part at
 * one location, and exports the same columns as TSV. The constructor builds one column array
 * shared by the Importer and the TsvExporter. The last column carries a post-processor that does
 * the per-row work: it stamps the row with the current tech and date, adjusts the matching
 * PartLocationPart stock count, and folds rows naming the same part and location into one record
 * through _partCache.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

public class InventoryImporter implements HelpDeskImporter, HelpDeskExporter {
	
    // Whether to reset the existing inventory
    private static final String _ZERO_INVENTORY_HEADER = "Zero Inventory? (Y/N)";
    
    private Importer _importer;
    private Tech _currentTech;
    private TsvExporter _tsvExporter;
    private NSMutableDictionary _partCache=new NSMutableDictionary();
    
    public InventoryImporter(Preference aPreference,Tech aCurrentTech) {
        this._currentTech=aCurrentTech;
        // The Zero Inventory column has no key, so its parsed value is not set on the PartAdd; the
        // post-processor reads it from the record cache under the header text.
        ImporterColumn[] cols=new ImporterColumn[] {
            new ImporterRelationship("Part Number",true,
            StringParser.instance,"part","Part","number",new EOLocator.MandatoryExistenceLocator(),null),
            new ImporterRelationship("Location",true,
            StringParser.instance,"location","Location","locationName",null,new HelpDeskImportUtils.LocationInitializerForSubscriber(aPreference.subscriber())),
            new ImporterAttribute("Count",true,false,false,IntegerParser.instance,"count",null),
            new ImporterAttribute(_ZERO_INVENTORY_HEADER,false,false,false,BooleanIntegerParser.instance,null,
            this._partAddPostProcessor)
        };
        this._importer=new Importer("PartAdd",cols);
        this._tsvExporter=new TsvExporter("PartAdd",cols,"inventory_export");
    }
    public void clearCaches() {
        // nothing to reset or do here
    }
    public TsvExporter exporter() {
        return this._tsvExporter;
    }
    /**
     * Although it is declared after the constructor, this instance field is initialized before the
     * constructor body runs, so the column array receives a non-null post-processor.
     */
    private ImporterColumnPostProcessor _partAddPostProcessor=new ImporterColumnPostProcessor() {
        private String _partCacheKey(PartAdd aPartAdd) {
            String key="";
            if (aPartAdd!=null) {
                // Lower-casing makes the key case-insensitive: part 'AB-1' at 'Main' and 'ab-1' at
                // 'MAIN' both give 'ab-1@@main' and are merged.
                key=(aPartAdd.part().number()+"@@"+aPartAdd.location().locationName()).toLowerCase();
            }
            return key;
        }
        public void postProcess(ImporterContext context,EOEnterpriseObject baseObject,ImporterColumn col) throws ImporterException {
            PartAdd aPartAdd=(PartAdd)baseObject;
            if (aPartAdd!=null) {
                // EOF relationships must link objects in the same editing context, so the tech is
                // fetched into the PartAdd's context before it is set.
                Tech localTech=EOUtilities.localInstanceOfObject(aPartAdd.editingContext(),InventoryImporter.this._currentTech);
                aPartAdd.setTech(localTech);
                aPartAdd.location().setHasParts(new Integer(1));
                aPartAdd.setAddDate(new NSTimestamp());
                Number zeroInventoryInt=(Number)context.recordCacheObjectForKey(_ZERO_INVENTORY_HEADER);
                // Integer.equals is true only for an Integer of value 1, so a null cache entry or
                // any other value leaves existing stock in place.
                boolean clearInventory=new Integer(1).equals(zeroInventoryInt);
                // update inventory with this new part add
                this._updateInventoryWithPartAdd(aPartAdd,clearInventory);
                // mark the part add as having zeroed the inventory
                if (clearInventory) {
                    aPartAdd.setWasInventoryZeroedBoolean(true);
                }
                // see if this is the first part add instance or if it's a duplicate part add row which should be merged
                PartAdd previousPartAdd=(PartAdd)InventoryImporter.this._partCache.objectForKey(this._partCacheKey(aPartAdd));
                // Rows 'A' at 'Main' with count 5 and then 'a' at 'main' with count 3, both 'N':
                // stock rises by 5 and then by 3, the first PartAdd ends at 8, and the second is
                // deleted. If the second row says 'Y', stock becomes 3 and the first PartAdd's
                // count becomes 0+3=3.
                if (previousPartAdd!=null) {
                    // if multiple rows, add the counts together
                    previousPartAdd.setAddDate(new NSTimestamp());
                    if (clearInventory) {
                        previousPartAdd.setWasInventoryZeroedBoolean(true);
                    }
                    int previousPartCount=(clearInventory ? 0 : previousPartAdd.count().intValue());
                    previousPartAdd.setCount(new Integer(previousPartCount+aPartAdd.count().intValue()));
                    // get rid of the new part add
                    baseObject.editingContext().deleteObject(aPartAdd);
                } else {
                    InventoryImporter.this._partCache.setObjectForKey(aPartAdd,this._partCacheKey(aPartAdd));
                }
            }
        }
        private void _updateInventoryWithPartAdd(PartAdd aPartAdd,boolean clearInventory) {
            EOEditingContext ec=aPartAdd.editingContext();
            // check if a partlocationpart exists for this item and location, otherwise create a new one
            NSMutableDictionary bindings=new NSMutableDictionary();
            bindings.setObjectForKey(aPartAdd.part(),"part");
            bindings.setObjectForKey(aPartAdd.location(),"partLocation");
            PartLocationPart aPartLocationPart;
            try {
                // Looks up stock for this part at this location through the named fetch
                // specification. The catch branch treats EOObjectNotAvailableException as meaning
                // there is no stock row yet, and inserts one that starts at 0.
                aPartLocationPart=(PartLocationPart)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
                ec,"PartLocationPart","PartLocationPartToUpdate",bindings);
            } catch (EOObjectNotAvailableException ex) {
                aPartLocationPart=new PartLocationPart();
                ec.insertObject(aPartLocationPart);
                aPartLocationPart.setPart(aPartAdd.part());
                aPartLocationPart.setPartLocation(aPartAdd.location());
                aPartLocationPart.setCount(new Integer(0));
            }
            // With zeroing, the row's count replaces the stock; otherwise it is added. For
            // example, stock 10 and count 4 give 14, or 4 when zeroing.
            int partCount=(clearInventory ? 0 : aPartLocationPart.count().intValue());
            partCount+=aPartAdd.count().intValue();
            aPartLocationPart.setCount(new Integer(partCount));
        }
    };
    public Importer importer() {
        // Each call starts a fresh merge cache, so duplicate rows are merged only among rows
        // processed after the most recent call.
        this._partCache=new NSMutableDictionary();
        return this._importer;
    }
    public String templateFilename() {
        return "inventory_import_template";
    }
}
