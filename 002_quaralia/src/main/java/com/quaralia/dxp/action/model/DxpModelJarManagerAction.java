/*
 * Serves the admin list of uploaded UDF JARs. It offers a paged grid filtered by jarName, a bulk
 * save of the rows currently in the grid, and a bulk delete that removes each JAR's HDFS file,
 * attachment and record. The grid model is created lazily and reused within the request. saveOrder
 * and deleteSel read its wrapped rows and selected keys, so they rely on the grid having been
 * filled for this request. StringUtil here is Jetty's, not the project's own.
 */
package com.quaralia.dxp.action.model;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.hadoop.EpointHDFSUtil;
import com.quaralia.dxp.action.datamodel.api.DxpModelUdfApi;
import com.quaralia.dxp.doman.DxpModelJar;
import com.quaralia.dxp.doman.DxpModelUdf;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.metadata.datasource.api.IDataSourceService;
import com.quaralia.frame.service.metadata.datasource.entity.DataSource;

import java.util.List;

import org.eclipse.jetty.util.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("dxpmodeljarmanageraction")
@Scope("request")
public class DxpModelJarManagerAction extends BaseController
{
    private DataGridModel<DxpModelJar> model;

    @Autowired
    private DxpModelUdfApi api;

    @Autowired
    private IDataSourceService dsService;

    @Autowired
    private IAttachService attachService;

    private String jarName;

    @Override
    public void pageLoad() {
    }

    @Override
    public String authorize(String cmd) {
        String result = super.authorize(cmd);
        // Non-admins are refused only after the base check has passed; a refusal from the base
        // check is returned as is.
        if (StringUtil.isBlank(result)) {
            if (!userSession.isAdmin()) {
                return "当前用户没有权限访问该信息！";
            }
        }
        return result;
    }

    public DataGridModel<DxpModelJar> getDataGridData() {

        if (model == null) {
            model = new DataGridModel<DxpModelJar>() {

                @Override
                public List<DxpModelJar> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Rows and total count use the same jarName filter, so the pager stays
                    // consistent. The sort arguments are not used.
                    List<DxpModelJar> list = api.getDxpModelJarList(jarName, first, pageSize);

                    for (DxpModelJar jar : list) {
                        // Adds a display-only hdfsName by looking up each row's data source, with
                        // one lookup per row.
                        jar.put("hdfsName",
                                dsService.getDataSourceByID(StringUtil.valueOf(jar.getHdfsdsid())).getDsName());
                    }

                    int count = api.getDxpModelJarCount(jarName);
                    this.setRowCount(count);
                    return list;
                }

            };
        }
        return model;
    }

    public void saveOrder() {
        // Every row in the current grid data is updated and logged, not only the changed ones.
        List<DxpModelJar> list = model.getWrappedData();
        for (DxpModelJar dxpSubassembly : list) {
            api.update(dxpSubassembly);
            insertOperateLog("增加", "模型开发", userSession.getDisplayName() + "保存jar排序：" + dxpSubassembly.getJarName(),
                    "dxp_model_jar");
        }
        addCallbackParam("msg", "保存排序成功");
    }

    public void deleteSel() {
        List<String> list = model.getSelectKeys();
        try {
            for (String rowguid : list) {
                DxpModelJar jar = api.getDxpModelJar(rowguid);
                // 先校验是否该jar包是否为udf引用
                List<DxpModelUdf> udflist = api.getDxpModelUdfListByJarguid(rowguid);
                if (udflist != null && !udflist.isEmpty()) {
                    addCallbackParam("msg", "删除失败！存在UDF函数引用了该JAR，请先删除其对应的函数。");
                    return;
                }

                DataSource hdfsDs = dsService.getDataSourceByID(String.valueOf(jar.getHdfsdsid()));
                EpointHDFSUtil hdfsUtil = new EpointHDFSUtil("hdfs://" + hdfsDs.getServerName());

                List<FrameAttachInfo> attachList = attachService.getAttachInfoListByGuid(rowguid);
                FrameAttachStorage storage = attachService.getAttach(attachList.get(0).getAttachGuid());

                //删除hdfs文件
                try {
                    // The file path is the stored target path, or "/epoint/udfjar" when blank,
                    // joined with "/" and the attachment's file name.
                    hdfsUtil.deleteFile((StringUtil.isBlank(jar.getTargetPath()) ? "/epoint/udfjar" : jar.getTargetPath())
                            + "/" + storage.getAttachFileName());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    addCallbackParam("msg", "删除失败！删除hdfsjar包异常：" + e.getMessage());
                    return;
                }

                // The HDFS file is removed first. If that fails, the method returns before the
                // attachment and record are touched, so the row remains listed and can be retried.
                attachService.deleteAttachByGuid(rowguid);

                api.deleteDxpModelJar(rowguid);

                insertOperateLog("删除", "模型开发", userSession.getDisplayName() + "删除jar：" + jar.getJarName(),
                        "dxp_model_jar");
            }
            addCallbackParam("msg", "删除成功");
        }
        catch (Exception e) {
            // Any other failure, such as a missing data source or attachment, lands here with a
            // generic message. Rows deleted earlier in the selection are not restored.
            e.printStackTrace();
            addCallbackParam("msg", "删除失败");
        }

    }


    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

}
