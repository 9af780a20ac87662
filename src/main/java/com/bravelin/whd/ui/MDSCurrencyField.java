/*
 * Edits a BigDecimal through a text field while showing the currency symbol outside it. Each
 * render pulls the value and formatter bindings and works out from the formatter's pattern the
 * symbol and whether it precedes the number; numberFormatter derives a formatter without the
 * symbol for the field itself. After the template takes the submitted text into value, the new
 * value is pushed back to the value binding.
 */
package com.bravelin.whd.ui;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCurrencyFormatter;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class MDSCurrencyField extends WOComponent
{
    private static Logger _logger = LoggerUtils.getLogger(MDSCurrencyField.class);

    private String FORMATTER_KEY = "formatter";
	
	private String VALUE_KEY = "value";

    public MDSCurrencyField(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings()
    {
    	return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	// Caches are dropped so a changed formatter binding takes effect; initializeValues must
    	// run before super so the symbol getters are ready while the template renders.
    	formatter = null;
    	numberFormatter = null;
    	value = (BigDecimal)valueForBinding(VALUE_KEY);
    	_logger.debug("value = " + value);
    	initializeValues();
 		super.appendToResponse(aResponse,aContext);
    }
	
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
	{
    	super.takeValuesFromRequest(aRequest,aContext);
    	_logger.debug("value = " + this.value);
    	// super lets the template write this.value first, so the parent receives the submitted
    	// amount.
    	setValueForBinding(value, VALUE_KEY);
	}

	public String currencySymbolPre()
	{
		return (isSymbolFirst) ? currencySymbol : "";
	}

	public String currencySymbolPost()
	{
		// A trailing symbol gets a leading space, e.g. "kr" renders as " kr" after the field.
		return (isSymbolFirst) ? "" : " " + currencySymbol;
	}

	private String currencySymbol() { return currencySymbol; }
	
	private Format formatter = null;
	
	
	public Format formatter() {
		if (formatter == null) {
			formatter = (Format)valueForBinding(FORMATTER_KEY);
		}
		return formatter;
	}
	
	private Format currencyFormatter()
	{
		Format currencyFormatter = formatter();
		boolean putCurrencySymbolOutsideTextField = false;
		return currencyFormatter;
	}

	private Format numberFormatter = null;

	public Format numberFormatter()
	{
		// Starts from the bound formatter, swapped for stripSymbolsFormatter() when it is an
		// MDSCurrencyFormatter; an ICU DecimalFormat is instead rebuilt with its symbols from its
		// pattern minus ¤ and one space on each side, e.g. "¤ #,##0.00" becomes "#,##0.00".
		if (numberFormatter == null) {
			Format currencyFormatter = currencyFormatter();
			numberFormatter = currencyFormatter;
			if(currencyFormatter instanceof MDSCurrencyFormatter) {
				numberFormatter = ((MDSCurrencyFormatter)currencyFormatter).stripSymbolsFormatter();
			}

			if(currencyFormatter instanceof DecimalFormat) {
				DecimalFormat decimalFormatter = (DecimalFormat)currencyFormatter;
				_logger.debug("pattern before replacing symbol = " + decimalFormatter.toPattern());
				// Remove the currency sign (and adjacent spaces) from the pattern
				String pattern = decimalFormatter.toPattern().replaceAll(" ?\u00a4 ?", "");
				_logger.debug("pattern after replacing symbol = " + pattern);
				DecimalFormat newNumberFormatter = new DecimalFormat(pattern, decimalFormatter.getDecimalFormatSymbols());
				numberFormatter = newNumberFormatter;
			}
		}
		return numberFormatter;
	}

	public BigDecimal value;
	private String currencySymbol;
	private boolean isSymbolFirst;

	private void initializeValues() {
		currencySymbol = "";
		isSymbolFirst = true;
		Format formatter = currencyFormatter();
		// Wrapped formatters are unwrapped to their delegate; anything that is not a DecimalFormat
		// keeps the defaults of an empty symbol shown first.
		if (formatter instanceof MDSCurrencyFormatter) {
			formatter = ((MDSCurrencyFormatter)formatter).delegate();
		}
		if (formatter instanceof DecimalFormat) {
			DecimalFormatSymbols dfs = ((DecimalFormat)formatter).getDecimalFormatSymbols();
			currencySymbol = dfs.getCurrencySymbol();
			String pattern = ((DecimalFormat)formatter).toLocalizedPattern();
			// idx <= 0 counts both a leading sign (0) and no sign (-1) as symbol-first; "#,##0.00
			// ¤" has the sign at 9, so the symbol goes after.
			int idx = pattern.indexOf(0x00a4);
			isSymbolFirst = (idx <= 0);
		}

	}
	
	public static void main(String[] args) throws ParseException
	{
	
		// Parses "$0.15" with the default locale's currency format and prints the number; a locale
		// whose format rejects that text makes parse throw ParseException.
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
		String strValue = "$0.15";
		Number value = currencyFormat.parse(strValue);
		System.out.println("value = " + value);
	}
}
