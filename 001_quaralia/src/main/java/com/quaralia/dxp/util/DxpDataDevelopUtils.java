/*
 * Reads field lists for one step of a cached Kettle transformation and maps them to ColumnLink
 * entries from the doman package. Both methods find the transformation in
 * DxpDevelopmentCache.transList by transGuid, clear the DBCache entries for each of its
 * connections so that metadata is fetched anew, and then pick the step whose object id, as a
 * string, equals stepId. getOwnFields reports the fields the step itself requires as target
 * fields, and GetPreFields reports the fields arriving from earlier steps as source fields. If no
 * step matches, the result is an empty list.
 */
package com.quaralia.dxp.util;

import com.quaralia.dxp.doman.ColumnLink;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.DBCache;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class DxpDataDevelopUtils
{
    // 落地表字段
    public static List<ColumnLink> getOwnFields(String stepId, String transGuid)
            throws KettleException {

        List<ColumnLink> fieldList = new ArrayList<ColumnLink>();
        // An unknown transGuid leaves meta null, and the next line then throws
        // NullPointerException.
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        String[] dbNames = meta.getDatabaseNames();
        for (String dbName : dbNames) {
            DBCache.getInstance().clear(dbName);
        }
        StepMeta localStep = null;
        List<StepMeta> steps = meta.getSteps();
        for (StepMeta step : steps) {
            // Object ids are compared through String.valueOf, so a step without an id compares as
            // the text null.
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        if (localStep != null) {
            StepMetaInterface stepMetaInterface = localStep.getStepMetaInterface();
            // Each entry gets only a target name and an original column type; its source fields
            // stay unset.
            RowMetaInterface row = stepMetaInterface.getRequiredFields(meta);
            for (int i = 0; i < row.size(); i++) {
                ColumnLink mapper = new ColumnLink();
                mapper.setTargetField(row.getValueMeta(i).getName());
                mapper.setTargetType(row.getValueMeta(i).getOriginalColumnTypeName());
                fieldList.add(mapper);
            }
        }
        return fieldList;
    }

    // 获取前表字段
    public static List<ColumnLink> GetPreFields(String stepId, String transGuid)
            throws KettleStepException {
        List<ColumnLink> fieldList = new ArrayList<ColumnLink>();
        TransMeta meta = DxpDevelopmentCache.transList.get(transGuid);
        String[] dbNames = meta.getDatabaseNames();
        for (String dbName : dbNames) {
            DBCache.getInstance().clear(dbName);
        }
        StepMeta localStep = null;
        List<StepMeta> steps = meta.getSteps();
        for (StepMeta step : steps) {
            if (String.valueOf(step.getObjectId()).equals(stepId)) {
                localStep = step;
                break;
            }
        }
        if (localStep != null) {
            RowMetaInterface row = meta.getPrevStepFields(localStep);
            for (int i = 0; i < row.size(); i++) {
                ColumnLink mapper = new ColumnLink();
                mapper.setSourceField(row.getValueMeta(i).getName());
                mapper.setSourceType(row.getValueMeta(i).getOriginalColumnTypeName());
                fieldList.add(mapper);
            }
        }
        return fieldList;
    }
}
