/*
 * Chains Sm4Encrypt and Sm4Decrypt on the same field and checks that decrypt writes the original
 * value into a new Integer field "amount". A field missing from the input fails the step and
 * yields no rows. A null cell stays null and does not stop later rows.
 */
package com.quaralia.dxp.trans.step.sm4decrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.trans.step.StepRunner;
import com.quaralia.dxp.trans.step.sm4encrypt.Sm4EncryptMeta;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;

class Sm4DecryptTest
{
    /**
     * Decrypt must use the key that encrypt used, so both metas take this one constant.
     */
    private static final String KEY = "0123456789abcdeffedcba9876543210";

    /**
     * No reName is set here, so the field is encrypted in place and "n" carries the ciphertext on
     * to decrypt.
     */
    private static Sm4EncryptMeta encrypt(String field) {
        Sm4EncryptMeta meta = new Sm4EncryptMeta();
        meta.setPublicKey(KEY);
        meta.allocate(1);
        meta.getFieldName()[0] = field;
        return meta;
    }

    private static Sm4DecryptMeta decrypt(String field) {
        Sm4DecryptMeta meta = new Sm4DecryptMeta();
        meta.setPublicKey(KEY);
        meta.allocate(1);
        meta.getFieldName()[0] = field;
        // Renaming to "amount" with type "Integer" appends a new field of that type, making 3
        // fields: id, n, amount.
        meta.getReName()[0] = "amount";
        meta.getFieldType()[0] = "Integer";
        return meta;
    }

    @Test
    void decryptsWhatEncryptWroteIntoTheConfiguredType() throws Exception {
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("id"));
        in.addValueMeta(new ValueMetaString("n"));

        StepRunner out = StepRunner.run(StepRunner.transformation(encrypt("n"), decrypt("n")), in, new Object[] { "a", "1250" });

        assertEquals(3, out.outputMeta.size());
        // Index 2 is the appended "amount", the last of the three fields.
        assertEquals(ValueMetaInterface.TYPE_INTEGER, out.outputMeta.getValueMeta(2).getType());
        // The text "1250" comes back converted to the configured type, as 1250L.
        assertEquals(1250L, out.value(0, "amount"));
    }

    @Test
    void aFieldMissingFromTheInputFailsTheStep() throws Exception {
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("n"));

        // The only input field is "n", so decrypt's field "missing" cannot be found.
        StepRunner out = StepRunner.run(StepRunner.transformation(decrypt("missing")), in, new Object[] { "00" });

        // run() does not throw on a failed step; the failure shows only in the error count and the
        // missing rows.
        assertTrue(out.errors > 0);
        assertTrue(out.rows.isEmpty());
    }

    @Test
    void anEmptyCellStaysEmptyThroughEncryptAndDecrypt() throws Exception {
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("id"));
        in.addValueMeta(new ValueMetaString("n"));

        // Row 1 carries a null cell. Row 2 shows the step keeps going after it, giving 7L.
        StepRunner out = StepRunner.run(StepRunner.transformation(encrypt("n"), decrypt("n")), in, new Object[] { "a", null },
                new Object[] { "b", "7" });

        assertEquals(0, out.errors);
        assertEquals(2, out.rows.size());
        assertNull(out.value(0, "amount"));
        assertEquals(7L, out.value(1, "amount"));
    }
}
