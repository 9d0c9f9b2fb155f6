/*
 * Only digits are mapped, one char at a time, so signs, separators and Persian text pass through
 * unchanged. Null text gives null, and the int form goes through String.valueOf, so -12 keeps its
 * minus sign.
 */
package ir.pellavo.util;

/**
 * Shows numbers in Persian digits: every Latin digit 0-9 in the text becomes the Persian digit
 * of the same value, and every other character stays as it is.
 */
public class FontUtils {

    private static final char PERSIAN_ZERO = '\u06F0';

    public static String toPersianNumber(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Persian digits run consecutively from PERSIAN_ZERO, so adding the digit's value
            // gives its counterpart: '7' becomes PERSIAN_ZERO + 7.
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) (PERSIAN_ZERO + (chars[i] - '0'));
        }
        return new String(chars);
    }

    public static String toPersianNumber(int number) {
        return toPersianNumber(String.valueOf(number));
    }
}
