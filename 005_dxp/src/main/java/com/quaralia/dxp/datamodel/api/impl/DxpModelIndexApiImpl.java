/*
 * Supplies figures for the data-modelling home page. The counts and today's online info pass
 * straight through to a new DxpModelIndexService. The two chart methods turn service rows into
 * seven daily points. Each point is a Record named by its MM-dd label, with values taken from
 * service rows whose time field equals that day as yyyy-MM-dd.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelIndexApi;
import com.quaralia.dxp.service.DxpModelIndexService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * 数据建模首页面
 */
@Component
@Service
public class DxpModelIndexApiImpl implements DxpModelIndexApi
{


    @Override
    public int getModelUsedCount(Date starttime, Date endtime)
    {

        return new DxpModelIndexService().getModelUsedCount(starttime, endtime);
    }

    @Override
    public int getModelCount()
    {

        return new DxpModelIndexService().getModelCount();
    }

    @Override
    public List<Record> getModuleUseInfo(Date starttime, Date endtime)
    {
        List<Record> infos = new DxpModelIndexService().getModelUseInfo();
        List<Record> res = new ArrayList<Record>();

        // Builds seven buckets from starttime onward; e.g. a starttime of 03-01 gives names 03-01
        // through 03-07. Each service row whose time equals the bucket's date adds one, so data is
        // a row count rather than a sum of a field.
        for (int i = 0; i < 7; i++)
        {
            Record rec = new Record();
            String timeStr = EpointDateUtil.convertDate2String(EpointDateUtil.getDateAfter(starttime, i), "MM-dd");
            String fullTime = EpointDateUtil.convertDate2String(EpointDateUtil.getDateAfter(starttime, i),
                    "yyyy-MM-dd");
            int sum = 0;
            rec.put("name", timeStr);
            for (Record info : infos) {
                if(fullTime.equals(info.getStr("time"))) {
                    sum++;
                }
            }
            rec.put("data",sum);
            res.add(rec);
        }
        return res;
    }

    @Override
    public List<Record> getImportInfo()
    {
        DxpModelIndexService dxpModelIndexService = new DxpModelIndexService();
        // The window runs from the start of the day six days ago to the end of today, which is
        // seven calendar days matching the seven buckets below.
        Date endtime = EpointDateUtil.getEndOfDate(new Date());
        Date starttime = EpointDateUtil.getBeginOfDate(EpointDateUtil.getDateBefore(new Date(), 6));
        // The first argument selects the import kind: rows fetched with 1 fill the file value and
        // rows fetched with 2 fill the table value of each point.
        List<Record> fileImport = dxpModelIndexService.getImportInfo("1",starttime,endtime);
        List<Record> tableImport = dxpModelIndexService.getImportInfo("2",starttime,endtime);

        List<Record> res = new ArrayList<Record>();

        for (int i = 0; i < 7; i++)
        {
            Record rec = new Record();
            String timeStr = EpointDateUtil.convertDate2String(EpointDateUtil.getDateAfter(starttime, i), "MM-dd");
            String fullTime = EpointDateUtil.convertDate2String(EpointDateUtil.getDateAfter(starttime, i),
                    "yyyy-MM-dd");
            int filesum = 0;
            int tablesum = 0;
            rec.put("name", timeStr);
            for (Record info : fileImport) {
                if(fullTime.equals(info.getStr("time"))) {
                    // Unlike the usage chart, this takes the row's total, read as a float and
                    // truncated to int (4.0 gives 4). If several rows share a date, the last one
                    // read wins.
                    filesum = info.getFloat("total").intValue();
                }
            }
            rec.put("file",filesum);
            for (Record info : tableImport) {
                if(fullTime.equals(info.getStr("time"))) {
                    tablesum = info.getFloat("total").intValue();
                }
            }
            rec.put("table",tablesum);
            res.add(rec);
        }
        return res;
    }

    @Override
    public int getHistoryOnlinePerson()
    {
       return new DxpModelIndexService().getHistoryOnlinePerson();
    }

    @Override
    public List<Record> getTodyOnlineUseInfo() {
        return new DxpModelIndexService().getTodyOnlineUseInfo();
    }

}
