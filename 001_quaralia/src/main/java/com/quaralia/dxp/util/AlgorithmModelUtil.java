/*
 * Client for a remote algorithm service at the configured algorithmUrl: it starts DAG runs, polls
 * their state, fetches paged results, downloads or links to run logs and kills runs. Each POST
 * wraps its arguments in a {"params": {...}} JSON body, and each reply carries status and custom
 * fields as nested JSON strings that are parsed a second time. A status code of 000000 marks
 * success. Answers are mapped into Record objects or lists, and any HTTP or parse failure inside
 * the try blocks is rethrown unchecked as a RuntimeException.
 */
package com.quaralia.dxp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AlgorithmModelUtil {

    private static final Logger logger = LogUtil.getLog(AlgorithmModelUtil.class);

    /**
     * Read once when the class loads; every URL below is built from it.
     */
    private static String algorithmUrl = ConfigUtil.getConfigValue("algorithmUrl");

    public static Record startDAG(String json, String batchNum) throws Exception {
        JSONObject obj = JsonUtil.jsonToObject(json, JSONObject.class);
        // Expects params.dagstepjson to be an array; this runs before the try, so a missing key
        // fails as a plain NullPointerException rather than a wrapped one.
        JSONArray steps = obj.getJSONObject("params").getJSONArray("dagstepjson");
        for (int i = 0; i < steps.size(); i++) {
            // Suffixes each step name with the batch, e.g. step "clean" with batchNum "20" becomes
            // "clean_20", which keeps runs of different batches apart.
            steps.getJSONObject(i).put("name", steps.getJSONObject(i).getString("name") + "_" + batchNum);
            // Re-serialised on every pass, so the final text holds all renamed steps; with no
            // steps json stays the caller's original string.
            json = JsonUtil.objectToJson(obj);
        }
        logger.info(json);

        Record result = new Record();
        try {
            String ret = HttpClientUtil.requestJsonPost(algorithmUrl + "/rest/algorithmlist/startDAG", json);
            logger.info(ret);
            Record rec = JsonUtil.jsonToObject(ret, Record.class);
            Record status = JsonUtil.jsonToObject(rec.getStr("status"), Record.class);
            Record customs = JsonUtil.jsonToObject(rec.getStr("custom"), Record.class);
            // Success yields status "1" with the run's guid and log URL; any other code yields
            // "-1" with the whole reply in msg.
            if ("000000".equals(status.getStr("code"))) {
                result.put("status", "1");
                result.put("runguid", customs.getStr("runGuid"));
                result.put("logUrl", customs.getStr("logUrl"));
            }
            else {
                result.put("status", "-1");
                result.put("msg", ret);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public static Record queryDagResult(String runGuid) throws Exception {
        Record result = new Record();
        try {
            JSONObject param = new JSONObject();
            param.put("runGuid", runGuid);
            JSONObject params = new JSONObject();
            params.put("params", param);
            String json = JsonUtil.objectToJson(params);
            String ret = HttpClientUtil.requestJsonPost(algorithmUrl + "/rest/algorithmlist/queryDagResult", json);
            logger.info(ret);

            Record rec = JsonUtil.jsonToObject(ret, Record.class);
            Record status = JsonUtil.jsonToObject(rec.getStr("status"), Record.class);
            Record custom = JsonUtil.jsonToObject(rec.getStr("custom"), Record.class);
            if ("000000".equals(status.getStr("code"))) {
                // Maps the run state: 执行完成 (completed) gives "1" with the data preview, 执行中
                // (running) gives "-1", any other state gives "0"; a non-success service code also
                // gives "-1", so only msg tells it apart from a running job.
                if ("执行完成".equals(custom.getStr("taskrunstate"))) {
                    result.put("status", "1");
                    result.put("dataPreview", custom.getStr("dataPreview"));
                    result.put("msg", ret);
                }
                else if ("执行中".equals(custom.getStr("taskrunstate"))) {
                    result.put("status", "-1");
                    result.put("msg", ret);
                }
                else {
                    result.put("status", "0");
                    result.put("msg", ret);
                }
            }
            else {
                result.put("status", "-1");
                result.put("msg", ret);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * first and pageSize are passed through unchanged; a non-success code returns the empty list
     * created above rather than throwing.
     */
    public static List<Record> getModuleResult(String resultName, int first, int pageSize) throws Exception {
        List<Record> result = new ArrayList<Record>();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("resultName", resultName);
            jsonObj.put("first", first);
            jsonObj.put("pageSize", pageSize);
            JSONObject params = new JSONObject();
            params.put("params", jsonObj);
            String json = JsonUtil.objectToJson(params);
            String ret = HttpClientUtil.requestJsonPost(algorithmUrl + "/rest/algorithmlist/getModuleResult", json);
            logger.info(ret);
            Record rec = JsonUtil.jsonToObject(ret, Record.class);
            Record status = JsonUtil.jsonToObject(rec.getStr("status"), Record.class);
            if ("000000".equals(status.getStr("code"))) {
                // The custom field holds a JSON array of result rows, each parsed into a Record.
                result = JsonUtil.jsonToList(rec.getStr("custom"), Record.class);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 下载算法日志文件，返回临时文件路径
     */
    public static String logDownloadByRunGuid(String runGuid) throws Exception {
        String tempFilePath = null;
        try {
            // Returns the temporary file path that requestGetForDownload reports for the
            // downloaded log.
            tempFilePath = HttpClientUtil.requestGetForDownload(
                    algorithmUrl + "/rest/algorithmlist/logDownloadByRunGuid?runguid=" + runGuid);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return tempFilePath;
    }

    public static String killTaskByRunGuid(String runGuid) throws Exception {
        String result = null;
        try {
            // The service reply is logged and handed back as is, with no status check.
            result = HttpClientUtil.requestGet(algorithmUrl + "/rest/algorithmlist/killTaskByRunGuid?runguid=" + runGuid);
            logger.info(result);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    public static String getLogPath(String runGuid) throws Exception {
        // Only builds the log page URL for the run; no request is made.
        return algorithmUrl + "/frame/pages/eianalysemis/jobrunlog/taskruninfolist?rowguid=" + runGuid;
    }

    public static String getLogDownloadPath(String runGuid) throws Exception {
        // Same URL that logDownloadByRunGuid fetches, returned so a caller can download it
        // directly.
        return algorithmUrl + "/rest/algorithmlist/logDownloadByRunGuid?runguid=" + runGuid;
    }
}
