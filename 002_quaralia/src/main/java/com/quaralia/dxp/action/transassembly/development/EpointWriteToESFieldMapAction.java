/*
 * Supplies the two grids of the ES field-mapping dialog. The source grid lists fields coming from
 * earlier steps, and the target grid lists fields of the chosen ES index. Both read step,
 * transformation and connection values that pageLoad copies from request parameters, so pageLoad
 * must run before either fetch. On failure, a grid prints the exception and returns PageData's
 * untouched list.
 */
package com.quaralia.dxp.action.transassembly.development;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.dxp.doman.ColumnLink;
import com.quaralia.dxp.doman.DxpTableField;
import com.quaralia.dxp.util.DxpDataDevelopUtils;
import com.quaralia.dxp.util.ESManager;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("epointwritetoesfieldmapaction")
@Scope("request")
public class EpointWriteToESFieldMapAction extends BaseController
{

    private DataGridModel<ColumnLink> model;

    private DataGridModel<ColumnLink> targetmodel;

    /**
     * pageLoad overwrites all six values from the request, including any set through the setters
     * below.
     */
    private String nodeInfoKey;
    private String transGuid;
    private String esAddress;//es的地址接口
    private String esUsername;//es的用户名
    private String esPassword;//es的密码
    private String tableName;//字段映射的表名
    /**
     * Created on the first target fetch and reused by later fetches in the same request.
     */
    private ESManager esmanager;

    @Override
    public void pageLoad() {
        nodeInfoKey = getRequestParameter("nodeInfoKey");
        transGuid = getRequestParameter("transGuid");
        esAddress = getRequestParameter("esAddress");
        esUsername = getRequestParameter("esUsername");
        esPassword = getRequestParameter("esPassword");
        tableName = getRequestParameter("tableName");
    }

    public DataGridModel<ColumnLink> getSourceGridData() {

        // Built lazily and kept for the request's lifetime.
        if (model == null) {
            model = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        // nodeInfoKey is the step whose upstream fields are listed, looked up
                        // within transGuid.
                        result = DxpDataDevelopUtils.GetPreFields(nodeInfoKey, transGuid);
                        pageData.setList(result);
                    }
                    catch (KettleException e) {
                        e.printStackTrace();
                    }
                    // Paging and sort arguments are not used; the row count is the size of the
                    // full returned list.
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return model;
    }

    public DataGridModel<ColumnLink> getTargetGridData() {

        if (targetmodel == null) {
            targetmodel = new DataGridModel<ColumnLink>() {
                @Override
                public List<ColumnLink> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    List<ColumnLink> result = new ArrayList<>();
                    PageData<ColumnLink> pageData = new PageData<>();
                    try {
                        if(esmanager==null){
                            esmanager=new ESManager(esAddress,esUsername,esPassword);
                        }
                        // Each field of the tableName index becomes a ColumnLink with only the
                        // target name and type set.
                        List<DxpTableField> targetList=esmanager.getStruct(tableName);
                        for(DxpTableField field:targetList){
                            ColumnLink mapper = new ColumnLink();
                            mapper.setTargetField(field.getField());
                            mapper.setTargetType(field.getDataType());
                            result.add(mapper);
                        }
                        // The list is set only after every field is converted, so a failure
                        // partway leaves none of them in the grid.
                        pageData.setList(result);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    setRowCount(pageData.getList().size());
                    return pageData.getList();
                }
            };
        }
        return targetmodel;
    }

    public String getEsAddress() {
        return esAddress;
    }

    /**
     * pageLoad replaces this with the esAddress request parameter, so it holds only until pageLoad
     * runs.
     */
    public void setEsAddress(String esAddress) {
        this.esAddress = esAddress;
    }

    public String getEsUsername() {
        return esUsername;
    }

    public void setEsUsername(String esUsername) {
        this.esUsername = esUsername;
    }

    public String getEsPassword() {
        return esPassword;
    }

    public void setEsPassword(String esPassword) {
        this.esPassword = esPassword;
    }

}
