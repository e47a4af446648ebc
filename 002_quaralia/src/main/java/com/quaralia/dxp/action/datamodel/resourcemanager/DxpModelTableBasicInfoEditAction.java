/*
 * Backs a request-scoped page that edits a data table's basic information, linked by its
 * RightRelation annotation to DxpModelDataTableBasicInfoListAction. pageLoad resolves the module
 * name, URL and subsystem path on the first request and keeps them in view data for postbacks,
 * then on every request loads the table record by the tableID parameter and remembers its SQL
 * table name. update compares the bound record against that remembered name, refusing a rename to
 * a name that already exists, and otherwise saves, reports success and logs the change with the
 * module details.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.uiset.menu.module.service.FrameModuleService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableBasicInfoServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltablebasicinfoeditaction")
@Scope("request")
@RightRelation(DxpModelDataTableBasicInfoListAction.class)
public class DxpModelTableBasicInfoEditAction extends BaseController
{
    @Autowired
    private ITableBasicInfoServiceInternal tablebasicinfo;

    private FrameModuleService9 frameModuleService = new FrameModuleService9();

    private String moduleName;

    private String tableID;

    private TableBasicInfo tableBasicInfo;

    /**
     * 检查表名是否修改
     */
    private String oldTableName = null;

    // 子系统分类
    private String subsystem_type = "";

    // 功能模块地址
    private String moduleUrl = "";

    @Override
    public void pageLoad() {
        // 只在页面加载时执行一次
        if (!isPostback()) {
            // Drops the query string so the module lookup matches on the path alone, e.g.
            // "a/b?x=1" becomes "a/b".
            String url = this.getVisitUrl().split("\\?")[0];
            // 取得正在访问的功能模块
            FrameModule module = frameModuleService.getFrameModuleByUrl(url);
            if (module != null) {
                this.moduleName = module.getModuleName();
                this.moduleUrl = module.getModuleUrl();
                this.subsystem_type = frameModuleService.getFullUrl(module);
            }
            else {
                // With no matching module, fixed text serves as both name and subsystem, and the
                // visited path serves as the URL.
                this.moduleName = "数据建模-资源管理-修改";
                this.moduleUrl = url;
                this.subsystem_type = "数据建模-资源管理-修改";
            }
            this.addViewData("moduleName", moduleName);
            this.addViewData("moduleUrl", moduleUrl);
            this.addViewData("subsystem_type", subsystem_type);
        }
        else {
            // Postbacks reuse the view data, so the module lookup runs only on the first load.
            this.moduleName = this.getViewData("moduleName");
            this.moduleUrl = this.getViewData("moduleUrl");
            this.subsystem_type = this.getViewData("subsystem_type");
        }
        // The record is reloaded from the tableID parameter on every request, postbacks included.
        tableID = getRequestParameter("tableID");
        tableBasicInfo = CommonDao.getInstance().find(TableBasicInfo.class, tableID);
        oldTableName = tableBasicInfo.getSqlTableName();
    }

    public void update(String type) {
        String strScript = null;
        // The existence check runs only for a changed name, so saving under the table's own
        // current name is not rejected as a duplicate.
        if (!oldTableName.equals(tableBasicInfo.getSqlTableName())) {
            if (tablebasicinfo.isExist(tableBasicInfo.getSqlTableName())) {
                strScript = l("表名在数据库中已存在,请换个名字", new String[0]) + "！";
                addCallbackParam("strScript", strScript);
                return;
            }
        }
        this.tablebasicinfo.updateBasicInfo(this.tableBasicInfo);
        strScript = l("保存修改成功", new String[0]) + "！";
        addCallbackParam("strScript", strScript);
        // The success flag is set only after a save; the duplicate-name path sends strScript
        // alone.
        addCallbackParam("success", "success");

        this.insertOperateLog("修改", this.subsystem_type,
                "修改数据表,表名称:" + this.tableBasicInfo.getTableName(), "Table_BasicInfo", null, this.moduleName,
                this.moduleUrl);
    }

    public TableBasicInfo getTableBasicInfo() {
        // Gives page binding an empty record instead of null when none has been loaded.
        if (this.tableBasicInfo == null) {
            this.tableBasicInfo = new TableBasicInfo();
        }
        return tableBasicInfo;
    }

    public void setTableBasicInfo(TableBasicInfo tableBasicInfo) {
        this.tableBasicInfo = tableBasicInfo;
    }
}
