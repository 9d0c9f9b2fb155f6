package ir.pellavo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FontUtilsTest {

    @Test
    public void coinCountShowsInPersianDigits() {
        // The counters pass the coin count as an int, sometimes converted twice, and labels
        // with the number inside the text.
        assertEquals("۱۲۵۰", FontUtils.toPersianNumber(1250));
        assertEquals("۱۲۵۰", FontUtils.toPersianNumber(FontUtils.toPersianNumber(1250)));
        assertEquals("۳ x ۹۰۷۸ = ", FontUtils.toPersianNumber("3 x 9078 = "));
    }
}
