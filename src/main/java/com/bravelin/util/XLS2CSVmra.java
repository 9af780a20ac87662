package com.bravelin.util;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Converts the first sheet of an Excel (.xls) workbook to comma-separated text, so the importers
 * can read an .xls file like a CSV file (see importer/ImporterUtils.excelReader).
 * <ul>
 * <li>Each row of the sheet becomes one line; rows that do not exist in the sheet are left out.</li>
 * <li>Each cell is written as Excel shows it: numbers and dates through the cell's format, booleans
 * as TRUE/FALSE, formulas as their last calculated value, errors and blanks as empty fields.</li>
 * <li>Fields holding a comma, a quote, a line break or surrounding spaces are put in double quotes
 * with their quotes doubled.</li>
 * </ul>
 */
public class XLS2CSVmra {

	private static final Logger _logger = LoggerUtils.getLogger(XLS2CSVmra.class);

	private final POIFSFileSystem _fs;
	private final PrintStream _output;
	private final int _minColumns;
	private final DataFormatter _formatter = new DataFormatter();

	/**
	 * @param fs
	 *            the workbook file
	 * @param output
	 *            receives the comma-separated lines
	 * @param minColumns
	 *            every line gets at least this many fields (padded with empty ones); -1 for no
	 *            padding
	 */
	public XLS2CSVmra(POIFSFileSystem fs, PrintStream output, int minColumns) {
		_fs = fs;
		_output = output;
		_minColumns = minColumns;
	}

	/**
	 * Reads the workbook and writes its first sheet to the output.
	 *
	 * @throws IOException
	 *             if the file is no readable .xls workbook
	 */
	public void process() throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook(_fs);
		try {
			if (workbook.getNumberOfSheets() == 0) {
				return;
			}
			Sheet sheet = workbook.getSheetAt(0);
			int lines = 0;
			for (Row row : sheet) {
				StringBuilder line = new StringBuilder();
				int lastCell = Math.max(row.getLastCellNum(), 0);
				int fields = Math.max(lastCell, _minColumns);
				for (int c = 0; c < fields; c++) {
					if (c > 0) {
						line.append(',');
					}
					Cell cell = (c < lastCell) ? row.getCell(c) : null;
					line.append(_quoted(_cellText(cell)));
				}
				_output.print(line);
				_output.print("\r\n");
				lines++;
			}
			_logger.debug("Converted " + lines + " rows of sheet '" + sheet.getSheetName() + "' to CSV.");
		} finally {
			workbook.close();
		}
		_output.flush();
	}

	private String _cellText(Cell cell) {
		if (cell == null) {
			return "";
		}
		int type = cell.getCellType();
		if (type == Cell.CELL_TYPE_FORMULA) {
			type = cell.getCachedFormulaResultType();
			switch (type) {
			case Cell.CELL_TYPE_NUMERIC:
				CellStyle style = cell.getCellStyle();
				return _formatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(), style.getDataFormatString());
			case Cell.CELL_TYPE_STRING:
				return cell.getRichStringCellValue().getString();
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			default:
				return "";
			}
		}
		switch (type) {
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case Cell.CELL_TYPE_NUMERIC:
			return _formatter.formatCellValue(cell);
		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		default:
			return "";
		}
	}

	private static String _quoted(String text) {
		boolean needsQuotes = text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
				|| (text.length() > 0 && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))));
		if (!needsQuotes) {
			return text;
		}
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}
}
