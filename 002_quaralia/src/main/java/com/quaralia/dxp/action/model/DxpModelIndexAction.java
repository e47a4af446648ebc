/*
 * Backs the modelling home page with three read-only views, each returned as a Record for the page
 * to render: a fixed four-step guide, model totals with a one-week usage rate and a per-day usage
 * series, and a per-name series of file versus table imports. All figures come from the injected
 * DxpModelIndexApi. The class keeps no state between calls beyond that reference and pageLoad does
 * nothing, so the methods can be called in any order.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelIndexApi;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelindexaction")
@Scope("request")
public class DxpModelIndexAction extends BaseController
{
    /**
     * 流程建模主页后台api
     */
    @Autowired
    public DxpModelIndexApi api;


    @Override
    public void pageLoad() {

    }

    /**
     * 建模平台流程操作说明
     */
    public Record getFlow() {
        // Builds the guide by index: imgs, names and txts are parallel arrays, so entry i of each
        // forms one card. All three must keep the same length, since the loop runs over
        // imgs.length and a shorter array would throw.
        Record record = new Record();
        String[] imgs = {"images/flow-icon1.png", "images/flow-icon2.png", "images/flow-icon3.png",
                "images/flow-icon4.png"};

        String[] names = {"Step1:流程开发", "Step2:流程测试", "Step3:流程发布", "Step4:任务运维"};

        String[] txts = {"模型开发页面拖拽组件并填写组件配置后保存", "模型开发页面中配置完模型后，点击运行按钮，可以调试模型是否可以正常运行",
                "调试完毕，保存模型并发布代表建模正式完成", "数据建模管理页面进行调度配置和启动停止操作"};

        List<Record> list = new ArrayList<>();
        for (int i = 0; i < imgs.length; i++) {
            Record record1 = new Record();
            record1.put("img", imgs[i]);
            record1.put("name", names[i]);
            record1.put("txt", txts[i]);
            list.add(record1);
        }
        record.put("list", list);
        return record;
    }


    /**
     * 模型开发-指标数量统计
     */
    public Record getPlatform() {
        // The result holds two keys: "total", a two-row name/value table, and "statistics", two
        // aligned lists for a chart.
        Record record = new Record();
        // 累计模型数量
        int sum = api.getModelCount();

        // 获取结束时间
        Date endTime = EpointDateUtil.getBeginOfDate(new Date());

        // 获取开始时间
        Date startTime = EpointDateUtil.getBeginOfDate(EpointDateUtil.getDateBefore(new Date(), 7));

        // 近一周使用数量
        int usedCount = api.getModelUsedCount(startTime, endTime);

        // 近一周使用率计算
        String usePercent = getPercent(usedCount, sum);

        // 表格数据
        List<Record> useList = new ArrayList<Record>();
        // The rate divides last week's used count by the all-time total. For example, 3 used of 8
        // models gives "37.50%".
        Record sumRecord = new Record();

        sumRecord.put("name", "累计模型");
        sumRecord.put("value", sum);
        useList.add(sumRecord);

        Record userRecord = new Record();

        userRecord.put("name", "近一周使用率");
        userRecord.put("value", usePercent);
        useList.add(userRecord);

        record.put("total", useList);


        // 获取一周的模型使用统计
        List<Record> list = api.getModuleUseInfo(startTime, endTime);
        // Splits each row into two parallel lists, so index i of "name" and "data" describes the
        // same point.
        List<String> dateList = new ArrayList<String>();
        List<String> dataList = new ArrayList<String>();
        for (Record r : list) {
            dateList.add(r.getStr("name"));
            dataList.add(r.getStr("data"));
        }
        Record datarecord = new Record();
        datarecord.put("name", dateList);
        datarecord.put("data", dataList);

        record.put("statistics", datarecord);

        return record;
    }

    /**
     * 模型使用 周数据统计
     */
    public Record getModelUseData() {
        Record record = new Record();
        // Same column-splitting as getPlatform, with three aligned lists: label, file count and
        // table count, the last exposed under the key "DataBaseData".
        List<Record> list = api.getImportInfo();

        List<String> nameList = new ArrayList<String>();
        List<String> fileDataList = new ArrayList<String>();
        List<String> DataBaseDataList = new ArrayList<String>();
        for (Record r : list) {
            nameList.add(r.getStr("name"));
            fileDataList.add(r.getStr("file"));
            DataBaseDataList.add(r.getStr("table"));
        }

        Record dataRecord = new Record();
        dataRecord.put("name", nameList);
        dataRecord.put("file", fileDataList);
        dataRecord.put("DataBaseData", DataBaseDataList);

        record.put("statistics", dataRecord);
        return record;
    }

    // 获取百分比
    private String getPercent(int A, int B) {

        String baifenbi = "";// 接受百分比的值
        // A zero total short-circuits to "0%", so the division never yields NaN or Infinity.
        if (B == 0) {
            baifenbi = "0%";
        }
        else {
            // Widening to double before dividing avoids integer division, which would turn any
            // rate below 100% into 0.
            double baia = A * 1.0;
            double baib = B * 1.0;

            double fen = baia / baib;

            // Two decimals with DecimalFormat's default half-even rounding: 1 of 3 gives 33.333...
            // and prints "33.33%". The rate is not capped, so more used than total gives over
            // 100%.
            DecimalFormat df1 = new DecimalFormat("0.00");// 保留两位小数

            baifenbi = df1.format(fen * 100) + "%";// 最终格式化后的结果
        }

        return baifenbi;

    }




}
