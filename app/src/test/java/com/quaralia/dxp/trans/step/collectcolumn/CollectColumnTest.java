/*
 * Checks CollectColumn in two modes. "column" joins the listed fields of each row into a target
 * field. "row" joins the values of a range of rows into one output row.
 */
package com.quaralia.dxp.trans.step.collectcolumn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;

class CollectColumnTest
{
    /**
     * Shared input layout built once in the static block: string "a" and integer "b".
     */
    private static final RowMeta IN = new RowMeta();
    static {
        IN.addValueMeta(new ValueMetaString("a"));
        IN.addValueMeta(new ValueMetaBase("b", ValueMetaBase.TYPE_INTEGER));
    }

    /**
     * Both fields feed target "all"; the expected values show "," placed between values and ";"
     * added at the end.
     */
    private static CollectColumnMeta meta(String collectType) {
        CollectColumnMeta meta = new CollectColumnMeta();
        meta.allocate(2);
        meta.getFieldName()[0] = "a";
        meta.getFieldName()[1] = "b";
        meta.setCollectType(collectType);
        meta.setCollectionSplitStartStr(",");
        meta.setCollectionSplitEndStr(";");
        meta.setCollectionTargetField("all");
        return meta;
    }

    @Test
    void mergesTheFieldsOfEachRow() throws Exception {
        StepRunner out = StepRunner.run(StepRunner.transformation(meta("column")), IN, new Object[] { "x", 1L },
                new Object[] { null, 2L });
        // Row 1 joins "x" and 1 into "x,1;".
        assertEquals("x,1;", out.value(0, "all"));
        // A null "a" adds no text, leaving ",2;".
        assertEquals(",2;", out.value(1, "all"));
    }

    @Test
    void mergesTheRowsInTheRangeIntoOneRow() throws Exception {
        CollectColumnMeta meta = meta("row");
        // "linux" joins the collected rows with a newline, as the expected "r2\nr3;" shows.
        meta.setCollectionSplitType("linux");
        // Positions 2 to 3, counted from 1 and both included, pick r2 and r3 of the four rows;
        // only field a's values appear in the result.
        meta.setCollectionStartIndex("2");
        meta.setCollectionEndIndex("3");
        StepRunner out = StepRunner.run(StepRunner.transformation(meta), IN, new Object[] { "r1", 1L },
                new Object[] { "r2", 2L }, new Object[] { "r3", 3L }, new Object[] { "r4", 4L });
        // Four rows in and one row out: the range collapses into a single row.
        assertEquals(1, out.rows.size());
        assertEquals("r2\nr3;", out.value(0, "all"));
    }
}
