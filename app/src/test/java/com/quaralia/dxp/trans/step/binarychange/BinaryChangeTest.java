/*
 * Runs BinaryChange on one binary field. The bytes become Base64 text, a null becomes an empty
 * string, and the field's type becomes String.
 */
package com.quaralia.dxp.trans.step.binarychange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaBase;

class BinaryChangeTest
{
    @Test
    void turnsBinaryFieldsIntoBase64() throws Exception {
        BinaryChangeMeta meta = new BinaryChangeMeta();
        meta.allocate(1);
        meta.getFieldName()[0] = "data";
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaBase("data", ValueMetaBase.TYPE_BINARY));

        // The UTF-8 bytes of "abc" encode to "YWJj"; the second row carries a null to show how
        // empty cells are handled.
        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in,
                new Object[] { "abc".getBytes(StandardCharsets.UTF_8) }, new Object[] { null });

        assertEquals("YWJj", out.value(0, "data"));
        assertEquals("", out.value(1, "data"));
        // Field 0 is "data", the only field, so this checks that its type was changed as well as
        // its values.
        assertEquals(ValueMetaBase.TYPE_STRING, out.outputMeta.getValueMeta(0).getType());
    }
}
