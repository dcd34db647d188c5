/*
 * Left-pads a string with a chosen character to a fixed length. It refuses a length that is not
 * positive or that is shorter than the input.
 */
package com.calnelor.magazine.utils;

/**
 * 数字字符串补位
 */
public class Num2Str {

    /**
     * 在s左侧补pad直到长度为len，例如("7", '0', 3)得到"007"。
     * len不大于0或s比len长时返回null。
     */
    public static String num2Str(String s, char pad, int len) {
        if (len <= 0 || s.length() > len) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Appends (len minus the current length) pad characters. For ("12", '0', 2) the loop runs
        // zero times and "12" comes back unchanged.
        for (int i = s.length(); i < len; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }
}
