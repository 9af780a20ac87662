/*
 * Builds an .xls workbook from a list of enterprise objects, with a bold header row of column
 * names and one row per object, and returns it as a downloadable WOResponse. performExport
 * optionally drops export-only columns, calls generateWorkbook, writes the workbook into memory,
 * and sets the content type, attachment disposition and cache headers. generateWorkbook passes
 * each data cell to a CellGenerator, which picks a number format from the column's parser. Barcode
 * cells are only recorded while the rows are filled. Their images are drawn afterwards by
 * addBarcodes, once every column's widest barcode is known and after the other columns are
 * auto-sized.
 */
package com.bravelin.util.importer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bravelin.util.BarcodeGenerator;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MSExcelUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestampFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import net.sourceforge.barbecue.Barcode;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class ExcelExporter implements SpreadsheetExporter {

	/**
	 * The logger is obtained for Importer.class, so these messages are logged under that class
	 * rather than under ExcelExporter.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Importer.class);

	/**
	 * Column order defines the sheet: entry i becomes sheet column i in both the header and the
	 * data rows.
	 */
	private ImporterColumn[] _cols;
	private String           _filename;

	/**
	 * The filename serves twice: as the sheet name and as the base of the downloaded file's name.
	 */
	public ExcelExporter(ImporterColumn[] cols, String filename) {

		_cols     = cols;
		_filename = filename;
	}


	/**
	 * <p>Returns a WOResponse with the Excel workbook on success or null on failure.</p>
	 */
	
	public WOActionResults performExport(NSArray rootObjects, WOContext context, String dummyCharset) 
	throws ExporterException
	{
		// Passes false, so every configured column, including export-only ones, is written.
		return performExport(rootObjects, context, dummyCharset, false);		
	}

	
	/**
	 * <p>Returns a WOResponse with the Excel workbook on success or null on failure.</p>
	 */

	public WOActionResults performExport(NSArray rootObjects, WOContext c, String dummyCharset, boolean omitExportOnlyColumns) 
	throws ExporterException {
		
		// Stays null unless the workbook is written, so an IOException yields a null result
		// instead of an exception.
		WOActionResults results = null;

		ImporterColumn[] cols = _cols;
		if (omitExportOnlyColumns) {
			// The filtered array is used only for this call, and _cols is never reassigned.
			cols = ImporterUtils.importerColumnsWithExportOnlyColumnsOmitted(_cols);
		}
		
		// An ExporterException from cell generation propagates from here, before any response is
		// built.
		Workbook wb = generateWorkbook(_filename, rootObjects, cols);
		
		WOResponse r = new WOResponse();		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {

			String contentType = "application/vnd.ms-excel";
			String charset     = "ISO-8859-1";
			// Because ".xls" is appended, filename is never empty, so both header decorations
			// below are applied.
			String filename    = _filename + ".xls";
			wb.write(baos); // TODO: set charset of ByteArrayOutputStream?
			
			// Add charset and filename to content type
			
			if (!filename.equals("")) {
				// For _filename "orders" this gives: application/vnd.ms-excel; charset=ISO-8859-1;
				// name="orders.xls".
				contentType += "; charset=" + charset + "; name=\"" + filename + "\"";
			}
	
			r.setContentEncoding(charset);
			// The whole workbook is held in memory as one byte array before it becomes the
			// response body.
			r.setContent(new NSData(baos.toByteArray()));
			
			String contentDisposition = "attachment"; 	// "inline" will cause browser to attempt to display template inline
																									// rather than downloading it.
			
			
			if (!filename.equals("")) {
				contentDisposition += "; filename=\"" + filename + "\"";
			}
			
			// WOResponse.setHeader takes the value first and the header name second.
			r.setHeader(contentType, "content-type");
			r.setHeader(contentDisposition, "content-disposition");
			r.disableClientCaching();
			r.removeHeadersForKey("cache-control");
			r.removeHeadersForKey("pragma");
			r.setHeader("private", "cache-control");
			
			results = r;
		}
		catch (IOException e) {
			_logger.error(e, e);
		}
		finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					_logger.error(e, e);
				}
			}
		}

		return results;
	}

	
	/**
	 * Holds the styles, drawing and barcode bookkeeping for one sheet. Call
	 * setCellForColumnOfRootObject for every data cell first, then addBarcodes once, because the
	 * images depend on the column maxima gathered during the first pass.
	 */
	public static class CellGenerator {
		
		// Workbook
		
		private Workbook wb;
		
		// Sheet
		
		private Sheet sheet;
		
		// Drawings

		Drawing patriarch;
		 
		// Styles

		CellStyle generalCellStyle;
		CellStyle textCellStyle;
		CellStyle integerCellStyle;
		CellStyle doubleCellStyle;
		CellStyle dateCellStyle;
		CellStyle timeCellStyle;

		// Barcodes
		
		private static class BarcodeDescriptor {
			public Cell    cell;		// MUST have a row associated with it
			public Barcode barcode;
			
			public BarcodeDescriptor(Cell cell, Barcode barcode) {
				this.cell    = cell;
				this.barcode = barcode;
			}
		}
		
		// key = column, value = BarcodeDescriptor
		
		private Multimap<Number, BarcodeDescriptor> barcodesForColumn = ArrayListMultimap.create();
		
		// (Maximum) barcode width in pixels for each column.
		// key = column, value = width
		
		private NSMutableDictionary<Number, Number> maxBarcodeWidthForColumn = new NSMutableDictionary<Number, Number>();

		public CellGenerator(Workbook wb, Sheet s) {
			
			this.wb       = wb;
			this.sheet    = s;
			
			// Every barcode picture from addBarcodes is drawn through this single patriarch for
			// the sheet.
			patriarch = s.createDrawingPatriarch();
			
			generalCellStyle = wb.createCellStyle();
			generalCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));

			textCellStyle = wb.createCellStyle();
			textCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
			
			integerCellStyle = wb.createCellStyle();
			integerCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0"));
			
			doubleCellStyle = wb.createCellStyle();
			doubleCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
			
			dateCellStyle = wb.createCellStyle();
			dateCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));
			
			timeCellStyle = wb.createCellStyle();
			// The styles are created once here and shared by all cells, rather than creating a new
			// style for each cell.
			timeCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));
		}
		
		// ----- Helpers -----
		
		/**
		 * <p>
		 * Formats object of type String, Date, Integer, or BigDecimal according to categories in which objects of these
		 * types should be cast in an Excel workbook.
		 * </p>
		 */
		
		public void setCellForColumnOfRootObject(Cell c, ImporterColumn col, EOEnterpriseObject rootObject)
		throws ExporterException
		{
			// This parser may be replaced below by the one wrapped in a KeyPathFormattingParser.
			ObjectParser parser = col.parser;
			
			Object colObj = ImporterUtils.objectValueFromRootObjectForColumn(rootObject, col);

			/*
			 * Handle keypath specially as needed (i.e. if 'col' uses it.)
			 */
			
			if (col.parser instanceof KeyPathFormattingParser) {
				KeyPathFormattingParser kpParser = (KeyPathFormattingParser) col.parser;
				// With a key path, the value is re-read from rootObject through it and the wrapped
				// parser decides the cell type; a null rootObject throws here.
				if (kpParser.keyPath() != null) {
					// OK to throw NullPointerException
					colObj = rootObject.valueForKeyPath(kpParser.keyPath());
					parser = kpParser.parser();
				}
			}
			
			if (parser instanceof DateParser) {
				if (colObj != null) {
					NSTimestampFormatter formatter = ((DateParser) parser).dateFormatter();
					// A pattern such as "%m/%d/%Y %H:%M" selects the date-and-time style; one
					// without "%M" gets the date-only style.
					if (formatter.pattern().contains("%M")) {
						c.setCellStyle(timeCellStyle);
					}
					else {
						c.setCellStyle(dateCellStyle);
					}
					// A Date is stored as a real spreadsheet date so the style's format applies;
					// any other value is written as the parser's string.
					if (colObj instanceof Date) {
						c.setCellValue((Date) colObj);
					}
					else {
						c.setCellValue(parser.format(colObj, rootObject));
					}
				}
			}
			else if (parser instanceof StringParser) {
				// In this branch and the typed branches below, a null value leaves the cell blank
				// and unstyled.
				if (colObj != null) {
					c.setCellStyle(textCellStyle);
					c.setCellValue(parser.format(colObj, rootObject));
				}
			}
			else if (parser instanceof BigDecimalParser) {
				if (colObj != null) {
					c.setCellStyle(doubleCellStyle);
					// The value must be a BigDecimal; it is stored as a double shown with two
					// decimals.
					c.setCellValue(((BigDecimal) colObj).doubleValue());
				}
			}
			else if (parser instanceof IntegerParser) {
				if (colObj != null) {
					c.setCellStyle(integerCellStyle);
					// Any Number is accepted and stored as its int value.
					c.setCellValue(((Number) colObj).intValue());
				}
			}
			else if (parser instanceof BooleanIntegerParser) {
				if (colObj != null) {
					c.setCellStyle(textCellStyle);
					c.setCellValue(parser.format(colObj, rootObject));
				}
			}
			else if (parser instanceof BarcodeParser) {
				if (colObj != null) {
					// A non-String value is logged, and the cell gets the #VALUE! error code
					// instead of an exception being thrown.
					if (! (colObj instanceof String)) {
						_logger.error("INTERNAL ERROR: Expecting colObj to be of type 'String' but got type '" + colObj.getClass().getName() + "' (object = " + colObj + ", rootObject = " + rootObject + ")");
						c.setCellErrorValue(FormulaError.VALUE.getCode());
					}
					else {
						Barcode barcode = ((BarcodeParser) parser).formatAsBarcode(colObj, rootObject);
						// The cell itself gets no value; a null barcode leaves it empty and
						// unrecorded.
						if (barcode != null) {
							/*
							 *  Update maxBarcodeWidthForColumn map
							 */
							Number maxWidthSoFar = maxBarcodeWidthForColumn.objectForKey(new Integer(c.getColumnIndex()));
							if (maxWidthSoFar == null) {
								maxWidthSoFar = new Integer(0);
							}
							// Widths 120, 150 and 90 in one column leave 150 stored as that
							// column's maximum.
							if (barcode.getMaximumSize().width > maxWidthSoFar.intValue()) {
								maxBarcodeWidthForColumn.setObjectForKey(new Integer(barcode.getMaximumSize().width), new Integer(c.getColumnIndex()));
							}
							
							barcodesForColumn.put(new Integer(c.getColumnIndex()), new BarcodeDescriptor(c, barcode));
						}
					}
				}
			}
			else if (parser instanceof BBCodeFormattingParser) {
				if (colObj != null) {
					c.setCellStyle(textCellStyle);
					c.setCellValue(parser.format(colObj, rootObject));
				}
			}
			else {
				// Unlike the typed branches, the parser here also formats a null value, so the
				// cell always gets a string.
				c.setCellStyle(generalCellStyle);
				c.setCellValue(parser.format(colObj, rootObject));
			}				
		}

		/**
		 * For each recorded barcode, renders a PNG, widens the column to the column's maximum,
		 * anchors the image in its cell and sets the row height. A failure affects only that cell.
		 */
		public void addBarcodes() {
			for (Number key : barcodesForColumn.keySet()) {
				for (BarcodeDescriptor barcodeDescriptor : barcodesForColumn.get(key)) {
					Barcode barcode = barcodeDescriptor.barcode;
					Cell    c       = barcodeDescriptor.cell;
					try {
						NSData barcodeImageData = BarcodeGenerator.pngImageDataForBarcode(barcode);

						int width  = barcode.getMaximumSize().width;
						int height = barcode.getMaximumSize().height;
						
						// FIRST -- Set column width for this column to largest width in this column so that all barcodes will be the same width

						// column width in pixels
						int cellWidthInPixels = maxBarcodeWidthForColumn.objectForKey(new Integer(c.getColumnIndex())).intValue();
						
						// The width is set again for each barcode in a column, but always to the
						// same maximum plus 2 pixels of padding.
						sheet.setColumnWidth(c.getColumnIndex(), MSExcelUtils.pixel2WidthUnits(cellWidthInPixels + 2));

						// SECOND -- add barcode image

						// constructor args are (dx1, dy1, dx2, dy2, int col1, int row1, int col2, int row2 );
						// dx2 scales the barcode's own width to the (widest) column width
						
						ClientAnchor anchor = new HSSFClientAnchor(1, 1, width*1022/(cellWidthInPixels + 2), 254, (short) c.getColumnIndex(), c.getRowIndex(), (short) c.getColumnIndex(), c.getRowIndex());
						// HSSF anchors measure dx in 1/1024 of the column width and dy in 1/256 of
						// the row height. For a 100-pixel barcode in a column whose maximum is
						// 150, dx2 = 100*1022/152 = 672. The anchor type moves the picture with
						// its cell without stretching it.
						anchor.setAnchorType(ClientAnchor.MOVE_DONT_RESIZE);
						
						// Each barcode adds its own picture to the workbook, even when two
						// barcodes are identical.
						int pictureIndex = wb.addPicture(barcodeImageData.bytes(), Workbook.PICTURE_TYPE_PNG);
						patriarch.createPicture(anchor, pictureIndex);
						
						// THIRD -- Set row height for this row
						
						c.getRow().setHeightInPoints((short) (height + 2));  
					}
					catch (Exception e) {
						_logger.error("INTERNAL ERROR: Error while converting Barcode object to PNG image: " + e, e);
						// The cell is marked #VALUE!, and the loop goes on with the remaining
						// barcodes.
						c.setCellErrorValue(FormulaError.VALUE.getCode());
					}
				}
			}
		}
	}

	
	/**
	 * <p>Generates Excel workbook object.</p>
	 */
	
	private Workbook generateWorkbook(String sheetName, NSArray<EOEnterpriseObject> rootObjects, ImporterColumn[] cols) 
	throws ExporterException
	{		
		// HSSFWorkbook writes the binary .xls format, matching the content type set in
		// performExport.
		Workbook wb = new HSSFWorkbook();
		Sheet s     = wb.createSheet();

		Row r   = null;
		Cell c  = null;

		CellStyle headerCellStyle = wb.createCellStyle();
		headerCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
		Font fh = wb.createFont();
		fh.setBoldweight(Font.BOLDWEIGHT_BOLD);
		headerCellStyle.setFont(fh);
		
		// createSafeSheetName replaces characters Excel forbids in sheet names and cuts the name
		// to 31 characters.
		wb.setSheetName(0, WorkbookUtil.createSafeSheetName(sheetName));

		int rowNum = 0;

		/*
		 * Header cells
		 */

		r = s.createRow(rowNum++);

		// The header count comes from headerColNames, while the data loop uses cols.length; the
		// auto-size loop below handles both lengths.
		String[] headerValues = ImporterUtils.headerColNames(cols);
		for (int i = 0; i < headerValues.length; i++) {
			c = r.createCell(i);
			c.setCellStyle(headerCellStyle);
			c.setCellValue(headerValues[i]);
		}

		/*
		 * Data rows
		 */

		CellGenerator cellGenerator = new CellGenerator(wb, s);
		
		// Data starts at row 1 under the header; an empty rootObjects yields a sheet with only the
		// header.
		for (EOEnterpriseObject rootObject : rootObjects) {
			r = s.createRow(rowNum++);

			for (int col = 0; col < cols.length; col++) {
				c = r.createCell(col);
				cellGenerator.setCellForColumnOfRootObject(c, cols[col], rootObject);
			}
		}

		// Auto-size all columns except barcode columns
		
		for (int col = 0; col < headerValues.length; col++) {
			// Barcode columns are skipped because their cells hold no value and addBarcodes sets
			// their width.
			if (col >= cols.length || !(cols[col].parser instanceof BarcodeParser)) {
				 s.autoSizeColumn(col);
			}
		}
		
		// Now add all barcodes
		
		cellGenerator.addBarcodes();
		
		// The barcodes were added after auto-sizing, so the column widths they set are not
		// overwritten.
		return wb;
	}
}
