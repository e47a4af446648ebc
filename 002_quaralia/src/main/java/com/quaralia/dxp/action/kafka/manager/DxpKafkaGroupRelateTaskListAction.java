/*
 * Lists the consumer tasks related to one consumer group. pageLoad reads groupGuid from the
 * request and echoes it back to the page. The grid then pages through the group's relation rows by
 * that guid and turns each row into a Record for display.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消费者组中所包含的任务列表
 * 
 *
 */
@RestController("dxpkafkagrouprelatetasklistaction")
@Scope("request")
public class DxpKafkaGroupRelateTaskListAction extends DxpKafkaBaseController
{

    /**
     * DataGridModel
     */
    private DataGridModel<Record> model;

    /**
     * 消费者组guid
     */
    private String groupGuid;

    /**
     * kafkaGroup Api
     */
    @Autowired
    private DxpKafkaConsumeGroupApi kafkaGroupApi;

    /**
     * flowInfo Api
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    public void pageLoad()
    {
        // This must run before the grid fetches, because fetchData filters by this field; a
        // missing parameter leaves it null.
        groupGuid = request.getParameter("groupGuid");
        this.addCallbackParam("groupGuid", groupGuid);
    }

    @SuppressWarnings("unchecked")
    public DataGridModel<Record> getDataGridModel()
    {
        if (model == null) {
            model = new DataGridModel<Record>()
            {

                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    // The relation page is read through the base class's consumer-group service,
                    // not through this class's kafkaGroupApi field.
                    PageData<DxpKafkaConsumeGroupRelate> pageData = dxpConsumeGroupService
                            .getConsumeGroupRelatePageData(first, pageSize, sortField, sortOrder, groupGuid);
                    this.setRowCount(pageData.getRowCount());

                    List<Record> records = new ArrayList<>();
                    for (DxpKafkaConsumeGroupRelate relate : pageData.getList()) {
                        Record record = new Record();
                        // The topicname column gets the relation's topic guid as stored; no name
                        // lookup is done here.
                        record.put("topicname", relate.getTopicGuid());
                        // The task name needs one flow lookup per row, so a page of n relations
                        // makes n calls.
                        record.put("taskname", flowApi.getFlowName(relate.getFlowguid()));
                        record.put("flowguid", relate.getFlowguid());
                        records.add(record);
                    }
                    return records;
                }

            };
        }
        return model;
    }

    public String getGroupGuid()
    {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid)
    {
        this.groupGuid = groupGuid;
    }

}
