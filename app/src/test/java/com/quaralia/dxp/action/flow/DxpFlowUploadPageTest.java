package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** A flow package imported through the upload page: the zip is uploaded, then saved as a flow of the node. */
class DxpFlowUploadPageTest extends WebActionTest
{
    @Test
    void packageIsUploadedThenSaved() throws Exception {
        String node = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_node (rowguid, nodename, nodetype) values (?,?,'1')", node, tag("n"));
        JSONObject viewData = call("uploadflowaction", "pageLoad").getJSONObject("viewData");
        String flow = viewData.getString("flowGuid");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("main.kjb"));
            out.write("<job><name>main</name></job>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("viewData", viewData.toJSONString());
        form.add("file", new ByteArrayResource(zip.toByteArray()) {
            @Override
            public String getFilename() {
                return "flow.zip";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        assertEquals(200, http.postForEntity("/rest/uploadflowaction/getFileUploadModel",
                new HttpEntity<>(form, headers), String.class).getStatusCodeValue());

        String name = tag("flow");
        assertEquals("导入成功,请重新进行调度配置！", call("uploadflowaction", "save", "viewData", viewData, "flowName", name,
                "nodeGuid", node).getJSONObject("callbackParams").getString("result"));
        assertEquals(name, jdbc.queryForObject("select flowname from dxp_flow_info where rowguid=?", String.class, flow));
    }
}
