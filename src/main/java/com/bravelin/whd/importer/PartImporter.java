/*
 * Builds the column set for importing and exporting parts, keyed by part number. The constructor
 * creates both the Importer and the TsvExporter from the same column array, so both use the same
 * columns in the same order. A model is resolved by a locator that uses the manufacturer but not
 * an asset type. The last column deletes parts labeled by number, depending on the current tech's
 * admin flag.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.BigDecimalParser;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;

/**
 * Helper for generating Importer and Exporter instances for Part
 * imports and exports.
 *
 */
public class PartImporter implements HelpDeskImporter, HelpDeskExporter {
    /**
     * Set once in the constructor and never replaced.
     */
    private Importer _importer;
    private TsvExporter _tsvExporter;

    /**
     * Public constructor.
     * 
     * @param aPreference
     * @param currentTech
     */
    public PartImporter(Preference aPreference, Tech currentTech) {
        // Importer columns for Parts
        ImporterColumn[] cols = {
                        new ImporterAttribute("Part Number", true, true, false,
                                StringParser.instance,
                                "number"),
                        new ImporterRelationship("Manufacturer", true,
                                StringParser.instance,
                                "manufacturer",
                                "Manufacturer",
                                "name",
                                null, null),
                        new ImporterRelationship("Model", false,
                                StringParser.instance,
                                "model",
                                "Model",
                                "modelName",
                                new HelpDeskImportUtils.ModelOfManufacturerLocatorNoAssetType(),
                                null),
                        new ImporterAttribute("Description", false, false, false,
                                StringParser.instance,
                                "partDescription"),
                        new ImporterAttribute("Our Cost", true, false, false,
                                        BigDecimalParser.instance,
                                        "ourCost"),
                        new ImporterAttribute("Customer Cost", true, false, false,
                                BigDecimalParser.instance,
                                "customerCost"),
                        HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("number", currentTech.isAdmin())
        };
        // The same cols array is shared with the exporter, so a template and an export use
        // matching headers.
        _importer = new Importer("Part", cols);
        // The last argument is the base filename for export files.
        _tsvExporter = new TsvExporter("Part", cols, "part_export");
    }

    /**
     * No caches are kept here, so there is nothing to clear.
     */
    public void clearCaches() {
        // no op
    }

    /**
     * @return this helper class' TsvExporter.
     */
    public TsvExporter exporter() {
        return _tsvExporter;
    }

    /**
     * @return this helper class' Importer.
     */
    public Importer importer() {
        return _importer;
    }

    /**
     * Returns true on every call; the Manufacturer and Model columns are relationship columns.
     */
    public boolean hasRelationships() {
        return true;
    }

    /**
     * Base name for the import template file.
     */
    public String templateFilename() {
        return "part_import_template";
    }
}
