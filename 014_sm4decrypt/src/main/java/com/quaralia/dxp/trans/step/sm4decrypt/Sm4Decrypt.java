/*
 * Decrypts chosen fields of each incoming row with SM4 and passes the row on. On the first row it
 * builds the output row layout once. It copies the input meta, appends a String field for each
 * renamed entry, maps each chosen name to its input index, and applies the configured type,
 * length, precision and format. Each row is then widened, and each non-null chosen value is
 * decrypted with the configured keys and converted to its output type by typed. The result lands
 * in an appended slot or overwrites the source value. Any failure while decrypting logs an error,
 * stops the transformation and ends output.
 */
package com.quaralia.dxp.trans.step.sm4decrypt;

import com.quaralia.core.utils.security.crypto.sm.sm4.SM4Util;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * SM4解密插件类
 */
public class Sm4Decrypt extends BaseStep implements StepInterface {
    /**
     * Message bundle anchor used by BaseMessages for the error log text.
     */
    private static Class<?> PKG = Sm4DecryptMeta.class;

    /**
     * Reassigned from the arguments on every processRow call; typed reads data, so it must only
     * run after processRow has set it.
     */
    private Sm4DecryptMeta meta;

    private Sm4DecryptData data;

    public Sm4Decrypt(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * 每行的转换读取
     */
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (Sm4DecryptMeta) smi;
        data = (Sm4DecryptData) sdi;

        Object[] r = getRow(); // get row, blocks when needed!
        if (r == null) // no more input to be expected...
        {
            setOutputDone();
            return false;
        }

        // Runs once per step copy; the layout and indexes cached in data are reused for every
        // later row.
        if (first) {
            first = false;
            /* 复制输入信息，添加输出字段 */
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
            String[] reNames = meta.getReName();

            // 在数据行中添加剩余的字段。
            data.extraFieldnrs = new int[meta.getReName().length];

            // Appended fields follow reName order, which the index counters below rely on.
            // Example: input [a,b], chosen [a,b] with renames [x,null] gives output [a,b,x].
            for (int i = 0; i < reNames.length; i++) {
                if (reNames[i] != null) {
                    data.outputRowMeta.addValueMeta(new ValueMetaString(reNames[i]));
                }
            }

            // 缓存字段索引。
            //
            RowMetaInterface rowMeta = getInputRowMeta();
            // Maps each selected name to its input position. An unmatched name fails the step.
            // With duplicate input names, the last match wins.
            for (int j = 0; j < meta.getFieldName().length; j++) {
                data.extraFieldnrs[j] = -1;
                for (int i = 0; i < rowMeta.size(); i++) {
                    if (meta.getFieldName()[j].equals(rowMeta.getFieldNames()[i])) {
                        data.extraFieldnrs[j] = i;
                    }

                }
                if (data.extraFieldnrs[j] < 0) {
                    throw new KettleException("Field [" + meta.getFieldName()[j] + "] is not in the input");
                }
            }

            // 更改以考虑值类型
            //
            int index = 0;
            // A renamed entry types its appended output field, after the input fields in order. An
            // unrenamed entry retypes the source field in the output meta. No type means String.
            for (int i = 0; i < meta.getFieldName().length; i++) {
                int valtype = ValueMetaFactory.getIdForValueMeta(meta.getFieldType()[i]);
                if (valtype == ValueMetaInterface.TYPE_NONE) {
                    valtype = ValueMetaInterface.TYPE_STRING;
                }
                if (reNames[i] != null) {
                    ValueMetaInterface valueMeta = ValueMetaFactory.createValueMeta(meta.getReName()[i], valtype);
                    valueMeta.setLength(meta.getFieldLength()[i]);
                    valueMeta.setPrecision(meta.getFieldPrecision()[i]);
                    valueMeta.setConversionMask(meta.getFieldFormat()[i]);
                    // rowMeta.size() + index is the slot of the index-th appended field; in the
                    // example above x sits at 2 + 0 = 2, replacing the placeholder String meta
                    // added earlier.
                    data.outputRowMeta.setValueMeta(rowMeta.size() + index, valueMeta);
                    index++;
                } else {
                    ValueMetaInterface valueMeta = ValueMetaFactory.createValueMeta(meta.getFieldName()[i], valtype);
                    valueMeta.setLength(meta.getFieldLength()[i]);
                    valueMeta.setPrecision(meta.getFieldPrecision()[i]);
                    valueMeta.setConversionMask(meta.getFieldFormat()[i]);
                    // An unrenamed entry keeps its position, so the source field itself is retyped
                    // in the output layout.
                    data.outputRowMeta.setValueMeta(data.extraFieldnrs[i], valueMeta);
                }
            }
        }

        // Only decryption and conversion errors are caught here; a missing field thrown during
        // first-row setup propagates out of processRow.
        try {
            // 解密每行的选定字段，重命名的字段追加到行尾
            RowMetaInterface rowMeta = getInputRowMeta();
            String[] selectNames = meta.getFieldName();
            String[] reNames = meta.getReName();

            // Makes sure the row array holds at least the output width, so the appended slots can
            // be written.
            r = RowDataUtil.resizeArray(r, data.outputRowMeta.size());
            int index = 0;
            // index must advance exactly as in setup, so the n-th renamed entry writes to the same
            // slot whose meta was configured for it.
            for (int i = 0; i < selectNames.length; i++) {
                if (reNames[i] != null) {
                    // The plaintext goes to the appended slot and the ciphertext column is kept.
                    r[rowMeta.getFieldNames().length + index] = r[data.extraFieldnrs[i]] == null ? null : typed(rowMeta.getFieldNames().length + index,
                            SM4Util.decrypt(r[data.extraFieldnrs[i]].toString(), meta.getPublicKey(), meta.getPrivateKey()));
                    index++;
                } else {
                    // The plaintext replaces the ciphertext in place; a null value stays null and
                    // is never passed to decrypt.
                    r[data.extraFieldnrs[i]] = r[data.extraFieldnrs[i]] == null ? null : typed(data.extraFieldnrs[i],
                            SM4Util.decrypt(r[data.extraFieldnrs[i]].toString(), meta.getPublicKey(), meta.getPrivateKey()));
                }
            }

            // 在下一步传播行。
            putRow(data.outputRowMeta, r);
            return true;
        } catch (Exception e) {
            logError(BaseMessages.getString(PKG, "Sm4Decrypt.Log.ErrorInStep"), e);
            // Flags the error and halts every step of the transformation; returning false tells
            // the engine not to call processRow again.
            setErrors(1);
            stopAll();
            setOutputDone(); // 出现问题时结束输出
            return false;
        }
    }

