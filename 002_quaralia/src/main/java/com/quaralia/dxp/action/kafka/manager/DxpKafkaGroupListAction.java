/*
 * Backs the consumer-group list page: a paged grid filtered by the bound groupName, deletion of
 * the groups selected in the grid, and creation of a group by name. Deletion refuses a group that
 * still has a topic guid or consumer-task relation rows, and it stops at the first such group.
 * Creation refuses a name that already exists. Each accepted change writes an operation log entry,
 * and the page gets its answer through callback parameters, with success set only when nothing was
 * refused.
 */
package com.quaralia.dxp.action.kafka.manager;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.action.kafka.DxpKafkaBaseController;
import com.quaralia.dxp.action.kafka.api.DxpKafkaConsumeGroupApi;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroup;
import com.quaralia.dxp.kafka.domian.DxpKafkaConsumeGroupRelate;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * topic消费者组页面对应的后台
 * 
 */
@RestController("dxpkafkagrouplistaction")
@Scope("request")
public class DxpKafkaGroupListAction extends DxpKafkaBaseController
{
    /**
     * 组名
     */
    private String groupName;
    /**
     * 是否需要负责人
     */
    private int needPrincipal;

    public void pageLoad() {

    }

    /**
     * 消费者组service
     */
    @Autowired
    private DxpKafkaConsumeGroupApi consumeGroupService;
    /**
     * dataGridModel 组
     */
    private DataGridModel<DxpKafkaConsumeGroup> model;

    /**
     * 返回DataGridModel
     * 
     * @return
     */
    public DataGridModel<DxpKafkaConsumeGroup> getDataGridModel()
    {
        // The model is built once and cached, and with request scope the cache lasts only one
        // request. fetchData reads groupName when it runs, so it uses the filter bound in the
        // current request.
        if (model == null) {
            model = new DataGridModel<DxpKafkaConsumeGroup>()
            {

                @Override
                public List<DxpKafkaConsumeGroup> fetchData(int first, int pageSize, String sortField,
                        String sortOrder)
                {
                    PageData<DxpKafkaConsumeGroup> pageData = dxpConsumeGroupService.getConsumeGroupPageData(groupName,
                            first, pageSize, sortField, sortOrder);
                    // The total number of matching rows is handed to the model alongside the page
                    // of rows it returns.
                    this.setRowCount(pageData.getRowCount());
                    return pageData.getList();
                }

            };
        }
        return model;
    }

    /**
     * 删除选中的消费者组
     */
    public void delete()
    {
        // Selected keys are row guids, handled in order. With A, B and C selected and B still
        // bound to a topic, A is deleted and logged, the loop stops at B, and B and C are kept.
        List<String> rowguids = getDataGridModel().getSelectKeys();
        // 提示结果的标志
        String msg = "";
        for (String rowguid : rowguids) {
            DxpKafkaConsumeGroup group = consumeGroupService.getConsumeGroupByGuid(rowguid);
            // A non-blank topic guid on the group counts as a topic still using it.
            if (StringUtil.isNotBlank(group.getTopicGuid())) {
                msg = "该消费者组还有topic使用，请取消所有授权后再删除";
                break;
            }

            // 查询中间表中是否有消费任务使用
            List<DxpKafkaConsumeGroupRelate> relate = consumeGroupService
                    .getDxpKafkaConsumeGroupRelateByGroupname(group.getGroupName(), null, null);
            if (relate != null && !relate.isEmpty()) {
                msg = "该消费者组还有消费任务使用，请删除所有任务后再删除";
                break;
            }
            // Only groups that pass both checks reach the delete and its log entry.
            consumeGroupService.delete(rowguid);
            insertOperateLog("删除", "消息队列", userSession.getDisplayName() + "删除了group,group名称:" + group.getGroupName() + ",结果：" + msg,
                    "dxp_kafka");
        }
        // A blank msg means no group was refused, which also covers an empty selection.
        if (StringUtil.isBlank(msg)) {
            this.addCallbackParam("success", "success");
            this.addCallbackParam("msg", l("删除成功"));
        }
        else {
            this.addCallbackParam("msg", msg);
        }
    }

    /**
     * 创建消费者组
     * 
     * @param groupname
     */
    public void add(String groupname)
    {
        // A duplicate name is rejected before anything is written, and no success flag is set.
        boolean existGroup = consumeGroupService.existGroup(groupname);
        if (existGroup) {
            addCallbackParam("msg", "消费组名称重复！");
            return;
        }
        // 消费组不存在，创建之
        DxpKafkaConsumeGroup group = new DxpKafkaConsumeGroup();
        // The row guid is a fresh random UUID, and the name is stored exactly as given.
        group.setRowGuid(UUID.randomUUID().toString());
        group.setGroupName(groupname);
        group.setCreateDate(new Date());
        consumeGroupService.insert(group);
        insertOperateLog("增加", "消息队列", userSession.getDisplayName() + "创建了了group,group名称:" + groupname + ",结果：成功",
                "dxp_kafka");
        this.addCallbackParam("success", "success");
        addCallbackParam("msg", l("创建成功"));

    }

    /**
     * getter groupName
     * 
     * @return
     */
    public String getGroupName()
    {
        return groupName;
    }

    /**
     * setter groupName
     * 
     * @param groupName
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    /**
     * getter 是否需要负责人
     * 
     * @return
     */
    public int getNeedPrincipal()
    {
        return needPrincipal;
    }

    /**
     * setter 是否需要负责人
     * 
     * @param needPrincipal
     */
    public void setNeedPrincipal(int needPrincipal)
    {
        this.needPrincipal = needPrincipal;
    }
}
