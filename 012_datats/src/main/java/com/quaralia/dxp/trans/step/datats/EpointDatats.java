/*
 * Passes each input row through unchanged while building an EpointDataInfo record from its tracked
 * field values and sending those records to the Datats REST service in batches. The first
 * processRow call reads the settings from EpointDatatsMeta and resolves the tracked column
 * indexes. It also turns the configured level and operation type into the codes that are sent. For
 * each row, the tracked values become a JSON map, primary-key values are joined into ywid, and a
 * field named dierrormsg is lifted out as the error message. Full batches of 500 go to a
 * ten-thread pool as PushDataThread tasks, and whatever is left is pushed on this thread once
 * input ends.
 */
package com.quaralia.dxp.trans.step.datats;

import com.quaralia.datats.restful.sdk.EpointDatatsSdk;
import com.quaralia.datats.sdk.domain.EpointDataInfo;
import com.quaralia.datats.sdk.util.DatatsJsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * This class is responsible for monitoring the tracking steps
 * 
 * 
 */
public class EpointDatats extends BaseStep implements StepInterface {

    private static Class<?> PKG = EpointDatatsMeta.class; // for i18n purposes

    /**
     * Both meta and data are cast again from the arguments on every processRow call.
     */
    private EpointDatatsMeta meta;

    private EpointDatatsData data;

    /**
     * Stays null until the first row arrives, which is why both the end-of-input path and dispose
     * check it before calling shutdown.
     */
    private ExecutorService eService;
    /** 数据信息 */
    private List<EpointDataInfo> infoList = new ArrayList<EpointDataInfo>();
    /**
     * Input-row indexes of the tracked columns, in the order of meta's fieldName. When no fields
     * are configured it holds 0 to n-1 for all n input columns.
     */
    private int fieldnrs[];
    /**
     * Cached length of fieldnrs, so the per-row loop does not read the array length.
     */
    private int fieldnr;
    /** 输出组织名称 */
    private String ouName;
    /** 输出组织标识 */
    private String ouGuid;
    /** 数据操作类型 */
    private String operateType = "I";
    /** 数据操作级别 */
    private int level = 1;
    /** Datats服务http rest接口地址 */
    private String url = "";
    /** 流标识 */
    private String flowNum = "";
    /** 组件标识 */
    private String stepNum = "";
    /** 来源表名 */
    private String fromTable = "";
    /** 来源表中文名 */
    private String chineseFromTable = "";
    /** 目标表名 */
    private String targetTable = "";
    /** 目标表中文名 */
    private String chineseTargetTable = "";
    /** 任务批次，一批数据只有一个批次号 */
    private String taskGuid = "1";
    /** 数据操作描述 */
    private String operateDescribe;
    /** 自定义字段 */
    private String custom;
    /** 总列数 */
    private int columnnums = 0;
    /** 数据分类，取自批次号 */
    private String categoryNum;
    // 操作类型字段在输入行中的位置
    private int operateFieldIndex = -1;

