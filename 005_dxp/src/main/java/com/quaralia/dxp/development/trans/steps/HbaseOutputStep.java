/*
 * Translates between a designer node's JSON description and a Kettle HBase output step inside a
 * TransMeta. createStep parses the node's 'id' JSON and resolves the Hadoop data source through
 * DataSourceExtendInfoApi. It then builds a field list, removes any step sharing the node key,
 * creates the new step with TransAssemblyUtil and rewires the hops to it. createEasyStep does the
 * same replacement with a default meta and no name check. getStepConfig goes the other way,
 * rebuilding the node map from an existing step and undoing the 920/550 canvas shift that
 * createStep adds.
 */
package com.quaralia.dxp.development.trans.steps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.development.api.DxpBaseTransStep;
import com.quaralia.dxp.doman.DxpSubassembly;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.service.DxpDevSubasseblyService;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.big.data.api.cluster.NamedCluster;
import org.pentaho.big.data.kettle.plugins.hbase.output.HBaseOutputMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class HbaseOutputStep implements DxpBaseTransStep
{
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue, List<DatabaseMeta> dataBaseMetaList)
            throws Exception {
        // The node key becomes the step's object id, and it is how a step already in meta for this
        // node is found for removal and hop rewiring.
        String id = stepValue.getStr("key");
        // The 'id' entry is itself a JSON string holding the step settings, under the same keys
        // getStepConfig writes.
        Record tableInputRecord = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = tableInputRecord.getStr("stepName");
        String hbaseTablename = tableInputRecord.getStr("hbaseTablename");
        String mappingName = tableInputRecord.getStr("mappingName");

        // 解析hadoop数据源连接信息
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo().getComponent(DataSourceExtendInfoApi.class);
        // Only the text before the first ';' is used as the data source id; if the lookup returns
        // null, the next lines throw NullPointerException.
        ViewDataSource hadoop = dsExtendApi.getDsInfoById(tableInputRecord.getStr("hadoopCluster").split(";")[0]);

        Record hadoopCluster = new Record();
        hadoopCluster.put("hadoopCluster", hadoop.getDsName());
        // The ZooKeeper host name is expected as 'host:port', e.g. 'node1:2181' gives host 'node1'
        // and port '2181'; a value without ':' throws ArrayIndexOutOfBoundsException when the port
        // is read.
        hadoopCluster.put("zookeeper_hosts", hadoop.getZookeeperHostname().split(":")[0]);
        hadoopCluster.put("zookeeper_port", hadoop.getZookeeperHostname().split(":")[1]);
        hadoopCluster.put("userName", hadoop.getLoginUser());
        hadoopCluster.put("passWord", hadoop.getLoginPwd());
        hadoopCluster.put("hbaseUnsecure", hadoop.getZookeeperPath());

        // The field table is optional; when it is blank or an empty array, fieldList stays empty
        // and is passed on as is.
        String keyTableDataStr = tableInputRecord.getStr("keyTableData");

        List<Record> fieldList = new ArrayList<Record>();

        // 封装字段表内容
        if(StringUtil.isNotBlank(keyTableDataStr))
        {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (null != keyColumnsArray && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject keyColumn = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    record.put("name", keyColumn.getString("name"));
                    // Type names from the designer are turned into Kettle value-meta type ids by
                    // ValueMetaFactory.
                    record.put("type", ValueMetaFactory.getIdForValueMeta(keyColumn.getString("type")));
                    if(StringUtil.isNotBlank(keyColumn.getString("foramt")))
                    {
                        // 'foramt' holds an integer used to look up an entry in
                        // EpointBoosterConstant's format selection, and the text of that entry is
                        // what gets stored.
                        record.put("foramt", EpointBoosterConstant.getSelectFormatString().get(keyColumn.getIntValue("foramt")).getText());
                    }
                    record.put("length", keyColumn.getInteger("length"));
                    record.put("precision", keyColumn.getInteger("precision"));
                    record.put("currencySymbol", keyColumn.getString("currencySymbol"));
                    record.put("groupSymbol", keyColumn.getString("groupSymbol"));
                    record.put("decimalSymbol", keyColumn.getString("decimalSymbol"));
                    record.put("trimType", keyColumn.getInteger("trimType"));
                    fieldList.add(record);
                }
            }
        }

        // 'loc' is 'x y' in designer coordinates, and the 920/550 shift moves it onto the Kettle
        // canvas, e.g. '-100.4 20.6' gives x = round(819.6) = 820 and y = round(570.6) = 571;
        // getStepConfig subtracts the same amounts back.
        String[] locs = stepValue.getStr("loc").split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        // After the shared name check, any step whose object id equals the key is removed, so the
        // rebuilt step replaces it rather than sitting beside it.
        TransAssemblyUtil.checkStepName(meta, id, stepName);
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(id)) {
                    meta.removeStep(i);
                }
            }
        }

        // 如果步骤名称与其他步骤重复，抛出异常提示
        String[] stepNames = meta.getStepNames();
        // This check runs after the removal, so the node's own old name no longer counts as a
        // clash; any remaining step with the same name aborts the save.
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }

        // TransAssemblyUtil builds the step from the cluster record, table name, mapping name and
        // fields, and places it at (x, y).
        StepMeta step = TransAssemblyUtil.createHbaseOutputMeta(meta, plugin, stepName, hadoopCluster, hbaseTablename, mappingName, fieldList, x, y);

        step.setObjectId(new StringObjectId(String.valueOf(id)));
        // Existing hops still point at the removed StepMeta object, so each is taken out and
        // re-added, pointing at the new step when either end carries this key; the loop walks a
        // copy because removing hops changes meta's own list.
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<TransHopMeta>();
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            meta.removeTransHop(hop);

            if (String.valueOf(fromStep.getObjectId()).equals(id)) {
                hop = new TransHopMeta(step, toStep);
            } else if (String.valueOf(toStep.getObjectId()).equals(id)) {
                hop = new TransHopMeta(fromStep, step);
            }

            // Hops that touch neither end are re-added unchanged.
            meta.addTransHop(hop);
        }
        return step;
    }

    /**
     * Builds a bare step with a default HBaseOutputMeta under the given name and key,
     * replacing any step with that key. Unlike createStep, it checks no names.
     */
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record stepValue)
            throws Exception {
        String id = stepValue.getStr("key");
        // 创建组件
        HBaseOutputMeta hadoopFileInputMeta  = new HBaseOutputMeta();
        // The plugin id is looked up in the registry from the meta class, and the node's 'name'
        // becomes the step name.
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, hadoopFileInputMeta),
                stepValue.getStr("name"), hadoopFileInputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(id)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && steps.isEmpty() == false) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(id)) {
                    transMeta.removeStep(i);
                }
            }
        }

        // Because any step with the same key has already been removed, this adds the new step in
        // its place.
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {

        // The step must hold an HBaseOutputMeta; any other step type fails this cast.
        HBaseOutputMeta meta = (HBaseOutputMeta) stepMeta.getStepMetaInterface();

        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());

        // hadoop集群配置
        NamedCluster cluster = meta.getNamedCluster();
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo().getComponent(DataSourceExtendInfoApi.class);
        // The cluster's name, ZooKeeper and HDFS settings plus nodeGuid are handed to
        // DataSourceExtendInfoApi, and the string it returns is stored as 'hadoopCluster', the
        // value createStep later splits on ';'.
        String dataSource = dsExtendApi.getHadoopClusterInfo(cluster.getName(), cluster.getZooKeeperHost(), cluster.getZooKeeperPort(),
                cluster.getHdfsUsername(), cluster.getHdfsPassword(), cluster.getHbaseUnsecure(), nodeGuid, "");
        idMap.put("hadoopCluster", dataSource);

        idMap.put("hbaseTablename", meta.getTargetTableName());

        idMap.put("mappingName", meta.getTargetMappingName());

        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The node's icon and url come from the subassembly registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());

        // 添加dxp所需格式
        stepMap.put("loc", (stepMeta.getLocation().x-920)+" "+(stepMeta.getLocation().y-550));
        stepMap.put("edit", "edit");//此处不管是否为空，都是edit
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A step without an object id gets a fresh random key, so repeated calls on such a step
        // return different keys.
        if(stepMeta.getObjectId() != null)
        {
            stepMap.put("key", stepMeta.getObjectId().toString());
        } else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // 'id' carries the settings map as a JSON string, with stepName, hadoopCluster,
        // hbaseTablename and mappingName under the keys createStep reads.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        // 'type' is the fully qualified name of this class.
        stepMap.put("type", this.getClass().getName());

        return stepMap;
    }
}
