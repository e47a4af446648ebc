/*
 * Checks Sm4Encrypt on two fields. A field without reName is replaced by its ciphertext. A field
 * with reName keeps its value and gets the ciphertext in an appended field. Both ciphertexts
 * decrypt back with the same key.
 */
package com.quaralia.dxp.trans.step.sm4encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.quaralia.core.utils.security.crypto.sm.sm4.SM4Util;
import com.quaralia.dxp.trans.step.StepRunner;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.value.ValueMetaString;

class Sm4EncryptTest
{
    /**
     * Decrypting a value needs the key the step encrypted it with, so the asserts below reuse this
     * constant.
     */
    static final String KEY = "0123456789abcdeffedcba9876543210";

    @Test
    void encryptsInPlaceOrIntoAnAppendedField() throws Exception {
        Sm4EncryptMeta meta = new Sm4EncryptMeta();
        meta.setPublicKey(KEY);
        meta.allocate(2);
        meta.getFieldName()[0] = "phone";
        meta.getFieldName()[1] = "name";
        // Only field 1 is renamed; field 0 has no reName and is therefore encrypted in place.
        meta.getReName()[1] = "name_sm4";
        RowMeta in = new RowMeta();
        in.addValueMeta(new ValueMetaString("phone"));
        in.addValueMeta(new ValueMetaString("name"));

        StepRunner out = StepRunner.run(StepRunner.transformation(meta), in, new Object[] { "13800000000", "Li" });

        // Three fields: phone, name and the appended name_sm4.
        assertEquals(3, out.outputMeta.size());
        assertEquals("Li", out.value(0, "name"));
        assertNotEquals("13800000000", out.value(0, "phone"));
        // Decrypting outside the step with the same key gives the original number back.
        assertEquals("13800000000", SM4Util.decrypt((String) out.value(0, "phone"), KEY, null));
        assertEquals("Li", SM4Util.decrypt((String) out.value(0, "name_sm4"), KEY, null));
    }
}
