// Stand-in for the vendor framework's StringUtil: string helpers used across the platform.
package com.quaralia.core.utils.string;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringUtil {
    /** Null, or a value whose text is empty or only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : join(Arrays.asList(items), separator);
    }

    /** The items as a SQL list of quoted literals: 'a','b' (quotes inside doubled). */
    public static String joinSql(Collection<?> items) {
        if (items == null) {
            return "";
        }
        return items.stream().map(o -> "'" + String.valueOf(o).replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }

    public static String joinSql(Object[] items) {
        return items == null ? "" : joinSql(Arrays.asList(items));
    }

    /** Removes every trailing occurrence of end. */
    public static String trimEnd(String s, String end) {
        if (s == null || end == null || end.isEmpty()) {
            return s;
        }
        while (s.endsWith(end)) {
            s = s.substring(0, s.length() - end.length());
        }
        return s;
    }

    /** Chinese characters become their lower-case pinyin without tones; other characters stay. */
    public static String chineseToPinyin(String s) {
        if (s == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            String[] py = null;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            }
            catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            sb.append(py == null || py.length == 0 ? String.valueOf(c) : py[0]);
        }
        return sb.toString();
    }
}
