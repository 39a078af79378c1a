package com.prirotia.recruiter.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GKUtils {

	/**
	 * A time of today shows as "HH:mm", an earlier one as "yyyy-MM-dd".
	 */
	public static String getFormatDate(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * An 11-digit mobile number that starts with 1.
	 */
	public static boolean isValidPhoneNumberFormat(String phoneNum) {
		return phoneNum != null && phoneNum.matches("1\\d{10}");
	}
}
