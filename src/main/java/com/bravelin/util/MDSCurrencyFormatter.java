package com.bravelin.util;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

/**
 * Currency formatter delegating to an ICU NumberFormat, with some advanced handling
 * of the currency symbol and non-breaking spaces.
 * 
 * When parsing, spaces are normalized to non-breaking spaces and the currency symbol
 * is put where the delegate's pattern expects it, so that values entered with or
 * without the symbol are accepted.
 */
public class MDSCurrencyFormatter extends Format
{
	private Format delegate;
  private boolean isCurrencySymbolFirst;
  private String currencySymbol;
  private boolean isSpaceRequired;
  private boolean isSymbolStrippingFormatter = false;
  private MDSCurrencyFormatter symbolFormatter = null;
  
  private boolean isUSDollarFormatter = false;
  private boolean isJapaneseYenFormatter = false;
  private static DecimalFormat usDollarFormat = null;
  
	private static final Logger _logger = LoggerUtils.getLogger(MDSCurrencyFormatter.class);
  private String creationStackTrace = null;

	
  /**
	 * Creates a new currency formatter delegating to the given number format.
	 * 
	 * @param delegate the ICU number format to delegate to
   */
	public MDSCurrencyFormatter(NumberFormat delegate)
	{
    this(delegate, null);
  }

  /**
	 * Creates a new currency formatter delegating to the given number format. If a symbol
	 * formatter is given, the currency symbol is stripped from the delegate's pattern and
	 * parsing is done by the symbol formatter.
	 * 
	 * @param delegate the ICU number format to delegate to
	 * @param symbolFormatter formatter that handles the currency symbol, or null
	 */
	private MDSCurrencyFormatter(NumberFormat delegate, MDSCurrencyFormatter symbolFormatter)
	{
    this.delegate = delegate;
		
		if (this.delegate instanceof DecimalFormat) {
			DecimalFormatSymbols dfs = ((DecimalFormat)this.delegate).getDecimalFormatSymbols();
			DecimalFormat df = (DecimalFormat)this.delegate;
			ULocale locale = df.getLocale(ULocale.VALID_LOCALE);
			
			// Detect US dollar and Japanese yen locales, which get special formatting.
			if (locale != null && locale.getName() != null) {
				if (locale.getName().startsWith("en_US")) {
					isUSDollarFormatter = true;
				} else if (locale.getCountry().equals("JP")) {
					isJapaneseYenFormatter = true;
				}
			}

	    currencySymbol = dfs.getCurrencySymbol();
	    isSpaceRequired = false;
	    String pattern = ((DecimalFormat)this.delegate).toLocalizedPattern();
	    int idx = pattern.indexOf('\u00A4');
	    
	    // Note: Using locale-local pattern characters
	    isCurrencySymbolFirst = idx <= 0;
	
	    if (pattern.length() > 1) {
	      if (isCurrencySymbolFirst) {
	        if (Character.isSpaceChar(pattern.charAt(1)))
	          isSpaceRequired = true;
	      }
	      else
	        if (Character.isSpaceChar(pattern.charAt(idx - 1)))
	          isSpaceRequired = true;
	    }
	    
	    if (symbolFormatter != null) {
	    	DecimalFormat decimalFormatter = (DecimalFormat)this.delegate;
	
	    	String strippedSymbolPattern = decimalFormatter.toPattern();
	    	strippedSymbolPattern = strippedSymbolPattern.replaceAll("[ \\u00A0]?\\u00A4[ \\u00A0]?", ""); //(currency sign)
	
	    	DecimalFormat newNumberFormatter = new DecimalFormat(strippedSymbolPattern, decimalFormatter.getDecimalFormatSymbols());
	
	    	this.delegate = newNumberFormatter;
	      this.symbolFormatter = symbolFormatter;
	      this.isSymbolStrippingFormatter = true;
	    }
	    
	    if (isJapaneseYenFormatter) {
    		if (this.delegate instanceof DecimalFormat) {
    			// Yen amounts are formatted without fraction digits.
    			df = (DecimalFormat)this.delegate;
  				df.setMaximumFractionDigits(0);
    		}
	    }
		}
	}

  public MDSCurrencyFormatter stripSymbolsFormatter()
  {
    return isSymbolStrippingFormatter ? this : 
           (_stripSymbolsFormatter != null ? _stripSymbolsFormatter : (_stripSymbolsFormatter = new MDSCurrencyFormatter((NumberFormat) delegate, this)));
  }
  private MDSCurrencyFormatter _stripSymbolsFormatter;

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		StringBuffer value;
		
		if (isUSDollarFormatter) {
			// US dollars: remove all spaces from the pattern and use grouping.
			DecimalFormat df = (DecimalFormat)delegate;
			String pattern = df.toLocalizedPattern();
			pattern = pattern.replaceAll("[\\u00a0 ]", "");
			df.setGroupingUsed(true);
			DecimalFormat usDollarFormat = new DecimalFormat(pattern, df.getDecimalFormatSymbols());
			value = usDollarFormat.format(obj, toAppendTo, pos);
		} else {
			// Japanese yen are not displayed with any fraction
			if (isJapaneseYenFormatter) {
	    		if (delegate instanceof DecimalFormat)
	    		{
	    			((DecimalFormat)delegate).setMaximumFractionDigits(0);
	    		}
			}
			value = delegate.format(obj, toAppendTo, pos);
		}

		return value;
	}
  
  public Format delegate() {
    return delegate;
  }
  
  public Object parseObject( String text, ParsePosition pos )
  {
    Object object = text;
    
    if( text != null ) {
      text = text.replace('\u00A0', ' ');
      text = text.replace(currencySymbol, "").trim();
      text = text.replace(' ', '\u00A0');
      
      if( isCurrencySymbolFirst ) {
				text = currencySymbol + (isSpaceRequired ? "\u00A0" : "") + text;
      }
      else {
        text += (isSpaceRequired ? "\u00A0" : "")+ currencySymbol;
      }
      
      if( symbolFormatter != null ) {
        object = symbolFormatter.parseObject(text, pos);
      }
      else {
        object =  delegate.parseObject(text, pos);
      }
    }
    
    return object;
  }
  
  public static void main(String[] args) {
  	runTests();
  }
  
  public static void runTests() {
    runTests((DecimalFormat)NumberFormat.getCurrencyInstance(ULocale.getDefault()));
  }
  
  public static void runTests(DecimalFormat currencyFormat) {
    System.out.println("Default locale: " + ULocale.getDefault() );
    String pattern = currencyFormat.toLocalizedPattern();
    System.out.println("Currency format pattern: " + pattern + " -- " + MDSUtils.stringAsBytesListString(pattern));
    String[] testValues = {"$ 123", "1234.23", "$1234.23", "1234.23", "123", " 123", "123 ", "$\u00A01234.23", "$\u00A01,234.23", "$\u00A01,234"};
    
    for (int i = 0; i < testValues.length; i++)
      try {
        System.out.println("Result of parsing " + testValues[i] + " -- " +  MDSUtils.stringAsBytesListString(testValues[i]) + ":");
        System.out.println(currencyFormat.parse(testValues[i]));
      } catch (ParseException e) {
        System.out.println("ERROR: " + e);
      }

    	MDSCurrencyFormatter f = new MDSCurrencyFormatter(NumberFormat.getCurrencyInstance(ULocale.JAPAN));
    	System.out.println("Formatting of " + "123.23" + " = " + f.format(new Float(123.23)));

  }
}
