/*
 * Static helpers for a data exchange layer: readable formatting of sizes, durations and counts,
 * reading files or streams into byte arrays, and quoting SQL identifiers for a target database.
 * The quoting methods all route through checkCase, which turns an identifier's letter case into a
 * code, and each database branch then picks which codes get wrapped in double quotes or backticks.
 * Already-quoted identifiers classify as -1 and are left alone, so calling a quoting method twice
 * does not double-quote. getColumnName quotes on a different basis: it matches the name against a
 * keyword list from configuration rather than looking at case.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.assembly.domain.ReturnValueLink;
import com.quaralia.core.utils.config.ConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DxpCommonUtil
{
    /**
     * These patterns are used with matches(), so each must cover the whole letters-only string,
     * not just part of it.
     */
    private static final Pattern UPPER_P = Pattern.compile("[A-Z]+");
    private static final Pattern LOWER_P = Pattern.compile("[a-z]+");
    private static final Pattern MIX_P = Pattern.compile("[A-Za-z]+");
    /**
     * Matches one or more backslashes; checkCase runs find() with it on the raw value.
     */
    private static final Pattern SPECIAL_SYMBOLS_P = Pattern.compile("[\\\\]+");

    public static final String MYSQL = "Mysql_Keywords";
    public static final String ORACLE = "Sqlserver_Keywords";
    public static final String SQLSERVER = "Oracle_Keywords";
    public static final String HIVE = "Hive_Keywords";
    public static final String MPP = "Mpp_Keywords";

    /**
     * Treats the input as kilobytes and scales by 1024: 500 gives 500.00KB, 2048 gives 2.00MB and
     * 1048576 gives 1.00GB, while negatives fall into the KB branch. String.format uses the
     * default locale, so the decimal separator may differ between machines.
     */
    public static String getLength(double length) {
        String result = "";
        if (length < 1024) {
            result = String.format("%.2f", length) + "KB";
        }
        else if (length < (1024 * 1024)) {
            double len = length / (1024);
            result = String.format("%.2f", len) + "MB";
        }
        else if (length >= (1024 * 1024)) {
            // GB is the largest unit, so 1073741824 prints as 1024.00GB.
            double len = length / (1024 * 1024);
            result = String.format("%.2f", len) + "GB";
        }
        else {
            // Reached only for NaN, since every comparison with NaN is false.
            result = "0KB";
        }
        return result;

    }

    /**
     * Treats time as seconds and uses the largest unit whose threshold is passed: 45 gives 45.00
     * with the seconds suffix, 90 gives 1.50 minutes, 7200 gives 2.00 hours and 172800 gives 2.00
     * days.
     */
    public static String getTime(long time) {
        String result = "";
        // Converted to double so that the divisions below keep their fractions.
        double consume = time;
        if (consume < 60) {
            result = String.format("%.2f", consume) + "秒";
        }
        else if (consume < 60 * 60) {
            result = String.format("%.2f", consume / (60)) + "分钟";
        }
        else if (consume < 60 * 60 * 24) {
            result = String.format("%.2f", consume / (60 * 60)) + "小时";
        }
        else if (consume >= 60 * 60 * 24) {
            // Days is the top unit, so 864000 seconds prints as 10.00 days.
            result = String.format("%.2f", consume / (60 * 60 * 24)) + "天";
        }
        else {
            result = "0秒";
        }
        return result;

    }

    /**
     * Counts below 10000, negatives included, come back as plain digits. Larger ones are divided
     * by 10^4, 10^6, 10^7 or 10^8 and get the matching unit suffix; for example, 123456 gives
     * 12.35 with the ten-thousand suffix, and the two top ranges use three decimals.
     */
    public static String getNumFormatter(long num) {
        String result = "";
        if (num >= 10000 && num <= 999999) {
            // The cast comes before the division so the fraction survives. Rounding can still show
            // 999999 as 100.00 in this unit instead of switching to the million unit.
            double len = (double) num / 10000;
            result = String.format("%.2f", len) + "万";
        }
        else if (num >= 1000000 && num <= 9999999) {
            double len = (double) num / 1000000;
            result = String.format("%.2f", len) + "百万";
        }
        else if (num >= 10000000 && num <= 99999999) {
            double len = (double) num / 10000000;
            result = String.format("%.3f", len) + "千万";
        }
        else if (num >= 100000000) {
            // This range has no upper bound, so 10^12 prints as 10000.000 with the hundred-million
            // suffix.
            double len = (double) num / 100000000;
            result = String.format("%.3f", len) + "亿";
        }
        else {
            result = String.valueOf(num);
        }
        return result;
    }

    /**
     * 将文件File转为byte[]
     * 
     * @param tradeFile
     * @return
     */
    public static byte[] File2byte(File tradeFile) {
        // Returns null instead of throwing when the file is missing or can't be read, so callers
        // must check for null.
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(tradeFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies the file in 1024-byte chunks. write uses n rather than the buffer length, so
            // the last partial chunk adds no stale bytes.
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
            // everything that was written.
            bos.close();
            buffer = bos.toByteArray();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 将输入流转为byte[]
     * 
     * @param input
     * @return
     */
    public static byte[] File2byte(InputStream input) {
        // Reads the stream to its end and then closes it, so the caller can't reuse the stream
        // afterwards; on an IOException it prints the trace and returns null.
        byte[] buffer = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = input.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            input.close();
            bos.close();
            buffer = bos.toByteArray();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 根据特定的数据库来初始化大小写 如果是一些特殊的词 则需要加“”
     * 
     * @param databaseType
     * @param value
     * @return
     */
    public static String changeStringMask(String databaseType, String value) {
        // The original value is the fallback. It is returned for blank input, for database types
        // with no case here, for codes a branch doesn't quote, and whenever an exception is
        // caught.
        String result = value;
        try {
            if (StringUtil.isNotBlank(value)) {// 字段
                // Example: for ORACLE, user_name has only lowercase letters, so it classifies as 2
                // and comes back as "user_name". For MYSQL the same name stays bare, because MYSQL
                // quotes only code 4, a backslash.
                int checkType = checkCase(value);
                // The case labels are upper-case, so the type is upper-cased before matching.
                switch (StringUtil.toUpperCase(databaseType)) {
                    case "ORACLE":
                        if (checkType == 2 || checkType == 3 || checkType == 4)
                            result = "\"" + value + "\"";
                        break;
                    case "MYSQL":
                        if (checkType == 4)
                            result = "`" + value + "`";
                        break;
                    case "DM":
                        if (checkType == 2 || checkType == 3 || checkType == 4)
                            result = "\"" + value + "\"";
                        break;
                    case "ZENITH":
                        if (checkType == 2 || checkType == 3 || checkType == 4)
                            result = "\"" + value + "\"";
                        break;
                    // POSTGRESQL and GAUSSDB200 quote uppercase (1) rather than lowercase (2), the
                    // reverse of ORACLE, DM and ZENITH.
                    case "POSTGRESQL":
                        if (checkType == 1 || checkType == 3 || checkType == 4)
                            result = "\"" + value + "\"";
                        break;
                    case "GAUSSDB200":
                        if (checkType == 1 || checkType == 3 || checkType == 4)
                            result = "\"" + value + "\"";
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 if the value is already wrapped in double quotes or backticks, 1 if all its
     * letters are uppercase, 2 if all are lowercase, 3 if they are mixed, and 0 if it has no
     * letters. Any backslash overrides the case code with 4. A null value throws
     * NullPointerException, which the public callers catch.
     */
    private static int checkCase(String value) {
        int result = 0;
        if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("`") && value.endsWith("`")))
            return -1;
        // Non-letters are stripped first, so USER_ID classifies by its letters alone as 1 and
        // UserId as 3.
        String value1 = value.replaceAll("[^A-Za-z]", "");
        Matcher m = UPPER_P.matcher(value1);
        Matcher m1 = LOWER_P.matcher(value1);
        Matcher m2 = MIX_P.matcher(value1);
        Matcher m3 = SPECIAL_SYMBOLS_P.matcher(value);
        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasMix = false;

        if (m.matches()) {
            hasUpper = true;
        }
        if (m1.matches()) {
            hasLower = true;
        }
        if (m2.matches()) {
            hasMix = true;
        }
        if (hasUpper == true && hasLower == false) {// 当前命名为大写
            result = 1;
        }
        else if (hasUpper == false && hasLower == true) {// 当前命名为小写
            result = 2;
        }
        else if (hasUpper == false && hasMix == true) {// 大小混合
            result = 3;
        }
        // Tested on the raw value, because value1 has already had its backslashes removed.
        if (m3.find()) {
            result = 4;
        }
        return result;
    }

    /**
     * 根据特定的数据库来初始化大小写 如果是一些特殊的词 则需要加“”
     * 
     * @param databaseType
     * @param columns
     * @return
     */
    public static List<ColumnLink> changeColumnsMask(String databaseType, List<ColumnLink> columns) {
        // Quotes each target field in place and returns the same list instance, so the caller's
        // ColumnLink objects are changed; null or empty lists come back as they are. A null target
        // field makes checkCase throw, which ends the loop and leaves the earlier entries already
        // quoted.
        try {
            if (null != columns && !columns.isEmpty()) {// 字段
                switch (StringUtil.toUpperCase(databaseType)) {
                    case "ORACLE":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                columnLink.setTargetField("\"" + columnLink.getTargetField() + "\"");
                        }
                        break;
                    case "MYSQL":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 4)
                                columnLink.setTargetField("`" + columnLink.getTargetField() + "`");
                        }
                        break;
                    case "DM":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                columnLink.setTargetField("\"" + columnLink.getTargetField() + "\"");
                        }
                        break;
                    case "ZENITH":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                columnLink.setTargetField("\"" + columnLink.getTargetField() + "\"");
                        }
                        break;
                    case "POSTGRESQL":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                columnLink.setTargetField("\"" + columnLink.getTargetField() + "\"");
                        }
                        break;
                    case "GAUSSDB200":
                        for (ColumnLink columnLink : columns) {
                            int checkType = checkCase(columnLink.getTargetField());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                columnLink.setTargetField("\"" + columnLink.getTargetField() + "\"");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * 根据特定的数据库来初始化大小写 如果是一些特殊的词 则需要加“”
     * 
     * @param databaseType
     * @param columns
     * @return
     */
    public static List<KeyLink> changeKeyLinkMask(String databaseType, List<KeyLink> columns) {
        // Unlike changeColumnsMask, this builds a new list, but the list holds the same KeyLink
        // objects, and those are still changed in place. Null or empty input yields an empty list,
        // and an exception leaves only the entries handled so far.
        List<KeyLink> result = new ArrayList<>();
        try {
            if (null != columns && !columns.isEmpty()) {// 字段
                switch (StringUtil.toUpperCase(databaseType)) {
                    case "ORACLE":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                keyLink.setTargetField("\"" + keyLink.getTargetField() + "\"");
                            result.add(keyLink);
                        }
                        break;
                    case "MYSQL":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 4)
                                keyLink.setTargetField("`" + keyLink.getTargetField() + "`");
                            result.add(keyLink);
                        }
                        break;
                    case "DM":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                keyLink.setTargetField("\"" + keyLink.getTargetField() + "\"");
                            result.add(keyLink);
                        }
                        break;
                    case "ZENITH":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                keyLink.setTargetField("\"" + keyLink.getTargetField() + "\"");
                            result.add(keyLink);
                        }
                        break;
                    case "POSTGRESQL":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                keyLink.setTargetField("\"" + keyLink.getTargetField() + "\"");
                            result.add(keyLink);
                        }
                        break;
                    case "GAUSSDB200":
                        for (KeyLink keyLink : columns) {
                            int checkType = checkCase(keyLink.getTargetField());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                keyLink.setTargetField("\"" + keyLink.getTargetField() + "\"");
                            result.add(keyLink);
                        }
                        break;
                    default:
                        // Unknown database types copy every link across unchanged.
                        result.addAll(columns);
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据特定的数据库来初始化大小写 如果是一些特殊的词 则需要加“”
     * 
     * @param databaseType
     * @param valuecolumns
     * @return
     */
    public static List<ReturnValueLink> changeReturnValueLinkMask(String databaseType,
            List<ReturnValueLink> valuecolumns) {
        // Uses the same code table as changeKeyLinkMask but applies it to each link's return value
        // instead of its target field, with the same new-list and partial-result behavior.
        List<ReturnValueLink> result = new ArrayList<>();
        try {
            if (null != valuecolumns && !valuecolumns.isEmpty()) {// 字段
                switch (StringUtil.toUpperCase(databaseType)) {
                    case "ORACLE":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                valueLink.setReturnValue("\"" + valueLink.getReturnValue() + "\"");
                            result.add(valueLink);
                        }
                        break;
                    case "MYSQL":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 4)
                                valueLink.setReturnValue("`" + valueLink.getReturnValue() + "`");
                            result.add(valueLink);
                        }
                        break;
                    case "DM":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                valueLink.setReturnValue("\"" + valueLink.getReturnValue() + "\"");
                            result.add(valueLink);
                        }
                        break;
                    case "ZENITH":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 2 || checkType == 3 || checkType == 4)
                                valueLink.setReturnValue("\"" + valueLink.getReturnValue() + "\"");
                            result.add(valueLink);
                        }
                        break;
                    case "POSTGRESQL":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                valueLink.setReturnValue("\"" + valueLink.getReturnValue() + "\"");
                            result.add(valueLink);
                        }
                        break;
                    case "GAUSSDB200":
                        for (ReturnValueLink valueLink : valuecolumns) {
                            int checkType = checkCase(valueLink.getReturnValue());
                            if (checkType == 1 || checkType == 3 || checkType == 4)
                                valueLink.setReturnValue("\"" + valueLink.getReturnValue() + "\"");
                            result.add(valueLink);
                        }
                        break;
                    default:
                        result.addAll(valuecolumns);
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据关键字配置格式化字段值
     * 
     * @param configName
     * @param columnname
     * @param databaseType
     * @return
     */
    public static String getColumnName(String configName, String columnname, String databaseType) {
        // Reads a comma-separated keyword list stored under configName in
        // DatabaseKeywords.properties; if there is no list, the name is returned unchanged.
        String keyWords = ConfigUtil.getConfigValue("DatabaseKeywords.properties", configName);
        String column = columnname;// 字段
        if (StringUtil.isNotBlank(keyWords)) {
            // Entries are not trimmed, so a keyword written after a space in the list won't match.
            String[] keyword = keyWords.split(",");
            for (String kword : keyword) {
                // The match ignores case, the first matching keyword decides, and the outer break
                // ends the scan. Example: if ORDER is listed, order becomes [order] for SQLSERVER,
                // `order` for MYSQL and "order" for ORACLE or PRESTO, and stays bare for other
                // types.
                if (columnname.equalsIgnoreCase(kword)) {// 当前字段为关键字
                    switch (StringUtil.toUpperCase(databaseType)) {// 根据数据源区分写法
                        case "ORACLE":
                            column = "\"" + columnname + "\"";
                            break;
                        case "SQLSERVER":
                            column = "[" + columnname + "]";
                            break;
                        case "MYSQL":
                            column = "`" + columnname + "`";
                            break;
                        case "POSTGRESQL":
                            column = "`" + columnname + "`";
                            break;
                        case "GAUSSDB200":
                            column = "`" + columnname + "`";
                            break;
                        case "HIVE2":
                            column = "`" + columnname + "`";
                            break;
                        case "PRESTO":
                            column = "\"" + columnname + "\"";
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        return column;
    }

    /**
     * Wraps a name in double quotes unless it is already wrapped in double quotes or backticks:
     * orders becomes "orders" and `orders` is kept as is. A null name throws NullPointerException.
     */
    public static String getPrestoTableName(String tableName) {
        if ((tableName.startsWith("\"") && tableName.endsWith("\"")) || (tableName.startsWith("`") && tableName.endsWith("`")))
            return tableName;
        return "\"" + tableName + "\"";
    }
    
    /**
     * 随机生成小写英文
     * @param index 长度(英文字母)
     * @return
     */
    public static String getRandomEngilsh(int index) {
		//小写字符列表
		char[] englishCodeArray={'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
		// Each call creates its own Random, and each letter is drawn uniformly from the 26
		// lowercase letters; an index of zero or less gives an empty string.
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < index; i++) {
			//将Random()生成的随机数作为englishCodeArray字符列表的索引
			char num = englishCodeArray[random.nextInt(englishCodeArray.length)];
			sb.append(num);
		}
		return sb.toString();
    }

}
