/*
 * Builds chart data for one chart step of a model flow and sends it to the page as a callback
 * parameter. pageLoad loads the flow by modelGuid and picks the table to chart. An explicit
 * tableid is resolved by id. Without one, a table name is derived from the flowGuid. initChartData
 * then rebuilds the flow definition from its stored config and finds the step whose id is
 * flowGuid. From that step's parameters it reads the chart type and the label and value fields.
 * getData runs a two-column select of those fields against the chosen table on the flow's Presto
 * data source.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.bizlogic.sysconf.datasource.service.DataSourceService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.dto.ExtValue;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.connection.DataSourceConfig;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpDevelopmentModelFlowApi;
import com.quaralia.dxp.doman.DxpModelFlowInfo;
import com.quaralia.dxp.modelflow.domain.ModelStepMeta;
import com.quaralia.dxp.modelflow.domain.ModelTransMeta;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoService;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodelresultviewchartaction")
@Scope("request")
public class DxpModelResultViewChartAction extends BaseController
{

    private String modelGuid;

    private String flowGuid;

    /**
     * Physical table name read by getData; it stays empty until one of the pageLoad branches
     * resolves a table.
     */
    private String targetTable = "";

    // 流程信息类
    private DxpModelFlowInfo flow;

    @Autowired
    private DxpFlowInfoApi api;

    @Autowired
    private DxpDevelopmentModelFlowApi modelApi;

    @Autowired
    private ITableBasicInfoService tableBasicInfoService;

    /**
     * Sent to the page and also exposed through getChartData; it may hold only the chart type when
     * validation stops early.
     */
    private Record chartData = new Record();

    @Override
    public void pageLoad() {
        modelGuid = this.getRequestParameter("modelGuid");
        flowGuid = this.getRequestParameter("flowGuid");
        String tableid = this.getRequestParameter("tableid");
        // The flow is looked up with the modelGuid parameter even though the method takes a flow
        // guid.
        flow = modelApi.getDxpFlowInfoByFlowGuid(modelGuid);
        // An explicit tableid takes priority over the name derived from flowGuid.
        if (flow != null && StringUtil.isNotBlank(tableid)) {//根据tableid获取表名
            TableBasicInfo tableinfo = tableBasicInfoService.getTableByTableId(tableid);
            if (tableinfo != null) {
                targetTable = tableinfo.getSqlTableName();
            }
            if (StringUtil.isBlank(targetTable)) {
                this.addCallbackParam("msg", "无可预览的数据表。");
                return;
            }
        } //按流程guid获取表名
        else if (flow != null && StringUtil.isNotBlank(flowGuid) && StringUtil.isBlank(tableid)) {
            // The image table name uses the first five characters of flowGuid: "abcde123" gives
            // "dxp_model_image_abcde".
            String tableName = "dxp_model_image_" + flowGuid.substring(0, 5);
            TableBasicInfo tableinfo = tableBasicInfoService.getTableByTableName(tableName);

            if (tableinfo != null) {
                targetTable = tableinfo.getSqlTableName();
            }
            if (StringUtil.isBlank(targetTable)) {
                this.addCallbackParam("msg", "无可预览的数据表,请运行后再预览！");
                return;
            }
        }
        // When flow is null, neither branch runs and initChartData does nothing, so an empty
        // chartData is sent.
        initChartData();
        this.addCallbackParam("chartData", chartData);
    }

    public void initChartData() {
        if (flow != null) {
            String config = flow.getFlowConfig();
            ModelTransMeta transMeta = null;
            try {
                // The flow definition is rebuilt from the stored config on every load rather than
                // taken from a cache.
                transMeta = modelApi.createJobMeta(config, modelGuid, flow.getFlowName(),
                        String.valueOf(flow.getHiveDsid()), String.valueOf(flow.getPrestoDsId()), flow.getFlowType());
                // flowGuid is used here as the id of the chart step within the flow.
                ModelStepMeta meta = transMeta.findStepById(flowGuid);
                if (meta == null) {
                    this.addCallbackParam("msg", "无法找到对应配置，请确定模型是否已经改变！");
                    return;
                }
                Record params = meta.getParams();
                // The type is set before the field checks, so chartData keeps it even when a field
                // is missing and the method returns early.
                chartData.set("type", params.getStr("charstype"));
                String labelfield = "";
                String valuefield = "";
                labelfield = params.getStr("pdatefield1");
                valuefield = params.getStr("pdatefield2");
                String fieldtiptemplate = "%s字段尚未配置，请配置";
                // The label field is checked first, so when both fields are missing only the label
                // message is sent.
                if (StringUtil.isBlank(labelfield)) {
                    this.addCallbackParam("msg", String.format(fieldtiptemplate, "字段"));
                    return;
                }
                if (!StringUtil.isBlank(valuefield)) {
                    List<Record> data = getData(labelfield, valuefield);

                    // The field names are stored in lower case.
                    chartData.set("labelfield", StringUtil.toLowerCase(labelfield));
                    chartData.set("valuefield", StringUtil.toLowerCase(valuefield));

                    chartData.set("data", data);
                } else {
                    this.addCallbackParam("msg", String.format(fieldtiptemplate, "数值"));
                    return;
                }
            }
            catch (Exception e) {
                // Exceptions are only printed, and pageLoad still sends whatever chartData holds.
                e.printStackTrace();
            }
        }
    }

    /**
     * 取值
     * 
     * @param labelfield
     * @param valuefield
     * @return
     */
    private List<Record> getData(String labelfield, String valuefield) {
        DataSource datasource = new DataSourceService9().getDataSourceByID(String.valueOf(flow.getPrestoDsId()));
        DataSourceConfig dsconfig = IDataSourceService.changeDsToDatasourceConfig(datasource);
        // A Presto source is switched to the generic "jdbc" type with auto-close enabled before
        // the DAO is built from it.
        if ("presto".equals(datasource.getDsType())) {
            dsconfig.setDsType("jdbc");
            dsconfig.setCloseAuto(true);
        }
        ICommonDao actservice = new CommonDao(dsconfig);
        // Field and table names are formatted straight into the SQL; for label "region", value
        // "total" and table "t1" this gives "select region,total from t1".
        String sql = String.format("select %s,%s from %s", labelfield, valuefield, this.targetTable);
        return actservice.findList(sql, Record.class);
    }

    @ExtValue
    public Record getChartData() {
        return chartData;
    }

}
