/*
 * Kettle step that appends one ID text to every row. When a key field is found, the ID is a
 * name-based UUID of the mark content and the primary key value; otherwise it is a random UUID.
 * The key index is looked up once, on the first row, and reused for every later row.
 */
package com.quaralia.dxp.trans.step.watermark;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * 数据水印：每行追加 dataWaterRowGuid，其值由水印内容与主键值算出（同一内容、同一主键得到同一标识），没有主键时为随机标识
 */
public class WaterMark extends BaseStep implements StepInterface {

    private WaterMarkMeta meta;
    private WaterMarkData data;
    /**
     * A value of -1 means there is no key field: none was configured, or it was not found in the
     * input.
     */
    private int primaryKeyIndex;

    public WaterMark(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
        meta = (WaterMarkMeta) smi;
        data = (WaterMarkData) sdi;
        Object[] r = getRow();
        if (r == null) {
            setOutputDone();
            return false;
        }
        if (first) {
            first = false;
            data.inputRowMeta = getInputRowMeta();
            data.outputRowMeta = data.inputRowMeta.clone();
            meta.getFields(data.outputRowMeta, getStepname(), null, null, this, repository, metaStore);
            // indexOfValue gives -1 for an unknown field name, so an unknown key name also leads
            // to random IDs.
            primaryKeyIndex = WaterMarkMeta.isEmpty(meta.getPrimaryKey()) ? -1
                    : data.inputRowMeta.indexOfValue(meta.getPrimaryKey());
        }
        // nameUUIDFromBytes gives a version 3 UUID from the MD5 of the bytes; for example, content
        // "wm" and key "42" hash "wm|42", and a null content becomes the text "null".
        String guid = primaryKeyIndex < 0 ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes((meta.getMarkContent() + "|" + data.inputRowMeta.getString(r, primaryKeyIndex))
                        .getBytes(StandardCharsets.UTF_8)).toString();
        putRow(data.outputRowMeta, RowDataUtil.addRowData(r, data.inputRowMeta.size(), new Object[] { guid }));
        return true;
    }
}
