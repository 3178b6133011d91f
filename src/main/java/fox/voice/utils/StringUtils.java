/*
 * Formats sizes, durations and elapsed times for display, and tests strings for blankness. The
 * duration formatters split a millisecond or second count with integer division and modulo.
 * formatElapsedTime measures the gap from now and names it in the largest unit it exceeds, using
 * the second-based constants below and the app's string resources.
 */
package fox.voice.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import fox.voice.audiorecorder.R;

@SuppressLint("DefaultLocale")
public class StringUtils
{
	/**
	 * All offsets are in seconds, with a 365-day year and a 30-day month.
	 */
	private static final long YEAR_OFFSET = 365l * 24l * 60l * 60l;
	private static final long MONTH_OFFSET = 30l * 24l * 60l * 60l;
	private static final long WEEK_OFFSET = 7l * 24l * 60l * 60l;
	private static final long DAY_OFFSET = 24l * 60l * 60l;
	private static final long HOUR_OFFSET = 60l * 60l;
	private static final long MINUTE_OFFSET = 60l;

	public static String formatFileSizeInKilo(long fileSize)
	{
		// Divides bytes by 1024 and formats with one decimal and grouping: 1536 gives 1.5KB and
		// 2097152 gives 2,048.0KB. Separators follow the default locale.
		return String.format("%,.1fKB", fileSize / 1024f);
	}

	public static String formatMSToTime(long ms)
	{
		return formatMSToTime(ms, true);
	}

	// return 00:00:00.0
	public static String formatMSToTime(long ms, boolean showPrecision)
	{
		// get the precision
		long nPrecision = ms / 100 % 10;

		// transform to second
		long nTSecond = ms / 1000;
		// Tenths are truncated, not rounded. For example, 3723456 ms gives precision 4 and 3723
		// seconds, which splits into 3 s, 2 min and 1 h, so the result is 01:02:03.4.
		long nSecond = nTSecond % 60;
		long nMinute = (nTSecond / 60) % 60;
		// Hours are not wrapped into days, so 25 hours shows as 25:00:00.0.
		long nHour = (nTSecond / 60) / 60;

		return showPrecision ? String.format("%02d:%02d:%02d.%d", nHour, nMinute, nSecond, nPrecision)
			: String.format("%02d:%02d:%02d", nHour, nMinute, nSecond);
	}

	/*
	 * transform ms to minute and second (mm:ss)
	 */
	public static String formatMSToMinuteAndSecond(int ms)
	{
		int nTSecond = ms / 1000;
		int nSecond = nTSecond % 60;
		// Minutes are not capped at 59, so 3725000 ms gives 62:05.
		int nMinute = nTSecond / 60;

		return String.format("%02d:%02d", nMinute, nSecond);
	}

	/*
	 * transform sec to minute and second (mm:ss)
	 */
	public static String formatSecToMinuteAndSecond(int sec)
	{
		int nTSecond = sec;
		int nSecond = nTSecond % 60;
		int nMinute = nTSecond / 60;

		return String.format("%02d:%02d", nMinute, nSecond);
	}

	public static String formatElapsedTime(long fileTime, Resources res)
	{
		// Elapsed time in whole seconds, truncated. A future fileTime gives a negative count that
		// falls through to the seconds branch.
		long lDiff = (System.currentTimeMillis() - fileTime) / 1000;
		// Each test is strictly greater, so exactly 60 seconds still reads as 60 seconds, while 90
		// seconds reads as 1 minute.
		if (lDiff > YEAR_OFFSET)
		{
			return lDiff / YEAR_OFFSET + " " + res.getString(R.string.earlier_year);
		} else if (lDiff > MONTH_OFFSET)
		{
			return lDiff / MONTH_OFFSET + " " + res.getString(R.string.earlier_month);
		} else if (lDiff > WEEK_OFFSET)
		{
			return lDiff / WEEK_OFFSET + " " + res.getString(R.string.earlier_week);
		} else if (lDiff > DAY_OFFSET)
		{
			return lDiff / DAY_OFFSET + " " + res.getString(R.string.earlier_day);
		} else if (lDiff > HOUR_OFFSET)
		{
			return lDiff / HOUR_OFFSET + " " + res.getString(R.string.earlier_hour);
		} else if (lDiff > MINUTE_OFFSET)
		{
			return lDiff / MINUTE_OFFSET + " " + res.getString(R.string.earlier_minute);
		} else
		{
			return lDiff + " " + res.getString(R.string.earlier_second);
		}
	}

	/**
	 * Check if string is null or blank
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, since trim removes leading and trailing
		// characters up to U+0020.
		return null == str || "".equals(str.trim());
	}
}
