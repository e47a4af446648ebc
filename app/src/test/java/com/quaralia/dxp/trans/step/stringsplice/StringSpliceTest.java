/*
 * Checks that the splice step puts text into each field listed in its meta, either at a given
 * index or at the end, with an optional separator. Every listed field comes out as a string.
 */
package com.quaralia.dxp.trans.step.stringsplice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;

class StringSpliceTest
{
    @Test
    void splicesTheTextIntoEachListedField() throws Exception {
        StringSpliceMeta meta = new StringSpliceMeta();
        meta.allocate(2);
        meta.getFieldName()[0] = "code";
        // Field "code" takes "X" at index 2 with "_" on both sides, so "ab12" becomes "ab" + "_X_"
        // + "12". Field "n" has no index, so it gets "-cn" after its value.
        meta.setSpliceIndex(new String[] { "2", null });
        meta.setSpliceStr(new String[] { "X", "-cn" });
        meta.setSpliceInterval(new String[] { "_", "" });
        meta.setSpliceIntervalPosition(new String[] { "both", null });
        meta.getFieldName()[1] = "n";
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("code"));
        in.addValueMeta(new ValueMetaBase("n", ValueMetaBase.TYPE_INTEGER));

        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "ab12", 7L });

        assertEquals("ab_X_12", out.value(0, "code"));
        assertEquals("7-cn", out.value(0, "n"));
        // The integer field n leaves as a string, since its value 7 came out as "7-cn".
        assertEquals(ValueMetaBase.TYPE_STRING, out.outputMeta.getValueMeta(1).getType());
    }
}
