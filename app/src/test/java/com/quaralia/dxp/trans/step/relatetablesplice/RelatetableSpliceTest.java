/*
 * Fills a table in the platform database, then runs RelatetableSplice. For each row it looks up
 * the "area" value in that table and splices the matching label into "name" after an "@". A row
 * without a match is left as it was. The test needs the database configured in
 * application.properties.
 */
package com.quaralia.dxp.trans.step.relatetablesplice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;

class RelatetableSpliceTest
{
    @Test
    void splicesTheValueLookedUpInTheRelatedTable() throws Exception {
        // CREATE ... IF NOT EXISTS together with REPLACE lets the test run again against the same
        // table without duplicate-key failures.
        StepRunner.table("CREATE TABLE IF NOT EXISTS test_relate_area (code VARCHAR(10) PRIMARY KEY, label VARCHAR(50))",
                "REPLACE INTO test_relate_area VALUES (?, ?)", new Object[] { "sz", "Suzhou" },
                new Object[] { "nj", "Nanjing" });
        RelatetableSpliceMeta meta = new RelatetableSpliceMeta();
        meta.allocate(1);
        meta.getFieldName()[0] = "name";
        meta.getRelateTable()[0] = "test_relate_area";
        // The input field "area" is matched against the table column "code", and the matching
        // "label" is spliced into "name".
        meta.getRelateField()[0] = "area";
        meta.getRelateTableField()[0] = "code";
        meta.getSpliceField()[0] = "label";
        meta.getSpliceInterval()[0] = "@";
        // "before" puts "@" ahead of the label, so "Li" with "sz" becomes "Li@Suzhou".
        meta.getSpliceIntervalPosition()[0] = "before";
        TransMeta trans = StepRunner.transformation(meta);
        // Adding the connection to the transformation means it is part of the XML that run()
        // reloads.
        trans.addDatabase(StepRunner.platformDatabase());
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("name"));
        in.addValueMeta(new ValueMetaString("area"));

        // "xx" has no row in the table, so "Wang" should come out unchanged.
        StepRunner out = StepRunner.run(trans, in, new Object[] { "Li", "sz" }, new Object[] { "Wang", "xx" });

        assertEquals("Li@Suzhou", out.value(0, "name"));
        assertEquals("Wang", out.value(1, "name"));
    }
}
