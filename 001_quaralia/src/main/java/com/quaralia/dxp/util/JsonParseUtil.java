/*
 * Parses a JSON string into rows with a FastJsonReader. The fields come from a list of objects
 * that each hold a "name" and a "path", and every field is read as a trimmed String. Paths go
 * through variable substitution on copies of the field definitions before parsing. The RowSet the
 * reader returns is then drained into a list with one Object array per row.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.etl.trans.steps.jsoninput.EpointJsonInputField;
import com.quaralia.etl.trans.steps.jsoninput.reader.FastJsonReader;
import com.quaralia.etl.trans.steps.jsoninput.reader.IJsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.variables.Variables;

public class JsonParseUtil
{

    /**
     * A single static Variables instance is shared by every call and is used only to substitute
     * variables in the field paths.
     */
    private static VariableSpace variables = new Variables();

    public static List<Object[]> parseJson(List<JSONObject> fieldList, String json)
            throws KettleException, IOException {
        EpointJsonInputField[] fields = new EpointJsonInputField[fieldList.size()];
        List<Object[]> list = new ArrayList<Object[]>();
        for (int i = 0; i < fieldList.size(); i++) {
            EpointJsonInputField field = new EpointJsonInputField();
            field.setName(fieldList.get(i).getString("name"));
            field.setPath(fieldList.get(i).getString("path"));
            // Every field is typed as String, with length and precision set to -1 and empty
            // format, currency, decimal and grouping symbols, so no numeric or date conversion
            // happens here.
            field.setType(ValueMetaFactory.getIdForValueMeta("String"));
            field.setFormat("");
            field.setLength(-1);
            field.setPrecision(-1);
            field.setCurrencySymbol("");
            field.setDecimalSymbol("");
            field.setGroupSymbol("");
            // The trim type is looked up from its description string.
            field.setTrimType(ValueMetaBase.getTrimTypeByDesc("去掉左右两端空格"));
            field.setRepeated(false);
            fields[i] = field;
        }
        IJsonReader reader = new FastJsonReader(fields, true);
        // The reader is told to ignore missing paths.
        reader.setIgnoreMissingPath(true);
        // The JSON text is turned into a UTF-8 byte stream for the reader.
        InputStream inputs = IOUtils.toInputStream(json, "UTF-8");

        EpointJsonInputField[] inputFields = new EpointJsonInputField[fields.length];

        for (int i = 0; i < fields.length; i++) {
            // Each field is cloned before its path is substituted, so the fields array the reader
            // was built with stays unchanged; setFields then swaps in the substituted copies.
            EpointJsonInputField inputField = fields[i].clone();
            inputField.setPath(variables.environmentSubstitute(inputField.getPath()));
            inputFields[i] = inputField;
        }

        reader.setFields(inputFields);

        RowSet readerRowSet = reader.parse(inputs);
        // The size is read once before the loop, because each getRow call takes a row out of the
        // RowSet.
        int length = readerRowSet.size();
        for (int j = 0; j < length; j++) {
            Object[] row = readerRowSet.getRow();
            list.add(row);
        }
        return list;
    }
}
