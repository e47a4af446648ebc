/*
 * Checks that CheckKettleProcessThread, run directly, finalises a scheduler log row whose batch
 * has left Kettle log files under KETTLE_HOME. The row ends with status '1', the flow log is
 * stored as a flowlog attachment, the run's counts reach dxp_transcount, and the batch's log
 * directory is deleted. The node.properties key file and the log row are written first because the
 * row's nodeguid and serverguid are taken from that same file. The batch name ends with part of
 * the random node guid, so repeated runs against one database do not collide.
 */
package com.quaralia.dxp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class CheckKettleProcessThreadTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void recordsTheOutcomeOfARunThatNoLongerAnswers() throws Exception {
        // Fresh guids keep this run's node, server and batch apart from rows that other tests
        // leave in the same database.
        String node = UUID.randomUUID().toString();
        String server = UUID.randomUUID().toString();
        String batch = "20990102000000_" + node.substring(0, 8);
        Files.createDirectories(Paths.get(ClassPathUtil.getLibPath(), "keys"));
        Files.write(Paths.get(ClassPathUtil.getLibPath(), "keys", "node.properties"),
                ("nodeguid=" + node + "\nserverguid=" + server + "\n").getBytes(StandardCharsets.UTF_8));
        // The row starts with no status and no attachguid, and both are read back after the thread
        // has run.
        jdbc.update("insert into dxp_scheduler_log (rowguid, flowguid, batchnum, nodeguid, serverguid, port, starttime)"
                + " values (?,?,?,?,?,'1',now())", UUID.randomUUID().toString(), node, batch, node, server);
        Path logs = Paths.get(EpointBoosterConstant.KETTLE_HOME, "logs", batch);
        Files.createDirectories(logs);
        // With success.log present, the row is expected to end with status '1'.
        Files.write(logs.resolve("success.log"), "done\n".getBytes(StandardCharsets.UTF_8));
        // The first field of each count line is the one asserted: 10 from the success file becomes
        // totalsuccess, and 2 from the error file becomes totalerror.
        Files.write(logs.resolve("transsuccesscount.log"),
                "INFO - 10#epoint#2.6#epoint#5#epoint#7#epoint#3#epoint#0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(logs.resolve("transerrorcount.log"),
                "INFO - 2#epoint#0#epoint#0#epoint#2#epoint#0#epoint#0\n".getBytes(StandardCharsets.UTF_8));

        new CheckKettleProcessThread().run();

        Map<String, Object> log = jdbc.queryForMap("select status, attachguid from dxp_scheduler_log where batchnum=?",
                batch);
        assertEquals("1", log.get("status"));
        assertEquals(1, jdbc.queryForObject("select count(*) from frame_attachinfo where attachguid=? and cliengtag='flowlog'",
                Integer.class, log.get("attachguid")));
        Map<String, Object> count = jdbc.queryForMap("select totalsuccess, totalerror from dxp_transcount where batchnum=?",
                batch);
        assertEquals(10L, ((Number) count.get("totalsuccess")).longValue());
        assertEquals(2L, ((Number) count.get("totalerror")).longValue());
        // The whole batch directory is expected to be gone once its files have been recorded.
        assertFalse(Files.exists(logs));
    }
}
