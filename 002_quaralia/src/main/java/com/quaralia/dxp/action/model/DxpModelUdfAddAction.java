/*
 * Serves a request-scoped, admin-only page that registers or edits a UDF record. pageLoad loads
 * the record by rowguid or prepares a new one whose guid is kept in view data across postbacks.
 * save requires the chosen Presto data source to be bound to a Hive one and the function to exist
 * in Presto. It then drops the old function name in Hive, registers the function from its jar, and
 * inserts or updates the record. The list getters feed the page's data source, jar and type
 * dropdowns.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.dxp.doman.DxpPrestoHiveRelate;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeludfaddaction")
@Scope("request")
public class DxpModelUdfAddAction extends BaseController
{

    @Autowired
    private DxpModelUdfApi api;
    @Autowired
    private IDataSourceService dsService;

    @Autowired
    private DataSourceExtendInfoApi extendApi;

    private DxpModelUdf dataBean;
    private String rowguid;

    /**
     * Page-bound flag mirroring the record's enable column: 1 maps to true, anything else to
     * false.
     */
    private boolean isenable;

    /**
     * Function name as loaded, so save can drop the previously registered Hive function after a
     * rename.
     */
    private String oldFunctionName;

    /**
     * Set only when pageLoad finds an existing record; it selects update over insert in save.
     */
    private Boolean isUpdate = false;

    public void pageLoad() {

        rowguid = getRequestParameter("rowguid");
        dataBean = api.getDxpModelUdf(rowguid);
        if (dataBean == null) {
            // On first load a new guid is created and stored in view data. Postbacks read it back,
            // so the new record keeps one guid across requests.
            if (!isPostback()) {
                rowguid = UUID.randomUUID().toString();
                addViewData("rowguid", rowguid);
            }
            else {
                rowguid = getViewData("rowguid");
            }
            isenable = false;
            dataBean = new DxpModelUdf();
            dataBean.setRowGuid(rowguid);
            dataBean.setOrderNum(0);
        }
        else {
            oldFunctionName = dataBean.getFunctionName();
            // Enable values other than 1 leave isenable at its default false.
            if (dataBean.getEnable() == 1) {
                isenable = true;
            }
            isUpdate = true;
        }
    }

    @Override
    public String authorize(String cmd) {

        String result = super.authorize(cmd);
        if (StringUtil.isBlank(result)) {
            // Any non-admin is denied once the parent check passes.
            if (!userSession.isAdmin()) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    public void save() {
        // 需先绑定presto对应的hive数据源，并确认函数已在presto中存在，再在hive中重新注册该函数
        DxpPrestoHiveRelate relate = extendApi.getPrestoHiveRelateByPrestoDsid(dataBean.getPrestodsid());

        // Without a Presto-to-Hive binding there is no Hive source to register into, so save stops
        // before touching anything.
        if (relate == null) {
            addCallbackParam("msg", "创建失败！请现在数据源配置中绑定该presto所对应的hive数据源！");
            return;
        }

        DataSource hiveDs = dsService.getDataSourceByID(relate.getHivedsid().toString());
        DataSource prestoDs = dsService.getDataSourceByID(dataBean.getPrestodsid().toString());
        boolean exist = api.checkUdfExist(prestoDs, dataBean.getFunctionName());

        if (!exist) {
            addCallbackParam("msg", "创建失败！未找到函数:" + dataBean.getFunctionName() + "，请先至presto中注册该函数。");
            return;
        }

        try {

            DxpModelJar modelJar = api.getDxpModelJar(dataBean.getJarGuid());
            // For a new record there is no old name, so the current name is dropped before it is
            // registered.
            if (StringUtil.isBlank(oldFunctionName)) {
                oldFunctionName = dataBean.getFunctionName();
            }

            // Drop comes before register so that a rename or re-registration replaces the earlier
            // Hive function. An exception from either call ends save before the record is stored.
            api.delUdf(hiveDs, oldFunctionName);
            api.registUdf(hiveDs, modelJar, dataBean);

            // The ids are taken from the looked-up DataSource objects rather than from the
            // submitted values.
            dataBean.setHiveDsid(hiveDs.getDsID());
            dataBean.setPrestodsid(prestoDs.getDsID());

        }
        catch (Exception e) {
            e.printStackTrace();
            addCallbackParam("msg", "创建失败！udf函数注册异常：" + e.getMessage());
            return;
        }

        // Converts the page checkbox back into the 1 or 0 stored in the record.
        if (isenable) {
            dataBean.setEnable(1);
        }
        else {
            dataBean.setEnable(0);
        }

        if (isUpdate) {
            api.update(dataBean);
            addCallbackParam("msg", "修改成功");
        }
        else {
            api.insert(dataBean);
            addCallbackParam("msg", "新增成功");
        }
        // The log is written after both insert and update, always with the add action label.
        insertOperateLog("增加", "模型开发", userSession.getDisplayName() + "注册udf函数，函数名称：" + dataBean.getFunctionName(), "dxp_model_udf");

    }

    public List<SelectItem> getHiveDs() {
        List<SelectItem> list = new ArrayList<>();
        List<DataSource> dsList = dsService.listDataSource("hive2");
        for (DataSource dataSource : dsList) {
            list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
        }
        return list;
    }

    public List<SelectItem> getPrestoDs() {
        List<SelectItem> list = new ArrayList<>();
        List<DataSource> dsList = dsService.listDataSource("presto");
        for (DataSource dataSource : dsList) {
            list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
        }
        return list;
    }

    public List<SelectItem> getJars() {
        List<SelectItem> list = new ArrayList<>();
        List<DxpModelJar> jarList = api.getDxpModelJarList(null, -1, -1);
        for (DxpModelJar jar : jarList) {
            list.add(new SelectItem(jar.getRowGuid(), jar.getJarName()));
        }
        return list;
    }

    /**
     * Fixed type codes: "0" is hive and "1" is presto.
     */
    public List<SelectItem> getTypes() {
        List<SelectItem> list = new ArrayList<>();
        list.add(new SelectItem("0", "hive"));
        list.add(new SelectItem("1", "presto"));
        return list;
    }

    public DxpModelUdf getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpModelUdf dataBean) {
        this.dataBean = dataBean;
    }

    public boolean getIsenable() {
        return isenable;
    }

    public void setIsenable(boolean isenable) {
        this.isenable = isenable;
    }

}
