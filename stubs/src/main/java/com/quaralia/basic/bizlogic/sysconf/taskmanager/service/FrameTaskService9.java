// Stand-in for the vendor framework's FrameTaskService9: the timed tasks (frame_task) and their triggers (frame_task_trig).
package com.quaralia.basic.bizlogic.sysconf.taskmanager.service;

import com.quaralia.basic.timetask.domain.FrameTaskMsg;
import com.quaralia.basic.timetask.domain.FrameTaskTrig;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.util.List;

/**
 * Calls run on the passed-in DAO, or one for the default or given data source; a found task gets
 * its triggers attached.
 */
public class FrameTaskService9
{
    private final ICommonDao dao;

    public FrameTaskService9() {
        this(CommonDao.getInstance());
    }

    public FrameTaskService9(DataSourceConfig dataSource) {
        this(CommonDao.getInstance(dataSource));
    }

    public FrameTaskService9(ICommonDao dao) {
        this.dao = dao;
    }

    /** The task with its triggers, or null. */
    public FrameTaskMsg getFrameTaskMsg(String taskGuid) {
        FrameTaskMsg task = dao.find("select * from frame_task where rowguid = ?", FrameTaskMsg.class, taskGuid);
        if (task != null) {
            task.setTrigs(dao.findList("select * from frame_task_trig where taskguid = ?", FrameTaskTrig.class,
                    taskGuid));
        }
        return task;
    }

    public FrameTaskTrig getFrameTaskTrig(String trigGuid) {
        return dao.find("select * from frame_task_trig where rowguid = ?", FrameTaskTrig.class, trigGuid);
    }

    public List<String> getTrigGuidList(String taskGuid) {
        return dao.findList("select rowguid from frame_task_trig where taskguid = ?", String.class, taskGuid);
    }
}
