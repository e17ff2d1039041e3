package unnamed;

import java.util.Calendar;
import java.util.Date;

/** Local time texts. */
public final class TimeFormat {

	private TimeFormat() {
	}

	private static Calendar cal(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(ms));
		return c;
	}

	private static String two(int i) {
		return i < 10 ? "0" + i : String.valueOf(i);
	}

	/** "HH:mm", or "h:mm AM" when the CLOCK setting is 1 (12-hour). */
	public static String formatTime(long ms) {
		Calendar c = cal(ms);
		String m = two(c.get(Calendar.MINUTE));
		if (!"1".equals(Preferences.get("CLOCK"))) return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + m;
		int h = c.get(Calendar.HOUR);
		return (h == 0 ? 12 : h) + ":" + m + (c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
	}

	/** "yyyy-MM-dd HH:mm". */
	public static String formatDateTime(long ms) {
		return formatDateTime(ms, true, true, true);
	}

	/** True when both times fall on the same local day. */
	public static boolean isSameDay(long t1, long t2) {
		Calendar a = cal(t1), b = cal(t2);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
				&& a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
	}

	/** "MM-dd", or "yyyy-MM-dd" with the year. */
	public static String formatDate(long ms, boolean withYear) {
		return formatDateTime(ms, withYear, true, false);
	}

	public static String formatDateTime(long ms, boolean withYear, boolean withDate, boolean withTime) {
		Calendar c = cal(ms);
		StringBuffer sb = new StringBuffer();
		if (withDate) {
			if (withYear) sb.append(c.get(Calendar.YEAR)).append('-');
			sb.append(two(c.get(Calendar.MONTH) + 1)).append('-').append(two(c.get(Calendar.DAY_OF_MONTH)));
		}
		if (withTime) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(formatTime(ms));
		}
		return sb.toString();
	}

	/** How long ago ms was: minutes, hours, or the date. */
	public static String formatTimeAgo(long ms) {
		long d = (System.currentTimeMillis() - ms) / 60000;
		if (d < 1) return Strings.translate("Just now");
		if (d < 60) return d + " " + Strings.translate("min ago");
		if (d < 24 * 60) return d / 60 + " " + Strings.translate("hours ago");
		return formatDateTime(ms, true, true, true);
	}
}
