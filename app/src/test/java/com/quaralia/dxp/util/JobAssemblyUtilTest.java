/*
 * Builds a job with start, transformation and success entries joined by two hops. It writes the
 * job as XML and reads it back, checking that the name, parameter, entries and hops survive.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.job.entries.trans.JobEntryTrans;
import org.pentaho.di.job.entry.JobEntryCopy;
import org.xml.sax.InputSource;

class JobAssemblyUtilTest
{
    @Test
    void jobGetsItsEntriesAndHopsAndKeepsThemInItsFile() throws Exception {
        // The map gives named parameters with defaults, here batchNum with default "b1".
        JobMeta job = JobAssemblyUtil.createJobMeta("main", Collections.singletonMap("batchNum", "b1"));
        // The last two arguments place the entry on the canvas.
        JobEntryCopy start = JobAssemblyUtil.createStart(job, 20, 20);
        JobEntryCopy trans = JobAssemblyUtil.createTrans(job, "同步", "sync", "", 120, 20);
        JobEntryCopy success = JobAssemblyUtil.createSuccess(job, 220, 20);
        // The first hop is unconditional and the second conditional, as set by the fourth
        // argument.
        JobAssemblyUtil.createJobHop(job, start, trans, true, true);
        JobAssemblyUtil.createJobHop(job, trans, success, false, true);

        // Reading back from the XML text proves the entries and hops are in the file, not only in
        // the object.
        JobMeta read = new JobMeta();
        read.loadXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(job.getXML()))).getDocumentElement(), "main.kjb", null, null,
                false, null);
        assertEquals("main", read.getName());
        assertEquals("b1", read.getParameterDefault("batchNum"));
        assertEquals(3, read.nrJobEntries());
        assertEquals(2, read.nrJobHops());
        // Entries are found by their display name, and this transformation entry points to the
        // transformation "sync".
        JobEntryCopy entry = read.findJobEntry("同步");
        assertEquals("sync", ((JobEntryTrans) entry.getEntry()).getTransname());
        assertTrue(read.getJobHop(0).isUnconditional());
        assertFalse(read.getJobHop(1).isUnconditional());
        // createSuccess names its entry "成功".
        assertEquals("成功", read.getJobHop(1).getToEntry().getName());
    }
}
