/*
 * Serves node-level operations: writing and checking a node.properties file under the lib path,
 * closing a process when a local service reports a matching batch number, reporting CPU, memory
 * and local-disk usage through Sigar, and reading per-batch transfer counts from log files with a
 * database fallback. The remaining methods each create a new DxpTransService and forward their
 * arguments unchanged. The file and process methods catch their exceptions and report the outcome
 * as a JSON map with "success" and "msg" keys instead of throwing.
 */
package com.quaralia.dxp.rest.api.impl;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.dxp.doman.DxpNodeDetail;
import com.quaralia.dxp.doman.DxpTranscount;
import com.quaralia.dxp.node.service.DxpTransService;
import com.quaralia.dxp.rest.api.DxpNodeRestApi;
import com.quaralia.dxp.util.DxpCommonUtil;
import com.quaralia.dxp.util.DxpFileUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;
import com.quaralia.dxp.util.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; it has no fields, so each call works only with its arguments and
 * the objects it creates.
 */
@Service
@Component
public class DxpNodeRestApiImpl implements DxpNodeRestApi
{

    /**
     * A non-blank appName that differs from epoint.job.executor.appname in the application config
     * is rejected before any file is touched; a blank appName skips the check.
     */
    @Override
    public String createProperties(String nodeguid, String serverguid, String appName) {
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            String appname = ConfigUtil.getConfigValue("application", "epoint.job.executor.appname");
            // The config value is the receiver, so a null config value with a non-blank appName
            // throws and ends in the catch as 生成失败.
            if (StringUtil.isNotBlank(appName) && !appname.equals(appName)) {
                map.put("success", false);
                map.put("msg", "当前服务在application中配置的APPNAME为：" + appname + ";与当前服务所在节点配置的APPNAME:" + appName + "不相符！请检查配置");
                return JsonUtil.objectToJson(map);
            }
            String path = ClassPathUtil.getLibPath() + "keys/node.properties";
            String dirPath = ClassPathUtil.getLibPath() + "keys";

            // The keys directory has to exist before the properties file can be written into it.
            File dirFile = FileManagerUtil.createFile(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File file = FileManagerUtil.createFile(path);
            // Any earlier file is removed so the write starts from a new file rather than one left
            // by a previous call.
            if (file.exists()) {
                file.delete();
            }

            Map<String, String> properties = new HashMap<>();
            properties.put("nodeguid", nodeguid);
            properties.put("serverguid", serverguid);

            DxpFileUtil.writeProperties(path, properties);

            map.put("success", true);
            map.put("msg", "生成成功！");
        }
        catch (Exception e) {
            e.printStackTrace();
            map.put("success", false);
            map.put("msg", "生成失败！" + e.getMessage());
        }

        return JsonUtil.objectToJson(map);
    }

    /**
     * Compares the arguments with the nodeguid and serverguid stored in keys/node.properties.
     * success is set to true first and becomes false only for a missing file, a mismatch or an
     * exception, so a passing check returns no "msg" key. Both mismatches are collected, e.g. two
     * differing values give "node.properties中nodeGuid不匹配;node.properties中serverGuid不匹配;".
     */
    @Override
    public String checkProperties(String nodeguid, String serverguid) {
        Map<String, Object> map = new HashMap<String, Object>();

        try {

            map.put("success", true);
            String path = ClassPathUtil.getLibPath() + "keys/node.properties";

            // 如果node.properties文件不存在，则校验失败
            File file = FileManagerUtil.createFile(path);

            if (!file.exists()) {
                map.put("success", false);
                map.put("msg", "node.properties文件不存在");
            }
            else {
                String nodeGuid = DxpFileUtil.getPropContent(path, "nodeguid");
                String serverGuid = DxpFileUtil.getPropContent(path, "serverguid");

                String msg = "";
                // The argument is the receiver: a null nodeguid or serverguid throws and is
                // reported as 校验失败, while a null value read from the file simply counts as a
                // mismatch.
                if (!nodeguid.equals(nodeGuid)) {
                    msg = "node.properties中" + "nodeGuid不匹配;";
                }

                if (!serverguid.equals(serverGuid)) {
                    msg += "node.properties中" + "serverGuid不匹配;";
                }

                if (StringUtil.isNotBlank(msg)) {
                    map.put("success", false);
                    map.put("msg", msg);
                }
            }

        }
        catch (Exception e) {

            e.printStackTrace();
            map.put("success", false);
            map.put("msg", "校验失败！" + e.getMessage());
        }

        return JsonUtil.objectToJson(map);
    }