    public EpointDatats(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans) {
        // Only hands everything to BaseStep; all per-run setup happens on the first processRow
        // call.
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * Core operation method
     */
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {

        meta = (EpointDatatsMeta) smi;
        data = (EpointDatatsData) sdi;

        // Taken once per call, so every record gets the time its own row began processing, not the
        // time its batch is pushed.
        Date transDate = new Date();
        Object[] r = getRow(); // get row, blocks when needed!
        if (r == null) // no more input to be expected...
        {
            // 剩余的数据一次性传递
            if (infoList.size() > 0) {
                // The remaining records, at most 499, are pushed synchronously on the step thread
                // before the pool is shut down. A failure is only logged, so the step still
                // finishes normally.
                try {
                    EpointDatatsSdk sdk = new EpointDatatsSdk();
                    sdk.pushData(url, flowNum, stepNum, infoList);
                    infoList.clear();
                }
                catch (Exception e) {
                    logError(e.getMessage(), e);
                }
            }
            if (eService != null) {
                // shutdown lets batches already submitted run to completion but does not wait for
                // them.
                eService.shutdown();
            }

            setOutputDone();
            // Returning false tells Kettle this step has no more rows to process.
            return false;
        }

        if (first) {
            // Everything in this block runs only once per step copy, on the first row, because it
            // depends on the input row metadata being known.
            first = false;
            // 批次号取自变量 dxp_batchnum，下划线后的部分作为任务批次
            String batchNum = getTrans().getVariable("dxp_batchnum");
            if (null != batchNum && !"".equals(batchNum)) {
                // The part after the first underscore becomes the task batch, e.g. "job_7" gives
                // "7" and "a_b_c" gives "b". Without the variable or such a part, taskGuid stays "1".
                String[] batchParts = batchNum.split("_");
                if (batchParts.length > 1) {
                    taskGuid = batchParts[1];
                }
            }
            // Holds the whole batch number, not just the part after the underscore, and is null
            // when the variable is not set.
            categoryNum = batchNum;
            ouName = meta.getOuName();
            ouGuid = meta.getOuGuid();

            // 根据参数获取datats参数信息
            url = meta.getDatatsUrl();
            flowNum = meta.getFlowNum();
            stepNum = meta.getStepNum();
            operateDescribe = meta.getOperateDescribe();
            fromTable = meta.getFromTable();
            chineseFromTable = meta.getChineseFromTable();
            targetTable = meta.getTargetTable();
            chineseTargetTable = meta.getChineseTargetTable();
            custom = meta.getCustom();
            // 获取线程池
            eService = Executors.newFixedThreadPool(10);

            // check and find tracking field
            if (meta.getFieldName() != null && meta.getFieldName().length > 0)// 获取设定要监控的字段
            {
                // If the specified tracking field is not empty, check to see if the step has a corresponding table field
                // If there is, check out
                // column id for subsequent use
                fieldnrs = new int[meta.getFieldName().length];
                for (int i = 0; i < fieldnrs.length; i++) {
                    // Resolves each configured name to its input index. A name that is missing
                    // aborts the step with a KettleException instead of tracking a wrong column.
                    fieldnrs[i] = getInputRowMeta().indexOfValue(meta.getFieldName()[i]);
                    if (fieldnrs[i] < 0) {
                        // couldn't find field!
                        logError(BaseMessages.getString(PKG, "EpointDatats.CanNotFindField",
                                new String[] { meta.getFieldName()[i] }));
                        throw new KettleException(BaseMessages.getString(PKG, "EpointDatats.CanNotFindField",
                                new String[] { meta.getFieldName()[i] }));
                    }
                }
            }
            else {
                // If the specified trace field is empty, check all columns of the step
                fieldnrs = new int[getInputRowMeta().size()];
                for (int i = 0; i < fieldnrs.length; i++) {
                    // Without configured fields, every input column is tracked in its natural
                    // order.
                    fieldnrs[i] = i;
                }
            }
            fieldnr = fieldnrs.length;
            //
            // 根据下拉框上的选项值，获取相应的组件值，1成功、-1警告、-2错误、-3严重错误
            //
            int levelIndex = meta.getLevelStatusByDesc().getStatus();
            if (levelIndex == 0) {
                level = 1;
            }
            else if (levelIndex == 1) {
                level = -1;
            }
            else if (levelIndex == 2) {
                level = -2;
            }
            else if (levelIndex == 3) {
                level = -3;
            }
            else {
                level = 1;
            }
            //
            // 根据下拉框上的选项值，获取相应的组件值，I 新增 、U 更新 、D 删除
            //
            String operateTypeName = meta.getOperateType();
            // Only 新增 and 更新 are matched, so 删除 or any other string is sent as D.
            if (operateTypeName.equals("新增")) {
                operateType = "I";
            }
            else if (operateTypeName.equals("更新")) {
                operateType = "U";
            }
            else {
                operateType = "D";
            }

            // 如果选择了从字段读取
            if (meta.getOperateTypeInField()) {
                // 获取选择的字段索引
                operateFieldIndex = getInputRowMeta().indexOfValue(meta.getOperateTypeField());
            }
        }

        // These are reset for every row, so the error message, key and field map never carry over
        // from one row to the next.
        String errorMsg = "";
        String ywid = "";
        Map<String, Object> map = new HashMap<String, Object>();
        // The full input column count, one less when dierrormsg is among the tracked fields.
        columnnums = getInputRowMeta().getFieldNames().length;
        // 主键的管理
        for (int i = 0; i < fieldnr; i++) {// record field name and conversion
                                           // field value
            String fieldvalue = getInputRowMeta().getString(r, fieldnrs[i]);

            String fieldname = getInputRowMeta().getFieldNames()[fieldnrs[i]];
            //
            // 去掉错误信息字段，单独保存，不作为跟踪字段传递
            //
            if ("dierrormsg".equals(fieldname)) {
                columnnums--;
                errorMsg = fieldvalue;
            }
            else {
                //
                // 判断是否为主键
                //
                if (meta.getIsPK() != null && i < meta.getIsPK().length && meta.getIsPK()[i] != null
                        && meta.getIsPK()[i].equalsIgnoreCase("Y")) {
                    // Key values use the raw object's toString instead of the formatted string, so
                    // a null key becomes the text null.
                    fieldvalue = String.valueOf(r[fieldnrs[i]]);
                    //
                    // 可能也会存在多个主键的情况
                    //
                    if (!"".equals(ywid)) {
                        // Several key columns are joined in tracking order. For example, keys 12
                        // and A give a ywid of 12;A.
                        ywid += ";";
                    }
                    ywid += fieldvalue;
                }
                // The map is keyed by field name, so two tracked columns with the same name keep
                // only the later value.
                map.put(fieldname, fieldvalue);
            }
        }
        //
        // 用于存放字段值、批次号、数据操作时间、数据等级等信息
        //
        EpointDataInfo info = new EpointDataInfo();
        info.setOuname(ouName);
        info.setOuguid(ouGuid);
        if (operateFieldIndex < 0) {
            info.setOperatetype(operateType);
        }
        else {
            // 从字段中读取
            info.setOperatetype(String.valueOf(r[operateFieldIndex]));
        }
        info.setYwid(ywid);
        // The tracked values travel as one JSON object string rather than as separate fields.
        String content = DatatsJsonUtil.objectToJson(map);
        info.setTablecontent(content);
        info.setColumnnums(columnnums);
        info.setInfodate(transDate);
        info.setLevel(level);
        info.setOrigintablename(this.fromTable);
        info.setOrigintablechinesename(this.chineseFromTable);
        info.setTargettablename(this.targetTable);
        info.setTargettablechinesename(this.chineseTargetTable);
        info.setErrormsg(errorMsg);
        info.setTaskguid(this.taskGuid);
        info.setSys_category(categoryNum);
        info.setOperatedescribe(operateDescribe);
        info.setCustom(custom);
        infoList.add(info);

        // PushDataThread copies the list in its constructor, so clearing infoList right after
        // submitting leaves the submitted batch intact.
        if (infoList.size() >= 500) {
            // push到datats
            eService.submit(new PushDataThread(url, flowNum, stepNum, infoList));
            infoList.clear();
        }
        // The row goes downstream exactly as received; tracking never alters the data.
        putRow(getInputRowMeta(), r); // copy row to possible alternate rowset(s).

        return true;
    }

    @Override
    public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
        // Shuts the pool down here as well, for the case where processing stops before input ends.
        if (eService != null) {
            eService.shutdown();
        }
        super.dispose(smi, sdi);
    }
}
