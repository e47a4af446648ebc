/*
 * Starts the whole program on a random port and checks what its start-up listeners leave behind.
 * These are the Kettle property files under KETTLE_HOME/bin, the Kafka JAAS file in the deployed
 * war, a Sigar that can read the machine, and exactly one trigger for each job in the DXP Quartz
 * group. A second test reads the copied epointframe.properties to confirm that Kettle runs see the
 * program's home and datasource URL. A third calls ModelThemeInitListener directly to check how it
 * reorders frame_ui pages and which skin it makes the default.
 */
package com.quaralia.dxp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hyperic.sigar.Sigar;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartListenersTest
{
    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private Environment env;

    @Test
    void listenersRanAndJobsAreScheduled() throws Exception {
        String bin = EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator;
        assertTrue(new File(bin + "kettle.properties").isFile());
        assertTrue(new File(bin + "epointframe.properties").isFile());
        // getDeployWarPath is joined straight to "kafka", so its value already ends with a
        // separator.
        assertTrue(new File(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "epoint.jaas.conf").isFile());
        // Sigar works through a native library, so a positive total memory shows the call reached
        // the machine.
        assertTrue(new Sigar().getMem().getTotal() > 0);

        Set<String> jobs = new TreeSet<>();
        // A job with no trigger or with two fails the size check, even if its name is in the
        // expected set.
        for (JobKey key : EpointTaskSchedule9.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals("DXP"))) {
            assertEquals(1, EpointTaskSchedule9.getScheduler().getTriggersOfJob(key).size());
            jobs.add(key.getName());
        }
        // Comparing TreeSets ignores order but fails on any extra or absent DXP job name.
        assertEquals(new TreeSet<>(Set.of("CheckTableTiggerJob", "DxpAlarmTask", "DxpExecutecountJob", "DxpKafkaGroupConsumeCountJob",
                "DxpKafkaTopicPublishCountJob", "DxpMonitorTask", "DxpMsmQCountTask", "DxpNodeDetailCheckJob",
                "DxpTransCountMergerJob", "MonitorOnlineUserJob")), jobs);
    }

    @Test
    void kettleRunsGetTheSettingsAndHomeTheProgramRunsWith() throws Exception {
        Properties copy = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(EpointBoosterConstant.KETTLE_HOME, "bin", "epointframe.properties"))) {
            copy.load(in);
        }
        // The stored dxp.home must equal getDeployWarPath exactly, trailing separator included.
        assertEquals(ClassPathUtil.getDeployWarPath(), copy.getProperty("dxp.home"));
        assertEquals(env.getProperty("spring.datasource.url"), copy.getProperty("spring.datasource.url"));
    }

    @Test
    void themeListenerPutsTheDataCentreFirstWithoutAModelLoginPage() throws Exception {
        // Each page is inserted at ordernumber 50 only if no row for it exists, so the test works
        // on a database that already has them.
        for (String page : new String[] {"datacenter", "dataintegrate" }) {
            jdbc.update("insert into frame_ui (rowguid, pageid, ordernumber) select ?, ?, 50 from dual"
                    + " where not exists (select 1 from frame_ui where pageid=?)", UUID.randomUUID().toString(), page, page);
        }
        // Only the dataintegrate skin is created here, and the listener is expected to produce
        // default/skin.css.
        Path skins = Paths.get(ClassPathUtil.getDeployWarPath(), "frame", "fui", "mutableui", "skins");
        Files.createDirectories(skins.resolve("dataintegrate"));
        Files.write(skins.resolve("dataintegrate").resolve("skin.css"), "body{}".getBytes(StandardCharsets.UTF_8));

        // The listener is called with a null event, so this path must not read the event.
        new ModelThemeInitListener().contextInitialized(null);

        // datacenter is expected to move to order 1, first, and dataintegrate to 100, behind it.
        assertEquals(1, jdbc.queryForObject("select ordernumber from frame_ui where pageid='datacenter'", Integer.class));
        assertEquals(100, jdbc.queryForObject("select ordernumber from frame_ui where pageid='dataintegrate'", Integer.class));
        assertTrue(Files.isRegularFile(skins.resolve("default").resolve("skin.css")));
    }
}
