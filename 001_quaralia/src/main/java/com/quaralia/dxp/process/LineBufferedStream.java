/*
 * A single daemon thread per instance, started in the constructor, drains the stream. deliver and
 * AttachLog share the listener list and the pending buffer under one lock on logs, so each line
 * goes either to pending or to a snapshot of the listeners, never both. deliver calls listeners on
 * the reader thread outside the lock, so a slow listener slows reading but does not block
 * AttachLog or RemoveLog. waitUntilClose is how a caller learns that all output has been read.
 */
package com.quaralia.dxp.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a process stream line by line on its own thread and hands each line to the attached
 * ILogMsg listeners. Lines read before the first listener is attached are kept and handed to it
 * when it attaches, so a listener added just after the process starts misses nothing.
 */
public class LineBufferedStream {
    private final List<ILogMsg> logs = new ArrayList<ILogMsg>();
    private final List<String> pending = new ArrayList<String>();
    private final Thread reader;

    public LineBufferedStream(final InputStream inputStream) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a charset, InputStreamReader decodes with the platform default. readLine
                // strips the line ending, so listeners get text without "\n" or "\r\n".
                try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        deliver(line);
                    }
                }
                catch (IOException e) {
                    // the stream closes when the process ends
                }
            }
        }, "LineBufferedStream");
        // As a daemon, the reader never keeps the JVM alive on its own. It also starts before any
        // listener can exist, which is why early lines must be buffered.
        reader.setDaemon(true);
        reader.start();
    }

    private void deliver(String line) {
        List<ILogMsg> targets;
        synchronized (logs) {
            // With no listener the line is kept; pending grows without limit until a listener
            // attaches, and it fills again once every listener is removed.
            if (logs.isEmpty()) {
                pending.add(line);
                return;
            }
            // The snapshot lets listeners be added or removed while lines are handed on, without a
            // ConcurrentModificationException.
            targets = new ArrayList<ILogMsg>(logs);
        }
        for (ILogMsg log : targets) {
            log.log(line);
        }
    }

    public void AttachLog(ILogMsg log) {
        List<String> lines;
        synchronized (logs) {
            // The list takes duplicates, so attaching the same listener twice hands it each new
            // line twice.
            logs.add(log);
            lines = new ArrayList<String>(pending);
            pending.clear();
            // lines are handed on under the lock so that they keep their order with new ones
            for (String line : lines) {
                log.log(line);
            }
        }
    }

    public void RemoveLog(ILogMsg log) {
        synchronized (logs) {
            // Removes one occurrence matched by equals; a listener that is not attached is
            // ignored.
            logs.remove(log);
        }
    }

    /**
     * Blocks until the stream has ended and every line has been handed on.
     */
    public void waitUntilClose() {
        try {
            // Returns once the reader thread has ended, which happens when readLine returns null
            // or the stream throws.
            reader.join();
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns early, so lines may still be
            // arriving.
            Thread.currentThread().interrupt();
        }
    }
}
