// Stand-in for the datats SDK client: posts the pushed records as JSON to the given URL.
package com.quaralia.datats.restful.sdk;

import com.quaralia.datats.sdk.domain.EpointDataInfo;
import com.quaralia.datats.sdk.util.DatatsJsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class EpointDatatsSdk
{
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** POSTs the records as a JSON array to url?flownum=..&stepnum=..; a reply other than 2xx throws. */
    public void pushData(String url, String flowNum, String stepNum, List<EpointDataInfo> list)
            throws IOException, InterruptedException {
        String target = url + (url.contains("?") ? "&" : "?") + "flownum="
                + URLEncoder.encode(String.valueOf(flowNum), StandardCharsets.UTF_8) + "&stepnum="
                + URLEncoder.encode(String.valueOf(stepNum), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(target))
                .header("Content-Type", "application/json;charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(DatatsJsonUtil.objectToJson(list), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("datats push to " + url + " answered " + response.statusCode() + ": " + response.body());
        }
    }
}
