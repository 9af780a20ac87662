/*
 * Writes a list of enterprise objects as tab-separated text and wraps it in a template component
 * for download under the given filename with a ".txt" suffix. performExport builds the text
 * through _stringForExport, which writes one header line and then one CRLF-terminated row per root
 * object, filling each row with _appendRowStringForObject. Each cell value is looked up per column
 * through ImporterUtils and formatted by a single shared TSVFormatter. excelExporter builds an
 * ExcelExporter over the same columns and filename.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.TSVFormatter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TsvExporter implements SpreadsheetExporter {	
	protected static Logger _logger = LoggerUtils.getLogger(Importer.class);
	private ImporterColumn[] _cols;
	private String _entityName;
	private String _filename;
	private TSVFormatter _tsvFormatter;
	
	public TsvExporter(String entityName, ImporterColumn[] cols, String filename) {
		_tsvFormatter = new TSVFormatter();
		_entityName = entityName;
		_cols = cols;
		_filename = filename;
	}
	public ExcelExporter excelExporter() {
		return new ExcelExporter(_cols, _filename);
	}
	public WOComponent performExport(NSArray rootObjects, WOContext context, String charset) throws ExporterException {
	    ImporterTemplateComponent comp = new ImporterTemplateComponent(context);
	    // The base filename is stored without an extension, so each exporter adds its own.
	    comp.setFilename(_filename + ".txt");
	    comp.setCharset(charset);
	    comp.setContent(_stringForExport(rootObjects, _cols, charset));
	    return comp;
	}
	
	private String _stringForExport(NSArray rootObjects, ImporterColumn[] cols, String charset) throws ExporterException {		
		StringBuffer buf = new StringBuffer();			
		// The header row comes from the column list with a tab separator, before any data rows.
		buf.append(ImporterUtils.headerForCols(_cols, '\t', charset, false));
		Enumeration objEnum = rootObjects.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			EOEnterpriseObject rootObject = (EOEnterpriseObject)objEnum.nextElement();
			_appendRowStringForObject(buf, rootObject, cols);
			// Each object's row ends with CRLF, so n objects give n rows after the header.
			buf.append("\r\n");
		}		
		return buf.toString();
	}
	
	private void _appendRowStringForObject(StringBuffer buf, EOEnterpriseObject rootObject, ImporterColumn[] cols) throws ExporterException {
		for (int i = 0; i < cols.length; i++) {	
			ImporterColumn col = cols[i];
			Object colObj = ImporterUtils.formattedObjectValueFromRootObjectForColumn(rootObject, col);
		    // Columns parsed by a StringParser get a leading "=" on their cell.
		    String prefix = (col.parser instanceof StringParser)?"=":"";
		    // Every cell, including the last, is followed by a tab, so each row ends with a
		    // trailing tab before the CRLF.
		    String data = _tsvFormatter.format(colObj) + "\t";
			// A formatted value that contains a carriage return loses the "=" prefix.
			if (data.indexOf("\r") != -1) {
				prefix = "";
			}
			buf.append(prefix + data);
		}
	}

}
