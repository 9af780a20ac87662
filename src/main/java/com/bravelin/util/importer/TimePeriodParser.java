/*
 * Parses text such as "3 business days" into an MDSTimePeriod. The text is a whole number,
 * whitespace, then a unit word that is matched by its prefix. Null input gives null, blank input
 * gives MDSTimePeriod.never(), and text matching neither the overall pattern nor a unit pattern
 * raises an ImporterException.
 */
package com.bravelin.util.importer;

import com.bravelin.util.MDSTimePeriod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TimePeriodParser extends ObjectParserImpl<MDSTimePeriod> {
	
    public static ObjectParser<MDSTimePeriod> instance = new TimePeriodParser();
    
	/**
	 * Group 1 is the digits and group 2 is everything after the whitespace, including trailing
	 * blanks. For example, "12 hours " gives 12 and "hours ". No sign is accepted, so negative
	 * amounts fail.
	 */
	private static final Pattern PATTERN = Pattern.compile("(?i)^\\s*?(\\d+)\\s+(.*)\\s*$");
	
    public MDSTimePeriod parse(String data) throws ImporterException {
    	
    	if (data == null)
    		return null;
    	
    	if (StringUtils.isBlank(data))
    		return MDSTimePeriod.never();
        
    	Matcher m = PATTERN.matcher(data);
    	if (m.matches()) {
    		Integer amount = new Integer(m.group(1));
    		String unitStr = m.group(2);
    		Integer unit = parseUnitFromStr(unitStr);
    		return new MDSTimePeriod(amount, unit);
    	}
    	else {
    		throw new ImporterException("Unable to parse time period from data: \"" + data + "\"");
    	}
    }
    
    /**
     * Each pattern checks only the start of the unit, so "mins", "minute" and "minutes" all match.
     * The "business" prefix is allowed only for minutes, hours and days, so "business week"
     * matches none and is rejected.
     */
    private static final Pattern MINUTES 	= Pattern.compile("(?i)^(business\\s+)?((min)|(minute)).*$"); 
    private static final Pattern HOURS 		= Pattern.compile("(?i)^(business\\s+)?((hr)|(hour)).*$");  
    private static final Pattern DAYS 		= Pattern.compile("(?i)^(business\\s+)?day.*$");      
    private static final Pattern WEEKS 		= Pattern.compile("(?i)^((wk)|(week)).*$"); 
    private static final Pattern MONTHS 	= Pattern.compile("(?i)^month.*$");      
    private static final Pattern YEARS 		= Pattern.compile("(?i)^((yr)|(year)).*$");    
    
    private Integer parseUnitFromStr(String unitStr) throws ImporterException {
    	
    	Integer unit;
  	
    	// The patterns are tried from minutes to years and the first match wins. The business
    	// prefix is accepted, but the returned unit does not record it.
    	if (MINUTES.matcher(unitStr).matches())
			unit = MDSTimePeriod.MINUTES;
    	else if (HOURS.matcher(unitStr).matches())
			unit = MDSTimePeriod.HOURS;
    	else if (DAYS.matcher(unitStr).matches())
			unit = MDSTimePeriod.DAYS;
    	else if (WEEKS.matcher(unitStr).matches())
			unit = MDSTimePeriod.WEEKS;
    	else if (MONTHS.matcher(unitStr).matches())
			unit = MDSTimePeriod.MONTHS;
    	else if (YEARS.matcher(unitStr).matches())
			unit = MDSTimePeriod.YEARS;
    	else 
    		throw new ImporterException("Unable to parse time period unit from string: \"" + unitStr + "\"");
    	
    	return unit;
    }
}
