/*
 * Checks ColumnUnit, which joins the listed fields of each row into a target field with a
 * separator. A null value adds nothing, integers join as their text, and an empty separator must
 * neither fail the step nor add any characters.
 */
package com.quaralia.dxp.trans.step.columnunit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaString;

class ColumnUnitTest
{
    @Test
    void joinsTheUnitFieldsIntoTheTargetField() throws Exception {
        ColumnUnitMeta meta = new ColumnUnitMeta();
        // setDefault runs first, so the setters that follow override whatever values it chose.
        meta.setDefault();
        meta.allocate(2);
        meta.setUnitFields(new String[] { "city", "n" });
        meta.setUnitTargetField("address");
        meta.setUnitSplitStr("-");
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("city"));
        in.addValueMeta(new ValueMetaBase("n", ValueMetaBase.TYPE_INTEGER));

        // 12L joins as "12", giving "Suzhou-12". Row 2 has a null city, so only the separator and
        // 3 remain: "-3".
        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "Suzhou", 12L },
                new Object[] { null, 3L });

        assertEquals("Suzhou-12", out.value(0, "address"));
        assertEquals("-3", out.value(1, "address"));
    }

    @Test
    void anEmptySeparatorJoinsTheValuesWithNothingBetween() throws Exception {
        ColumnUnitMeta meta = new ColumnUnitMeta();
        meta.setDefault();
        meta.allocate(2);
        meta.setUnitFields(new String[] { "area", "number" });
        meta.setUnitTargetField("phone");
        // An empty separator, as opposed to a missing one; the values should join with nothing
        // between them.
        meta.setUnitSplitStr("");
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("area"));
        in.addValueMeta(new ValueMetaString("number"));

        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "0512", "6688" });

        // Errors are checked first, so a step that failed on the empty separator is reported as
        // such, not as a missing value.
        assertEquals(0, out.errors);
        assertEquals("05126688", out.value(0, "phone"));
    }
}
