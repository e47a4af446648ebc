/*
 * Builds a SQL WHERE fragment from a JSON description of filter groups, in one dialect for
 * "presto" and another for all other source types. tableWhereFilter walks the groups and their
 * conditions, checks column names against the field records, escapes user text, and gets each
 * single predicate from getPrestoRegStr or getRegStr. Those two builders map the same operator
 * codes 1–28 to predicates. Pieces are nested by rebuilding the StringBuilder as " ( " + previous
 * + connector + next + " ) ", so conditions associate to the left. The class keeps no state.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;

import java.math.BigDecimal;
import java.util.List;

public class ModelWhereFilterUtil
{

    /**
     * 表列信息，列过滤条件拼接
     * 
     * @param sParam
     * @param fields
     * @param type
     *            指的数据源类型
     * @return
     */
    public static String tableWhereFilter(String sParam, List<Record> fields, String type)
    {
        // Holds the result across all groups; it is replaced rather than appended to whenever a
        // new outer parenthesis wraps it.
        StringBuilder sqlFilter = new StringBuilder();
        // sParam is expected to be a JSON array of group objects, each with a "list" array of
        // conditions and an optional "relate" connector code.
        JSONArray jsonArray = JSON.parseArray(sParam);

        for (int i = 0; i < jsonArray.size(); i++) {
            // Each element is printed and parsed again, so group elements of any JSON form end up
            // as JSONObjects.
            JSONObject jsonobject = JSON.parseObject(jsonArray.get(i).toString());
            // A group without "list" throws a NullPointerException here, because get returns null
            // before toString is called.
            JSONArray listArray = JSON.parseArray(jsonobject.get("list").toString());
            String relate = jsonobject.getString("relate");
            // Codes "1" and "2" become the SQL connectors and/or; a blank or null relate means the
            // group has no connector.
            if ("1".equals(relate)) {
                relate = " and ";
            }
            else if ("2".equals(relate)) {
                relate = " or ";
            }

            if (StringUtil.isNotBlank(relate)) {
                // With a connector, the previous result becomes the left side of an open
                // parenthesis: X turns into " ( X and ", which is closed after this group's
                // conditions.
                sqlFilter = new StringBuilder(" ( " + sqlFilter + relate);
            }
            // Collects this group's conditions only when the group has a connector; without one,
            // the conditions fold straight into sqlFilter and this stays empty.
            StringBuilder sqlTempFilter = new StringBuilder();
            for (int j = 0; j < listArray.size(); j++) {
                JSONObject listobject = JSON.parseObject(listArray.get(j).toString());
                String categoryVal = listobject.getString("categoryVal");
                String operateVal = listobject.getString("operateVal");
                String filterVal = listobject.getString("filterVal");// 文本框录入值
                // Operator 28 takes its value from filterRegex, which selects one of the builders'
                // fixed patterns by code instead of carrying free text.
                if ("28".equals(operateVal)) {
                    filterVal = listobject.getString("filterRegex");// 正则下拉列表值
                }
                String fieldtype = "";
                String filterField = listobject.getString("filterField");
                // Without field records no column check is made and fieldtype stays empty, so
                // operators 11–15 always compare as text.
                if (fields != null) {
                    boolean found = false;
                    for (Record record : fields) {
                        // Names match case-insensitively; if two records share a name, the last
                        // one's type wins, because the loop does not stop at the first match.
                        if (categoryVal.equalsIgnoreCase(record.getStr("name"))) {
                            fieldtype = record.getStr("type");
                            found = true;
                        }
                    }
                    // categoryVal is placed in the SQL unquoted, so it must name a known column;
                    // one unknown name aborts the whole filter.
                    if (!found) {
                        throw new IllegalArgumentException("unknown column: " + categoryVal);
                    }
                    // filterField is checked only when it is given; operators 16–27 use it as a
                    // second column.
                    if (StringUtil.isNotBlank(filterField) && !containsField(fields, filterField)) {
                        throw new IllegalArgumentException("unknown column: " + filterField);
                    }
                }
                // Presto text doubles single quotes and wraps % in brackets, e.g. 50%'s becomes
                // 50[%]''s.
                if (filterVal != null && "presto".equals(type)) {
                    filterVal = filterVal.replaceAll("'", "''").replaceAll("%", "[%]");// 转义 ‘
                                                                                       // ，%
                }
                else if (filterVal != null) {
                    // Other engines get backslash escapes instead. Backslashes are escaped first,
                    // so the backslashes added by the later steps are not doubled: a\b'c% becomes
                    // a\\b\'c\%.
                    filterVal = filterVal.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("%",
                            "\\\\%");// 转义 \,
                                     // ‘
                                     // ，%
                }
                // Time bounds get the same quote escaping but keep %, because they are used only
                // in >= and <= comparisons.
                String beginTime = escapeLiteral(listobject.getString("beginTime"), type);
                String endTime = escapeLiteral(listobject.getString("endTime"), type);
                // Joins this condition to the ones before it inside the group, with the same
                // "1"/"2" codes as relate.
                String relateVal = listobject.getString("relateVal");
                if ("1".equals(relateVal)) {
                    relateVal = " and ";
                }
                else if ("2".equals(relateVal)) {
                    relateVal = " or ";
                }
                // The two dialects differ only in which builder makes the predicate; the nesting
                // logic is the same.
                if ("presto".equals(type)) {
                    if (StringUtil.isBlank(relate)) {
                        // No group connector: the condition wraps everything built so far, as " (
                        // " + prev + " or " + pred + " ) ", so each new condition nests one level
                        // deeper.
                        sqlFilter = new StringBuilder(" ( " + sqlFilter + relateVal
                                + getPrestoRegStr(categoryVal, operateVal, filterVal, beginTime, endTime, filterField,
                                        fieldtype)
                                + " ) ");
                    }
                    else {
                        // With a group connector, the condition nests inside the group's own
                        // buffer, and the open " ( X and " in sqlFilter waits until the group
                        // ends.
                        sqlTempFilter = new StringBuilder(" ( "
                                + sqlTempFilter
                                + relateVal
                                + getPrestoRegStr(categoryVal, operateVal, filterVal, beginTime, endTime, filterField,
                                        fieldtype) + " ) ");
                    }
                }
                else {
                    if (StringUtil.isBlank(relate)) {
                        sqlFilter = new StringBuilder(
                                " ( " + sqlFilter + relateVal
                                        + getRegStr(categoryVal, operateVal, filterVal, beginTime, endTime, filterField,
                                                fieldtype)
                                        + " ) ");
                    }
                    else {
                        sqlTempFilter = new StringBuilder(" ( "
                                + sqlTempFilter
                                + relateVal
                                + getRegStr(categoryVal, operateVal, filterVal, beginTime, endTime, filterField,
                                        fieldtype) + " ) ");
                    }
                }
            }
            // Appends the group's conditions after the pending connector; for a group without a
            // connector this adds nothing.
            sqlFilter.append(sqlTempFilter);

            if (StringUtil.isNotBlank(relate)) {
                // Closes the parenthesis opened at the connector step.
                sqlFilter = new StringBuilder(" " + sqlFilter + " )");
            }
        }
        // Worked example (non-Presto, age typed int): group one [age, code 12, 18] then group two
        // with relate "1" and [name, code 2, li] yields roughly " ( ( age > 18 ) and ( cast(name
        // as string) like '%li%' ) )".
        return sqlFilter.toString();
    }

    /**
     * Case-insensitive lookup by each record's "name"; a record whose name is null never matches,
     * because equalsIgnoreCase(null) is false.
     */
    private static boolean containsField(List<Record> fields, String name) {
        for (Record record : fields) {
            if (name.equalsIgnoreCase(record.getStr("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes a value that will sit inside single quotes. Presto doubles quotes; other engines
     * escape backslashes and then quotes. % is left alone, and null is returned as null.
     */
    private static String escapeLiteral(String value, String type) {
        if (value == null) {
            return null;
        }
        if ("presto".equals(type)) {
            return value.replaceAll("'", "''");
        }
        return value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
    }

    /**
     * True when the trimmed text parses as a BigDecimal, e.g. " 12.5", "-3" and "1e3"; "1,000" and
     * "" are false.
     */
    private static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 根据过滤条件，拼接配置条件,目前考虑查询 ：columnName like %name%,date between begin and end
     * 
     * @return
     */
    public static String getRegStr(String categoryVal, String operateVal, String filterVal, String beginTime,
            String endTime, String filterField, String fieldtype)
    {
        // A blank operator code gives an empty string, and so does an unknown code through the
        // default branch; callers insert the result as is.
        if (StringUtil.isNotBlank(operateVal)) {
            // Decides whether operators 11–15 may compare the raw column with an unquoted number;
            // type names match case-insensitively, and an empty fieldtype is never numeric.
            boolean isNumber = "integer".equalsIgnoreCase(fieldtype) || "int".equalsIgnoreCase(fieldtype)
                    || "double".equalsIgnoreCase(fieldtype) || "long".equalsIgnoreCase(fieldtype)
                    || "number".equalsIgnoreCase(fieldtype) || "float".equalsIgnoreCase(fieldtype)
                    || "decimal".equalsIgnoreCase(fieldtype) || "bigint".equalsIgnoreCase(fieldtype);
            // 1:时间型,2:包含，3:不包含，4:开头，5:结尾，6：不以KEY开头，7：不以KEY结尾,8：为空，9：非空

            switch (operateVal) {
                // 1:时间
                case "1":
                    // Bounds compare against the column cast to text, so ordering follows
                    // characters rather than time values; only the bounds that are present are
                    // used.
                    if (StringUtil.isNotBlank(beginTime) && StringUtil.isBlank(endTime)) {
                        return " cast(" + categoryVal + " as string) >='" + beginTime + "' ";
                    }
                    else if (StringUtil.isBlank(beginTime) && StringUtil.isNotBlank(endTime)) {
                        return " cast(" + categoryVal + " as string) <='" + endTime + "' ";
                    }
                    else if (StringUtil.isNotBlank(beginTime) && StringUtil.isNotBlank(endTime)) {
                        return " cast(" + categoryVal + " as string) >='" + beginTime + "' and cast(" + categoryVal
                                + " as string) <='" + endTime + "' ";
                    }
                    else {
                        return " 1=1 ";// 条件不全，默认无过滤条件
                    }

                // 2:包含
                case "2":
                    // Blank text turns the condition off with an always-true 1=1, so the
                    // surrounding and/or still has an operand.
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // tableWhereFilter has already escaped %, quotes and backslashes in filterVal,
                    // so only the added % act as wildcards: li becomes like '%li%'.
                    return " cast(" + categoryVal + " as string) like '%" + filterVal + "%' ";

                // 3:不包含
                case "3":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as string) not like '%" + filterVal + "%' ";

                // 4:开头
                case "4":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // Prefix match: the wildcard goes only after the text.
                    return "  cast(" + categoryVal + " as string) like '" + filterVal + "%' ";

                // 5:结尾
                case "5":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as string) like '%" + filterVal + "' ";
                // 6：不以KEY开头
                case "6":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as string) not like '" + filterVal + "%' ";
                // 7：不以KEY结尾
                case "7":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as string) not like '%" + filterVal + "' ";
                // 8：为空
                case "8":
                    // A value counts as empty when it is null, blank after ltrim, or the text null
                    // in any letter case.
                    return " (" + categoryVal + " is null" + " or ltrim(cast(" + categoryVal
                            + " as string))=''  or lower(cast(" + categoryVal + " as string))='null' ) ";
                // 9：非空
                case "9":
                    // Negates case 8 term by term, written without outer parentheses.
                    return " " + categoryVal + " is not null and ltrim(cast(" + categoryVal
                            + " as string))!='' and lower(cast(" + categoryVal + " as string))!='null' ";
                // 10：= KEY
                case "10":
                    // Unlike its neighbours this case has no blank check, so an empty filterVal
                    // gives = ''.
                    return " cast(" + categoryVal + " as string) ='" + filterVal + "'";
                // 11：< KEY
                case "11":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // A numeric column with numeric text compares as numbers with the value
                    // unquoted, e.g. age < 18; otherwise both sides compare as strings, where '9'
                    // > '10'.
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " < " + filterVal;
                    }
                    return " cast(" + categoryVal + " as string) < '" + filterVal + "'";
                // 12：> KEY
                case "12":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // Same numeric-or-text choice as operator 11, with the opposite comparison.
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " > " + filterVal;
                    }
                    return " cast(" + categoryVal + " as string) > '" + filterVal + "'";
                // 13：<= KEY
                case "13":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " <= " + filterVal;
                    }
                    return " cast(" + categoryVal + " as string) <= '" + filterVal + "'";
                // 14：>= KEY
                case "14":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " >= " + filterVal;
                    }
                    return " cast(" + categoryVal + " as string) >= '" + filterVal + "'";
                // 15：!= KEY or null
                case "15":
                    // The or-is-null part keeps rows whose column is null, which a bare != would
                    // drop under SQL null rules.
                    if (isNumber && isNumeric(filterVal)) {
                        return " (" + categoryVal + " != " + filterVal + " or " + categoryVal + " is null) ";
                    }
                    return " (cast(" + categoryVal + " as string) !='" + filterVal + "' or " + categoryVal
                            + " is null) ";
                // 16：like KEY
                case "16":
                    // Operators 16–23 compare against another column, filterField, instead of
                    // typed text, so filterVal plays no part.
                    return " cast(" + categoryVal + " as string) like concat('%',cast(" + filterField
                            + " as string),'%')";
                // 17：不like KEY
                case "17":
                    return " cast(" + categoryVal + " as string) not like concat('%',cast(" + filterField
                            + " as string),'%')";
                // 18：KEY%
                case "18":
                    // concat with '' on the left and '%' on the right turns the other column's
                    // value into a prefix pattern.
                    return " cast(" + categoryVal + " as string)  like concat('',cast(" + filterField
                            + " as string),'%')";
                // 19：%KEY
                case "19":
                    return " cast(" + categoryVal + " as string)  like concat('%',cast(" + filterField
                            + " as string),'')";
                // 20：不以KEY开头
                case "20":
                    return " cast(" + categoryVal + " as string)  not like concat('',cast(" + filterField
                            + " as string),'%')";
                // 21：不以KEY结尾
                case "21":
                    return " cast(" + categoryVal + " as string)  not like concat('%',cast(" + filterField
                            + " as string),'')";
                // 22：= KEY
                case "22":
                    return " cast(" + categoryVal + " as string) = cast(" + filterField + " as string)";
                // 23：!= KEY or null
                case "23":
                    // Null-aware inequality: true when the texts differ or exactly one side is
                    // null; two nulls count as equal.
                    return " (cast(" + categoryVal + " as string) != cast(" + filterField + " as string) or " + "("
                            + categoryVal + " is null" + " and " + filterField + " is not null) or" + "(" + categoryVal
                            + " is not null" + " and " + filterField + " is null)) ";
                // 24：>= KEY
                case "24":
                    // Operators 24–27 compare the two columns directly without a cast, so the
                    // database's own type rules apply.
                    return categoryVal + " >= " + filterField;
                // 25：<= KEY
                case "25":
                    return categoryVal + " <= " + filterField;
                // 26:< KEY
                case "26":
                    return categoryVal + " < " + filterField;
                // 27:> KEY
                case "27":
                    return categoryVal + " > " + filterField;
                // 28:正则
                case "28":
                    String regex = "";
                    // Code 1 or 2 in filterVal selects a fixed pattern; any other code leaves
                    // regex empty.
                    if ("1".equals(filterVal)) {
                        // The Java literal puts two backslashes before each class in the SQL text,
                        // where the Presto builder puts one.
                        regex = "\\\\d{6}(19|20)\\\\d{2}[01]\\\\d[0123]\\\\d{4}[\\\\dxX]";
                    }
                    else if ("2".equals(filterVal)) {
                        regex = "^(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\\\d{8}$";
                    }
                    // Uses the regexp operator form; the Presto builder calls regexp_like instead.
                    return "cast(" + categoryVal + " as string) regexp '" + regex + "' ";
                default:
                    break;
            }

        }
        return "";
    }

    /**
     * 根据过滤条件，拼接配置条件,目前考虑查询 ：columnName like %name%,date between begin and end
     * 
     * @param categoryVal
     *            字段
     * @param operateVal
     *            比较符
     * @param filterVal
     *            比较值
     * @param beginTime
     *            日期开始
     * @param endTime
     *            日期结束
     * @param filterField
     *            参考字段
     * @param fieldtype
     *            字段类型
     * @return
     */
    public static String getPrestoRegStr(String categoryVal, String operateVal, String filterVal, String beginTime,
            String endTime, String filterField, String fieldtype)
    {
        // Takes the same operator codes as getRegStr and decides numbers the same way, but casts
        // to varchar.
        if (StringUtil.isNotBlank(operateVal)) {
            boolean isNumber = "integer".equalsIgnoreCase(fieldtype) || "int".equalsIgnoreCase(fieldtype)
                    || "double".equalsIgnoreCase(fieldtype) || "long".equalsIgnoreCase(fieldtype)
                    || "number".equalsIgnoreCase(fieldtype) || "float".equalsIgnoreCase(fieldtype)
                    || "decimal".equalsIgnoreCase(fieldtype) || "bigint".equalsIgnoreCase(fieldtype);
            // 1:时间型,2:包含，3:不包含，4:开头，5:结尾，6：不以KEY开头，7：不以KEY结尾,8：为空，9：非空
            switch (operateVal) {
                case "1":
                    if (StringUtil.isNotBlank(beginTime) && StringUtil.isBlank(endTime)) {
                        return " cast(" + categoryVal + " as varchar)>='" + beginTime + "' ";
                    }
                    else if (StringUtil.isBlank(beginTime) && StringUtil.isNotBlank(endTime)) {
                        return " cast(" + categoryVal + " as varchar) <='" + endTime + "' ";
                    }
                    else if (StringUtil.isNotBlank(beginTime) && StringUtil.isNotBlank(endTime)) {
                        return " cast(" + categoryVal + " as varchar) >='" + beginTime + "' and cast(" + categoryVal
                                + " as varchar) <='" + endTime + "' ";
                    }
                    else {
                        return " 1=1 ";// 条件不全，默认无过滤条件
                    }

                // 2:包含
                case "2":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // Contains and not-contains use regexp_like, so filterVal acts as a regular
                    // expression; a % escaped as [%] is then a character class matching a literal
                    // %.
                    return " regexp_like(cast(" + categoryVal + " as varchar) , '" + filterVal + "') ";
                // 3:不包含
                case "3":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " not regexp_like(cast(" + categoryVal + " as varchar) , '" + filterVal + "') ";
                // 4:开头
                case "4":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // Prefix, suffix and their negations keep like patterns with % added on one
                    // side only.
                    return "  cast(" + categoryVal + " as varchar) like '" + filterVal + "%' ";

                // 5:结尾
                case "5":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as varchar) like '%" + filterVal + "' ";
                // 6：不以KEY开头
                case "6":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as varchar) not like '" + filterVal + "%' ";
                // 7：不以KEY结尾
                case "7":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    return " cast(" + categoryVal + " as varchar) not like '%" + filterVal + "' ";
                // 8：为空
                case "8":
                    // Same emptiness test as the other dialect: null, blank after ltrim, or the
                    // text null in any case.
                    return " (" + categoryVal + " is null" + " or ltrim(cast(" + categoryVal
                            + " as varchar))=''  or lower(cast(" + categoryVal + " as varchar))='null' ) ";
                // 9：非空
                case "9":
                    return " " + categoryVal + " is not null and ltrim(cast(" + categoryVal
                            + " as varchar))!='' and lower(cast(" + categoryVal + " as varchar))!='null' ";
                // 10：= KEY
                case "10":
                    // No blank check here either, so an empty filterVal compares with ''.
                    return " cast(" + categoryVal + " as varchar) ='" + filterVal + "'";
                // 11：< KEY
                case "11":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    // Numeric column and numeric text give an unquoted comparison such as price <
                    // 9.5; anything else compares varchar text.
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " < " + filterVal;
                    }
                    return " cast(" + categoryVal + " as varchar) < '" + filterVal + "'";
                // 12：> KEY
                case "12":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " > " + filterVal;
                    }
                    return " cast(" + categoryVal + " as varchar) > '" + filterVal + "'";
                // 13：<= KEY
                case "13":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " <= " + filterVal;
                    }
                    return " cast(" + categoryVal + " as varchar) <= '" + filterVal + "'";
                // 14：>= KEY
                case "14":
                    if (StringUtil.isBlank(filterVal)) {
                        return " 1=1 ";
                    }
                    if (isNumber && isNumeric(filterVal)) {
                        return categoryVal + " >= " + filterVal;
                    }
                    return " cast(" + categoryVal + " as varchar) >= '" + filterVal + "'";
                // 15：!= KEY or null
                case "15":
                    if (isNumber && isNumeric(filterVal)) {
                        return " (" + categoryVal + " != " + filterVal + " or " + categoryVal + " is null) ";
                    }
                    // Text inequality that also keeps null columns, matching the numeric branch
                    // above.
                    return " (cast(" + categoryVal + " as varchar) !='" + filterVal + "' or " + categoryVal
                            + " is null) ";
                // 16：like KEY
                case "16":
                    // Column-to-column patterns are built at query time with concat, so the other
                    // column's value acts as the search text.
                    return " cast(" + categoryVal + " as varchar) like concat('%',cast(" + filterField
                            + " as varchar),'%')";
                // 17：不like KEY
                case "17":
                    return " cast(" + categoryVal + " as varchar) not like concat('%',cast(" + filterField
                            + " as varchar),'%')";
                // 18：KEY%
                case "18":
                    return " cast(" + categoryVal + " as varchar)  like concat('',cast(" + filterField
                            + " as varchar),'%')";
                // 19：%KEY
                case "19":
                    return " cast(" + categoryVal + " as varchar)  like concat('%',cast(" + filterField
                            + " as varchar),'')";
                // 20：不以KEY开头
                case "20":
                    return " cast(" + categoryVal + " as varchar)  not like concat('',cast(" + filterField
                            + " as varchar),'%')";
                // 21：不以KEY结尾
                case "21":
                    return " cast(" + categoryVal + " as varchar)  not like concat('%',cast(" + filterField
                            + " as varchar),'')";
                // 22：= KEY
                case "22":
                    return " cast(" + categoryVal + " as varchar) = cast(" + filterField + " as varchar)";
                // 23：!= KEY or null
                case "23":
                    // True when the values differ or exactly one of the two columns is null.
                    return " (cast(" + categoryVal + " as varchar) != cast(" + filterField
                            + " as varchar) or " + "(" + categoryVal + " is null"
                            + " and " + filterField + " is not null) or" + "(" + categoryVal + " is not null"
                            + " and " + filterField + " is null)) ";
                // 24:>= KEY
                case "24":
                    // Direct column comparison with no cast, as in getRegStr.
                    return categoryVal + " >= " + filterField;
                // 25:<= KEY
                case "25":
                    return categoryVal + " <= " + filterField;
                // 26:< KEY
                case "26":
                    return categoryVal + " < " + filterField;
                // 27:> KEY
                case "27":
                    return categoryVal + " > " + filterField;
                // 28:正则
                case "28":
                    String regex = "";
                    // Selects a fixed pattern by code; any other value leaves the pattern empty.
                    if ("1".equals(filterVal)) {
                        regex = "\\d{6}(19|20)\\d{2}[01]\\d[0123]\\d{4}[\\dxX]";// 身份证
                    }
                    else if ("2".equals(filterVal)) {
                        regex = "^(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\d{8}$";// 手机号
                    }
                    // regexp_like matches anywhere in the text unless the pattern itself anchors
                    // with ^ and $.
                    return "regexp_like( cast(" + categoryVal + " as varchar),'" + regex + "' )";
                default:
                    break;
            }
        }
        return "";
    }
}
