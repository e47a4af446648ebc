/*
 * Declares workflow upload: two uploadFlow overloads, one taking explicit flow fields, paths and
 * memory sizes, the other a flow object, both with a Frequency. It also declares a relation check
 * and a model upload that throws IOException.
 */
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
    String uploadFlow(String restUrl, String flowGuid, String nodeGuid, String flowName, String filePath, String fileName, String livyPath, int xms, int xmx, String hdpType, Frequency frequencyObject);

    //文件流上传处
    String uploadFlow(DxpFlowInfo dxpFlowInfo, String filePath, String fileName, Frequency frequencyObject);

    //检查是否有关联工作流
    Boolean isFlowRelate(String flowGuid);

    String uploadModel(String filePath, String fileName, String nodeGuid, String prestodsid, String groupId, int xmx) throws IOException;
}
