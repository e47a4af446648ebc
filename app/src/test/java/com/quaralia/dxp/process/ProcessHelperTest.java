/*
 * Checks that the engine launch command puts the heap sizes and run arguments where expected, and
 * that ProcessHelper keeps a child's output, so a listener attached after the child has printed
 * still gets every line.
 */
package com.quaralia.dxp.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.util.EpointKettleInitUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ProcessHelperTest
{
    @Test
    void engineCommandIsBuiltAndChildOutputReachesTheLogLineByLine() throws Exception {
        List<String> command = new EpointKettleInitUtil().getKettleCommand(128, 512, "main.kjb", 10001, "", "hdp",
                "flow1", "batch1");
        assertEquals("-Xms128m", command.get(1));
        assertEquals("-Xmx512m", command.get(2));
        int main = command.indexOf("com.quaralia.dxp.RunMain");
        // After the main class come the job file, port, the empty argument written as a quoted
        // pair, flow and batch; hdp does not appear among those five.
        assertEquals(Arrays.asList("main.kjb", "10001", "\"\"", "flow1", "batch1"), command.subList(main + 1, main + 6));

        ProcessHelper helper = new ProcessHelper(null, null);
        // the child prints before the listener is attached: its first lines must not be lost
        Process process = helper.runCommand(Arrays.asList(command.get(0), "-version"), "t1", new File("."));
        Thread.sleep(300);
        // The listener is fed from the output-reading side while this thread polls the size, so
        // the list must allow concurrent access.
        List<String> lines = new CopyOnWriteArrayList<>();
        helper.addLog(lines::add);
        assertEquals(0, process.waitFor());
        long deadline = System.currentTimeMillis() + 5000;
        while (lines.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("version"), lines.get(0));
    }
}
