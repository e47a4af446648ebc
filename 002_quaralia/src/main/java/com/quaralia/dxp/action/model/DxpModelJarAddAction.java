/*
 * Drives the add/edit form for a UDF JAR record. pageLoad resolves or creates the record, the
 * upload widget attaches the JAR file under the same rowguid, and save copies that attachment to
 * an HDFS cluster before writing the record. rowguid is the key tying the form, the attachment
 * store and the database row together, so pageLoad must run before getFileUploadModel or save.
 * Only administrators pass authorize.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.faces.fileupload.FileUploadModel9;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.hadoop.EpointHDFSUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeljaraddaction")
@Scope("request")
public class DxpModelJarAddAction extends BaseController
{

    @Autowired
    private DxpModelUdfApi api;

    @Autowired
    private IDataSourceService dsService;

    @Autowired
    private IAttachService attachService;

    /**
     * Form-bound record. In add mode it is a fresh bean that save inserts; in edit mode it is the
     * loaded one that save updates.
     */
    private DxpModelJar dataBean;

    private String rowguid;

    /**
     * Set only when pageLoad finds an existing record, and makes save call update instead of
     * insert.
     */
    private Boolean isUpdate = false;

    private FileUploadModel9 fileUploadModel;

    @Override
    public void pageLoad() {
        rowguid = getRequestParameter("rowguid");
        dataBean = api.getDxpModelJar(rowguid);
        if (dataBean == null) {
            // On first render a new guid is generated and kept in view data. Postbacks read it
            // back instead of generating another; otherwise a file uploaded on an earlier request
            // would sit under a guid that save no longer looks up.
            if (!isPostback()) {
                rowguid = UUID.randomUUID().toString();
                addViewData("rowguid", rowguid);
            }
            else {
                rowguid = getViewData("rowguid");
            }
            dataBean = new DxpModelJar();
            dataBean.setRowGuid(rowguid);
            dataBean.setOrderNum(0);
            //默认上传目标路径
            dataBean.setTargetPath("/epoint/udfjar/");
        }
        else {
            isUpdate = true;
        }
    }

    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        // A blank result from the base check means access is allowed so far, and non-admins are
        // then refused with a message. Any earlier refusal is returned unchanged.
        if (StringUtil.isBlank(result)) {
            if (!userSession.isAdmin()) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    public void save() {
        // The duplicate check receives both this record's rowguid and the JAR name. A hit stops
        // save before anything is uploaded.
        boolean jarExist = api.existingModelJar(rowguid, dataBean.getJarName());
        if (jarExist) {
            addCallbackParam("msg", "新增失败！存在同名jar包");
            return;
        }
        // Only a path starting with "//" is rejected here; blank paths pass and get the default
        // further down.
        if (StringUtil.isNotBlank(dataBean.getTargetPath()) && dataBean.getTargetPath().startsWith("//")) {
            addCallbackParam("msg", "新增失败！路径请以/开头");
            return;
        }
        // The attachment is looked up by rowguid, the key the upload handler was built with. Only
        // the first attachment is copied, and having none fails the save.
        List<FrameAttachInfo> attachList = attachService.getAttachInfoListByGuid(rowguid);
        if (attachList != null && !attachList.isEmpty()) {
            FrameAttachInfo attachInfo = attachList.get(0);
            DataSource hdfsDs = dsService.getDataSourceByID(String.valueOf(dataBean.getHdfsdsid()));
            EpointHDFSUtil hdfsUtil = null;
            FrameAttachStorage storage = attachService.getAttach(attachInfo.getAttachGuid());
            if (storage == null) {
                addCallbackParam("msg", "保存失败，附件内容丢失");
                return;
            }
            try {
                hdfsUtil = new EpointHDFSUtil("hdfs://" + hdfsDs.getServerName());
                String targetPath = dataBean.getTargetPath();
                //如果路径未填，设置默认路径
                if (StringUtil.isBlank(targetPath)) {
                    targetPath = "/epoint/udfjar/";
                    dataBean.setTargetPath(targetPath);
                }
                // The directory is created before the upload. Any exception while connecting,
                // creating it or uploading ends save before the record is written, so no row is
                // stored for a JAR that did not reach HDFS.
                hdfsUtil.mkdirs(targetPath);
                hdfsUtil.upload(storage.getContent(), attachInfo.getAttachFileName(), targetPath);
            }
            catch (Exception e) {
                e.printStackTrace();
                addCallbackParam("msg", "新增失败！上传JAR包到hdfs异常：" + e.getMessage());
                return;
            }
            if (isUpdate) {
                api.update(dataBean);
                addCallbackParam("msg", "修改成功");
            }
            else {
                api.insert(dataBean);
                addCallbackParam("msg", "新增成功");
            }
            // Logged as an add even when isUpdate chose update.
            insertOperateLog("增加", "模型开发", userSession.getDisplayName() + "上传jar包：" + dataBean.getJarName(),
                    "dxp_model_jar");
        }
        else {
            addCallbackParam("msg", "新增失败！请上传UDF对应JAR包");
            return;
        }

    }

    //获取使用的hdfs的数据源
    public List<SelectItem> getHdfsDs() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        List<com.quaralia.frame.service.metadata.datasource.entity.DataSource> dsList = dsService
                .listDataSource("HadoopCluster");
        for (DataSource dataSource : dsList) {
            list.add(new SelectItem(dataSource.getDsID(), dataSource.getDsName()));
        }
        return list;

    }

    public FileUploadModel9 getFileUploadModel() {
        // Built once per request and bound to the current rowguid and user, so rowguid must
        // already have been set by pageLoad.
        if (fileUploadModel == null) {
            DefaultFileUploadHandlerImpl9 handler = new DefaultFileUploadHandlerImpl9(rowguid,
                    userSession.getUserGuid(), userSession.getDisplayName());
            fileUploadModel = new FileUploadModel9(handler);
        }
        return fileUploadModel;
    }

    public DxpModelJar getDataBean() {
        return dataBean;
    }

    public void setDataBean(DxpModelJar dataBean) {
        this.dataBean = dataBean;
    }

}
