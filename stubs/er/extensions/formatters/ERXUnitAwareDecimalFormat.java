/* Stand-in for Project Wonder's ERXUnitAwareDecimalFormat (er.extensions.formatters), written for this project from its callers. */
package er.extensions.formatters;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * A decimal format that scales a quantity of a base unit to the largest fitting multiple and
 * names it, e.g. 1536 with unit "byte" gives "1.5 KB".
 */
public class ERXUnitAwareDecimalFormat extends DecimalFormat {
	private static final long serialVersionUID = 1L;

	public static final String BYTE = "byte";

	private static final String[] _byteUnits = { "bytes", "KB", "MB", "GB", "TB", "PB" };

	private final String _unitType;

	/** A format for the given unit type ("byte" scales by 1024; any other unit is only appended). */
	public ERXUnitAwareDecimalFormat(String unitType) {
		super("#,##0.#");
		_unitType = unitType;
	}

	@Override
	public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
		if (BYTE.equals(_unitType)) {
			int unit = 0;
			double value = number;
			while (Math.abs(value) >= 1024 && unit < _byteUnits.length - 1) {
				value /= 1024;
				unit++;
			}
			super.format(value, result, fieldPosition);
			return result.append(' ').append(unit == 0 && Math.abs(number) == 1 ? "byte" : _byteUnits[unit]);
		}
		super.format(number, result, fieldPosition);
		return _unitType == null ? result : result.append(' ').append(_unitType);
	}

	@Override
	public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
		return format((double) number, result, fieldPosition);
	}
}
