package com.quaralia.dxp.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.dxp.quartz.service.EpointTaskSchedule9;
import com.quaralia.dxp.util.EpointBoosterConstant;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.hyperic.sigar.Sigar;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartListenersTest
{
    @Test
    void listenersRanAndJobsAreScheduled() throws Exception {
        String bin = EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator;
        assertTrue(new File(bin + "kettle.properties").isFile());
        assertTrue(new File(bin + "epointframe.properties").isFile());
        assertTrue(new File(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "epoint.jaas.conf").isFile());
        assertTrue(new Sigar().getMem().getTotal() > 0);

        Set<String> jobs = new TreeSet<>();
        for (JobKey key : EpointTaskSchedule9.getScheduler().getJobKeys(GroupMatcher.jobGroupEquals("DXP"))) {
            assertEquals(1, EpointTaskSchedule9.getScheduler().getTriggersOfJob(key).size());
            jobs.add(key.getName());
        }
        assertEquals(new TreeSet<>(Set.of("DxpAlarmTask", "DxpExecutecountJob", "DxpKafkaGroupConsumeCountJob",
                "DxpKafkaTopicPublishCountJob", "DxpMonitorTask", "DxpMsmQCountTask", "DxpNodeDetailCheckJob",
                "DxpTransCountMergerJob", "MonitorOnlineUserJob")), jobs);
    }
}