    /**
     * The plaintext converted to the configured type of output field index (dates and numbers read
     * with its format).
     */
    private Object typed(int index, String plain) throws KettleValueException {
        ValueMetaInterface target = data.outputRowMeta.getValueMeta(index);
        // A String meta carrying the target's conversion mask does the parsing, so numbers and
        // dates are read with the configured format.
        ValueMetaInterface text = new ValueMetaString(target.getName());
        text.setConversionMask(target.getConversionMask());
        switch (target.getType()) {
            case ValueMetaInterface.TYPE_INTEGER:
                return text.getInteger(plain);
            case ValueMetaInterface.TYPE_NUMBER:
                return text.getNumber(plain);
            case ValueMetaInterface.TYPE_BIGNUMBER:
                return text.getBigNumber(plain);
            case ValueMetaInterface.TYPE_DATE:
                return text.getDate(plain);
            case ValueMetaInterface.TYPE_TIMESTAMP:
                // Timestamps are parsed as a plain Date and then wrapped, keeping a null parse
                // result as null.
                java.util.Date date = text.getDate(plain);
                return date == null ? null : new java.sql.Timestamp(date.getTime());
            case ValueMetaInterface.TYPE_BOOLEAN:
                return text.getBoolean(plain);
            case ValueMetaInterface.TYPE_BINARY:
                return text.getBinary(plain);
            // String and any type not listed above keep the decrypted text unchanged.
            default:
                return plain;
        }
    }
}
