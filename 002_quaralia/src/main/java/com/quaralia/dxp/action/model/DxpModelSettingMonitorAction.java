/*
 * Feeds the model monitoring home page with online user counts, the model count, a model usage
 * percentage with a gauge angle, a seven-day usage series and an hourly series for today. Each
 * method queries DxpModelIndexApi on its own and either returns records or sends callback
 * parameters, so the methods need no call order.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.authenticator.session.OnlineUserHandler;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelIndexApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型监控首页模型信息后台
 * 
 */
@RestController("dxpmodelsettingmonitoraction")
@Scope("request")
public class DxpModelSettingMonitorAction extends BaseController
{
    @Autowired
    public DxpModelIndexApi service;

    @Override
    public void pageLoad() {
    }

    /**
     * 获取模型使用信息
     * 
     */
    public void getUseInfo() {
        int hisOnlineCount = service.getHistoryOnlinePerson();
        int onlineUserCount = OnlineUserHandler.getOnlineUserCount();
        int model = service.getModelCount();
        // The usage window runs from the start of the day seven days ago to the start of today, so
        // today's use is not counted.
        Date endTime = EpointDateUtil.getBeginOfDate(new Date());
        Date startTime = EpointDateUtil
                .getBeginOfDate(EpointDateUtil.getDateBefore(new Date(), 7));
        double modelUsed = service.getModelUsedCount(startTime, endTime);

        addCallbackParam("online", onlineUserCount);
        addCallbackParam("history", hisOnlineCount);
        addCallbackParam("model", model);

        // With zero models, the division is skipped and the gauge rests at its lowest angle, -122.
        if (model == 0) {
            addCallbackParam("percent", "0%");
            addCallbackParam("rotate", -122);
        }
        else {
            // The ratio maps linearly onto a 180-degree gauge that starts at -122. For 5 used of
            // 10 models this gives "50.0%" and a rotation of 180 * 0.5 - 122 = -32.
            addCallbackParam("percent",
                    String.format("%.1f", modelUsed / model * 100) + "%");
            addCallbackParam("rotate", 180 * (modelUsed / model) - 122);
        }
    }

    /**
     * 获取最近7日模型使用信息
     * 
     * @return
     */
    public List<Record> getModelChart() {
        // The span from the start of the day six days ago to the end of today covers seven
        // calendar days, today included.
        Date endTime = EpointDateUtil.getEndOfDate(new Date());
        Date startTime = EpointDateUtil
                .getBeginOfDate(EpointDateUtil.getDateBefore(new Date(), 6));
        List<Record> list = service.getModuleUseInfo(startTime, endTime);
        List<Record> result = new ArrayList<>();
        // There are always seven entries, even for days with no records. A day's value is the
        // "data" of the record whose "name" is that day as MM-dd (the API counts per day).
        for (int i = 0; i < 7; i++) {
            Record model = new Record();
            String date = EpointDateUtil
                    .convertDate2String(EpointDateUtil.getDateAfter(startTime, i), "MM-dd");
            String fullDate = EpointDateUtil.convertDate2String(EpointDateUtil.getDateAfter(startTime, i),
                    "yyyy-MM-dd");
            int sum = 0;
            model.put("name", date);
            for (Record record : list) {
                if (date.equals(record.getStr("name"))) {
                    sum += record.getInt("data");
                }
            }
            model.put("value", sum);
            result.add(model);
        }
        return result;
    }

    /**
     * 获取当日使用量 监控图
     * 
     * @return
     */
    public List<Record> getTodayChart() {
        List<Record> list = service.getTodyOnlineUseInfo();
        List<Record> result = new ArrayList<>();
        int hour = EpointDateUtil.getHourOfDate24(new Date());
        // One entry per hour from 00:00 through the current hour, so at 14:xx there are 15
        // entries.
        for (int i = 0; i <= hour; i++) {
            Record record = new Record();
            String name = String.format("%02d", i) + ":00";
            record.put("name", name);
            record.put("value", 0);// 默认0
            for (Record today : list) {
                // Each hour takes the first record whose name begins with that two-digit hour and
                // whose value is non-zero; records with value 0 are passed over, leaving the
                // default 0.
                if (today.getStr("name").startsWith(String.format("%02d", i))
                        && today.getInt("value") != 0) {
                    record.put("value", today.getInt("value"));
                    break;
                }
            }
            result.add(record);
        }
        return result;
    }

    /**
     * 数据抽取情况
     * 
     * @return
     */
    public List<Record> getImportInfo() {
        return service.getImportInfo();
    }
}
