/*
 * Shows the details of one table field, identified by the fieldID request parameter, together with
 * the names of the table it belongs to. On the first load, pageLoad resolves the module name and
 * URL from the visited URL and keeps them in view data; postbacks read them back instead of
 * looking them up again. authorize first applies the base check, then a table-level right check
 * through the flow API, using the field's own table when fieldID is given.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.uiset.menu.module.service.FrameModuleService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeltablestructdetailaction")
@Scope("request")
@RightRelation(DxpModelTableStructListAction.class)
public class DxpModelTableStructDetailAction extends BaseController
{

    private FrameModuleService9 frameModuleService = new FrameModuleService9();

    @Autowired
    private ITableStructServiceInternal tablestruct;

    @Autowired
    private DxpFlowInfoApi flowApi;

    private String dataTypeSel;

    private TableStruct tableStruct;

    private String sqltablename;

    private String tablename;

    private String fieldlength;

    private TableBasicInfo tableBasicInfo;

    private String moduleName;

    private String subsystem_type = "";

    private String moduleUrl = "";

    @Override
    public void pageLoad() {
        if (!isPostback()) {
            // Drops the query string before the module lookup; for example, "page.html?fieldID=1"
            // becomes "page.html".
            String url = this.getVisitUrl().split("\\?")[0];
            FrameModule module = frameModuleService.getFrameModuleByUrl(url);
            if (module != null) {
                moduleName = module.getModuleName();
                moduleUrl = module.getModuleUrl();
                subsystem_type = frameModuleService.getFullUrl(module);
            }
            else {
                moduleName = "数据建模-资源管理-数据结构-查看";
                moduleUrl = url;
                subsystem_type = "数据建模-资源管理-数据结构-查看";
            }
            addViewData("moduleName", moduleName);
            addViewData("moduleUrl", moduleUrl);
            addViewData("subsystem_type", subsystem_type);
        }
        else {
            moduleName = getViewData("moduleName");
            moduleUrl = getViewData("moduleUrl");
            subsystem_type = getViewData("subsystem_type");
        }
        // The field is reloaded from fieldID on every request, including postbacks, so edits bound
        // to tableStruct are replaced.
        String fieldID = getRequestParameter("fieldID");
        tableStruct = tablestruct.getDetail(fieldID);
        // A null field length is shown as "0".
        if (tableStruct.getFieldlength() == null) {
            fieldlength = "0";
        }
        else {
            fieldlength = String.valueOf(tableStruct.getFieldlength());
        }
        // A blank dispinadd value defaults to showing the field on add.
        if (StringUtil.isBlank(tableStruct.getStr("dispinadd"))) {
            tableStruct.setDispInadd(true);
        }
        // Loads the owning table by the field's table id so its SQL name and display name can be
        // shown.
        tableBasicInfo = CommonDao.getInstance().find(TableBasicInfo.class, String.valueOf(tableStruct.getTableid()));
        sqltablename = tableBasicInfo.getSqlTableName();
        tablename = tableBasicInfo.getTableName();
    }

    public TableStruct getTableStruct() {
        return tableStruct;
    }

    public void setTableStruct(TableStruct tableStruct) {
        this.tableStruct = tableStruct;
    }

    public String getSqltablename() {
        return sqltablename;
    }

    public void setSqltablename(String sqltablename) {
        this.sqltablename = sqltablename;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * When a data type is selected, its default length replaces the loaded one: "nvarchar" gives
     * 50, "Numeric" gives 18 and anything else gives 0. Matching is case-sensitive, and the stored
     * field is overwritten as well.
     */
    public String getFieldlength() {
        if (StringUtil.isNotBlank(dataTypeSel)) {
            if (dataTypeSel.equals("nvarchar")) {
                fieldlength = "50";
            }
            else if (dataTypeSel.equals("Numeric")) {
                fieldlength = "18";
            }
            else {
                fieldlength = "0";
            }
        }
        return fieldlength;
    }

    public void setFieldlength(String fieldlength) {
        this.fieldlength = fieldlength;
    }

    /**
     * 操作前校验是否有该表的权限
     */
    @Override
    public String authorize(String cmd) {
        // The table check runs only when the base check passes (blank result). A returned
        // non-blank string is the denial message.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
           String tableID = this.getRequestParameter("tableID");
           String fieldID = this.getRequestParameter("fieldID");
           // A fieldID takes precedence: its field's table id replaces the tableID parameter, so
           // the right is checked on the table that really owns the field.
           if (StringUtil.isNotBlank(fieldID)) {
               TableStruct field = tablestruct.getDetail(fieldID);
               if (field != null) {
                   tableID = String.valueOf(field.getTableid());
               }
           }
           if(!flowApi.checkTableRight(tableID,this.userSession.getOuGuid(),this.userSession.getUserGuid(),
                   this.userSession.getUserRoles(),this.userSession.isAdmin())){
               return "当前用户没有权限访问该信息！";
           }
        }
        return result;
    }

}
