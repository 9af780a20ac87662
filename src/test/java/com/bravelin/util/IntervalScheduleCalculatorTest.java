/*
 * Runs the calculator's self-test in this JVM, keeps only the lines announcing trigger dates, and
 * checks each parsed date against the schedule the self-test sets up.
 */
package com.bravelin.util;

import com.bravelin.junit.ProgramRun;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class IntervalScheduleCalculatorTest {

	/**
	 * The self-test schedules "every 2 months, first Sunday, 17:35" and prints 10 chained
	 * triggers: each is a first Sunday at 17:35, two months after the one before.
	 */
	@Test public void testMain() throws Exception {
		String out = ProgramRun.capturingOut(() -> IntervalScheduleCalculator.main(new String[0]));
		List<String> triggers = out.lines().filter(l -> l.startsWith("Next trigger date: ")).toList();
		Assert.assertEquals(out, 10, triggers.size());
		// Month/day/two-digit year with a 12-hour clock and AM/PM marker; an unreadable line
		// throws ParseException and fails the test.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mma", Locale.US);
		Calendar previous = null;
		for (String line : triggers) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(line.substring("Next trigger date: ".length())));
			Assert.assertEquals(line, Calendar.SUNDAY, cal.get(Calendar.DAY_OF_WEEK));
			// A first Sunday always falls on day 1 to 7.
			Assert.assertTrue(line, cal.get(Calendar.DAY_OF_MONTH) <= 7);
			// Minutes since midnight: 17 * 60 + 35 = 1055.
			Assert.assertEquals(line, 17 * 60 + 35, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
			if (previous != null) {
				// Counts across year ends: from November (MONTH 10) to January of the next year
				// (MONTH 0) gives 1 * 12 + 0 - 10 = 2.
				int months = (cal.get(Calendar.YEAR) - previous.get(Calendar.YEAR)) * 12 + cal.get(Calendar.MONTH) - previous.get(Calendar.MONTH);
				Assert.assertEquals(line, 2, months);
			}
			previous = cal;
		}
	}
}