    @Override
    public String killProcess(String batchNum, String port, String pid) {
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            // 根据端口号，获取服务执行最新批次号
            String requestUrl = "http://127.0.0.1:" + port + "/kettle";
            String value = "";
            String batchNumber = "";
            // 端口号只允许数字，避免请求被改写到其他地址
            if (port != null && port.matches("\\d+")) {
                try {
                    value = HttpClientUtil.requestGet(requestUrl);
                }
                catch (Exception e) {
                    value = "";
                    e.printStackTrace();
                }
            }
            if (StringUtil.isNotBlank(value)) {
                Map<String, Object> result = JsonUtil.jsonToMap(value);
                // String.valueOf turns a missing "batchNum" key into the text "null", which
                // matches only an argument spelled "null".
                batchNumber = String.valueOf(result.get("batchNum"));
            }

            // 如果当前批次号和传递的批次号相同，则结束pid
            if (batchNumber.equals(batchNum)) {
                EpointKettleInitUtil util = new EpointKettleInitUtil();
                util.closeProcess(pid);
            }

            map.put("success", true);
            map.put("msg", "删除成功！");
        }
        catch (Exception e) {
            e.printStackTrace();
            map.put("success", false);
            map.put("msg", "删除失败！" + e.getMessage());
        }
        return JsonUtil.objectToJson(map);
    }

    /**
     * Averages Sigar's combined usage fraction over all CPUs and formats it as a percentage with
     * one decimal, e.g. two CPUs at 0.25 and 0.5 give 0.375 and then "37.5". An empty CPU list
     * divides 0.0 by 0 and formats as "NaN"; a SigarException returns "".
     */
    @Override
    public String getServerCPUInfo() {
        try {
            Sigar sigar = new Sigar();
            CpuPerc[] cpuList = sigar.getCpuPercList();
            double usageRate = 0.0;
            for (CpuPerc cpu : cpuList) {
                usageRate = usageRate + cpu.getCombined();
            }
            usageRate = usageRate / cpuList.length;
            usageRate = usageRate * 100.0D;
            // String.format uses the default locale, so the decimal mark can be a comma on some
            // systems.
            return String.format("%.1f", usageRate);
        }
        catch (SigarException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Divides actual used memory by total memory, e.g. 6 of 8 units give 0.75 and "75.0"; a
     * SigarException returns "".
     */
    @Override
    public String getServerMemoryInfo() {
        try {
            Sigar sigar = new Sigar();
            Mem mem = sigar.getMem();
            double usageRate = (double) mem.getActualUsed() / (double) mem.getTotal();
            usageRate = usageRate * 100.0D;
            return String.format("%.1f", usageRate);

        }
        catch (SigarException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adds up used and total space over local-disk file systems only, ignoring every other type,
     * and then formats used/total as a percentage. For example, 30 of 100 plus 20 of 100 gives
     * 50/200 and "25.0"; with no local disk both sums stay 0, and 0.0/0.0 formats as "NaN".
     */
    @Override
    public String getServerStorageInfo() {
        try {
            Sigar sigar = new Sigar();
            FileSystem[] fsList = sigar.getFileSystemList();
            long used = 0l;
            long total = 0l;
            for (FileSystem fileSystem : fsList) {
                if (fileSystem.getType() == FileSystem.TYPE_LOCAL_DISK) {
                    FileSystemUsage usage = sigar.getFileSystemUsage(fileSystem.getDirName());
                    used += usage.getUsed();
                    total += usage.getTotal();
                }

            }
            return String.format("%.1f", (double) used / (double) total * 100.0D);
        }
        catch (SigarException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds one batch's counts as JSON, first from the batch's log directory under
     * KETTLE_HOME/logs. The DxpTranscount row from DxpTransService is used only when nothing was
     * taken from the logs. With neither source, or when parsing throws before any value is stored,
     * the result is an empty JSON object.
     */
    @Override
    public String getTransCount(String batchNum) {
        Map<String, Object> result = new HashMap<String, Object>();
        DxpTransService service = null;

        // These defaults are stored when the count files exist but are blank, so a blank file
        // still yields zero counts and does not trigger the database fallback.
        long totalSuccess = 0l;
        long totalError = 0l;
        String successLength = "0KB";
        String totalTime = "0秒";
        long successInsert = 0l;
        long successUpdate = 0l;
        long successDelete = 0l;
        long errorInsert = 0l;
        long errorUpdate = 0l;
        long errorDelete = 0l;
        try {
            String logBase = EpointBoosterConstant.KETTLE_HOME + File.separator + "logs";
            String logPath = logBase + File.separator + batchNum;
            String successCount = logPath + File.separator + "transsuccesscount.log";
            String errorCount = logPath + File.separator + "transerrorcount.log";
            File fileLogPath = FileManagerUtil.createFile(logPath);
            File fileSuccess = FileManagerUtil.createFile(successCount);
            File fileError = FileManagerUtil.createFile(errorCount);

            // isInsideDir keeps batchNum from pointing outside the logs directory; e.g. a batchNum
            // of "../x" resolves outside, and the lookup goes to the database.
            if (isInsideDir(logBase, logPath) && fileLogPath.exists() && fileSuccess.exists()
                    && fileError.exists()) {
                String success = DxpFileUtil.readFromEnd(successCount, "utf-8");
                String error = DxpFileUtil.readFromEnd(errorCount, "utf-8");
                // INFO - 24736#epoint#443.4061851501465#epoint#30972#epoint#5235#epoint#12#epoint#0
                if (StringUtil.isNotBlank(success)) {
                    // Drops the first seven characters, the "INFO - " prefix, and splits on
                    // #epoint#. For the sample line the fields give 24736 successes, length
                    // 443.4061851501465 for getLength, time 30972 for getTime, and 5235 inserts,
                    // 12 updates and 0 deletes.
                    success = success.substring("INFO - ".length());
                    String[] successInfo = success.split("#epoint#");
                    totalSuccess = Long.parseLong(successInfo[0]);
                    double length = Double.parseDouble(successInfo[1]);
                    successLength = DxpCommonUtil.getLength(length);
                    long time = Long.parseLong(successInfo[2]);
                    totalTime = DxpCommonUtil.getTime(time);
                    successInsert = Long.parseLong(successInfo[3]);
                    successUpdate = Long.parseLong(successInfo[4]);
                    successDelete = Long.parseLong(successInfo[5]);
                }

                if (StringUtil.isNotBlank(error)) {
                    // The error line has the same layout, but only the count and the insert,
                    // update and delete fields are read; its length and time fields are ignored.
                    error = error.substring("INFO - ".length());
                    String[] errorInfo = error.split("#epoint#");
                    totalError = Long.parseLong(errorInfo[0]);
                    errorInsert = Long.parseLong(errorInfo[3]);
                    errorUpdate = Long.parseLong(errorInfo[4]);
                    errorDelete = Long.parseLong(errorInfo[5]);
                }

                // These are stored only when the directory and both files exist, and a non-empty
                // result here is what skips the database lookup below.
                result.put("totalSuccess", totalSuccess);
                result.put("totalError", totalError);
                result.put("successLength", successLength);
                result.put("totalTime", totalTime);
                result.put("successInsert", successInsert);
                result.put("successUpdate", successUpdate);
                result.put("successDelete", successDelete);
                result.put("errorInsert", errorInsert);
                result.put("errorUpdate", errorUpdate);
                result.put("errorDelete", errorDelete);
            }

            // 如果没从日志中读取到，则从数据库中读取
            if (result.isEmpty()) {
                service = new DxpTransService();
                DxpTranscount transCount = service.getTransCountByBathNum(batchNum);
                // A missing row leaves result empty.
                if (null != transCount) {
                    result.put("totalSuccess", transCount.getTotalSuccess());
                    result.put("totalError", transCount.getTotalError());
                    result.put("successLength", DxpCommonUtil.getLength(transCount.getTotalLength()));
                    result.put("totalTime", DxpCommonUtil.getTime(transCount.getTotalSeconds()));
                    result.put("successInsert", transCount.getSuccessInsert());
                    result.put("successUpdate", transCount.getSuccessUpdate());
                    result.put("successDelete", transCount.getSuccessDelete());
                    result.put("errorInsert", transCount.getErrorInsert());
                    result.put("errorUpdate", transCount.getErrorUpdate());
                    result.put("errorDelete", transCount.getErrorDelete());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Only a service created for the database fallback is closed; the log path never
            // creates one.
            if (null != service) {
                service.getDao().close();
            }
        }

        return JsonUtil.objectToJson(result);
    }

    /**
     * Resolves both paths to canonical form, which removes "." and ".." segments, and requires the
     * target to start with the base plus a separator. The base itself or a sibling therefore does
     * not count, e.g. /k/logs2/x fails against /k/logs; an IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * From here on, each method creates a new DxpTransService per call and returns its result
     * unchanged, with no exception handling and no DAO close in this class.
     */
    @Override
    public Integer getErrorList2(String flowGuid) {
        DxpTransService service = new DxpTransService();
        return service.getErrorList2(flowGuid);
    }

    @Override
    public int getChangeSuccessOrFailCount(String sourceouguid, String status) {
        DxpTransService service = new DxpTransService();
        return service.getChangeSuccessOrFailCount(sourceouguid, status);
    }

    @Override
    public List<Record> getTOP10CountyCount() {
        DxpTransService service = new DxpTransService();
        return service.getTOP10CountyCount();
    }

    @Override
    public String getDataExchangeToDate() {
        DxpTransService service = new DxpTransService();
        return service.getDataExchangeToDate();
    }
    
    @Override
    public String getDataExchangeFromDate() {
        DxpTransService service = new DxpTransService();
        return service.getDataExchangeFromDate();
    }

    @Override
    public List<Record> queryHistoryDataCountList(String queryType) {
        DxpTransService service = new DxpTransService();
        return service.queryHistoryDataCountList(queryType);
    }

    @Override
    public List<Record> queryTodayDataCountList(String todayDate) {
        DxpTransService service = new DxpTransService();
        return service.queryTodayDataCountList(todayDate);
    }

    @Override
    public List<Record> queryHistoryDataCountTop10List(String queryType, String mergertime) {
        DxpTransService service = new DxpTransService();
        return service.queryHistoryDataCountTop10List(queryType, mergertime);
    }

    @Override
    public List<Record> queryTodayDataCountTop10List(String todayDate) {
        DxpTransService service = new DxpTransService();
        return service.queryTodayDataCountTop10List(todayDate);
    }

    @Override
    public List<Record> querySuccessAndFailCount() {
        DxpTransService service = new DxpTransService();
        return service.querySuccessAndFailCount();
    }

    @Override
    public int getTodayDataExchangeAmount(String todayDate) {
        DxpTransService service = new DxpTransService();
        return service.getTodayDataExchangeAmount(todayDate);
    }

    @Override
    public int getDuringDateDataExchangeAmount(String queryType, String fromDate, String toDate, String thisMonth) {
        DxpTransService service = new DxpTransService();
        return service.getDuringDateDataExchangeAmount(queryType, fromDate, toDate, thisMonth);
    }

    @Override
    public List<Record> queryTransCount(String sourceouguid) {
        DxpTransService service = new DxpTransService();
        return service.queryTransCount(sourceouguid);
    }
    
    /**
     * The filters and paging values are forwarded in the same order; getCount below takes the same
     * filters without paging, so a page and its total agree only when both get identical filter
     * values.
     */
    @Override
    public List<Record> getList(String queryType, String flowguid, String sourceouguid, String todayDate,
            String fromDate, String toDate, String thisMonth, int pageNumber, int pageSize) {
        DxpTransService service = new DxpTransService();
        return service.getList(queryType, flowguid, sourceouguid, todayDate, fromDate, toDate, thisMonth, pageNumber,
                pageSize);
    }

    @Override
    public Integer getCount(String queryType, String flowguid, String sourceouguid, String todayDate, String fromDate,
            String toDate, String thisMonth) {
        DxpTransService service = new DxpTransService();
        return service.getCount(queryType, flowguid, sourceouguid, todayDate, fromDate, toDate, thisMonth);
    }
    
    @Override
    public List<Record> getErrorMsgList(String flowguid, String queryType, String todayDate, int queryFlag,
            int pageNumber, int pageSize) {
        DxpTransService service = new DxpTransService();
        return service.getErrorMsgList(flowguid, queryType, todayDate, queryFlag, pageNumber, pageSize);

    }

    /**
     * Counterpart of getErrorMsgList with the same filters and without paging.
     */
    @Override
    public Integer getErrorMsgListCount(String flowguid, String queryType, String todayDate, int queryFlag) {
        DxpTransService service = new DxpTransService();
        return service.getErrorMsgListCount(flowguid, queryType, todayDate, queryFlag);
    }

    @Override
    public Record getRecentBatchInfoByFlowguid(String flowguid) {
        DxpTransService service = new DxpTransService();
        return service.getRecentBatchInfoByFlowguid(flowguid);
    }

    @Override
    public DxpNodeDetail getNodeDetailByServerguid(String serverguid) {
        DxpTransService service = new DxpTransService();
        return service.getNodeDetailByServerguid(serverguid);
    }

    @Override
    public Integer getTotalSuccessByFlowguid(String flowguid) {
        DxpTransService service = new DxpTransService();
        return service.getTotalSuccessByFlowguid(flowguid);
    }

    @Override
    public Record getRecentBatchStatusByFlowguid(String flowguid) {
        DxpTransService service = new DxpTransService();
        return service.getRecentBatchStatusByFlowguid(flowguid);
    }
    
    @Override
    public List<Record> getBatchInfoByFlowguid(String flowguid, int pageNumber, int pageSize) {
        DxpTransService service = new DxpTransService();
        return service.getBatchInfoByFlowguid(flowguid, pageNumber, pageSize);
    }

    /**
     * Counterpart of getBatchInfoByFlowguid without paging, giving the total that its pages are
     * drawn from.
     */
    @Override
    public int getBatchInfoCountByFlowguid(String flowguid) {
        DxpTransService service = new DxpTransService();
        return service.getBatchInfoCountByFlowguid(flowguid);
    }

    @Override
    public List<Record> getNodeInfoByNodeguid(String nodeguid) {
        DxpTransService service = new DxpTransService();
        return service.getNodeInfoByNodeguid(nodeguid);
    }
}
