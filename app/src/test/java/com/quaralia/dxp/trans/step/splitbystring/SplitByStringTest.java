/*
 * Checks SplitByString on one field split at ".". It keeps the chosen part, or that part and the
 * rest rejoined with "/" when lastAll is "Y". A value with too few parts gets the default "none".
 */
package com.quaralia.dxp.trans.step.splitbystring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

class SplitByStringTest
{
    /**
     * Builds a one-field step with the given part number and lastAll flag, and runs each value as
     * its own row.
     */
    private StepRunner split(String part, String lastAll, String... values) throws Exception {
        SplitByStringMeta meta = new SplitByStringMeta();
        meta.setDefault();
        meta.allocate(1);
        meta.getFieldName()[0] = "path";
        meta.setSplitStr(".");
        // The part number is given as text and counts from 1.
        meta.setSplitToFiled(part);
        meta.setSplitLastAll(lastAll);
        meta.setSplitDefault("none");
        meta.setSplitStrInsert("/");
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("path"));
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new Object[] { values[i] };
        }
        return StepRunner.run(StepRunner.transformation(meta), in, rows);
    }

    @Test
    void keepsTheChosenPartOrTheRestOrTheDefault() throws Exception {
        // Part 2 of "a.b.c" is "b"; "a" has no second part, so it gets the default "none".
        StepRunner one = split("2", "N", "a.b.c", "a");
        assertEquals("b", one.value(0, "path"));
        assertEquals("none", one.value(1, "path"));
        // With "Y", part 2 and everything after it are kept, and the separator becomes "/": "b/c".
        assertEquals("b/c", split("2", "Y", "a.b.c").value(0, "path"));
    }
}
