package com.bravelin.util.importer;

/**
 * Used in conjunction with the {@link Importer} utility class to map spreadsheet
 * columns to a parser for converting the string form of a cell value to the object
 * type desired for the cell value.
 */
public abstract class ImporterColumn {
	
	/** Flag indicating that the column existence is required for import to proceed. */
	public final static boolean REQUIRED = true;
	/** Flag indicating that the column existence is not required for import to proceed. */
	public final static boolean NOT_REQUIRED = false;

	/** Column name (should match spreadsheet header name). */
	public String name;
	/** Flag indicating that the column existence is required for import to proceed. */
	public boolean requiredForNewRecords;
	/** Parser for converting column data to an appropriate object. */
	public ObjectParser parser;
	/**
	 * Optional. The shorter subclass constructors pass null.
	 */
	public ImporterColumnPostProcessor postProcessor;
	/**
	 * Defaults to false. When true, the column is dropped if the exporter is asked to omit
	 * export-only columns.
	 */
	private boolean isExportColumnOnly = false;

	public ImporterColumn(String columnName, boolean requiredForNewRecords, ObjectParser parser, ImporterColumnPostProcessor postProcessor) {
		this.name = columnName;
		this.requiredForNewRecords = requiredForNewRecords;
		this.parser = parser;
		this.postProcessor = postProcessor;
	}
	
	public boolean isExportColumnOnly() {
		return isExportColumnOnly;
	}
	
	public void setIsExportColumnOnly(boolean isExportColumnOnly) {
		this.isExportColumnOnly = isExportColumnOnly;
	}
}
