/*
 * Starts an external command in a chosen working directory and wraps the process's standard output
 * and error in LineBufferedStream readers, to which ILogMsg listeners are attached or detached as
 * a pair. runCommand replaces whatever streams the constructor received, so listeners must be
 * added after it returns to reach the running process; the getters expose the replaced readers.
 */
package com.quaralia.dxp.process;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessHelper {

    private static final Logger logger = Logger.getLogger(ProcessHelper.class);

    private Process process;
    private LineBufferedStream inputStream;
    private LineBufferedStream errorStream;

    public ProcessHelper(LineBufferedStream inputStream, LineBufferedStream errorStream) {
        this.inputStream = inputStream;
        this.errorStream = errorStream;
    }

    /**
     * Each listener goes to both streams; a null or empty argument does nothing.
     */
    public void addLog(ILogMsg... logs) {
        if (null != logs && logs.length > 0) {
            for (ILogMsg log : logs) {
                inputStream.AttachLog(log);
                errorStream.AttachLog(log);
            }
        }
    }

    public void removeLog(ILogMsg... logs) {
        if (null != logs && logs.length > 0) {
            for (ILogMsg log : logs) {
                inputStream.RemoveLog(log);
                errorStream.RemoveLog(log);
            }
        }
    }

    public Process runCommand(List<String> commandList, String xxlJobId, File workPath) {
        try {
            ProcessBuilder pb = new ProcessBuilder(commandList);
            pb.directory(workPath);
            process = pb.start();
            inputStream = new LineBufferedStream(process.getInputStream());
            errorStream = new LineBufferedStream(process.getErrorStream());
        }
        catch (Exception e) {
            logger.error("启动进程报错!", e);
        }

        return process;
    }

    public LineBufferedStream getInputStream() {
        return inputStream;
    }

    public LineBufferedStream getErrorStream() {
        return errorStream;
    }
}
