/*
 * Shifts a Calendar back by a named period: one week, one month, three months or one year. Null,
 * empty or unknown names leave it unchanged, and the passed instance is mutated and returned.
 */
package org.cyberix.softwlc.executor.misc;

import com.google.common.base.Strings;

import java.util.Calendar;

public enum Period {
	WEEK(Calendar.WEEK_OF_MONTH, -1),
	MONTH(Calendar.MONTH, -1),
	QUARTER(Calendar.MONTH, -3),
	YEAR(Calendar.YEAR, -1);

	private final int calendar;
	private final int diff;

	Period(int calendar, int diff) {
		this.calendar = calendar;
		this.diff = diff;
	}

	public static Calendar getDiffForName(Calendar calendar, String name) {
		if (Strings.isNullOrEmpty(name)) {
			return calendar;
		}

		for (Period period : Period.values()) {
			if (period.name().equals(name)) {
				calendar.add(period.calendar, period.diff);
				return calendar;
			}
		}

		return calendar;
	}

}
