/*
 * Checks CalendarTool's Gregorian-to-Iranian conversion around year starts and leap days. The
 * result comes back as year/month/day with no zero padding, so (2000, 1, 1) gives "1378/10/11"
 * rather than a padded form.
 */
package ir.pellavo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalendarToolTest {

    @Test
    public void gregorianDatesGiveTheirIranianDates() {
        // Nowruz 1403, the day before it, and the leap day that ends 1403.
        assertEquals("1403/1/1", new CalendarTool(2024, 3, 20).getIranianDate());
        assertEquals("1402/12/29", new CalendarTool(2024, 3, 19).getIranianDate());
        assertEquals("1403/12/30", new CalendarTool(2025, 3, 20).getIranianDate());
        // Within a year: the Gregorian leap day, and the start of the 30-day months (Mehr).
        assertEquals("1402/12/10", new CalendarTool(2024, 2, 29).getIranianDate());
        assertEquals("1403/7/1", new CalendarTool(2024, 9, 22).getIranianDate());
        assertEquals("1378/10/11", new CalendarTool(2000, 1, 1).getIranianDate());
    }
}
