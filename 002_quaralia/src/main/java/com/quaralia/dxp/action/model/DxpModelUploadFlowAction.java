/*
 * Imports data-modelling flows from JSON files uploaded into a per-flow temporary folder.
 * getFileUploadModel builds the upload widget with a handler given flowGuid, and save later looks
 * in uploadtemp/<flowGuid>/ under the deployed war path. save first checks that this folder really
 * lies inside uploadtemp, then passes each .json file to api.uploadModel with the chosen node,
 * Presto data source, group and xms value, logging each import. getPrestoDs offers the Presto data
 * sources of the selected node for prestodsid, and pageLoad supplies groupid from the request.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.api.DataSourceExtendInfoApi;
import com.quaralia.dxp.action.api.DxpFlowInfoApi;
import com.quaralia.dxp.action.api.DxpFlowUploadApi;
import com.quaralia.dxp.doman.ViewDataSource;
import com.quaralia.dxp.util.ModelFileUploadHandlerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeluploadflowaction")
@Scope("request")
public class DxpModelUploadFlowAction extends BaseController
{
    private FileUploadModel9 fileUploadModel;
    
    private String flowName;
    
    private String flowGuid;
    
    private String nodeGuid;
    
    private String livyPath;
    
    private String groupid;
    
    /**
     * Read from the "xms" configuration entry when the instance is created; Integer.parseInt
     * throws if the entry is missing or not an integer, so the controller cannot be built then.
     */
    private int xms = Integer.parseInt(ConfigUtil.getConfigValue("xms"));
    
    private String hdpType;
    
    private String relateFlows;
    
    private String prestodsid;
    
    private Boolean isDagChild = false;
    
    private final DxpFlowUploadApi api;
    
    private final DxpFlowInfoApi flowApi;
    
    private final DataSourceExtendInfoApi dsExtendApi;
    
    /**
     * The three APIs are supplied through the constructor and never reassigned.
     */
    public DxpModelUploadFlowAction(DxpFlowUploadApi api, DxpFlowInfoApi flowApi,
            DataSourceExtendInfoApi dsExtendApi) {
        this.api = api;
        this.flowApi = flowApi;
        this.dsExtendApi = dsExtendApi;
    }
    
    public void pageLoad() {
        // Taken from the request on each page load and passed on to uploadModel.
        groupid = this.getRequestParameter("groupid");
    }
    
    public void save() {
        // basePath ends with a separator, so filePath is the flowGuid folder directly below it.
        String basePath = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator;
        String filePath = basePath + flowGuid + File.separator;
        // Rejects a flowGuid that resolves outside uploadtemp, for example one containing "..",
        // and does so before anything is created.
        if (!isInsideBase(basePath, filePath)) {
            addCallbackParam("result", "导入失败！");
            return;
        }
        // The existence check below decides whether anything was uploaded for this flow.
        File file = FileManagerUtil.createFile(filePath);
        try {
            if (!file.exists()) {
                addCallbackParam("result", "导入失败！请选择需要导入的文件");
                return;
            }
            // Only files ending in ".json" are imported; other files are skipped, and a folder
            // with no JSON file still reports success.
            File importFile[] = file.listFiles();
            for (File jsonFile : importFile) {
                if (jsonFile.getName().endsWith(".json")) {
                    // The returned string is written into the operation log as the name of the
                    // imported flow.
                    String result = api.uploadModel(filePath, jsonFile.getName(), nodeGuid, prestodsid, groupid, xms);
                    insertOperateLog("增加", "模型管理", userSession.getDisplayName() + "导入了数据建模流程：" + result,
                            "dxp_model_flow_info");
                }
            }
            addCallbackParam("result", "导入成功");
        }
        catch (Exception e) {
            e.printStackTrace();
            EpointFrameDsManager.rollback();
            addCallbackParam("result", "导入失败！");
        }
    }
    
    /**
     * Canonical paths resolve "." and ".." before comparing. Adding the separator means a sibling
     * such as "uploadtemp2" is not accepted, and neither is the base itself: an empty flowGuid
     * gives "uploadtemp//", which resolves to "uploadtemp" and fails the check. An IOException
     * also counts as outside.
     */
    private static boolean isInsideBase(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }
    
    public List<SelectItem> getPrestoDs() {
        List<SelectItem> list = new ArrayList<>();
        // A blank nodeGuid yields an empty list, with no lookup.
        if (StringUtil.isNotBlank(nodeGuid)) {
            // Only data sources of type "presto" under the node are offered; the id is the value
            // and the name is the label.
            List<ViewDataSource> dsList = dsExtendApi.getDataSourceByNodeGuidAndType(nodeGuid, "presto");
            for (ViewDataSource dataSource : dsList) {
                list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
            }
        }
        return list;
    }
    
    public FileUploadModel9 getFileUploadModel() {
        // Created once per request with the flowGuid set at that moment, so flowGuid must be bound
        // before the widget is first requested.
        if (fileUploadModel == null) {
            ModelFileUploadHandlerImpl impl = new ModelFileUploadHandlerImpl(flowGuid, "", "");
            fileUploadModel = new FileUploadModel9(impl);
        }
        return fileUploadModel;
    }
    
    public void setFileUploadModel(FileUploadModel9 fileUploadModel) {
        this.fileUploadModel = fileUploadModel;
    }
    
    public String getFlowName() {
        return flowName;
    }
    
    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }
    
    public String getFlowGuid() {
        return flowGuid;
    }
    
    public void setFlowGuid(String flowGuid) {
        this.flowGuid = flowGuid;
    }
    
    public String getNodeGuid() {
        return nodeGuid;
    }
    
    public void setNodeGuid(String nodeGuid) {
        this.nodeGuid = nodeGuid;
    }
    
    public String getLivyPath() {
        return livyPath;
    }
    
    public void setLivyPath(String livyPath) {
        this.livyPath = livyPath;
    }
    
    public int getXms() {
        return xms;
    }
    
    public void setXms(int xms) {
        this.xms = xms;
    }
    
    public String getHdpType() {
        return hdpType;
    }
    
    public void setHdpType(String hdpType) {
        this.hdpType = hdpType;
    }
    
    public String getRelateFlows() {
        return relateFlows;
    }
    
    public void setRelateFlows(String relateFlows) {
        this.relateFlows = relateFlows;
    }
    
    public Boolean getIsDagChild() {
        return isDagChild;
    }
    
    public void setIsDagChild(Boolean isDagChild) {
        this.isDagChild = isDagChild;
    }
    
    public String getPrestodsid() {
        return prestodsid;
    }
    
    public void setPrestodsid(String prestodsid) {
        this.prestodsid = prestodsid;
    }
}
