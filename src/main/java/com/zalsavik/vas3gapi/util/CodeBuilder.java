/*
 * Builds a fixed digit string by joining the decimal forms of integers that small helpers compute
 * from hard-coded inputs. Nothing depends on state or arguments, so every call returns the same
 * string.
 */
package com.zalsavik.vas3gapi.util;

public class CodeBuilder {
    /**
     * Subtracts 15, rounds toward zero to an even number, then adds 1; e.g. 20 gives 5 → 2 → 4 →
     * 5, and 21 gives 6 → 3 → 6 → 7.
     */
    private static int calcSegment(int value) {
        int result = (value + (-15));
        int result1 = result / 2;
        int result2 = result1 + result1;
        return result2 + 1;
    }

    public static String buildCode() {
        String prefix = "";
        String part1 = "" + calcSegment(54);
        String part2 = calcOffset(3800) + "";
        String part3 = calcPadding(8) + "";
        String part4 = calcPadding(8) + "";
        String part5 = calcScaled(15) + "";

        // Parts are joined with no separators, so changing any helper changes both the digits and
        // the length of the result.
        String result1 = prefix;
        result1 += part1;
        result1 += part2;
        result1 += part3;
        result1 += part4;
        result1 += part5;
        int sub1 = calcSegment(54) - 4;
        result1 += sub1 + "";
        int offsetPart = calcOffset(3800) + 1;
        String offsetStr = offsetPart + "";
        result1 += offsetStr;
        int lastPart = calcSegment(54);
        String lastPartStr = lastPart + "";
        result1 += lastPartStr;

        return result1;
    }

    /**
     * Adds 30 (15 + 7 + 5 + 2 + 1) to value.
     */
    private static int calcOffset(int value) {
        int base = 15;
        int offset = 7 + base;
        int next = offset + 5;
        int next2 = next + 2;
        int next3 = next2 + 1;
        return value + next3;
    }

    /**
     * Integer division drops halves: 4 gives 6 → 3 → 19, and 5 also gives 7 → 3 → 19.
     */
    private static int calcPadding(int value) {
        int base = value + 2;
        int scaled = base / 2;
        int result = scaled * 6 + 1;
        return result;
    }

    /**
     * √16 · 2² is 16, so this is (value + 15) · 10101 · 16 in double, cast to int and divided by
     * 16; e.g. 1 gives 161616.
     */
    private static int calcScaled(int value) {
        return (int)(Math.sqrt(16) * Math.pow(2, 2) * ((value + 15) * 10101)) / 16;
    }
}
