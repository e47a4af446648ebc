/*
 * Kettle step that turns the configured binary fields of each incoming row into Base64 text. On
 * the first row it asks BinaryChangeMeta to retype those fields as strings in a cloned row layout
 * kept in BinaryChangeData. Each row is then converted in place and sent on with that layout.
 */
package com.quaralia.dxp.trans.step.binarychange;

import org.apache.commons.codec.binary.Base64;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * processRow实现转储核心方法
 */
public class BinaryChange extends BaseStep implements StepInterface {
    private static Class<?> PKG = BinaryChangeMeta.class;
    private BinaryChangeMeta meta;
    private BinaryChangeData data;

    public BinaryChange(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
            throws KettleException {

        meta = (BinaryChangeMeta) smi;
        data = (BinaryChangeData) sdi;
        // A null row means the upstream steps have finished, so output is closed and returning
        // false ends the processing loop.
        Object[] r = getRow();// 从上级获取记录
        if (r == null) {
            // 如果没有更多记录，结束
            setOutputDone();
            return false;
        }
        if (first) {
            first = false;
            // Cloned so that retyping fields to String does not alter the input row metadata.
            data.outputRowMeta = getInputRowMeta().clone();
            meta.getMetadataFields(data.outputRowMeta, meta.getFieldName(),
                    getStepname(), this);
        }
        try {
            RowMetaInterface rowMeta = getInputRowMeta();// 当前行的元信息
            String[] fieldNames = rowMeta.getFieldNames();
            String[] metaFields = meta.getFieldName();
            if (null != fieldNames && fieldNames.length > 0) {
                for (int i = 0; i < metaFields.length; i++) {
                    for (int j = 0; j < fieldNames.length; j++) {
                        // Only the first input field with a matching name is converted; configured
                        // names absent from the input are skipped.
                        if (String.valueOf(fieldNames[j]).equals(metaFields[i])) {
                            // For example the bytes 0x4D 0x61 0x6E become "TWFu"; a value that is
                            // not a byte array throws and lands in the catch below.
                            r[j] = binaryToBase64((byte[]) r[j]);// 转化base64
                            break;
                        }
                    }
                }
            }
            putRow(data.outputRowMeta, r);// 向下级传递
        } catch (Exception e) {
            // 发生异常停止
            logError(BaseMessages.getString(PKG,
                    "BinaryChange.Log.ErrorInStep"), e);
            // Marks one error and stops every step, so a single bad row ends the whole run.
            setErrors(1);
            stopAll();
            setOutputDone();
            return false;
        }
        return true;
    }

    /**
     * A null value yields the empty string rather than null.
     */
    private String binaryToBase64(byte[] data) throws Exception {
        String content = "";
        if (null != data) {
            content = Base64.encodeBase64String(data);
        }
        return content;
    }
}
