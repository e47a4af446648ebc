/*
 * Checks that the watermark step adds one column, dataWaterRowGuid, whose value depends only on
 * the row's key field and the mark content.
 */
package com.quaralia.dxp.trans.step.watermark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

class WaterMarkTest
{
    @Test
    void marksEachRowByItsKeyAndTheMarkContent() throws Exception {
        WaterMarkMeta meta = new WaterMarkMeta();
        meta.setDefault();
        meta.setPrimaryKey("id");
        meta.setMarkContent("to partner A");
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("id"));

        // Rows 0 and 2 share the key "1", and row 1 has "2".
        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "1" }, new Object[] { "2" },
                new Object[] { "1" });
        // The same meta runs again with other mark content, so the content is the only thing that
        // differs between the two runs.
        meta.setMarkContent("to partner B");
        StepRunner other = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "1" });

        // One input column plus the watermark column gives 2.
        assertEquals(2, out.outputMeta.size());
        assertEquals(out.value(0, "dataWaterRowGuid"), out.value(2, "dataWaterRowGuid"));
        assertNotEquals(out.value(0, "dataWaterRowGuid"), out.value(1, "dataWaterRowGuid"));
        assertNotEquals(out.value(0, "dataWaterRowGuid"), other.value(0, "dataWaterRowGuid"));
    }
}
