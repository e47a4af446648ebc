// Stand-in for the maker's Kettle JSON input reader over fastjson: each field's JSON path gives one column of rows.
package com.quaralia.etl.trans.steps.jsoninput.reader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;

/**
 * A path that can match several nodes ([*], .., a filter) gives one row per match; any other path gives one value.
 * Row i holds the i-th match of every field; a field with fewer matches leaves null (or, unless
 * defaultPathLeafToNull, repeats its last value). Values are text, trimmed as the field's trim type says.
 */
public class FastJsonReader implements IJsonReader {
    private EpointJsonInputField[] fields;
    private final boolean defaultPathLeafToNull;
    private boolean ignoreMissingPath;

    public FastJsonReader(EpointJsonInputField[] fields, boolean defaultPathLeafToNull) {
        this.fields = fields;
        this.defaultPathLeafToNull = defaultPathLeafToNull;
    }

    @Override
    public void setFields(EpointJsonInputField[] fields) {
        this.fields = fields;
    }

    @Override
    public void setIgnoreMissingPath(boolean ignoreMissingPath) {
        this.ignoreMissingPath = ignoreMissingPath;
    }

    @Override
    public RowSet parse(InputStream in) throws KettleException {
        Object document;
        try {
            document = JSON.parse(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            throw new KettleException("Unable to read the JSON", e);
        }
        List<List<?>> columns = new ArrayList<>();
        int rows = 0;
        for (EpointJsonInputField field : fields) {
            Object value = document == null ? null : JSONPath.eval(document, field.getPath());
            if (value == null && !ignoreMissingPath) {
                throw new KettleException("Nothing found at the path " + field.getPath() + " of " + field.getName());
            }
            List<?> values = value instanceof List && matchesMany(field.getPath()) ? (List<?>) value
                    : Collections.singletonList(value);
            columns.add(values);
            rows = Math.max(rows, values.size());
        }
        RowSet rowSet = new RowSet();
        for (int r = 0; r < rows; r++) {
            Object[] row = new Object[fields.length];
            for (int f = 0; f < fields.length; f++) {
                List<?> values = columns.get(f);
                Object value = r < values.size() ? values.get(r)
                        : defaultPathLeafToNull || values.isEmpty() ? null : values.get(values.size() - 1);
                row[f] = text(value, fields[f].getTrimType());
            }
            rowSet.putRow(null, row);
        }
        return rowSet;
    }

    private static boolean matchesMany(String path) {
        return path.contains("[*]") || path.contains("..") || path.contains("?(") || path.contains(".*");
    }

    private static String text(Object value, int trimType) {
        if (value == null) {
            return null;
        }
        String s = value instanceof String ? (String) value : JSON.toJSONString(value);
        switch (trimType) {
            case 1:
                return s.replaceAll("^\\s+", "");
            case 2:
                return s.replaceAll("\\s+$", "");
            case 3:
                return s.trim();
            default:
                return s;
        }
    }
}
