/*
 * Walks the text one char at a time and keeps no state between calls. null and "" both give "".
 * "A-b_1" gives "Ab_1" because '-' is ASCII but is not a letter, a digit or '_'.
 */
package com.quaralia.dxp.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Turns a Chinese name into an identifier: each Chinese character becomes the first letter of its
 * pinyin, ASCII letters, digits and '_' stay, anything else is dropped. "用户 Name1" gives
 * "yhName1".
 */
public class ChineseToFirstLetterUtil
{
    public static String ChineseToFirstLetter(String text) {
        StringBuilder sb = new StringBuilder();
        if (text == null) {
            return "";
        }
        for (char c : text.toCharArray()) {
            // Every ASCII char is settled here; dropped ones such as spaces never reach pinyin4j.
            if (c < 128) {
                if (Character.isLetterOrDigit(c) || c == '_') {
                    sb.append(c);
                }
                continue;
            }
            // pinyin4j returns null for chars that are not Chinese, such as full-width
            // punctuation, so those are dropped. A char with several readings uses the first one
            // in the array.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                // Only the first char of the reading is kept, in the lower case pinyin4j gives by
                // default, while ASCII letters keep their own case.
                sb.append(pinyin[0].charAt(0));
            }
        }
        return sb.toString();
    }
}
