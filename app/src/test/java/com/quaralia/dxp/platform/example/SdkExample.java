package com.quaralia.dxp.platform.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quaralia.dxp.platform.sdk.DataCenterSdk;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The SDK from another program: uploads a zipped .kjb package to the platform at the given URL (on its first node),
 * asks for the flow's status and the node list, then deletes the flow.
 */
public class SdkExample
{
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        DxpFlowInterface sdk = DataCenterSdk.getInstance("DXP");

        // The node list is fetched first because the upload below is placed on the first node
        // returned.
        JSONArray nodes = JSON.parseArray(sdk.getNodeList(url, ""));
        if (nodes.isEmpty()) {
            System.out.println("the platform has no node yet: add one first");
            return;
        }
        String nodeGuid = nodes.getJSONObject(0).getString("rowguid");

        // createTempFile gives a unique name, so separate runs never overwrite each other's
        // package.
        File zip = File.createTempFile("example", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Frequency once = new Frequency();
        once.setSchedulerType(0);
        String flowGuid = UUID.randomUUID().toString();
        System.out.println("createFlow:   " + sdk.createFlow(url, flowGuid, "sdk-example", "example.zip", zip.getPath(),
                nodeGuid, false, once, "", 256, 1024, "hdp"));
        System.out.println("getJobStatus: " + sdk.getJobStatus(url, flowGuid));
        System.out.println("getNodeList:  " + nodes.toJSONString());
        System.out.println("deleteJob:    " + sdk.deleteJob(url, flowGuid));
        zip.delete();
    }
}
