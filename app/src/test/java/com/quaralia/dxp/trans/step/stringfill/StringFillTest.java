/*
 * Checks StringFill on two fields. An integer is padded on the left with "0". A string is padded
 * on the right with a two-character fill string. Values already at or past their length are left
 * as they are.
 */
package com.quaralia.dxp.trans.step.stringfill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;

class StringFillTest
{
    @Test
    void padsEachListedFieldToItsLength() throws Exception {
        StringFillMeta meta = new StringFillMeta();
        meta.allocate(2);
        meta.getFieldName()[0] = "n";
        meta.getFillStr()[0] = "0";
        // Field 0 has no fill type and is filled on the left; 42 becomes "000042", turned into
        // text.
        meta.getFillLength()[0] = "6";
        meta.getFieldName()[1] = "name";
        // "*-" is repeated and cut to fit: "ab" plus "*-*" gives exactly 5 characters, "ab*-*".
        meta.getFillStr()[1] = "*-";
        meta.getFillLength()[1] = "5";
        meta.getFillType()[1] = "right";
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaBase("n", ValueMetaBase.TYPE_INTEGER));
        in.addValueMeta(new ValueMetaString("name"));

        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { 42L, "ab" },
                new Object[] { 1234567L, "abcdef" });

        assertEquals("000042", out.value(0, "n"));
        assertEquals("ab*-*", out.value(0, "name"));
        // 1234567 has 7 digits and "abcdef" 6 characters, both over their lengths of 6 and 5, so
        // neither is cut or padded.
        assertEquals("1234567", out.value(1, "n"));
        assertEquals("abcdef", out.value(1, "name"));
    }
}
