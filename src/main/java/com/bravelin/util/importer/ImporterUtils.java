package com.bravelin.util.importer;

import com.bravelin.util.CSVReader;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSPlugInExtensionsProvider;
import com.bravelin.util.TSVFormatter;
import com.bravelin.util.XLS2CSVmra;
import com.bravelin.whd.AppProperties;
import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ImporterUtils {
    protected static Logger _logger = LoggerUtils.getLogger(ImporterUtils.class);

    private static TSVFormatter _tsvFormatter = new TSVFormatter();

    /* ********************************************************************** */
    /* Import columns */

    public static ImporterColumn[] importerColumnArrayFromNSArray(NSArray cols) {
        ImporterColumn[] newCols = new ImporterColumn[cols.count()];
        for (int i = 0; i < cols.count(); i++) {
            newCols[i] = (ImporterColumn)cols.objectAtIndex(i);
        }
        return newCols;
    }

    // Values are always formatted with the TSV formatter, whatever the separator char.
    private static String _formatForSeparatorChar(String value, char separatorChar) {
        return _tsvFormatter.format(value);
    }

    public static String[] headerColNames(ImporterColumn[] cols) {
        String[] names = new String[cols.length + 1];
        int i;
        for (i = 0; i < cols.length; i++) {
            names[i] = (cols[i].requiredForNewRecords?"*":"") + cols[i].name;
        }
        names[i] = "NOTE: * = Field required for new records.";
        return names;
    }

    public static ImporterColumn[] importerColumnsWithExportOnlyColumnsOmitted(ImporterColumn[] cols) {
        NSMutableArray nonExportOnlyCols = new NSMutableArray();
        for (ImporterColumn col : cols) {
            if (! col.isExportColumnOnly()) {
                nonExportOnlyCols.addObject(col);
            }
        }
        cols = (ImporterColumn[])nonExportOnlyCols.toArray(new ImporterColumn[0]);
        return cols;
    }

    // static method returns the header line (separator char separated) for the importer columns.
    public static String headerForCols(ImporterColumn[] cols, char separatorChar, String charset, boolean omitExportOnlyColumns) {
        String header = "";
        NSMutableArray<String> formattedHeaderNames = new NSMutableArray();
        if (omitExportOnlyColumns) {
            cols = importerColumnsWithExportOnlyColumnsOmitted(cols);
        }

        for (String headerName : headerColNames(cols)) {
            formattedHeaderNames.addObject(_formatForSeparatorChar(headerName, separatorChar));
        }
        header = formattedHeaderNames.componentsJoinedByString(String.valueOf(separatorChar));
        header += "\r\n";
        try {
            header = new String(header.getBytes(charset), charset);
        } catch (UnsupportedEncodingException e) {
            _logger.error("ERROR: Unsupported encoding: " + e);
        }
        return header;
    }

    /* ********************************************************************** */
    /* Object fetching and filling */

    public static EOQualifier fetchQualifierForFilterAndEntityNamed(NSDictionary entityFilter, String entityName) {
        // "derive" out non-entity attributes (returns a copy)
        NSMutableDictionary bindings = attributeDictionaryFilteredForEntityNamed(entityFilter, entityName).mutableClone();

        // Handle records marked as deleted
        boolean useDeletedQual = false;
        if ((new Integer(0)).equals(bindings.objectForKey("deleted"))) {
            useDeletedQual = true;
            bindings.removeObjectForKey("deleted");    // remove it from the bindings
        }
        EOQualifier fetchQual = EOQualifier.qualifierToMatchAllValues(bindings);
        if (useDeletedQual) {
            // add another qualifier to load records where deleted is NULL
            EOQualifier deletedQual = EOQualifier.qualifierWithQualifierFormat("(deleted = 0) or (deleted = nil)", null);
            NSMutableArray andQuals = ((EOAndQualifier)fetchQual).qualifiers().mutableClone();    // mutableClone() returns a copy, so we don't have to make a new array.
            andQuals.addObject(deletedQual);
            fetchQual = new EOAndQualifier(andQuals);
        }
        return fetchQual;
    }

    public static NSDictionary attributeDictionaryFilteredForEntityNamed(NSDictionary attrDict, String entityName) {
        EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
        NSMutableDictionary newDict = attrDict.mutableClone();
        Enumeration keyEnum = attrDict.keyEnumerator();
        while (keyEnum.hasMoreElements()) {
            String attrName = (String)keyEnum.nextElement();
            EOAttribute attr = entity.attributeNamed(attrName);
            if (attr == null) {
                // no attribute:  is it a relationship?
                EORelationship rel = entity.relationshipNamed(attrName);
                if (rel == null) {
                    // neither an attribute nor a relationship:  remove it
                    newDict.removeObjectForKey(attrName);
                }
            }
        }

        return newDict;
    }

    public static void fillDictionaryWithObjectsUsingAttributeAccessorForKey(ImporterContext context, NSMutableDictionary dict, NSArray objects, ImporterAttribute.AttributeAccessor accessor)
        throws ImporterException {
        if (objects != null) {
            Enumeration objEnum = objects.objectEnumerator();
            while (objEnum.hasMoreElements()) {
                Object obj = objEnum.nextElement();
                Object keyObj = null;

                // Null objects are skipped. Other objects are expected to be:
                // - an EO.  Key will be primitive Object (type depends upon dummy object attribute).
                // - a row in NSDictionary form.  Key will be a primitive object (type depends upon entity attribute).

                if (obj == null) {
                    continue;
                } else if (obj instanceof EOEnterpriseObject) {
                    keyObj = accessor.attributeFromBaseObject((EOEnterpriseObject)obj);
                } else if (obj instanceof NSDictionary) {
                    keyObj = accessor.attributeFromRawRow((NSDictionary)obj);
                } else {
                    // An internal error has occurred!
                    throw new ImporterException("INTERNAL ERROR: Unrecognized object type '" + obj.getClass().getName() + "' encountered in ImporterUtils.fillDictionaryWithObjectsUsingAttributeAccessorForKey().");
                }

                if (keyObj == null) {
                    _logger.warn("Importer: Null encountered for key value while filling cache with existing objects: <" + obj.getClass().getName() + "> " + obj);
                    continue;
                } else {
                    dict.setObjectForKey(obj, EOCache.cacheKey(keyObj));
                }
            }
        }
    }

    public static void initEntityWithValues(EOEnterpriseObject eo, NSDictionary filter) {
        Enumeration keyEnum = filter.keyEnumerator();

        while (keyEnum.hasMoreElements()) {
            String key = (String)keyEnum.nextElement();
            Object value = filter.objectForKey(key);
            try {
                if ((value instanceof EOEnterpriseObject) && (((EOEnterpriseObject)value).editingContext() != eo.editingContext())) {
                    value = EOUtilities.localInstanceOfObject(eo.editingContext(), (EOEnterpriseObject)value);
                }
                eo.takeValueForKey(value, key);
            } catch (NSKeyValueCoding.UnknownKeyException uke) {
                // keys unknown to the object are ignored
            }
        }
    }

    public static Reader excelReader(NSData aFileContents) throws IOException {
        // The file is in Excel format.
        // Convert the file to CSV, and then create a Reader on the
        // resultant CSV.
        POIFSFileSystem fs = new POIFSFileSystem(aFileContents.stream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baos, false /*auto-flush off*/, "UTF-8" /*Default of ISO-8859-1 won't work*/);
        XLS2CSVmra converter = new XLS2CSVmra(fs, printStream, -1);
        converter.process();
        printStream.flush();
        System.err.println(baos.toString("UTF-8"));
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new InputStreamReader(bais, "UTF-8" /*Default of ISO-8859-1 won't work*/);
    }

    public static int rowCount(Reader fileReader, char separatorChar) throws IOException {
        CSVReader reader = new CSVReader(fileReader, separatorChar);
        int count = 0;

        while (reader.getLine() != null) {
            count++;
        }

        return count;
    }

    // Returns the index of the first column in the importer columns
    // that has the isPrimaryKey property set.  If no such index is
    // found, then it assumes a matching error on the developer's
    // part and returns -1.
    public static int primaryKeyColumnIndex(ImporterColumn[] cols) {
        int keyCol = -1;    // Assume error until proven otherwise.

        for (int i = 0; i < cols.length; i++) {
            if((cols[i] instanceof ImporterAttribute) && ((ImporterAttribute)cols[i]).isPrimaryKey) {
                keyCol = i;
                break;
            }
        }
        return keyCol;
    }

    public static int maxSpecifiedPrimaryKey(Reader fileReader, ImporterColumn[] cols, char separatorChar) throws IOException, ImporterException {
        CSVReader reader = new CSVReader(fileReader, separatorChar, cols.length);
        int count = 0;
        String [] row = null;
        int maxKeySoFar = 0;

        int pkColIdx = primaryKeyColumnIndex(cols);
        if (pkColIdx == -1) {
            throw new ImporterException("INTERNAL ERROR: Attempt to get max specified primary key when none is defined for this importer.");
        }

        // The following code checks the first line to see whether it's a
        // header or not.  It does so by comparing the value in the first
        // column with the name of the first importer column; if they are
        // the same, the row is a header.
        boolean isFirstRow = true;
        while ((row = reader.getLine()) != null) {
            if (isFirstRow) {
                isFirstRow = false;
                // See if first line is a header row
                if (rowIsHeader(row, cols)) {
                    if ((row = reader.getLine()) == null) {
                        // File has only a header row
                        return maxKeySoFar;
                    }
                }
            }
            count++;
            int id;
            String idStr = row[pkColIdx];
            if ((idStr == null) || ("".equals(idStr.trim()))) {
                continue;    // Do not try to parse blank strings
            }
            try {
                id = (Integer.parseInt(idStr));
                if (id > maxKeySoFar) {
                    maxKeySoFar = id;
                }
            } catch (NumberFormatException e) {
                // Just ignore it and keep trying
            }
        }
        return maxKeySoFar;
    }

    public static boolean rowIsHeader(String[] row, ImporterColumn[] cols) {
        // If first column has the same name as importer column 0, then
        // this is a header row and needs to be ignored.
        boolean isHeader = false;
        
        // Header might begin with an indicator that indicates columns
        // required for new records, so remove that if needed before
        // the comparison.
        String headerFirstCol = row[0];
        if (headerFirstCol == null) { headerFirstCol = ""; }
        headerFirstCol = headerFirstCol.trim();
        if (headerFirstCol.startsWith("*")) {
            headerFirstCol = headerFirstCol.substring(1);
        }

        // Underscores in headers are treated as blanks for the comparison.
        headerFirstCol = headerFirstCol.replaceAll("_", " ");
        if (cols[0].name.equalsIgnoreCase(headerFirstCol)) {
            isHeader = true;
        }
        return isHeader;
    }

    // Calls maxSpecifiedPrimaryKey() to determine if any import row primary keys
    // exceed the current max key in the database.  If they do, then
    // we create and dispose of a model object to force the
    // primary key generator to bump up to the max e.g. asset or person
    // ID specified in the file to be imported.  This prevents duplicate primary
    // key errors on insert.
    public static void updatePrimaryKeyToMaxOfSpecifiedKeys(EOEditingContext ec, Reader fileReader, String entityName, ImporterColumn[] cols, char separatorChar, NSDictionary dummyValuesForNonNullAttributes) throws IOException, ImporterException {
        int maxSpecifiedKey = maxSpecifiedPrimaryKey(fileReader, cols, separatorChar);

        // If highest specified key exceeds the current maximum, insert and then delete a dummy object to raise the max.
        Integer highestExistingPK = MDSDatabaseUtils.highestPKForEntityNamed(entityName, (EOObjectStoreCoordinator)ec.rootObjectStore());
        _logger.debug("ImporterUtils.updatePrimaryKeyToMaxOfSpecififiedKeys(): maxSpecifiedKey = " + maxSpecifiedKey + " highestExistingKey: " + highestExistingPK);
        if (maxSpecifiedKey > highestExistingPK.intValue()) {
            if (AppProperties.isHosted()) {
                // Hosted system:  Abort instead of bumping beyond max current key.
                int pkIndex = ImporterUtils.primaryKeyColumnIndex(cols);
                ImporterColumn pkCol = cols[pkIndex];
                throw new ImporterException("Value " + maxSpecifiedKey + " for primary key column '" + pkCol.name + "' exceeds the current maximum of " + highestExistingPK + ".");
            } else {
                // Non-hosted system:  Bump up the primary key counter
                _logger.info("Adjusting primary key of " + entityName + " table to " + maxSpecifiedKey + " to accomodate IDs specified in import.");
                if (dummyValuesForNonNullAttributes == null) {
                    dummyValuesForNonNullAttributes = new NSDictionary();
                }
                EOEnterpriseObject aDummyObject = MDSDatabaseUtils.objectByInsertingRowWithPrimaryKeyAndAttributes(ec, entityName, new Integer(maxSpecifiedKey), dummyValuesForNonNullAttributes);
                
                EOAdaptorChannel adaptorChannel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModel((EOObjectStoreCoordinator)ec.rootObjectStore(), MDSDatabaseUtils.entityForEntityNamed(entityName).model());
                try {
                    EOAdaptor adaptor = adaptorChannel.adaptorContext().adaptor();
                    ((MDSPlugInExtensionsProvider)adaptor.synchronizationFactory()).plugInExtensions().updatePrimaryKeyGeneratorForEntity(adaptorChannel, entityName);
                } finally {
                    adaptorChannel.cancelFetch();
                }
    
                ec.deleteObject(aDummyObject);
                ec.saveChanges();
            }
        }
    }

    /* ********************************************************************** */
    /* Export */

    public static Object objectValueFromRootObjectForColumn(EOEnterpriseObject rootObject, ImporterColumn col) throws ExporterException {
        Object colObj = null;
        try {
            if (col instanceof ImporterAttribute) {
                ImporterAttribute impAttr = (ImporterAttribute)col;
                if (impAttr.attributeName != null) {
                    colObj = rootObject.valueForKeyPath(impAttr.attributeName);
                }
            } else if (col instanceof ImporterRelationship) {
                ImporterRelationship impRel = (ImporterRelationship)col;
                if (impRel.relationshipName != null) {
                    colObj = rootObject.valueForKeyPath(impRel.relationshipName + "." + impRel.targetAttributeName);
                }
            } else {
                throw new ExporterException("INTERNAL ERROR: Unrecognized ImporterColumn type: " + col.getClass().getName());
            }
        } catch (Exception e) {
            _logger.error("Error while retrieving column " + col.name + ": " + e, e);
            colObj = "[ERROR]";
        }

        return colObj;
    }

    public static Object formattedObjectValueFromRootObjectForColumn(EOEnterpriseObject rootObject, ImporterColumn col) throws ExporterException {
        Object colObj = objectValueFromRootObjectForColumn(rootObject, col);
        colObj = col.parser.format(colObj, rootObject);
        return colObj;
    }
}
