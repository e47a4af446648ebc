package com.quaralia.dxp.action.api;

import com.quaralia.dxp.doman.DxpFlowInfo;
import com.quaralia.dxp.doman.Frequency;

import java.io.IOException;

/**
 * 工作流上传
 *
 */
public interface DxpFlowUploadApi {

    //输入流上传处
    String uploadFlow(String zipFile, String nodeGun, String type, String createNode, String linkGuid, String fileType, String platform, int flowType, int versionCount, String frequency, Frequency frequencyObject);

    //文件流上传处
    String uploadFlow(DxpFlowInfo dxpFlowInfo, String nodeName, String filePath, Frequency frequencyObject);

    //检查是否有关联工作流
    Boolean isFlowRelate(String flowGuid);

    /**
     * Declares IOException, so callers must handle I/O failures; the uploadFlow overloads declare
     * none.
     */
    String uploadModel(String targetAddress, String groupGuid, String createNode, String jsonStr, String createusername, int modelNewCount) throws IOException;
}
