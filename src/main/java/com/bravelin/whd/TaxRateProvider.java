/*
 * Read-only view of a tax rate: applicability flags, rate, name and handler, plus two travel-labor
 * constants valued 1 and 2.
 */
package com.bravelin.whd;

import java.math.BigDecimal;

public interface TaxRateProvider {
	public static final Integer EXCLUDE_TRAVEL_LABOR = new Integer(1);
	public static final Integer INCLUDE_TRAVEL_LABOR = new Integer(2);

	public Number applyToLabor();

	public Number applyToParts();

	public Number applyToShipping();

	public BigDecimal rate();

	public String name();

	public TaxRateHandler handler();
}
