// Stand-in for the DataX runner com.quaralia.datax.RunMain, the child program around the DataX engine that the model,
// import and DataX executors start: it reads the job, moves no rows, and leaves the log files its callers read back.
package com.quaralia.datax;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@code java -cp .:../<hdpType>-<version>/* com.quaralia.datax.RunMain <job file> <status port> <principal>
 * <log folder> <needKerberos> [<dateId> <batchNum>]}, run in DATAX_HOME/bin.
 * <p>
 * The job file is a DataX job ({"job":{"content":[{"reader":…,"writer":…}],"setting":…}}), alone or under "datax"
 * beside the statements of "executeSqlConfig" and "lastExecuteSql". Each reader/writer pair is reported finished
 * with no rows read or written, and the statements are not run either (the renames of "lastExecuteSql" would put
 * the copy table, left empty, in place of the target). While it runs, GET /kettle on the status port answers {"batchNum":…} (the batch is the last argument, else
 * the log folder's name). At the end the log folder holds success.log, "INFO - " and the run's statistics as JSON
 * (totalReadRecords, totalErrorRecords), or error.log, "ERROR - " and the reason; the exit code is 0 or 1.
 */
public class RunMain
{
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: RunMain <job file> <status port> <principal> <log folder> [<needKerberos>"
                    + " <dateId> <batchNum>]");
            System.exit(1);
        }
        File logs = new File(args[3]);
        String batchNum = args.length > 6 ? args[6] : logs.getName();
        HttpServer server = null;
        boolean ok = false;
        try {
            if (!args[1].trim().isEmpty()) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        Integer.parseInt(args[1].trim())), 10);
                server.createContext("/kettle", exchange -> {
                    byte[] body = ("{\"batchNum\":" + JSON.toJSONString(batchNum) + "}").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                server.start();
            }
            String start = now();
            JSONObject file = JSON.parseObject(new String(Files.readAllBytes(new File(args[0]).toPath()),
                    StandardCharsets.UTF_8));
            System.out.println("DataX stand-in: job " + args[0] + ", batch " + batchNum
                    + (args.length > 5 ? ", dateId " + args[5] : ""));
            JSONObject job = file.containsKey("datax") ? file.getJSONObject("datax").getJSONObject("job")
                    : file.getJSONObject("job");
            if (job == null && !file.containsKey("executeSqlConfig")) {
                throw new IllegalArgumentException("no DataX job in " + args[0]);
            }
            JSONArray content = job == null ? new JSONArray() : job.getJSONArray("content");
            for (int i = 0; content != null && i < content.size(); i++) {
                JSONObject pair = content.getJSONObject(i);
                System.out.println(name(pair, "reader") + " -> " + name(pair, "writer") + ": finished, 0 rows read,"
                        + " 0 written (the stand-in moves no rows)");
            }
            JSONObject statistics = new JSONObject(true);
            statistics.put("startTime", start);
            statistics.put("endTime", now());
            statistics.put("totalReadRecords", 0);
            statistics.put("totalErrorRecords", 0);
            log(logs, "success.log", "INFO - " + statistics.toJSONString());
            ok = true;
        }
        catch (Exception e) {
            System.out.println("DataX stand-in failed: " + e);
            log(logs, "error.log", "ERROR - " + e);
        }
        finally {
            if (server != null) {
                server.stop(0);
            }
        }
        System.exit(ok ? 0 : 1);
    }

    private static String name(JSONObject pair, String side) {
        JSONObject plugin = pair.getJSONObject(side);
        if (plugin == null || plugin.getString("name") == null) {
            throw new IllegalArgumentException("content without " + side);
        }
        return plugin.getString("name");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void log(File logs, String name, String line) throws Exception {
        logs.mkdirs();
        Files.write(new File(logs, name).toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
