/*
 * Backs the node rights page and builds on RightSetModel9. pageLoad reads nodeguid and type (ou or
 * user) and preloads the tree with the node's current grants. It sends the user roles on the first
 * load only, and the node's toall flag on every load. save stores OU rights together with a toall
 * flag, while saveUser stores user rights with an empty flag. Both pass the matching tree model to
 * the node API and log the change under the node's name.
 */
package com.quaralia.dxp.action;

import com.quaralia.basic.controller.RightRelation;
import com.quaralia.basic.util.RightSetModel9;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.node.api.DxpNodeApi;
import com.quaralia.dxp.doman.DxpNode;
import com.quaralia.dxp.doman.DxpNodeRight;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpnoderigthsettingaction")
@Scope("request")
@RightRelation(DxpNodeListAction.class)
public class DxpNodeRigthSettingAction extends RightSetModel9
{
    // 节点guid
    private String nodeguid;
    
    // type: ou user
    private String type;

    @Autowired
    private DxpNodeApi dxpNodeApi;
    
    
    @Override
    public void pageLoad() {
        nodeguid = getRequestParameter("nodeguid");
        type = getRequestParameter("type");
        // With no nodeguid, nothing is initialised and no callbacks are sent.
        if (StringUtil.isNotBlank(nodeguid)) {
            // 初始化权限树
            this.initRightModel();
            if (!isPostback()) {
                // 用户角色
                addCallbackParam("uirepeat", this.getUserRoles());
            }
            // 是否公用权限
            Boolean toall = dxpNodeApi.getToallRightByNodeguid(nodeguid);
            addCallbackParam("toall", toall);
        }
    }

    /**
     * 保存部门权限
     * @param toall 是否公用权限
     */
    public void save(String toall) {
        // Uses the nodeguid and type that pageLoad read in this request.
        String msg = dxpNodeApi.addNodeRight(nodeguid,toall, type,ouTreeModal);
        addCallbackParam("msg", msg);
        DxpNode node = dxpNodeApi.getNode(nodeguid);
        insertOperateLog("修改", "修改节点权限", userSession.getDisplayName() + "修改了节点权限，修改节点：" + node.getNodename(), "dxp_node");
    }
    
    /**
     * 保存用户权限
     */
    public void saveUser() {
        // For user rights toall is always empty; userTreeModal carries the selection.
        String msg = dxpNodeApi.addNodeRight(nodeguid, "", type,userTreeModal);
        addCallbackParam("msg", msg);
        DxpNode node = dxpNodeApi.getNode(nodeguid);
        insertOperateLog("修改", "修改管理员权限", userSession.getDisplayName() + "修改了管理员权限，修改节点：" + node.getNodename(), "dxp_node");
    }

    /**
     * 初始化树权限
     */
    private void initRightModel() {
        StringBuilder ouGuids = new StringBuilder();
        List<DxpNodeRight> list = dxpNodeApi.getRightByNodeguid(nodeguid, type);
        // Each grant's ouguid is followed by a semicolon; for example, two grants a and b give the
        // preselection string a;b;.
        for (DxpNodeRight r : list) {
            ouGuids.append(r.getOuguid() + ";");
        }
        // The string goes into a different init argument for each type: the third for ou and the
        // second for user. Any other type leaves the tree uninitialised.
        if ("ou".equals(type)) {
            super.init(null, null, ouGuids.toString(), null, null, false);
        }
        else if ("user".equals(type)) {
            super.init(null, ouGuids.toString(), null, null, null, false);
        }
    }
    
}
