/*
 * Checks that parseJson turns a JSON text and a list of field paths into one row per matched
 * record.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonParseUtilTest
{
    /**
     * A field is a column name plus a JSONPath that picks its values.
     */
    private static JSONObject field(String name, String path) {
        JSONObject f = new JSONObject();
        f.put("name", name);
        f.put("path", path);
        return f;
    }

    @Test
    void jsonTextBecomesOneRowPerRecordWithStringValues() throws Exception {
        String json = "{\"data\":[{\"id\":1,\"name\":\" a \"},{\"id\":2,\"name\":\"b\"}]}";
        // Each path yields one value per record, and the values are joined by position into rows.
        List<Object[]> rows = JsonParseUtil.parseJson(
                Arrays.asList(field("id", "$.data[*].id"), field("name", "$.data[*].name")), json);
        assertEquals(2, rows.size());
        // Numbers come back as strings, and " a " is trimmed to "a". Only the first two cells are
        // compared, one per field.
        assertArrayEquals(new Object[] {"1", "a" }, Arrays.copyOf(rows.get(0), 2));
        assertArrayEquals(new Object[] {"2", "b" }, Arrays.copyOf(rows.get(1), 2));
    }
}
