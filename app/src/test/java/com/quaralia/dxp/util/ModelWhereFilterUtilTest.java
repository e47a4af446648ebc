/*
 * Checks that a model's JSON filter conditions become one SQL where clause for Hive or Presto. It
 * also checks that columns outside the model's fields are refused.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaralia.core.grammar.Record;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelWhereFilterUtilTest
{
    private static Record field(String name, String type) {
        Record r = new Record();
        r.put("name", name);
        r.put("type", type);
        return r;
    }

    /**
     * The model's fields with their types. Conditions may only name these columns.
     */
    private static final List<Record> FIELDS = Arrays.asList(field("name", "string"), field("age", "int"));

    /**
     * Collapses whitespace so the expected clauses need not match the generated spacing.
     */
    private static String squeeze(String sql) {
        return sql.replaceAll("\\s+", " ").trim();
    }

    @Test
    void conditionsBecomeOneWhereClauseWithEachTermGrouped() {
        // Operate code "2" applies to name and "15" to age. The second term's relateVal "1" joins
        // it to the first with and.
        String conditions = "[{\"relate\":\"\",\"list\":["
                + "{\"categoryVal\":\"name\",\"operateVal\":\"2\",\"filterVal\":\"o'k\",\"relateVal\":\"\"},"
                + "{\"categoryVal\":\"age\",\"operateVal\":\"15\",\"filterVal\":\"3\",\"relateVal\":\"1\"}]}]";

        // Hive escapes the quote in o'k with a backslash and wraps the value in %...% for like.
        // The not-equal test also keeps rows where age is null.
        assertEquals("( ( cast(name as string) like '%o\\'k%' ) and (age != 3 or age is null) )",
                squeeze(ModelWhereFilterUtil.tableWhereFilter(conditions, FIELDS, "hive")));
        // Presto matches with regexp_like and doubles the quote instead of escaping it.
        assertEquals("( ( regexp_like(cast(name as varchar) , 'o''k') ) and (age != 3 or age is null) )",
                squeeze(ModelWhereFilterUtil.tableWhereFilter(conditions, FIELDS, "presto")));
    }

    @Test
    void unknownColumnIsRefused() {
        // "x;drop" is not one of the model's fields, so no clause is returned for it.
        String conditions = "[{\"relate\":\"\",\"list\":[{\"categoryVal\":\"x;drop\",\"operateVal\":\"2\",\"filterVal\":\"a\"}]}]";
        assertThrows(IllegalArgumentException.class,
                () -> ModelWhereFilterUtil.tableWhereFilter(conditions, FIELDS, "hive"));
    }

    @Test
    void emptyTestNeedsNoValue() {
        // Code "8" needs no filterVal. It matches null, blank after ltrim, or the text "null" in
        // any case.
        String conditions = "[{\"relate\":\"\",\"list\":[{\"categoryVal\":\"name\",\"operateVal\":\"8\",\"relateVal\":\"\"}]}]";
        assertEquals("( (name is null or ltrim(cast(name as string))='' or lower(cast(name as string))='null' ) )",
                squeeze(ModelWhereFilterUtil.tableWhereFilter(conditions, FIELDS, "hive")));
    }
}
