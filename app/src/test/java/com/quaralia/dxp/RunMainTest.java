/*
 * Runs the Kettle runner as an external process against a job and transformations written to a
 * temporary folder, and checks both its live status and the log files it leaves. run builds the
 * command with getKettleCommand on a free port, starts it in the bin folder, and polls GET /kettle
 * until the process exits. It returns the last status text it got. The first test covers a job
 * that calls a transformation using a plug-in step; the second covers a transformation in Kettle's
 * own XML with built-in steps.
 */
package com.quaralia.dxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.trans.step.StepRunner;
import com.quaralia.dxp.trans.step.stringfill.StringFillMeta;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.dxp.util.EpointKettleInitUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.pentaho.di.job.JobHopMeta;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.job.entry.JobEntryCopy;

/** RunMain started as the platform starts it: the command of getKettleCommand, run in KETTLE_HOME/bin. */
class RunMainTest
{
    @Test
    void runsAKjbAndAKtrWithAPlugInStepAndAnswersTheStatusWhileRunning() throws Exception {
        // Called before building a command, the same call the application makes when it prepares
        // its classes folder.
        RunMainClassPath.write();
        Path flow = Files.createTempDirectory("flow");
        StringFillMeta fill = new StringFillMeta();
        // allocate(0) gives empty arrays so getXML can run; the step then fills no fields.
        fill.allocate(0);
        Files.write(flow.resolve("t1.ktr"), StepRunner.transformation(fill).getXML().getBytes(StandardCharsets.UTF_8));
        JobMeta job = new JobMeta();
        job.setName("main");
        JobEntryCopy start = JobMeta.createStartEntry();
        JobEntryTrans entry = new JobEntryTrans("t1");
        // Resolved against the folder of the job file, so the job finds t1.ktr next to it.
        entry.setFileName("${Internal.Entry.Current.Directory}/t1.ktr");
        JobEntryCopy trans = new JobEntryCopy(entry);
        job.addJobEntry(start);
        job.addJobEntry(trans);
        job.addJobHop(new JobHopMeta(start, trans));
        Files.write(flow.resolve("main.kjb"), job.getXML().getBytes(StandardCharsets.UTF_8));

        // A fresh batch number for each run keeps each run's log folder separate.
        String batchNum = "b" + UUID.randomUUID().toString().replace("-", "");
        JSONObject answer = JSON.parseObject(run(flow.resolve("main.kjb"), batchNum));
        assertEquals(batchNum, answer.getString("batchNum"));
        // Index 1 is expected to be the t1 entry, after the start entry.
        JSONObject transEntry = answer.getJSONArray("stepInfo").getJSONObject(1);
        assertEquals("t1", transEntry.getString("stepname"));
        assertEquals("成功", transEntry.getString("result"));
        File logs = new File(EpointBoosterConstant.KETTLE_HOME, "logs/" + batchNum);
        // Log files are looked up under logs/ and the batch number, inside the Kettle home.
        assertTrue(Files.readString(new File(logs, "success.log").toPath()).contains("Job execution finished"));
        assertTrue(Files.readString(new File(logs, "stepstatus.txt").toPath()).contains("\"stepname\":\"t1\""));

        batchNum = "b" + UUID.randomUUID().toString().replace("-", "");
        // Running a .ktr answers with an array of step states rather than a job object.
        JSONObject step = JSON.parseArray(run(flow.resolve("t1.ktr"), batchNum)).getJSONObject(0);
        assertEquals("step1", step.getString("stepname"));
        assertEquals("1", step.getString("isSuccess"));
        logs = new File(EpointBoosterConstant.KETTLE_HOME, "logs/" + batchNum);
        // The transformation's one step must report zero error rows in the status file.
        assertEquals("0", JSON.parseArray(Files.readString(new File(logs, "stepstatus.txt").toPath())).getJSONObject(0)
                .getString("errorrow"));
    }

    /** Kettle's own files name the built-in steps by Kettle's ids (Dummy, Unique), not by their meta classes. */
    @Test
    void runsAKtrWrittenByKettleWithDummyAndUniqueSteps() throws Exception {
        RunMainClassPath.write();
        Path flow = Files.createTempDirectory("flow");
        Files.writeString(flow.resolve("k.ktr"), "<transformation><info><name>k</name></info><order><hop>"
                + "<from>unique</from><to>end</to><enabled>Y</enabled></hop></order><step><name>unique</name>"
                + "<type>Unique</type><copies>1</copies><count_rows>N</count_rows><fields><field><name>a</name>"
                + "<case_insensitive>N</case_insensitive></field></fields></step>"
                + "<step><name>end</name><type>Dummy</type><copies>1</copies></step></transformation>");
        // Index 1 is the end step, the second step in the file.
        JSONObject end = JSON.parseArray(run(flow.resolve("k.ktr"), "b" + UUID.randomUUID().toString().replace("-",
                ""))).getJSONObject(1);
        assertEquals("end", end.getString("stepname"));
        assertEquals("1", end.getString("isSuccess"));
    }

    /** Runs the file and answers the last status that GET /kettle gave while it ran. */
    private static String run(Path file, String batchNum) throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed so the child
        // process can take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> command = new EpointKettleInitUtil().getKettleCommand(64, 512, file.toString(), port, "", "hdp",
                "flow1", batchNum);
        File bin = new File(EpointBoosterConstant.KETTLE_HOME, "bin");
        // The working directory must exist before the process can start in it.
        bin.mkdirs();
        File out = new File(file.getParent().toFile(), batchNum + ".txt");
        // Standard output and error go to one file next to the flow; its text becomes the failure
        // message when no status was seen.
        Process process = new ProcessBuilder(command).directory(bin).redirectErrorStream(true).redirectOutput(out)
                .start();
        String status = null;
        // Polls every 50 ms while the process lives; each successful answer replaces status, so
        // the one kept is the last seen before exit.
        while (process.isAlive()) {
            try (InputStream in = new URL("http://127.0.0.1:" + port + "/kettle").openStream()) {
                status = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (Exception notServing) {
                // not yet, or no more
            }
            Thread.sleep(50);
        }
        assertEquals(0, process.waitFor());
        assertTrue(status != null, Files.readString(out.toPath()));
        return status;
    }
}
