/*
 * Turns an HBase input node from the visual designer into a Kettle StepMeta inside a TransMeta,
 * and turns such a step back into the node map. The node's cluster setting is a ";"-separated
 * string. Its first part is a data-source id, which is resolved through the container's
 * DataSourceExtendInfoApi into cluster name, ZooKeeper host and port, credentials and ZooKeeper
 * path. On save, the field rows are parsed, the position is shifted by 920/550, any step with the
 * same key and any name clash are handled, the step is built by TransAssemblyUtil, and hops are
 * rewired to the new instance. getStepConfig reverses this: it turns the step's NamedCluster back
 * into a cluster string through the same API and undoes the offsets.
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
import com.quaralia.dxp.util.TransAssemblyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.pentaho.big.data.api.cluster.NamedCluster;
import org.pentaho.big.data.kettle.plugins.hbase.input.HBaseInputMeta;
import org.pentaho.big.data.kettle.plugins.hdfs.trans.HadoopFileInputMeta;
import org.pentaho.bigdata.api.hbase.meta.HBaseValueMetaInterface;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.repository.StringObjectId;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Hbase输入步骤
 * 
 */
public class HbaseInputStep implements DxpBaseTransStep
{

    @Override
    public StepMeta createStep(TransMeta meta, PluginRegistry plugin, Record stepValue,
            List<DatabaseMeta> dataBaseMetaList) throws Exception {
        // The node map gives the step's key, its settings as JSON under "id", and "loc".
        String stepId = stepValue.getStr("key");
        Record stepDetail = JsonUtil.jsonToObject(stepValue.getStr("id"), Record.class);
        String stepName = stepDetail.getStr("stepName");
        String hbaseTablename = stepDetail.getStr("hbaseTablename");
        String mappingName = stepDetail.getStr("mappingName");
        // The data-source API is fetched from the component container on each call rather than
        // held in a field.
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        // Only the text before the first ";" is used as the data-source id, for example
        // "ds01;extra" looks up "ds01".
        ViewDataSource hadoop = dsExtendApi.getDsInfoById(stepDetail.getStr("hadoopCluster").split(";")[0]);
        Record hadoopCluster = new Record();
        hadoopCluster.put("hadoopCluster", hadoop.getDsName());
        // The ZooKeeper hostname must be "host:port", so "zk1:2181" gives host "zk1" and port
        // "2181"; a value without ":" makes the [1] index below throw.
        hadoopCluster.put("zookeeper_hosts", hadoop.getZookeeperHostname().split(":")[0]);
        hadoopCluster.put("zookeeper_port", hadoop.getZookeeperHostname().split(":")[1]);
        hadoopCluster.put("userName", hadoop.getLoginUser());
        hadoopCluster.put("passWord", hadoop.getLoginPwd());
        // The data source's ZooKeeper path is passed on under the hbaseUnsecure key.
        hadoopCluster.put("hbaseUnsecure", hadoop.getZookeeperPath());
        String keyTableDataStr = stepDetail.getStr("keyTableData");
        List<Record> fieldList = new ArrayList<>();
        if (StringUtil.isNotBlank(keyTableDataStr)) {
            JSONArray keyColumnsArray = JsonUtil.jsonToObject(keyTableDataStr, JSONArray.class);
            if (keyColumnsArray != null && !keyColumnsArray.isEmpty()) {
                for (int i = 0; i < keyColumnsArray.size(); i++) {
                    JSONObject obj = keyColumnsArray.getJSONObject(i);
                    Record record = new Record();
                    // Besides the display name, each field carries the key flag, the column family
                    // and the column name that map it onto the HBase table.
                    record.put("name", obj.getString("name"));
                    record.put("key", obj.getString("key"));
                    record.put("column_family", obj.getString("column_family"));
                    record.put("column_name", obj.getString("column_name"));
                    // The type name is converted to Kettle's numeric type id, and getStepConfig
                    // converts it back with getValueMetaName.
                    record.put("type", ValueMetaFactory.getIdForValueMeta(obj.getString("type")));
                    record.put("length", obj.getInteger("length"));
                    record.put("precision", obj.getInteger("precision"));
                    record.put("currencySymbol", obj.getString("currencySymbol"));
                    record.put("groupSymbol", obj.getString("groupSymbol"));
                    record.put("decimalSymbol", obj.getString("decimalSymbol"));
                    record.put("trimType", obj.getInteger("trimType"));
                    fieldList.add(record);
                }
            }
        }
        String loc = stepValue.getStr("loc");
        // loc is "x y" separated by one space; "100.4 -20.6" becomes x = 1020 and y = 529 after
        // the offsets and rounding.
        String[] locs = loc.split(" ");
        float xDouble = Float.parseFloat(locs[0]);
        float yDouble = Float.parseFloat(locs[1]);
        int x = Math.round(xDouble + 920);
        int y = Math.round(yDouble + 550);

        TransAssemblyUtil.checkStepName(meta, stepId, stepName);
        // Dropping the existing step with this key first keeps the name check below from matching
        // the step's own previous name.
        List<StepMeta> steps = meta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    meta.removeStep(i);
                }
            }
        }
        // A name still present after that removal belongs to another step, so the save is refused.
        String[] stepNames = meta.getStepNames();
        for (String name : stepNames) {
            if (name.equals(stepName)) {
                throw new RuntimeException("步骤名称与其他步骤重复，请修改后保存");
            }
        }
        StepMeta step = TransAssemblyUtil.createHbaseInputMeta(meta, plugin, stepName, hadoopCluster, hbaseTablename,
                mappingName, fieldList, x, y);
        // The node key becomes the object id, which the hop loop and later saves compare as a
        // string.
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<TransHopMeta> hops = meta.getTransHops();
        List<TransHopMeta> hopsNew = new ArrayList<>();
        // The hops are copied because the loop removes and re-adds them on meta while iterating.
        hopsNew.addAll(hops);
        for (int i = 0; i < hopsNew.size(); i++) {
            TransHopMeta hop = hopsNew.get(i);
            StepMeta fromStep = hop.getFromStep();
            StepMeta toStep = hop.getToStep();
            // Every hop is removed and re-added; those whose from or to step has this key are
            // rebuilt around the new StepMeta, and the rest return unchanged.
            meta.removeTransHop(hop);
            if (String.valueOf(fromStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(step, toStep);
            }
            else if (String.valueOf(toStep.getObjectId()).equals(stepId)) {
                hop = new TransHopMeta(fromStep, step);
            }
            meta.addTransHop(hop);
        }

        return step;
    }

    @Override
    public StepMeta createEasyStep(TransMeta transMeta, PluginRegistry plugin, Record r) throws Exception {
        String stepId = r.getStr("key");
        // A default HBaseInputMeta with no cluster, table or fields; only the plugin id, name and
        // key come from the node.
        HBaseInputMeta hadoopFileInputMeta = new HBaseInputMeta();
        StepMeta step = new StepMeta(plugin.getPluginId(StepPluginType.class, hadoopFileInputMeta), r.getStr("name"),
                hadoopFileInputMeta);
        step.setObjectId(new StringObjectId(String.valueOf(stepId)));
        List<StepMeta> steps = transMeta.getSteps();
        if (null != steps && !steps.isEmpty()) {
            for (int i = 0; i < steps.size(); i++) {
                if (String.valueOf(steps.get(i).getObjectId()).equals(stepId)) {
                    transMeta.removeStep(i);
                }
            }
        }
        transMeta.addOrReplaceStep(step);
        return step;
    }

    @Override
    public Map<String, Object> getStepConfig(String nodeGuid, StepMeta stepMeta) {
        // The cast requires that the step's meta is an HBaseInputMeta.
        HBaseInputMeta meta = (HBaseInputMeta) stepMeta.getStepMetaInterface();
        Map<String, Object> stepMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("stepName", stepMeta.getName());
        List<Record> columnTableData = new ArrayList<>();
        int length = meta.getOutputFields().size();
        for (int i = 0; i < length; i++) {
            Record record = new Record();
            // Each output field is read as an HBaseValueMetaInterface to get its column family,
            // column name, alias and key flag.
            record.put("column_family", ((HBaseValueMetaInterface) meta.getOutputFields().get(i)).getColumnFamily());
            record.put("column_name", ((HBaseValueMetaInterface) meta.getOutputFields().get(i)).getColumnName());
            record.put("name", ((HBaseValueMetaInterface) meta.getOutputFields().get(i)).getName());
            record.put("type", ValueMetaFactory.getValueMetaName(((HBaseValueMetaInterface) meta.getOutputFields().get(i)).getType()));
            // The key flag is written as "Y" or "N".
            record.put("key", ((HBaseValueMetaInterface) meta.getOutputFields().get(i)).isKey() ? "Y" : "N");
            columnTableData.add(record);
        }
        DataSourceExtendInfoApi dsExtendApi = ContainerFactory.getContainInfo()
                .getComponent(DataSourceExtendInfoApi.class);
        NamedCluster cluster = meta.getNamedCluster();
        // The step's NamedCluster fields, together with nodeGuid and an empty string, are sent to
        // getHadoopClusterInfo, and whatever it returns becomes the hadoopCluster value that
        // createStep later splits on ";".
        String dataSource = dsExtendApi.getHadoopClusterInfo(cluster.getName(), cluster.getZooKeeperHost(),
                cluster.getZooKeeperPort(), cluster.getHdfsUsername(), cluster.getHdfsPassword(),
                cluster.getHbaseUnsecure(), nodeGuid, "");
        idMap.put("hadoopCluster", dataSource);
        idMap.put("hbaseTablename", meta.getSourceTableName());
        idMap.put("mappingName", meta.getSourceMappingName());
        idMap.put("keyTableData", columnTableData);
        DxpDevSubasseblyService subasseblyService = new DxpDevSubasseblyService();
        // The icon and URL come from the record registered for this step's plugin id.
        DxpSubassembly subassembly = subasseblyService.getSubAssemblyByType(stepMeta.getStepID());
        // Reverses the save offsets, so location (1020, 529) is written as "100 -21".
        stepMap.put("loc", (stepMeta.getLocation().x - 920) + " " + (stepMeta.getLocation().y - 550));
        stepMap.put("edit", "edit");
        stepMap.put("icon", subassembly.getIcon());
        stepMap.put("url", subassembly.getUrl());
        stepMap.put("name", stepMeta.getName());
        // A random UUID stands in when the step has no object id, so "key" is always set.
        if (stepMeta.getObjectId() != null) {
            stepMap.put("key", stepMeta.getObjectId().toString());
        }
        else {
            stepMap.put("key", UUID.randomUUID().toString());
        }
        // The collected settings become the JSON string under "id" that createStep reads.
        stepMap.put("id", JsonUtil.objectToJson(idMap));
        stepMap.put("type", this.getClass().getName());
        return stepMap;
    }

}
