/*
 * All the work happens in the constructor, which computes and stores the three Iranian fields
 * once; getIranianDate only joins them, so an instance is fixed to one date.
 */
package ir.pellavo.util;

/**
 * Converts a Gregorian date to the Iranian (Solar Hijri) calendar, which is what the chat and
 * profile dates show. The day count is taken from a fixed Gregorian origin and then split into
 * the Iranian 33-year cycles, 4-year groups and years; the first six months have 31 days, the
 * next five 30, and Esfand 29 or 30.
 */
public class CalendarTool {

    /**
     * Days of a common year before each month, January first, indexed by month - 1, so a month
     * outside 1 to 12 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final int iranianYear;
    private final int iranianMonth;
    private final int iranianDay;

    /**
     * month is 1 to 12 and day 1 to 31, as in the yyyy-MM-dd text the callers cut up.
     */
    public CalendarTool(int year, int month, int day) {
        // Leap days are counted up to the end of February, so a year's own 29 February counts
        // only from March on.
        int leapYear = month > 2 ? year + 1 : year;
        // Example, 20 March 2024: leapYear is 2025 and days comes to 1094997, which is 90 blocks
        // of 12053 with 10227 left (year 1375), then 7 blocks of 1461 with 0 left (year 1403), and
        // day 0 is 1/1.
        long days = 355666 + 365L * year + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + day + DAYS_BEFORE_MONTH[month - 1];
        int y = -1595 + 33 * (int) (days / 12053);
        days %= 12053;
        y += 4 * (int) (days / 1461);
        days %= 1461;
        // Within a 1461-day block the first year has 366 days, so only days past 365 move on into
        // later years of 365 each; day 366 becomes day 0 of the second year.
        if (days > 365) {
            y += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        iranianYear = y;
        // The first 186 days form six months of 31; day 365 of a 366-day year lands on month 12,
        // day 30.
        if (days < 186) {
            iranianMonth = 1 + (int) (days / 31);
            iranianDay = 1 + (int) (days % 31);
        } else {
            iranianMonth = 7 + (int) ((days - 186) / 30);
            iranianDay = 1 + (int) ((days - 186) % 30);
        }
    }

    /**
     * year/month/day, for example "1403/1/1" for 20 March 2024.
     */
    public String getIranianDate() {
        return iranianYear + "/" + iranianMonth + "/" + iranianDay;
    }
}
