/*
 * Backs a page that lists the field structures of one table in a paged grid and saves edits to
 * them. Each request first runs authorize, which checks the user's right to the table named by the
 * tableID parameter. pageLoad then reads the ShowDefaultFields setting and loads the table's basic
 * info. It resolves the module labels on first load and restores them from view data on postbacks.
 * The lazily built grid model pulls pages through one of two query pairs using the field filters.
 * saveAll writes back the wrapped rows and reports any that were skipped.
 */
package com.quaralia.dxp.action.datamodel.resourcemanager;

import com.quaralia.basic.bizlogic.uiset.menu.module.service.FrameModuleService9;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableImportInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelTableStructApi;
import com.quaralia.frame.service.metadata.mis.tableinfo.api.ITableStructServiceInternal;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableBasicInfo;
import com.quaralia.frame.service.metadata.mis.tableinfo.entity.TableStruct;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * 表字段管理列表页面对应的后台
 * 
 */
@RestController("dxpmodeltablestructlistaction")
@Scope("request")
public class DxpModelTableStructListAction extends BaseController
{

    /**
     * Used only in authorize, for the per-table permission check.
     */
    @Autowired
    private DxpFlowInfoApi flowApi;

    @Autowired
    private IConfigService configservice;

    @Autowired
    private DxpModelTableStructApi api;

    @Autowired
    private ITableStructServiceInternal structService;

    @Autowired
    protected DxpModelTableImportInfoApi modelImportApi;

    /**
     * Created directly rather than injected; it resolves the page's module from the visit URL.
     */
    private FrameModuleService9 frameModuleService = new FrameModuleService9();

    /**
     * 表格数据模型
     */
    private DataGridModel<TableStruct> model;

    /**
     * 表基本信息对象
     */
    private TableBasicInfo tableInfo = null;// 表基本信息

    /**
     * 查询参数
     */
    private String fieldName = null;

    /**
     * 查询参数
     */
    private String fieldChineseName = null;
    // 系统参数ShowDefaultFields，为1时按默认字段查询
    private String showDefaultFields;

    /**
     * moduleName, moduleUrl and subsystem_type are set on first load and read back from view data
     * on postbacks.
     */
    private String moduleName;

    private String subsystem_type = "";

    private String moduleUrl = "";// 当前模块Url

    /**
     * 页面初始化事件
     */
    public void pageLoad() {
        // Read on every request, postbacks included, so each grid fetch sees the current setting.
        this.showDefaultFields = configservice.getFrameConfigValue("ShowDefaultFields");

        String tableID = getRequestParameter("tableID");
        // Reloaded from the tableID parameter on every request; grid fetches and saveAll call its
        // methods, so they depend on this lookup finding a row.
        tableInfo = CommonDao.getInstance().find(TableBasicInfo.class, tableID);

        if (!isPostback()) {
            // Drops the query string, so a visit URL like ".../structlist?tableID=7" is looked up
            // as ".../structlist".
            String url = getVisitUrl().split("\\?")[0];
            FrameModule module = frameModuleService.getFrameModuleByUrl(url);

            if (module != null) {
                moduleName = module.getModuleName();
                moduleUrl = module.getModuleUrl();
                subsystem_type = frameModuleService.getFullUrl(module);

            } else {
                // Fixed labels are used when no module matches the URL; moduleUrl then falls back
                // to the stripped URL.
                moduleName = "数据建模-资源管理-数据结构";
                moduleUrl = url;
                subsystem_type = "数据建模-资源管理-数据结构";
            }

            // Kept in view data so postbacks can restore them without repeating the module lookup.
            addViewData("moduleName", moduleName);
            addViewData("moduleUrl", moduleUrl);
            addViewData("subsystem_type", subsystem_type);

        } else {
            moduleName = getViewData("moduleName");
            moduleUrl = getViewData("moduleUrl");
            subsystem_type = getViewData("subsystem_type");
        }
    }

    @Override
    public String authorize(String cmd) {
        // The table check runs only when base authorization returns blank; a non-blank base result
        // is returned unchanged.
        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {

            String tableID = getRequestParameter("tableID");
            if (!flowApi.checkTableRight(tableID, userSession.getOuGuid(), userSession.getUserGuid(),
                    userSession.getUserRoles(), userSession.isAdmin())) {
                // A non-blank return value denies the command with this message.
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    /**
     * 获取表格数据
     */
    public DataGridModel<TableStruct> getDataGridData() {
        // Built once per controller instance, which is request-scoped, so the grid gets one model
        // per request.
        if (model == null) {
            model = new DataGridModel<TableStruct>() {
                public List<TableStruct> fetchData(int first, int pageSize, String sortField, String sortOrder) {

                    List<TableStruct> list = new ArrayList<TableStruct>();
                    // Only the exact string "1" selects the default-field queries; any other
                    // value, including null, uses the Extend variants.
                    if ("1".equals(showDefaultFields)) {
                        // Count and page use the same table ID and filters, so the row count
                        // matches the rows being paged.
                        setRowCount(api.getTableStructCount(String.valueOf(tableInfo.getTableID()), fieldName,
                                fieldChineseName));
                        list = api.paginatorTableStruct(String.valueOf(tableInfo.getTableID()), fieldName,
                                fieldChineseName, first, pageSize, sortField, sortOrder);
                    } else {
                        setRowCount(api.getTableStructCountExtend(String.valueOf(tableInfo.getTableID()), fieldName,
                                fieldChineseName));
                        list = api.getTableStructListExtend(String.valueOf(tableInfo.getTableID()), fieldName,
                                fieldChineseName, first, pageSize, sortField, sortOrder);
                    }
                    // Copies each non-null fieldid into the row's map as a string under "fieldid";
                    // rows with a null fieldid are left unchanged.
                    for (int i = 0; i < list.size(); i++) {
                        TableStruct ts = list.get(i);
                        if (ts.getFieldid() != null) {
                            int fieldid = ts.getFieldid();
                            ts.put("fieldid", String.valueOf(fieldid));
                        }
                    }
                    return list;
                }

            };
        }

        return model;
    }

    /**
     * Rows with a blank Chinese name are never passed to updateStruct; each one adds a warning
     * naming the field to the "msg" callback in place of the success message, and the log entry
     * below is still written.
     */
    public void saveAll() {
        StringBuilder content = new StringBuilder();
        StringBuilder warning = new StringBuilder();
        // Relies on getDataGridData having built the model earlier in the same request.
        List<TableStruct> mainList = model.getWrappedData();
        for (TableStruct ts : mainList) {
            if (StringUtil.isNotBlank(ts.getFieldchinesename())) {
                structService.updateStruct(ts);

            } else {
                warning.append(ts.getFieldname() + "字段的中文名不能为空；");
            }

        }
        // 记录页面按钮操作日志
        content.append(tableInfo.getTableName());
        // The log entry names only the table, not the fields that were saved.
        insertOperateLog("修改", "数据表管理", "保存表字段数据,表名称:" + content, "TABLE_STRUCT");
        // Warnings are concatenated in row order; two blank rows A and B yield
        // "A字段的中文名不能为空；B字段的中文名不能为空；".
        addCallbackParam("msg", warning.length() > 0 ? warning.toString() : "保存成功！");
    }

    public TableBasicInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * fieldName and fieldChineseName are filters bound from the page and passed to both count and
     * page queries.
     */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldChineseName() {
        return fieldChineseName;
    }

    public void setFieldChineseName(String fieldChineseName) {
        this.fieldChineseName = fieldChineseName;
    }

}
