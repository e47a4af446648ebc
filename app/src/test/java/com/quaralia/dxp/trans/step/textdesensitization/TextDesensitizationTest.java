/*
 * Runs the desensitization step against a word table on the platform database. Only the words
 * marked active in the table are masked, and only in the listed field.
 */
package com.quaralia.dxp.trans.step.textdesensitization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.TransMeta;

class TextDesensitizationTest
{
    @Test
    void masksTheActiveSensitiveWordsOfTheTable() throws Exception {
        // REPLACE keeps the rows the same on repeated runs. "secret" and "top" have state "1", and
        // "open" has state "0", so "open" must stay readable.
        StepRunner.table("CREATE TABLE IF NOT EXISTS test_sensitive_word (word VARCHAR(50) PRIMARY KEY, state CHAR(1))",
                "REPLACE INTO test_sensitive_word VALUES (?, ?)", new Object[] { "secret", "1" },
                new Object[] { "top", "1" }, new Object[] { "open", "0" });
        DatabaseMeta db = StepRunner.platformDatabase();
        TextDesensitizationMeta meta = new TextDesensitizationMeta();
        meta.setDefault();
        meta.setFieldName(new String[] { "text" });
        meta.setDatabaseMeta(db);
        // The schema is the database's own name, so the step looks the table up where the CREATE
        // above put it.
        meta.setSchemaName(db.getDatabaseName());
        meta.setTableName("test_sensitive_word");
        meta.setSensitiveFieldName("word");
        TransMeta trans = StepRunner.transformation(meta);
        // The connection is also added to the transformation, so the step can find it there.
        trans.addDatabase(db);
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("text"));
        in.addValueMeta(new ValueMetaString("other"));

        StepRunner out = StepRunner.run(trans, in, new Object[] { "a top secret, open plan", "secret" },
                new Object[] { null, "x" });

        // "top" and "secret" both become "***", three stars whatever the word's length. The
        // inactive "open" is kept.
        assertEquals("a *** ***, open plan", out.value(0, "text"));
        // The field "other" is not listed, so the same word stays unmasked there.
        assertEquals("secret", out.value(0, "other"));
        assertEquals(null, out.value(1, "text"));
    }
}
