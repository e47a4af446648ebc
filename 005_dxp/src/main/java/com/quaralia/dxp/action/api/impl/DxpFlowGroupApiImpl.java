/*
 * Manages the tree of flow groups in dxp_flow_group and which group each flow or model belongs to.
 * Lookups filter by organisation for non-admins: by baseouguid when IOuService reports the ou as
 * dependent, otherwise by ouguid. They return an empty list in place of null. Creation refuses a
 * name already used under the same parent. Deletion removes a group and the groups listed by
 * getGroupChildList, but only when none of them holds a flow or model whose publishstatus is null
 * or not -2. Each operation makes new CommonService or DxpFlowInfoService instances; the only
 * field is the injected ouService.
 */
package com.quaralia.dxp.action.api.impl;

import com.quaralia.basic.bizlogic.mis.CommonService;
import com.quaralia.core.utils.DbKit;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.jdbc.Parameter;
import com.quaralia.dxp.action.api.DxpFlowGroupApi;
import com.quaralia.dxp.doman.DxpFlowGroup;
import com.quaralia.dxp.service.DxpFlowInfoService;
import com.quaralia.frame.service.organ.ou.api.IOuService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class DxpFlowGroupApiImpl implements DxpFlowGroupApi
{
    private static final long serialVersionUID = 1L;

    @Autowired
    private IOuService ouService;

    public List<DxpFlowGroup> findListByParentGuid(String parentGuid,String baseOuGuid,String ouGuid,Boolean isAdmin) {
        String sql = "select * from dxp_flow_group where parentguid = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(parentGuid);
        // isAdmin is unboxed here, so a null value is not accepted. With a blank ouGuid no
        // organisation clause is added.
        if(!isAdmin) {
        	if(StringUtil.isNotBlank(ouGuid)&& ouService.isDependenceOu(ouGuid)) {
        		sql +=" and baseouguid=? ";
        		params.add(baseOuGuid);
        	}
        	if(StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
        		sql +=" and ouguid=? ";
        		params.add(ouGuid);
        	}
        }
        List<DxpFlowGroup> list = new CommonService().findList(sql, DxpFlowGroup.class,params.toArray());
        // Callers always get a list, never null.
        return Optional.ofNullable(list).orElseGet(() -> {
            return new ArrayList<DxpFlowGroup>();
        });
    }

    public List<DxpFlowGroup> findListByName(String name,String baseOuGuid,String ouGuid,Boolean isAdmin) {
        String sql = "select * from dxp_flow_group where 1=1 ";
        List<Object> params = new ArrayList<Object>();
        
       // The name is matched as a substring, so "abc" becomes "%abc%". A % or _ inside the name
       // also acts as a wildcard. A blank name skips the clause and lists every visible group.
       if(StringUtil.isNotBlank(name)) {
    	   sql+=" and groupname like ? ";
    	   params.add("%"+name+"%");
       }
       if(!isAdmin) {
       	if(StringUtil.isNotBlank(ouGuid)&& ouService.isDependenceOu(ouGuid)) {
       		sql +=" and baseouguid=? ";
       		params.add(baseOuGuid);
       	}
       	if(StringUtil.isNotBlank(ouGuid) && !ouService.isDependenceOu(ouGuid)) {
       		sql +=" and ouguid=? ";
       		params.add(ouGuid);
       	}
       }
        List<DxpFlowGroup> list = new CommonService().findList(sql, DxpFlowGroup.class,params.toArray());
        return Optional.ofNullable(list).orElseGet(() -> {
            return new ArrayList<DxpFlowGroup>();
        });
    }

    public String addFlowGroup(DxpFlowGroup flowGroup) {
        String sql = "select count(*) from dxp_flow_group where groupname=? and parentguid=?";
        Integer count = new CommonService().find(sql, Integer.class,
                new Object[] { flowGroup.getGroupName(), flowGroup.getParentGuid() });
        // The duplicate check is scoped to the parent, so the same name under a different parent
        // is accepted.
        if (count > 0) {
            return "新增分组失败！名称重复";
        }
        else {
            // The rowguid and operate date are always set here, replacing any values the caller
            // put on flowGroup.
            flowGroup.setRowGuid(UUID.randomUUID().toString());
            flowGroup.setOperateDate(new Date());
            new CommonService().insert(flowGroup);
            return "新增分组成功！";
        }
    }

    public boolean isLeaf(String rowGuid) {
        String sql = "select count(*) from dxp_flow_group where parentguid = ?";
        Integer count = new CommonService().find(sql, Integer.class, new Object[] { rowGuid });
        // A group is a leaf when no row names it as parent. A null count is treated the same as
        // zero.
        if (count == null || count == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Writes dxp_flow_info, while updateModelGroup writes dxp_model_flow_info. Neither checks that
     * the group exists.
     */
    public void updateFlowGroup(String flowGuid, String groupGuid) {
        String sql = "update dxp_flow_info set groupguid = ? where rowguid = ?";
        new DxpFlowInfoService().getDao().execute(sql,
                new Object[] { groupGuid, flowGuid });
    }

    public void updateModelGroup(String flowGuid, String groupGuid) {
        String sql = "update dxp_model_flow_info set groupguid = ? where rowguid = ?";
        new DxpFlowInfoService().getDao().execute(sql,
                new Object[] { groupGuid, flowGuid });
    }

    public String getFlowGroupName(String groupGuid) {
        String sql = "select groupname from dxp_flow_group where rowguid=?";
        return new DxpFlowInfoService().getDao().queryString(sql,
                new Object[] { groupGuid });
    }

    public List<String> getFlowNameList(String[] guid) {
        // The guid array becomes the IN list. The Parameter's sql text supplies the placeholders,
        // and its values are bound in the same order.
        Parameter p = DbKit.splitIn(StringUtil.joinSql(guid));
        String sql = "select flowname from  dxp_model_flow_info where rowguid in  "
                + "" + p.getSql() + "";
        return new DxpFlowInfoService().getDao().findList(sql, String.class,
                p.getParamValue().toArray());
    }

    public String checkTargetGroupFlowName(String groupGuid, String flowGuid) {

        // Looks for a model in the target group with the same flow name as flowGuid, ignoring
        // models whose publishstatus is '-2'. The model itself matches if it is already in that
        // group.
        String sql = "select count(1) from dxp_model_flow_info where flowName=(select flowName from dxp_model_flow_info where rowguid=?) and groupGuid=? and publishStatus != '-2' ";
        if (new DxpFlowInfoService().getDao().queryBoolean(sql,
                new Object[] { flowGuid, groupGuid })) {
            sql = "select flowname from  dxp_model_flow_info where rowguid =?";
            // The refusal message puts the model's name in square brackets. An empty string means
            // the move is allowed.
            return "["
                    + new DxpFlowInfoService().getDao().queryString(sql,
                            new Object[] { flowGuid })
                    + "]模型在目标分组中已经存在，不能移入！";
        }
        return "";
    }

    public String deleteFlowGroup(String groupGuid) {
        DxpFlowInfoService dxpFlowInfoService = new DxpFlowInfoService();
        // The listed guids plus groupGuid itself make up the set that is counted and deleted.
        List<String> list = dxpFlowInfoService.getGroupChildList(groupGuid);
        // 分组及其子分组的guid以占位符方式传入
        StringBuilder groupStr = new StringBuilder();
        List<Object> groupParams = new ArrayList<Object>();
        for (String rowguid : list) {
            groupStr.append("?,");
            groupParams.add(rowguid);
        }
        // The final "?" binds groupGuid itself, so the IN list is never empty. For example, two
        // child guids c1 and c2 give "?,?,?" with values [c1, c2, groupGuid].
        groupStr.append("?");
        groupParams.add(groupGuid);
        // countParams copies groupParams and adds -2 for the publishstatus placeholder. The delete
        // statement has no such placeholder, so it binds groupParams alone, and the two lists must
        // stay separate.
        List<Object> countParams = new ArrayList<Object>(groupParams);
        countParams.add(-2);
        String sql = "select count(*) from dxp_flow_info where groupguid in ("
                + groupStr + ") "
                + " and (publishstatus is NULL or publishstatus!=?) ";
        Integer count = new CommonService().find(sql, Integer.class, countParams.toArray());

        String modelsql = "select count(*) from dxp_model_flow_info where groupguid in ("
                + groupStr + ") "
                + " and (publishstatus is NULL or publishstatus!=?) ";
        Integer modelcount = new CommonService().find(modelsql, Integer.class,
                countParams.toArray());

        // Both counts must be zero. Flows or models with publishstatus -2 do not block deletion
        // and keep their groupguid.
        if (count <= 0 && modelcount <= 0) {
            sql = "delete from dxp_flow_group where rowguid in "
                    + " (" + groupStr + ")";
            dxpFlowInfoService.getDao().execute(sql, groupParams.toArray());
            return "删除成功";
        }
        return "分组下存在流程或模型，无法删除";
    }
}
