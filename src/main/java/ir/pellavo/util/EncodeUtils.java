/*
 * Turns coin amounts and usage counts into a Base64 string that mixes them with the user's email,
 * and maps decimal numbers to and from a digit-substitution form. encodeNumber replaces each digit
 * with its entry in mappedNumbers, joined by "#", and decodeNumber reverses that through
 * findNumberInMap. The getEncoded methods put the email's odd-index chars, then the sign and
 * encoded amount, then its even-index chars, separated by spaces. The rate methods also put the
 * encoded usage count in front, and all of them pass the text to Base64.encode.
 */
package ir.pellavo.util;

import android.text.TextUtils;

public class EncodeUtils {
	/**
	 * This must not occur inside any mappedNumbers entry, since decodeNumber splits on it.
	 */
	private static final String SEPARATOR_CHAR = "#";

	// Digit substitution table: index is the digit, value is its encoded form
	private static String[] mappedNumbers = { "DIGIT_0_PLACEHOLDER", "DIGIT_1_PLACEHOLDER", "DIGIT_2_PLACEHOLDER",
			"DIGIT_3_PLACEHOLDER", "DIGIT_4_PLACEHOLDER", "DIGIT_5_PLACEHOLDER", "DIGIT_6_PLACEHOLDER",
			"DIGIT_7_PLACEHOLDER", "DIGIT_8_PLACEHOLDER", "DIGIT_9_PLACEHOLDER" };

	public static String getZero() {
		return mappedNumbers[0];
	}

	public static String getEncodedCoin(String email, int coinToAdd) throws Exception {
		// Zero takes "-". Example: email "abcd" and coinToAdd -25 give "bd -" + encodeNumber(25) +
		// " ac" before Base64.
		String operation = coinToAdd > 0 ? "+" : "-";
		// Math.abs(Integer.MIN_VALUE) stays negative, and encodeNumber then encodes it as 0.
		coinToAdd = Math.abs(coinToAdd);
		return Base64.encode(getOddChars(email) + " " + operation + encodeNumber(coinToAdd) + " " + getEvenChars(email));
	}

	public static String getEncodedCoin(String email, String encodedCoinToAdd, boolean isNegative) throws Exception {
		String operation = isNegative ? "+" : "-";
		return Base64.encode(getOddChars(email) + " " + operation + encodedCoinToAdd + " " + getEvenChars(email));
	}

	public static String getEncodedRate(String email, int usageCount, int coinToAdd) throws Exception {
		String operation = coinToAdd > 0 ? "+" : "-";
		// There is no Math.abs here, so a negative coinToAdd is encoded as 0 behind the "-" sign.
		return Base64
				.encode(encodeNumber(usageCount) + " " + getOddChars(email) + " " + operation + encodeNumber(coinToAdd) + " " + getEvenChars(email));
	}

	public static String getEncodedRate(String email, int usageCount, String previousEncodedRate, boolean isNegative) throws Exception {
		String operation = isNegative ? "+" : "-";
		return Base64.encode(encodeNumber(usageCount) + " " + getOddChars(email) + " " + operation + previousEncodedRate + " " + getEvenChars(email));
	}

	public static String encodeNumber(int num) {
		// Clamping keeps "-" out of numString, where Integer.valueOf("-") would throw.
		num = num < 0 ? 0 : num;
		String numString = String.valueOf(num);
		StringBuilder encodedNum = new StringBuilder();
		for (int i = 0; i < numString.length(); i++) {
			int digit = Integer.valueOf(numString.substring(i, i + 1));
			encodedNum.append(mappedNumbers[digit]);
			encodedNum.append(SEPARATOR_CHAR);

		}
		// Drops the trailing "#"; numString always has at least one digit, so there is always one
		// to drop. For example, 305 gives the entries for 3, 0 and 5 joined by "#".
		encodedNum.deleteCharAt(encodedNum.length() - 1);
		return encodedNum.toString();
	}

	public static int decodeNumber(String encodedNum) {
		// Null and "" both decode to 0.
		if (TextUtils.isEmpty(encodedNum))
			return 0;

		// A single digit encodes without "#", so it skips the split and goes straight to the
		// lookup.
		if (encodedNum.contains(SEPARATOR_CHAR)) {
			String separatedNumbers[] = encodedNum.split(SEPARATOR_CHAR);
			StringBuilder decodedNumber = new StringBuilder();
			for (String numString : separatedNumbers) {
				int number = findNumberInMap(numString);
				decodedNumber.append(String.valueOf(number));
			}
			// Pieces that match no entry count as 0, and a value above Integer.MAX_VALUE makes
			// Integer.valueOf throw NumberFormatException.
			return Integer.valueOf(decodedNumber.toString());
		} else {
			return findNumberInMap(encodedNum);
		}
	}

	/**
	 * Linear search over the table; the entries must be distinct for the first match to be the
	 * right digit.
	 */
	private static int findNumberInMap(String text) {
		for (int i = 0; i < mappedNumbers.length; i++) {
			if (text.equals(mappedNumbers[i])) {
				return i;

			}
		}
		Logger.d( "cant find string in map !!!! , String  is : " + text);
		return 0;
	}

	/**
	 * Takes indices 0, 2, 4 and so on, so "abcde" gives "ace"; a null email throws
	 * NullPointerException.
	 */
	private static String getEvenChars(String email) {
		StringBuilder evenText = new StringBuilder();
		for (int i = 0; i < email.length(); i += 2) {
			evenText.append(email.charAt(i));
		}

		return evenText.toString();
	}

	/**
	 * Takes indices 1, 3, 5 and so on, so "abcde" gives "bd", and a one-char email gives "".
	 */
	private static String getOddChars(String email) {
		StringBuilder oddText = new StringBuilder();
		for (int index = 1; index < email.length(); index += 2) {
			oddText.append(email.charAt(index));
		}
		return oddText.toString();
	}
}
