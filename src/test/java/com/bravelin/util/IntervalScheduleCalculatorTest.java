package com.bravelin.util;

import com.bravelin.junit.ProgramRun;
import com.brimemex.foundation.NSTimestamp;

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
	 * Its never-triggered schedule is due.
	 */
	@Test public void testMain() throws Exception {
		String out = ProgramRun.capturingOut(() -> IntervalScheduleCalculator.main(new String[0]));
		List<String> triggers = out.lines().filter(l -> l.startsWith("Next trigger date: ")).toList();
		Assert.assertEquals(out, 10, triggers.size());
		// The schedule that never triggered is due; the one last triggered 60 days ahead is not.
		Assert.assertEquals(out, List.of("isTriggerDue? true", "isTriggerDue? false"), out.lines().filter(l -> l.startsWith("isTriggerDue? ")).toList());
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mma", Locale.US);
		Calendar previous = null;
		for (String line : triggers) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(line.substring("Next trigger date: ".length())));
			Assert.assertEquals(line, Calendar.SUNDAY, cal.get(Calendar.DAY_OF_WEEK));
			Assert.assertTrue(line, cal.get(Calendar.DAY_OF_MONTH) <= 7);
			Assert.assertEquals(line, 17 * 60 + 35, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
			if (previous != null) {
				int months = (cal.get(Calendar.YEAR) - previous.get(Calendar.YEAR)) * 12 + cal.get(Calendar.MONTH) - previous.get(Calendar.MONTH);
				Assert.assertEquals(line, 2, months);
			}
			previous = cal;
		}
	}

	/** The trigger after lastTrigger ("yyyy-MM-dd HH:mm", default zone) of a monthly schedule on daysOfMonth at 17:35. */
	private static String nextMonthlyTrigger(String daysOfMonth, String lastTrigger) throws Exception {
		IntervalScheduleCalculator.IntervalSelectionTest selection = new IntervalScheduleCalculator.IntervalSelectionTest();
		selection.setFrequency(1);
		selection.setMinuteOfDay(17 * 60 + 35);
		selection.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_MONTHLY);
		selection.setDaysOfMonth(daysOfMonth);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		NSTimestamp last = new NSTimestamp(format.parse(lastTrigger).getTime());
		return format.format(new IntervalScheduleCalculator(selection, last, SystemDefaultTimeZoneProvider.getDefaultInstance()).nextTriggerDate());
	}

	/**
	 * Monthly on given days (entries are the day minus 1): the next day's own entry is kept, and a
	 * day the month lacks falls on its last day.
	 */
	@Test public void testMonthlyDaysOfMonth() throws Exception {
		// The 1st and the 2nd: the run on the 2nd follows the one on the 1st.
		Assert.assertEquals("2026-01-02 17:35", nextMonthlyTrigger("0;1", "2026-01-01 17:35"));
		Assert.assertEquals("2026-01-15 17:35", nextMonthlyTrigger("0;14", "2026-01-01 17:35"));
		Assert.assertEquals("2026-02-01 17:35", nextMonthlyTrigger("0;14", "2026-01-15 17:35"));
		// The 31st, and the 30th, in February.
		Assert.assertEquals("2026-02-28 17:35", nextMonthlyTrigger("30", "2026-01-31 17:35"));
		Assert.assertEquals("2026-03-31 17:35", nextMonthlyTrigger("30", "2026-02-28 17:35"));
		Assert.assertEquals("2026-02-28 17:35", nextMonthlyTrigger("29", "2026-01-30 17:35"));
	}
}
