/*
 * Creates a transformation under an existing flow. pageLoad takes the flow guid from the
 * "flowGuid" request parameter. save passes that guid and the bound transName to createTaskInfo,
 * logs the action, and returns the result string to the page.
 */
package com.quaralia.dxp.action.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.dxp.action.development.api.DxpDevelopmentApi;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 新建数据开发转换的后台Action
 * 
 */
@RestController("dxpdeveloptransaddaction")
@Scope("request")
public class DxpDevelopTransAddAction extends BaseController
{
    /**
     * 转换名称
     */
    private String transName;

    /**
     * 流程id
     */
    private String flowGuid;

    private final DxpDevelopmentApi api;

    public DxpDevelopTransAddAction(DxpDevelopmentApi api) {
        this.api = api;
    }

    /**
     * 页面初始化
     */
    @Override
    public void pageLoad() {
        flowGuid = getRequestParameter("flowGuid");
    }

    /**
     * 保存添加信息
     */
    public void save() {
        // flowGuid must have been set by pageLoad in the same request. The result string is passed
        // to the page unchanged.
        String result = api.createTaskInfo(flowGuid, transName);
        insertOperateLog("增加", "数据开发", userSession.getDisplayName() + "新建转换，转换名：" + transName, "dxp_task_info");
        addCallbackParam("result", result);
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

}
