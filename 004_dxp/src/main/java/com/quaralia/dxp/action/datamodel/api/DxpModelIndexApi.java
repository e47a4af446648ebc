package com.quaralia.dxp.action.datamodel.api;

import com.quaralia.core.grammar.Record;

import java.util.Date;
import java.util.List;

/**
 * Counts and lists for the usage overview. The date-range methods take both a start Date and an
 * end Date.
 */
public interface DxpModelIndexApi
{
    /**
     * 模型使用率
     * 
     * @param starttime
     * @param endtime
     * @return
     */
    public int getModelUsedCount(Date starttime, Date endtime);

    /**
     * 模型数
     * 
     * @return
     */
    public int getModelCount();

    /**
     * 模块使用情况
     * 
     * @param starttime
     * @param endtime
     * @return
     */
    public List<Record> getModuleUseInfo(Date starttime, Date endtime);

    /**
     * 导入清洗信息
     * 
     * @return
     */
    public List<Record> getImportInfo();

    /**
     * 累计在线人数
     * 
     * @return
     */
    public int getHistoryOnlinePerson();

    /**
     * 今日在线人数
     * 
     * @return
     */
    public List<Record> getTodyOnlineUseInfo();

}
