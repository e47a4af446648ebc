package com.quaralia.dxp.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ProcessHelperTest
{
    @Test
    void childProcessOutputReachesTheAttachedLogLineByLine() throws Exception {
        ProcessHelper helper = new ProcessHelper(null, null);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // the child prints before the listener is attached: the first lines must not be lost
        Process process = helper.runCommand(Arrays.asList(java, "-version"), "t1", new File("."));
        Thread.sleep(300);
        List<String> lines = new CopyOnWriteArrayList<>();
        helper.addLog(lines::add);
        assertEquals(0, process.waitFor());
        long deadline = System.currentTimeMillis() + 5000;
        while (lines.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(3, lines.size(), lines.toString());
        assertEquals(true, lines.get(0).contains("version"), lines.get(0));
    }
}
