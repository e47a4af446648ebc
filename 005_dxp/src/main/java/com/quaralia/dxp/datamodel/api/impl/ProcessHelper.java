/*
 * Starts an external command in a given working directory and wraps the process's standard output
 * and error in LineBufferedStream objects, to which log receivers can be attached. runCommand
 * replaces both streams, so logs added before it stay on the old streams; addLog has to be called
 * after a successful start to reach the new process's output.
 */
package com.quaralia.dxp.datamodel.api.impl;

import com.quaralia.dxp.process.ILogMsg;
import com.quaralia.dxp.process.LineBufferedStream;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessHelper
{
    private static final Logger logger = Logger.getLogger(ProcessHelper.class);
    private Process process;
    private LineBufferedStream inputStream;
    private LineBufferedStream errorStream;


    public ProcessHelper(LineBufferedStream inputStream, LineBufferedStream errorStream){
        this.inputStream = inputStream;
        this.errorStream = errorStream;
    }

    /**
     * Each log is attached to both streams; a null or empty argument does nothing.
     */
    public void addLog(ILogMsg... logs) {
        if (null != logs && logs.length > 0) {
            for (ILogMsg log : logs) {
                inputStream.AttachLog(log);
                errorStream.AttachLog(log);
            }
        }
    }

    /**
     * Mirrors addLog, removing each log from both streams and ignoring null or empty arguments.
     */
    public void removeLog(ILogMsg... logs) {
        if (null != logs && logs.length > 0) {
            for (ILogMsg log : logs) {
                inputStream.RemoveLog(log);
                errorStream.RemoveLog(log);
            }
        }
    }

    public Process runCommand(List<String> commandList, File workPath) {
        try {
            ProcessBuilder pb = new ProcessBuilder(commandList);
            pb.directory(workPath);
            process = pb.start();
            inputStream = new LineBufferedStream(process.getInputStream());
            errorStream = new LineBufferedStream(process.getErrorStream());
        } catch (Exception e) {
            // A failed start is logged and null is returned; the earlier streams stay in place.
            logger.error("启动进程报错!", e);
            process = null;
        }
        return process;
    }
}
