/*
 * Encrypts chosen fields of each row passing through a Kettle transformation step. On the first
 * row it builds the output row layout and finds each configured field's input index, keeping both
 * in the shared Sm4EncryptData. Each later row reuses them. A field with a rename value gets its
 * encrypted value added as a new string column at the end. Other fields are overwritten in place.
 * Any failure stops the whole transformation.
 */
package com.quaralia.dxp.trans.step.sm4encrypt;

import com.quaralia.core.utils.security.crypto.sm.sm4.SM4Util;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class Sm4Encrypt extends BaseStep implements StepInterface {
    private static Class<?> PKG = Sm4EncryptMeta.class;
    private Sm4EncryptMeta meta;
    private Sm4EncryptData data;

    public Sm4Encrypt(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        // Kettle passes meta and data into every call, so they are cast again here.
        meta = (Sm4EncryptMeta) smi;
        data = (Sm4EncryptData) sdi;
        Object[] r = getRow(); // get row, blocks when needed!

        // A null row means every upstream step has finished; returning false ends this step's
        // loop.
        if (r == null) // no more input to be expected...
        {
            this.setOutputDone();
            return false;
        }

        if (first == true) {
            first = false;
            // 此处为了输出行元数据新增字段，第一次还需要知道用户设置的需要加密的字段
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(), getStepname(), this);
            String[] reNames = meta.getReName();
            data.extraFieldnrs = new int[meta.getReName().length];
            // 根据重命名和源文件名新增字段
            for (int i = 0; i < reNames.length; i++) {
                if (reNames[i] != null) {
                    data.outputRowMeta.addValueMeta(new ValueMetaString(reNames[i]));
                }
            }
            // 寻找在行中的索引，之后会根据索引值操作对应的数据。
            RowMetaInterface rowMeta = getInputRowMeta();
            for (int j = 0; j < meta.getFieldName().length; j++) {
                data.extraFieldnrs[j] = -1;
                // If a name occurs twice, the last matching position wins; -1 stays when none
                // matches.
                for (int i = 0; i < rowMeta.size(); i++) {
                    if (meta.getFieldName()[j].equals(rowMeta.getFieldNames()[i])) {
                        data.extraFieldnrs[j] = i;
                    }
                }
                // A missing field fails the step before any row is written.
                if (data.extraFieldnrs[j] < 0) {
                    throw new KettleException("Field [" + meta.getFieldName()[j] + "] is not in the input");
                }
            }
        }

        try {
            RowMetaInterface rowMeta = getInputRowMeta();
            String[] selectNames = meta.getFieldName();
            String[] reNames = meta.getReName();
            // 遍历需要脱敏加密的字段，修改字段值
            r = RowDataUtil.resizeArray(r, data.outputRowMeta.size());
            int index = 0;
            for (int i = 0; i < selectNames.length; i++) {
                // Example: with 3 input fields and two renamed fields, their encrypted values land
                // at positions 3 and 4; a null source value stays null.
                if (reNames[i] != null) {
                    // 重新命名输出，新增字段，放到最后面
                    r[rowMeta.getFieldNames().length + index] = r[data.extraFieldnrs[i]] == null ? null : SM4Util.encrypt(
                            r[data.extraFieldnrs[i]].toString(), meta.getPublicKey(), meta.getPrivateKey());
                    index++;
                } else {
                    // 覆盖输出，替换值
                    r[data.extraFieldnrs[i]] = r[data.extraFieldnrs[i]] == null ? null : SM4Util
                            .encrypt(r[data.extraFieldnrs[i]].toString(), meta.getPublicKey(), meta.getPrivateKey());
                }
            }
            // Rows are sent with the output layout so the appended columns are described
            // downstream.
            putRow(data.outputRowMeta, r); // copy row to possible alternate
            // rowset(s).
            return true;
        }
        catch (Exception e) {
            // One error is recorded, all steps are stopped and receivers are told no more rows
            // follow.
            logError(BaseMessages.getString(PKG, "Sm4Encrypt.Log.ErrorInStep"), e);
            setErrors(1);
            stopAll();
            setOutputDone(); // signal end to receiver(s)
            return false;
        }

    }
}
