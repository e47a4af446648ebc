/*
 * Builds argument lists for launching separate JVM worker processes, and stops such processes by
 * id. Each get...Command method assembles, in a fixed order, the java executable, heap and
 * encoding options, a classpath joined with the platform separator, a main class, and then
 * positional arguments that the child program reads by index. Inserting or reordering entries
 * therefore breaks the child. The Kettle and DataX builders pick a Hadoop library directory from
 * hdpType and the hdpVersion setting by the same rule. getPID and closeProcess let a caller record
 * a started Process's id and later force-kill it.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpointKettleInitUtil
{
    /**
     * 获取JVM启动参数
     * 
     * @param xms
     * @param xmx
     * @param filePath
     * @param port
     * @return
     */
    public List<String> getKettleCommand(int xms, int xmx, String filePath, int port, String livyPath, String hdpType,
            String flowGuid, String batchNum) {
        // The result order is java, -Xms, -Xmx, the heap-dump and encoding flags, -cp and its
        // value, then -Dhadoopprincipal, which is still a JVM option because it comes before the
        // main class. After the main class come filePath, port, livyPath, flowGuid, batchNum and
        // hdpVersion as program arguments.
        List<String> commandList = new ArrayList<>();
        String hdpVersion = "";
        String splitTag = ";";
        // Only an os.name equal to linux, ignoring case, switches the classpath separator to a
        // colon; every other value keeps the semicolon.
        if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            splitTag = ":";
        }
        String hadoopprincipal = ConfigUtil.getConfigValue("hadoopprincipal");
        String class_path = ".";
        String class_path_hadoop = "";
        String version = ConfigUtil.getConfigValue("hdpVersion");

        //如果前端没传入hdpType，则获取默认配置中的hdpType
        if (StringUtil.isBlank(hdpType)) {
            hdpType = ConfigUtil.getConfigValue("hdpType");
        }

        // hdpVersion is built whenever version is set, even if hdpType is still blank; for
        // example, hdpType hdp and version 3.1 give hdp-3.1. If version is blank it stays empty
        // and is later passed as a quoted empty token.
        if (StringUtil.isNotBlank(version)) {
            hdpVersion = hdpType + "-" + version;
        }

        if (StringUtil.isNotBlank(hdpType) && StringUtil.isNotBlank(version)) {
            class_path_hadoop = ".." + File.separator + hdpVersion + File.separator + "*";
        }
        else {
            class_path_hadoop = ".." + File.separator + "hdp-2.6.2" + File.separator + "*";
        }

        // The running JVM's home is preferred so the child uses the same Java. The fallback keeps
        // everything before webapps in the deployment path and appends jre/bin, so
        // /opt/srv/webapps/app/ yields /opt/srv/jre/bin/java.
        String jrePath = System.getProperty("java.home");
        if (StringUtil.isNotBlank(jrePath)) {
            commandList.addAll(Arrays.asList(jrePath + File.separator + "bin" + File.separator + "java"));
        }
        else {
            jrePath = ClassPathUtil.getDeployWarPath().split("webapps")[0] + "jre" + File.separator + "bin"
                    + File.separator;
            commandList.addAll(Arrays.asList(jrePath + "java"));
        }
        // Heap sizes are in megabytes: xms 512 becomes -Xms512m.
        commandList.addAll(Arrays.asList(String.format("-Xms%sm", xms)));
        commandList.addAll(Arrays.asList(String.format("-Xmx%sm", xmx)));
        commandList.addAll(Arrays.asList("-XX:+HeapDumpOnOutOfMemoryError"));
        commandList.addAll(Arrays.asList("-Dfile.encoding=UTF-8"));

        commandList.addAll(Arrays.asList("-cp"));
        commandList.addAll(Arrays.asList(String.format("%s" + splitTag + "%s", class_path, class_path_hadoop)));

        commandList.addAll(Arrays.asList(String.format("-Dhadoopprincipal=%s", hadoopprincipal)));

        commandList.addAll(Arrays.asList("com.quaralia.dxp.RunMain"));
        commandList.addAll(Arrays.asList(String.format("%s", filePath)));
        commandList.addAll(Arrays.asList(String.format("%s", port)));
        // A blank livyPath is replaced by two literal double-quote characters, so the slot holds a
        // non-blank token and flowGuid, batchNum and hdpVersion stay at the indexes the child
        // reads.
        livyPath = StringUtil.isBlank(livyPath) ? "\"\"" : livyPath;
        commandList.addAll(Arrays.asList(String.format("%s", livyPath)));
        commandList.addAll(Arrays.asList(String.format("%s", flowGuid)));
        commandList.addAll(Arrays.asList(String.format("%s", batchNum)));
        hdpVersion = StringUtil.isBlank(hdpVersion) ? "\"\"" : hdpVersion;
        commandList.addAll(Arrays.asList(String.format("%s", hdpVersion)));

        return commandList;
    }

    /**
     * 获取kafka进程启动参数
     * 
     * @param xms
     * @param xmx
     * @param filePath
     * @param port
     * @param batchNum
     * @return
     */
    public List<String> getMsmQCommand(int xms, int xmx, String filePath, String keytabFilePath, int port, String batchNum) {
        List<String> commandList = new ArrayList<>();
        String splitTag = ";";
        if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            splitTag = ":";
        }
        String class_path = "." + splitTag + ".." + File.separator + "lib4msmq" + File.separator + "*";

        String jrePath = System.getProperty("java.home");
        if (StringUtil.isNotBlank(jrePath)) {
            commandList.addAll(Arrays.asList(jrePath + File.separator + "bin" + File.separator + "java"));
        }
        else {
            jrePath = ClassPathUtil.getDeployWarPath().split("webapps")[0] + "jre" + File.separator + "bin"
                    + File.separator;
            commandList.addAll(Arrays.asList(jrePath + "java"));
        }
        commandList.addAll(Arrays.asList(String.format("-Xms%sm", xms)));
        commandList.addAll(Arrays.asList(String.format("-Xmx%sm", xmx)));
        commandList.addAll(Arrays.asList("-XX:+HeapDumpOnOutOfMemoryError"));
        commandList.addAll(Arrays.asList("-Dfile.encoding=UTF-8"));

        commandList.addAll(Arrays.asList("-cp"));
        commandList.addAll(Arrays.asList(String.format("%s", class_path)));

        commandList.addAll(Arrays.asList("com.quaralia.dxp.kafka.RunMain"));
        commandList.addAll(Arrays.asList(String.format("%s", filePath)));
        commandList.addAll(Arrays.asList(String.format("%s", keytabFilePath)));
        commandList.addAll(Arrays.asList(String.format("%s", port)));
        commandList.addAll(Arrays.asList(String.format("%s", batchNum)));

        return commandList;
    }

    /**
     * 获取Datax进程启动参数
     * 
     * @param xms
     * @param xmx
     * @param filePath
     * @param port
     * @param livyPath
     * @param hdpType
     * @param flowGuid
     * @param batchNum
     * @param dateId
     * @return
     */
    public List<String> getDataxCommand(int xms, int xmx, String filePath, int port, String livyPath, String hdpType,
            String flowGuid, String batchNum, String dateId) {
        List<String> commandList = new ArrayList<>();
        String splitTag = ";";
        String hdpVersion = "";
        if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
            splitTag = ":";
        }
        // Here the principal is read from the epointframe configuration group, while the Kettle
        // builder reads it without a group.
        String hadoopprincipal = ConfigUtil.getConfigValue("epointframe", "hadoopprincipal");
        String class_path = ".";
        String class_path_hadoop = "../lib/*";
        String version = ConfigUtil.getConfigValue("hdpVersion");

        //如果前端没传入hdpType，则获取默认配置中的hdpType
        if (StringUtil.isBlank(hdpType)) {
            hdpType = ConfigUtil.getConfigValue("hdpType");
        }

        if (StringUtil.isNotBlank(version)) {
            hdpVersion = hdpType + "-" + version;
        }

        if (StringUtil.isNotBlank(hdpType) && StringUtil.isNotBlank(version)) {
            class_path_hadoop = ".." + File.separator + hdpVersion + File.separator + "*";
        }
        else {
            class_path_hadoop = ".." + File.separator + "hdp-2.6.2" + File.separator + "*";
        }

        // Each batch gets its own log directory under datax/logs in the deployment path. The path
        // ends with a separator and is handed to the child as an argument; it is not created here.
        String logPath = ClassPathUtil.getDeployWarPath() + "datax" + File.separator + "logs" + File.separator
                + batchNum + File.separator;

        String jrePath = System.getProperty("java.home");
        if (StringUtil.isNotBlank(jrePath)) {
            commandList.addAll(Arrays.asList(jrePath + File.separator + "bin" + File.separator + "java"));
        }
        else {
            jrePath = ClassPathUtil.getDeployWarPath().split("webapps")[0] + "jre" + File.separator + "bin"
                    + File.separator;
            commandList.addAll(Arrays.asList(jrePath + "java"));
        }

        // needKerberos is forwarded exactly as read; if the lookup gives null, String.format turns
        // it into the text null.
        String needKerberos = ConfigUtil.getConfigValue("needKerberos");

        commandList.addAll(Arrays.asList(String.format("-Xms%sm", xms)));
        commandList.addAll(Arrays.asList(String.format("-Xmx%sm", xmx)));
        commandList.addAll(Arrays.asList("-XX:+HeapDumpOnOutOfMemoryError"));
        commandList.addAll(Arrays.asList("-Dfile.encoding=UTF-8"));

        commandList.addAll(Arrays.asList("-cp"));
        commandList.addAll(Arrays.asList(String.format("%s" + splitTag + "%s", class_path, class_path_hadoop)));

        // DataX takes the principal and the Kerberos flag as positional arguments rather than -D
        // options, in the order filePath, port, principal, logPath, needKerberos, dateId,
        // batchNum.
        commandList.addAll(Arrays.asList("com.quaralia.datax.RunMain"));
        commandList.addAll(Arrays.asList(String.format("%s", filePath)));
        commandList.addAll(Arrays.asList(String.format("%s", port)));
        commandList.addAll(Arrays.asList(String.format("%s", hadoopprincipal)));
        commandList.addAll(Arrays.asList(String.format("%s", logPath)));
        commandList.addAll(Arrays.asList(String.format("%s", needKerberos)));
        commandList.addAll(Arrays.asList(String.format("%s", dateId)));
        commandList.addAll(Arrays.asList(String.format("%s", batchNum)));

        return commandList;
    }

    /**
     * 获取Spark进程启动命令，目前返回空串
     * 
     * @return
     */
    public String getSparkerCommand() {
        // Always returns an empty string; no Spark command is built.
        return "";
    }

    /**
     * Returns the operating-system id of the process narrowed from long to int, so ids above
     * Integer.MAX_VALUE would wrap. If Process.pid() throws, for example
     * UnsupportedOperationException from an implementation that lacks it, the stack trace is
     * printed and -1 is returned.
     */
    public int getPID(Process process) {
        int pid = -1;
        try {
            if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
                pid = (int) process.pid();
            }
            else {
                pid = (int) process.pid();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            pid = -1;
        }
        return pid;
    }

    /**
     * 根据进程pid关闭进程
     * 
     * @param pid
     */
    public void closeProcess(String pid) {
        // This method never throws: a null or non-numeric pid, a non-positive id and a failing
        // exec all end in a printed stack trace. The kill is forced (kill -9 on Linux, taskkill -f
        // elsewhere), and exec does not wait, so the target may still be alive when this returns.
        Runtime rt = null;
        try {
            long id = Long.parseLong(pid.trim());
            if (id <= 0) {
                throw new IllegalArgumentException("pid: " + pid);
            }
            rt = Runtime.getRuntime();
            if ("linux".equalsIgnoreCase(System.getProperty("os.name"))) {
                rt.exec(new String[] {"kill", "-9", String.valueOf(id) });
            }
            else {
                rt.exec(new String[] {"taskkill", "-f", "-pid", String.valueOf(id) });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
