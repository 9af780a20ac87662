package com.bravelin.util;

/** Generates class names for changing the color of every other row in a table.  Though it works with
 *  our CSS, it is not necessary to use the class names generated if the CSS does not
 *  have these classes defined.  This is because all of the things which can be done with
 *  a CSS class can be done using inline CSS.
 *  <p>This class is not thread-safe.</p> 
 */
public class RowColorGenerator {

	/** Which color the next row will be */
	private boolean _nextIsShaded = false;
	/** How many rows to use the current color before changing. Default is 1. */
	private int _numberOfRowsBetweenColorChanges = 1;
	/** Name for the shaded class */
	private String _classNameForShaded = "shaded";
	/** Name for the non-shaded class */
	private String _classNameForWhite = "white";
	/** Color of first row */
	private boolean _startRowShaded = false;

	/** Creates a RowColorGenerator using default class names, "shaded" and "white".
	 */
	public RowColorGenerator () {}
	
	/** Creates a RowColorGenerator using <b>classNameForShaded</b> and <b>classNameForWhite</b>
	 *  for the shaded and non-shaded class names, respectively.
	 */
	public RowColorGenerator(String classNameForShaded, String classNameForWhite) {
		_classNameForShaded = classNameForShaded;
		_classNameForWhite = classNameForWhite;
	}
	
	/** Indicates whether the first row will be shaded */
	public void setStartRowShaded(boolean startRowShaded) {
		_startRowShaded = startRowShaded;
		reset(); // This resets the row counter, as well.
	}
	
	/** How many rows in a row to set without changing color */
	public void setNumberOfRowsBetweenColorChanges(int value) {
		_numberOfRowsBetweenColorChanges = value;
	}

	/** Used for switching color every set number of rows */
	private int rowCounter = 0;
	
	/** Returns the class name of the next row */
	public String classNameForTr() {
		rowCounter++;
		String className;
		if (_nextIsShaded) {
			className = _classNameForShaded;
		} else {
			className = _classNameForWhite;
		}
		if (rowCounter >= _numberOfRowsBetweenColorChanges) {
			_nextIsShaded = !_nextIsShaded;
			rowCounter = 0;
		}
		return className;
	}

    /** Starts over with the color of the first row */
    public void reset() {
        _nextIsShaded = _startRowShaded;
        rowCounter = 0;
    }
}
