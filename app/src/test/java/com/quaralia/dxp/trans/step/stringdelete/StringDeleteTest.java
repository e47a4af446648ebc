/*
 * Checks StringDelete on two fields of each row. One field deletes by an index range, the other
 * deletes a span between start and end marks. A value too short for the range, or without the
 * marks, is left unchanged.
 */
package com.quaralia.dxp.trans.step.stringdelete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

class StringDeleteTest
{
    @Test
    void deletesByIndexRangeAndBetweenMarks() throws Exception {
        StringDeleteMeta meta = new StringDeleteMeta();
        meta.allocate(2);
        meta.getFieldName()[0] = "code";
        // Index mode with start 1 and end 3 removes "bcd" from "abcdef", leaving "adef".
        meta.getDeleteType()[0] = "index";
        meta.getDeleteStartIndex()[0] = "1";
        meta.getDeleteEndIndex()[0] = "3";
        meta.getFieldName()[1] = "text";
        // Field 1 has no delete type set; the span from "[" to "]", marks included, is removed and
        // the spaces on both sides stay: "keep  this".
        meta.getDeleteSplitStartStr()[1] = "[";
        meta.getDeleteSplitEndStr()[1] = "]";
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("code"));
        in.addValueMeta(new ValueMetaString("text"));

        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "abcdef", "keep [drop] this" },
                new Object[] { "a", "no marks" });

        assertEquals("adef", out.value(0, "code"));
        assertEquals("keep  this", out.value(0, "text"));
        // "a" is too short for the index range and "no marks" has no marks, so both pass through
        // unchanged.
        assertEquals("a", out.value(1, "code"));
        assertEquals("no marks", out.value(1, "text"));
    }
}
