/*
 * Schedules framework tasks on Quartz, taking task definitions from a quartz_data.xml file on the
 * classpath or, when a task is not found there, from a FrameTaskService9 backend. A static
 * initializer parses the XML jobs and triggers into FrameTaskMsg and FrameTaskTrig beans, fills in
 * default names, groups and row guids, keeps the tasks that belong to this application in the
 * shared xmlSettings map, and starts the one lazily built scheduler. Job-level operations (start,
 * stop, pause, resume, state) go through jobScheduleOperate. It collects the task's triggers
 * either from a reflective getTrigger method or from trigger row guids, then applies the operation
 * to each one through the trigger-level methods and triggerScheduleOperate. Failures are logged
 * and reported back as Chinese result strings instead of being thrown.
 */
package com.quaralia.dxp.quartz.service;

import com.quaralia.basic.bizlogic.sysconf.taskmanager.service.FrameTaskService9;
import com.quaralia.basic.timetask.CronAnalysis;
import com.quaralia.basic.timetask.domain.FrameTaskMsg;
import com.quaralia.basic.timetask.domain.FrameTaskTrig;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.xml.ReadXML;
import com.quaralia.core.utils.xml.XMLNode;
import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Instances hold only an optional FrameTaskService9. The scheduler factory and xmlSettings are
 * static, so every instance works on the same scheduler and the same XML task table.
 */
public class EpointTaskSchedule9 implements Serializable

{
    private static final long serialVersionUID = -2155701403494235205L;
    private static transient Logger log = Logger.getLogger(EpointTaskSchedule9.class);
    /**
     * 日志前缀
     */
    private static final String LOG_PRE = "EpointTask===================>";
    /**
     * Quartz属性配置文件
     */
    private static final String QUARTZ_PROPERTIES = "quartz.properties2";
    /**
     * 定时任务默认分组
     */
    public static final String DEFAULT_GROUP = "DEFAULT";
    /**
     * 启动操作
     */
    private static final String START = "启动";
    /**
     * 停止操作
     */
    private static final String STOP = "卸载";
    /**
     * 暂停操作
     */
    private static final String PAUSE = "暂停";
    /**
     * 恢复操作
     */
    private static final String RESUME = "恢复";
    /**
     * 查询状态操作
     */
    private static final String STATE = "STATE";
    /**
     * 当前状态：发生错误
     */
    private static final String STATE_ERROR = "发生错误";
    /**
     * 当前状态：未运行
     */
    private static final String STATE_NOSTART = "未运行";
    /**
     * 当前状态：运行中
     */
    private static final String STATE_EXECUTE = "运行中";
    /**
     * 当前状态：暂停中
     */
    private static final String STATE_PAUSE = "暂停中";
    /**
     * 当前状态：已完成
     */
    private static final String STATE_COMPLETE = "已完成";
    /**
     * 触发器对应的方法名称
     */
    private static final String TRIGGER_METHODNAME = "getTrigger";

    /**
     * Tasks loaded from quartz_data.xml, keyed by task row guid. The static initializer fills it
     * once, and only tasks with a job class name are stored. autoSchedule reads it, and the lookup
     * helpers prefer it over the service.
     */
    private static Map<String, FrameTaskMsg> xmlSettings = new HashMap<>();

    /**
     * Built by the first getScheduler call and reused by every later call, so the properties
     * chosen at that moment fix the scheduler configuration for the rest of the class's life.
     */
    private static SchedulerFactory sf = null;

    /**
     * Returns the scheduler from a factory that is configured once. The configuration comes from
     * quartz.properties2 in the classes folder if that file exists, and otherwise from built-in
     * defaults. In both cases the instance name and instance id are set afterwards, overriding
     * whatever the file gave.
     */
    public static Scheduler getScheduler() throws SchedulerException {

        if (sf == null) {
            Properties pro = new Properties();
            if (FileManagerUtil.isExist(ClassPathUtil.getClassesPath() + QUARTZ_PROPERTIES, false)) {
                FileInputStream is = null;
                // If opening or reading the file fails, the exception is only printed. The
                // properties then stay partly or fully empty, and only the instance keys below are
                // added.
                try {
                    is = new FileInputStream(ClassPathUtil.getClassesPath() + QUARTZ_PROPERTIES);
                    pro.load(is);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                // With no properties file, an in-memory configuration is built. No job store class
                // is set outside cluster mode, so Quartz uses its default RAMJobStore.
                pro.put("org.quartz.scheduler.rmi.export", "false");
                pro.put("org.quartz.scheduler.rmi.proxy", "false");
                pro.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
                // The thread pool size follows the job count from DBService.getAllJobCount(), so
                // each counted job gets one worker thread.
                pro.put("org.quartz.threadPool.threadCount", DBService.getAllJobCount() + "");
                pro.put("org.quartz.threadPool.threadPriority", "5");
                pro.put("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
                // The value is in milliseconds: a trigger that fires more than a minute late is
                // treated as misfired and handled by its misfire instruction.
                pro.put("org.quartz.jobStore.misfireThreshold", "60000");

                // In cluster mode, jobs and triggers are persisted through JDBC in QRTZ_ tables so
                // that several nodes share one schedule. Nodes check in every 8000 ms. The
                // connection uses the framework data source's driver, URL and credentials through
                // the Druid Quartz connection provider.
                if (ConfigUtil.isEnableCluster()) {
                    pro.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
                    pro.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
                    pro.put("org.quartz.jobStore.tablePrefix", "QRTZ_");
                    pro.put("org.quartz.jobStore.isClustered", "true");
                    pro.put("org.quartz.jobStore.clusterCheckinInterval", "8000");
                    pro.put("org.quartz.jobStore.dataSource", "myQuarzDataSource");
                    pro.put("org.quartz.dataSource.myQuarzDataSource.connectionProvider.class",
                            "com.alibaba.druid.support.quartz.DruidQuartzConnectionProvider");

                    DataSourceConfig config = DataSourceFactory.getFrameDs();
                    pro.put("org.quartz.dataSource.myQuarzDataSource.driverClassName", config.getDriver());
                    String url = config.getUrl();

                    if (DataSourceFactory.isSqlserver(config)) {
                        url = url.replace(";", ";SelectMethod=cursor;");
                    }
                    pro.put("org.quartz.dataSource.myQuarzDataSource.url", url);
                    pro.put("org.quartz.dataSource.myQuarzDataSource.username", config.getUsername());
                    pro.put("org.quartz.dataSource.myQuarzDataSource.password", config.getDecryptPwd());
                }

                // Quartz's XML plugin also loads quartz_data.xml into the scheduler itself at
                // startup, and a missing file is tolerated. This is set only in the default
                // branch, not when a properties file is used.
                pro.put("org.quartz.plugin.jobInitializer.class",
                        "org.quartz.plugins.xml.XMLSchedulingDataProcessorPlugin");
                pro.put("org.quartz.plugin.jobInitializer.fileNames", "quartz_data.xml");
                pro.put("org.quartz.plugin.jobInitializer.failOnFileNotFound", "false");
            }
            // These two keys are set after either branch, so they override values from the
            // properties file. AUTO makes Quartz generate a distinct instance id for each node,
            // which clustering relies on.
            pro.put("org.quartz.scheduler.instanceName", ConfigUtil.appName);
            pro.put("org.quartz.scheduler.instanceId", "AUTO");

            sf = new StdSchedulerFactory(pro);
        }
        return sf.getScheduler();
    }

    static {
        // Runs once at class load. It parses quartz_data.xml into task beans, keeps the ones for
        // this application, then obtains and starts the scheduler. This means the first use of the
        // class also builds the Quartz configuration.
        String classes = ClassPathUtil.getClassesPath();
        String xml = classes + "quartz_data.xml";
        if (FileManagerUtil.isExist(xml, false)) {
            // The same variable is reused: it holds the file path first, then the file's XML text.
            xml = FileManagerUtil.getContentFromSystemByReader(xml);
            List<FrameTaskMsg> list = getBeanFrom(xml);
            int count = 0;
            for (FrameTaskMsg item : list) {
                // A task applies when its appName is blank or matches this application's name,
                // ignoring case. count rises for every applying task, including those later
                // dropped for having no class name. So generated row guids can skip numbers: if
                // task 1 has no class, task 2 is numbered -2.
                if (!StringUtil.isNotBlank(item.getAppName())
                        || ConfigUtil.appName.equalsIgnoreCase(item.getAppName())) {
                    item.setIsInit(true);
                    count++;
                    // Only tasks that name a job class get defaults and are stored in xmlSettings.
                    // Other applying tasks are marked init and then discarded.
                    if (StringUtil.isNotBlank(item.getTaskclassname())) {
                        if (StringUtil.isBlank(item.getAppName())) {
                            item.setAppName(ConfigUtil.appName);
                        }
                        if (StringUtil.isBlank(item.getTaskname())) {
                            item.setTaskname("框架xml配置任务");
                        }
                        if (StringUtil.isBlank(item.getCategoryguid())) {
                            item.setCategoryguid(DEFAULT_GROUP);
                        }
                        if (StringUtil.isBlank(item.getRowguid())) {
                            // Generated key example: group DEFAULT, task name Sync, third applying
                            // task gives DEFAULT-Sync-3. Because count differs for each task, two
                            // generated keys never share a number.
                            item.setRowguid(item.getCategoryguid() + "-" + item.getTaskname() + "-" + count);
                        }

                        // Triggers bound to another application are removed from the task's own
                        // list while iterating. Removal goes through the iterator so the loop
                        // stays valid.
                        List<FrameTaskTrig> trigs = item.getTrigs();
                        int trigCount = 0;
                        if (trigs != null && !trigs.isEmpty()) {
                            Iterator<FrameTaskTrig> it = trigs.iterator();
                            while (it.hasNext()) {
                                FrameTaskTrig trig = it.next();
                                if (StringUtil.isNotBlank(trig.getAppName())
                                        && !ConfigUtil.appName.equalsIgnoreCase(trig.getAppName())) {
                                    it.remove();
                                    continue;
                                }

                                trig.setIsInit(true);
                                // trigCount counts only the kept triggers and restarts at zero for
                                // each task.
                                trigCount++;
                                if (StringUtil.isBlank(trig.getTasktrigname())) {
                                    trig.setTasktrigname(item.getTaskname() + "调度");
                                }
                                if (StringUtil.isBlank(trig.getCategoryguid())) {
                                    trig.setCategoryguid(DEFAULT_GROUP);
                                }
                                if (StringUtil.isBlank(trig.getRowguid())) {
                                    // For example, task Sync with an unnamed trigger that has no
                                    // group gets trigger name Sync调度. Its first kept trigger then
                                    // gets row guid DEFAULT-Sync调度-1, because the group has
                                    // already been defaulted above.
                                    trig.setRowguid(
                                            trig.getCategoryguid() + "-" + trig.getTasktrigname() + "-" + trigCount);
                                }
                                if (StringUtil.isBlank(trig.getTaskguid())) {
                                    // Links the trigger back to its task through the task's row
                                    // guid, which was finalised above.
                                    trig.setTaskguid(item.getRowguid());
                                }
                                if (StringUtil.isBlank(trig.getAppName())) {

                                    trig.setAppName(item.getAppName());
                                }

                                // 存在表达式时走表达式触发模式（operateusername为2，表达式存入yearflag）
                                if (StringUtil.isNotBlank(trig.getCronExpression())) {
                                    trig.setOperateusername("2");
                                    trig.setYearflag(trig.getCronExpression());
                                }
                            }
                        }

                        // Keyed by row guid. A later task with the same row guid replaces an
                        // earlier one in the map.
                        xmlSettings.put(item.getRowguid(), item);
                    }

                }
            }

        }

        // Runs whether or not the XML file exists. A failure to start is only logged, and class
        // loading still completes.
        try {
            Scheduler scheduler = EpointTaskSchedule9.getScheduler();
            if (!scheduler.isStarted()) {
                scheduler.start();
            }
        }
        catch (SchedulerException e) {
            log.error(LOG_PRE + "任务框架启动时出现异常：" + e);
        }
    }

    /**
     * Backend for tasks and triggers not found in xmlSettings. It stays null with the no-argument
     * constructor until getFrameTaskService9 creates a default one.
     */
    private FrameTaskService9 taskService = null;

    public EpointTaskSchedule9() {
        super();
    }

    public EpointTaskSchedule9(DataSourceConfig dataSource) {
        super();
        // Lookups that miss xmlSettings will read through this data source.
        this.taskService = new FrameTaskService9(dataSource);
    }

    public EpointTaskSchedule9(ICommonDao dao) {
        super();
        // Lookups that miss xmlSettings will read through this DAO.
        this.taskService = new FrameTaskService9(dao);
    }

    /**
     * 
     *  初始化内存配置项 <br/>
     */
    public void initMemory() {
        // The XML was already loaded by the static initializer. This only starts the stored tasks.
        autoSchedule();
    }

    /**
     * Produces one FrameTaskMsg for each job element, using its name, job-class and group
     * children. Each task gets a FrameTaskTrig, carrying only name and group, for every trigger
     * element whose job-name and job-group point at that job. If there are no job elements, the
     * result is an empty list.
     */
    private static List<FrameTaskMsg> getBeanFrom(String xml) {

        List<FrameTaskMsg> ls = new ArrayList<>();
        ReadXML read = new ReadXML(xml);
        List<XMLNode> jobs = read.getXMLNodeListByTag("job");
        List<XMLNode> triggers = read.getXMLNodeListByTag("trigger");
        if (jobs != null && !jobs.isEmpty()) {
            for (XMLNode xmlNode : jobs) {
                FrameTaskMsg frameTaskMsg = new FrameTaskMsg();

                String taskName = null;
                String taskClass = null;
                String group = null;

                List<XMLNode> jobcontent = xmlNode.getChildren();
                if (jobcontent != null && !jobcontent.isEmpty()) {
                    for (XMLNode jobNode : jobcontent) {
                        if ("name".equalsIgnoreCase(jobNode.getTagName())) {
                            taskName = jobNode.getTextValue();
                        }
                        else if ("job-class".equalsIgnoreCase(jobNode.getTagName())) {
                            taskClass = jobNode.getTextValue();
                        }
                        else if ("group".equalsIgnoreCase(jobNode.getTagName())) {
                            group = jobNode.getTextValue();
                        }
                    }
                }
                frameTaskMsg.setTaskname(taskName);
                frameTaskMsg.setTaskclassname(taskClass);
                frameTaskMsg.setCategoryguid(group);

                List<FrameTaskTrig> taskTrigs = new ArrayList<>();

                // Every trigger element is scanned for every job, so the same trigger is examined
                // once per job.
                for (XMLNode trigNode : triggers) {
                    String trigName = null;
                    String trigGroup = null;
                    String trigJobName = null;
                    String trigJobGroup = null;

                    // Each trigger element wraps one typed child, such as a cron or simple
                    // element, so the fields are read from that first child's children.
                    List<XMLNode> triggercontent = trigNode.getChildren().get(0).getChildren();
                    if (triggercontent != null && !triggercontent.isEmpty()) {
                        for (XMLNode triginfo : triggercontent) {
                            if ("name".equalsIgnoreCase(triginfo.getTagName())) {
                                trigName = triginfo.getTextValue();
                            }
                            else if ("group".equalsIgnoreCase(triginfo.getTagName())) {
                                trigGroup = triginfo.getTextValue();
                            }
                            else if ("job-name".equalsIgnoreCase(triginfo.getTagName())) {
                                trigJobName = triginfo.getTextValue();
                            }
                            else if ("job-group".equalsIgnoreCase(triginfo.getTagName())) {
                                trigJobGroup = triginfo.getTextValue();
                            }
                        }
                    }
                    // When the job has no group, a trigger that names any job-group is skipped,
                    // and a trigger without one matches on job-name alone. For job A without a
                    // group, a trigger with job-name A and no job-group is attached. One with
                    // job-name A and job-group DEFAULT is not.
                    if (group == null) {
                        if (trigJobGroup != null) {
                            continue;
                        }
                        else if (taskName != null && taskName.equals(trigJobName)) {
                            FrameTaskTrig taskTrig = new FrameTaskTrig();
                            taskTrig.setTasktrigname(trigName);
                            taskTrig.setCategoryguid(trigGroup);
                            taskTrigs.add(taskTrig);
                            continue;
                        }
                    }
                    // When the job has a group, the trigger's job-group must match it ignoring
                    // case, and the job name must match exactly. A groupless job that reached this
                    // point fails the first test and gets nothing.
                    if (group != null && group.equalsIgnoreCase(trigJobGroup) && taskName.equals(trigJobName)) {
                        FrameTaskTrig taskTrig = new FrameTaskTrig();
                        taskTrig.setTasktrigname(trigName);
                        taskTrig.setCategoryguid(trigGroup);
                        taskTrigs.add(taskTrig);
                        continue;
                    }
                }

                frameTaskMsg.setTrigs(taskTrigs);
                ls.add(frameTaskMsg);

            }
        }
        return ls;

    }

    /**
     * 查询出所有需要自动运行的定时任务，并根据各自任务的配置，进行自动运行。<br/>
     */
    public void autoSchedule() {

        // Copies the keys so the loop runs over a snapshot. Only XML-defined tasks start here,
        // each through startJobSchedule, and any error string it returns is not used.
        List<String> resultList = new ArrayList<>(xmlSettings.keySet());
        log.info(LOG_PRE + "查询到" + resultList.size() + "个任务" + "需要自动运行");
        for (String rowGuid : resultList) {

            startJobSchedule(rowGuid);
        }
    }

    /**
     * 
     *  启动job <br/>
     *
     * @param taskGuid
     * @return
     */
    public String startJobSchedule(String taskGuid) {
        // Returns an empty string on success, or a message when jobScheduleOperate reports
        // STATE_ERROR. In the row-guid path, each trigger's failure is caught and logged inside
        // startTrigSchedule, so it does not add STATE_ERROR here.
        String result = "";
        List<String> list = jobScheduleOperate(taskGuid, START);
        if (list != null && list.contains(STATE_ERROR)) {
            result = "启动出错，请追踪相关日志解决问题";
        }
        return result;
    }

    /**
     * 删除job与trig的qz关系，内部表的不用动
     * 
     *  <br/>
     *
     * @param taskGuid
     * @return
     */
    public String deleteJobSchedule(String taskGuid) {
        // Unschedules every trigger of the task first. The job itself is deleted only if that pass
        // reported no error. Task records in storage are not touched.
        String result = "";
        List<String> list = jobScheduleOperate(taskGuid, STOP);
        if (list != null && list.contains(STATE_ERROR)) {
            result = "停止出错，请追踪相关日志解决问题";
        }
        else {
            result = deleteJob(taskGuid);
        }
        return result;
    }

    /**
     * Deletes the Quartz job keyed by task name and group, with DEFAULT used when the group is
     * blank. Quartz's deleteJob also removes any triggers still attached to the job. Returns an
     * empty string on success or 任务卸载异常 on failure.
     */
    private String deleteJob(String taskGuid) {
        String result = "";

        FrameTaskMsg msgDataBean = getFrameTaskMsg(taskGuid);
        try {
            Scheduler scheduler = getScheduler();
            scheduler.deleteJob(new JobKey(msgDataBean.getTaskname(),
                    StringUtil.isBlank(msgDataBean.getCategoryguid()) ? DEFAULT_GROUP
                            : msgDataBean.getCategoryguid()));
        }
        catch (Exception e) {
            e.printStackTrace();
            log.info(LOG_PRE + "任务名字为--------->" + msgDataBean.getTaskname() + " 的任务在卸载时出现异常:" + e.getMessage());
            result = "任务卸载异常";
        }
        return result;
    }

    /**
     * 
     *  暂停job <br/>
     *
     * @param taskGuid
     * @return
     */
    public String pauseJobSchedule(String taskGuid) {
        String result = "";
        // The returned list is empty on success. It holds STATE_ERROR only when an exception
        // escaped inside jobScheduleOperate.
        List<String> list = jobScheduleOperate(taskGuid, PAUSE);
        if (list.contains(STATE_ERROR)) {
            result = "暂停出错，请追踪相关日志解决问题";
        }
        return result;
    }

    /**
     * 
     *  恢复job <br/>
     *
     * @param taskGuid
     * @return
     */
    public String resumeJobSchedule(String taskGuid) {
        String result = "";

        List<String> list = jobScheduleOperate(taskGuid, RESUME);
        if (list != null && list.contains(STATE_ERROR)) {
            result = "恢复出错，请追踪相关日志解决问题";
        }
        return result;
    }

    /**
     * 
     *  获取job状态 <br/>
     *
     * @param taskGuid
     * @return
     */
    public String getJobScheduleState(String taskGuid) {
        // Builds a summary from one state label per trigger. For example, [运行中, 运行中, 暂停中] gives
        // 共有3个触发器配置，其中运行中:2 暂停中:1. Zero counts are left out. Labels such as 未知状态 or an empty
        // string add to the total but to no category.
        StringBuffer result = new StringBuffer(100);
        List<String> state = jobScheduleOperate(taskGuid, STATE);
        int length = state.size();
        int nostart = 0;
        int execute = 0;
        int pause = 0;
        int error = 0;
        int complete = 0;
        for (String item : state) {
            if (STATE_EXECUTE.equals(item)) {
                execute++;
            }
            else if (STATE_NOSTART.equals(item)) {
                nostart++;
            }
            else if (STATE_PAUSE.equals(item)) {
                pause++;
            }
            else if (STATE_ERROR.equals(item)) {
                error++;
            }
            else if (STATE_COMPLETE.equals(item)) {
                complete++;
            }

        }
        result.append("共有" + length + "个" + "触发器配置，其中");
        if (nostart > 0) {
            result.append("未运行:" + nostart + " ");
        }
        if (execute > 0) {
            result.append("运行中:" + execute + " ");
        }
        if (pause > 0) {
            result.append("暂停中:" + pause + " ");
        }
        if (complete > 0) {
            result.append("已完成:" + complete + " ");
        }
        if (error > 0) {
            result.append("发生错误:" + error);
            result.append("(请追踪相关日志解决问题) ");
        }
        return result.toString();
    }

    /**
     * 
     *  启动trig <br/>
     *
     * @param taskGuid
     * @param trigGuid
     */
    public void startTrigSchedule(String taskGuid, String trigGuid) {
        // Resolves both beans, XML first and then the service, and delegates to the bean-based
        // overload.
        FrameTaskMsg msgDataBean = getFrameTaskMsg(taskGuid);
        FrameTaskTrig trigDataBean = getFrameTaskTrig(taskGuid, trigGuid);
        startTrigSchedule(msgDataBean, trigDataBean);
    }

    /**
     * Builds a Quartz trigger from the bean according to operateusername. 0 means a cron trigger
     * derived by CronAnalysis. 1 means a simple interval trigger. 2 means either a custom trigger
     * class or literal cron text held in yearflag. The trigger is then scheduled through START.
     * Any other value leaves trig null, which triggerScheduleOperate skips. All exceptions are
     * logged and swallowed.
     */
    public void startTrigSchedule(FrameTaskMsg msgDataBean, FrameTaskTrig trigDataBean) {
        try {
            Scheduler scheduler = getScheduler();
            String triggerName = trigDataBean.getTasktrigname();
            // Sets a default name when none is present and writes it back into the bean. Two
            // unnamed triggers in the same group therefore share one TriggerKey.
            if (trigDataBean.getTasktrigname() == null) {
                triggerName = "EpointTrigger";
                trigDataBean.setTasktrigname(triggerName);
            }

            Trigger trig = null;
            if (trigDataBean.getOperateusername().equals("0")) {
                // CronTrigger
                CronAnalysis analysis = new CronAnalysis();
                // CronAnalysis converts the recurrence type, operate date and belongxiaqucode
                // fields into a cron string. The CronExpression constructor below rejects invalid
                // text.
                String cexp = analysis.cronAnalysis(trigDataBean.getRecuretype(), trigDataBean.getOperatedate(),
                        trigDataBean.getBelongxiaqucode());

                CronExpression cronExpression = new CronExpression(cexp);
                trig = TriggerBuilder.newTrigger()
                        .withIdentity(triggerName,
                                StringUtil.isBlank(trigDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                        : trigDataBean.getCategoryguid())
                        .forJob(msgDataBean.getTaskname(),
                                StringUtil.isBlank(msgDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                        : msgDataBean.getCategoryguid())
                        .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
            }
            else if (trigDataBean.getOperateusername().equals("1")) {
                // simpleTrigger

                TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
                        .withIdentity(triggerName,
                                StringUtil.isBlank(trigDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                        : trigDataBean.getCategoryguid())
                        .withIdentity(new TriggerKey(triggerName,
                                StringUtil.isBlank(trigDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                        : trigDataBean.getCategoryguid()))
                        .build().getTriggerBuilder();

                // This builder came from getTriggerBuilder on a trigger that was already built, so
                // it keeps the name and group set above. Start and end bound the schedule only
                // when they are set.
                if (trigDataBean.getStartexecutedate() != null) {
                    triggerBuilder.startAt(trigDataBean.getStartexecutedate());
                }
                if (trigDataBean.getEndexecutedate() != null) {
                    triggerBuilder.endAt(trigDataBean.getEndexecutedate());
                }

                // Counted mode needs both interval and times to be positive. Times N means N
                // firings in total, hence a repeat count of N-1. For example, interval 60 and
                // times 3 fire at 0 s, 60 s and 120 s after the start.
                boolean intervalFlag = trigDataBean.getTaskinterval() != null && trigDataBean.getTaskinterval() > 0
                        && trigDataBean.getTasktimes() != null && trigDataBean.getTasktimes() > 0;

                if (intervalFlag) {
                    triggerBuilder.withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInSeconds(trigDataBean.getTaskinterval())
                            .withRepeatCount(trigDataBean.getTasktimes() - 1));
                }
                else {
                    // Without a positive interval and count, the trigger repeats forever at the
                    // configured interval.
                    triggerBuilder.withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInSeconds(trigDataBean.getTaskinterval()).repeatForever());
                }
                trig = triggerBuilder.forJob(msgDataBean.getTaskname(),
                        StringUtil.isBlank(msgDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                : msgDataBean.getCategoryguid())
                        .build();
            }
            else if (trigDataBean.getOperateusername().equals("2")) {
                // yearflag holds either a class name or a cron expression, and a trial reflective
                // instantiation decides which one. Any value that cannot be loaded as a class is
                // treated as cron text.
                boolean cls = true;
                try {
                    ReflectUtil.getObjByClassName(trigDataBean.getYearflag());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    cls = false;
                }

                // The class's getTrigger method receives the task and trigger beans, and its
                // result is cast to Trigger.
                if (cls) {
                    // 自定义的触发器
                    trig = (Trigger) ReflectUtil.invokeMethodHasParame(trigDataBean.getYearflag(), TRIGGER_METHODNAME,
                            new Object[] {msgDataBean, trigDataBean});
                }
                else {
                    // 表达式调度
                    String cexp = trigDataBean.getYearflag();
                    // Invalid cron text throws ParseException here, and the outer catch logs it.
                    CronExpression cronExpression = new CronExpression(cexp);
                    trig = TriggerBuilder.newTrigger()
                            .withIdentity(triggerName,
                                    StringUtil.isBlank(trigDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                            : trigDataBean.getCategoryguid())
                            .forJob(msgDataBean.getTaskname(),
                                    StringUtil.isBlank(msgDataBean.getCategoryguid()) ? DEFAULT_GROUP
                                            : msgDataBean.getCategoryguid())
                            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
                }
            }
            // No task class name means nothing is scheduled. Otherwise the job is created first
            // when Quartz does not know it yet.
            triggerScheduleOperate(START, trig, scheduler, msgDataBean);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }
    }

    /**
     * 
     *  删除trig与qz的关系，内部表的不用动 <br/>
     *
     * @param trigGuid
     */
    public void deleteTrigSchedule(String trigGuid) {

        // Looks up the live trigger by the bean's name and group and unschedules it. A trigger
        // that is not scheduled is skipped, because triggerScheduleOperate ignores null. No task
        // is passed, so no operation line is logged.
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(STOP, getTrigger(trigGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }

    }

    /**
     * Same as the row-guid version, but takes the trigger name and group directly. A blank group
     * means DEFAULT.
     */
    public void deleteTrigSchedule(String trigName, String categoryGuid) {
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(STOP, getTrigger(trigName, categoryGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }
    }

    /**
     * Pauses the live trigger found through the bean's name and group. Nothing happens if it is
     * not scheduled.
     */
    public void pauseTrigSchedule(String trigGuid) {
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(PAUSE, getTrigger(trigGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }
    }

    /**
     * Pauses by trigger name and group, with DEFAULT used for a blank group.
     */
    public void pauseTrigSchedule(String trigName, String categoryGuid) {
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(PAUSE, getTrigger(trigName, categoryGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }
    }

    /**
     * Resumes the live trigger found through the bean's name and group. Nothing happens if it is
     * not scheduled.
     */
    public void resumeTrigSchedule(String trigGuid) {
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(RESUME, getTrigger(trigGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }

    }

    /**
     * Resumes by trigger name and group, with DEFAULT used for a blank group.
     */
    public void resumeTrigSchedule(String trigName, String categoryGuid) {
        try {
            Scheduler scheduler = getScheduler();
            triggerScheduleOperate(RESUME, getTrigger(trigName, categoryGuid, scheduler), scheduler, null);
        }
        catch (Exception e) {

            log.error(LOG_PRE + "出错了", e);
        }
    }

    /**
     * Returns a Chinese state label, or an empty string if the lookup throws.
     */
    public String getTriggerState(String trigName, String categoryGuid) {
        String result = "";
        try {
            Scheduler scheduler = getScheduler();
            result = getTriggerState(getTrigger(trigName, categoryGuid, scheduler), scheduler);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }

        return result;
    }

    /**
     * Same as the name-and-group version, but first resolves the trigger bean by row guid.
     */
    public String getTriggerState(String trigGuid) {
        String result = "";
        try {
            Scheduler scheduler = getScheduler();
            result = getTriggerState(getTrigger(trigGuid, scheduler), scheduler);
        }
        catch (Exception e) {
            log.error(LOG_PRE + "出错了", e);
        }

        return result;
    }

    /**
     * Maps Quartz states to labels: NONE to 未运行, NORMAL to 运行中, PAUSED to 暂停中, COMPLETE to 已完成,
     * and ERROR or BLOCKED to 发生错误. A null trigger yields a null state, and the result stays 未知状态.
     */
    private String getTriggerState(Trigger trigger, Scheduler scheduler)
            throws SchedulerException, ClassNotFoundException {
        String result = "未知状态";
        Trigger.TriggerState state = triggerScheduleOperate(STATE, trigger, scheduler, null);
        if (state == Trigger.TriggerState.NONE)
            result = STATE_NOSTART;
        else if (state == Trigger.TriggerState.NORMAL)
            result = STATE_EXECUTE;
        else if (state == Trigger.TriggerState.PAUSED)
            result = STATE_PAUSE;
        else if (state == Trigger.TriggerState.COMPLETE)
            result = STATE_COMPLETE;
        else if (state == Trigger.TriggerState.ERROR || state == Trigger.TriggerState.BLOCKED)
            result = STATE_ERROR;
        return result;
    }

    /**
     * Finds the trigger bean by row guid across all XML tasks, or from the service, then looks up
     * the live Quartz trigger by that bean's name and group.
     */
    private Trigger getTrigger(String trigGuid, Scheduler scheduler) throws SchedulerException {

        FrameTaskTrig trigDataBean = getFrameTaskTrig(null, trigGuid);
        return getTrigger(trigDataBean.getTasktrigname(), trigDataBean.getCategoryguid(), scheduler);
    }

    /**
     * Returns null when no trigger with this name and group is currently scheduled.
     */
    private Trigger getTrigger(String trigName, String categoryGuid, Scheduler scheduler) throws SchedulerException {

        return scheduler.getTrigger(new TriggerKey(trigName,
                StringUtil.isBlank(categoryGuid) ? DEFAULT_GROUP : categoryGuid));
    }

    /**
     * Dispatches on the type constant. STOP pauses and then unschedules, PAUSE and RESUME act on
     * the trigger key, START schedules, and STATE returns the Quartz state. The result is null for
     * every non-STATE type and for a null trigger. Types are compared with equals against the
     * Chinese constants, so callers must pass those constants.
     */
    private Trigger.TriggerState triggerScheduleOperate(String type, Trigger trigger, Scheduler scheduler,
            FrameTaskMsg task) throws SchedulerException, ClassNotFoundException {

        Trigger.TriggerState result = null;
        if (trigger != null) {

            if (type.equals(STOP)) {
                scheduler.pauseTrigger(trigger.getKey());
                // Unscheduling removes the trigger. Quartz also deletes a non-durable job once its
                // last trigger is gone.
                scheduler.unscheduleJob(trigger.getKey());
            }
            else if (type.equals(PAUSE)) {
                scheduler.pauseTrigger(trigger.getKey());
            }
            else if (type.equals(RESUME)) {
                scheduler.resumeTrigger(trigger.getKey());
            }
            else if (type.equals(START)) {

                // START reads the task bean, which every START caller here passes. Without a class
                // name nothing is scheduled.
                if (StringUtil.isNotBlank(task.getTaskclassname())) {
                    boolean start = false;

                    Trigger trig = scheduler.getTrigger(trigger.getKey());

                    // Schedules only when no trigger with this key exists, or when the existing
                    // one reports 未运行. Running, paused or completed triggers are left alone, so
                    // repeated starts do not reset live schedules.
                    boolean startFlag = trig == null
                            || trig != null && getTriggerState(trigger, scheduler).equals(STATE_NOSTART);

                    if (startFlag) {
                        start = true;
                    }
                    if (start) {
                        JobDetail job = scheduler.getJobDetail(new JobKey(task.getTaskname(),
                                StringUtil.isBlank(task.getCategoryguid()) ? DEFAULT_GROUP : task.getCategoryguid()));
                        // If the job already exists, the old trigger is replaced with the new
                        // definition, or the new trigger is added to the existing job.
                        if (job != null) {
                            if (trig != null) {
                                scheduler.rescheduleJob(trig.getKey(), trigger);
                            }
                            else {
                                scheduler.scheduleJob(trigger);
                            }
                        }
                        else {
                            // If the job is missing, the task's class is loaded by its trimmed
                            // name and the job is registered under the task's name and group. It
                            // is then scheduled together with this trigger in one call. An unknown
                            // class throws ClassNotFoundException to the caller.
                            job = JobBuilder.newJob((Class<Job>) Class.forName(task.getTaskclassname().trim()))
                                    .withIdentity(task.getTaskname(), StringUtil.isBlank(task.getCategoryguid())
                                            ? DEFAULT_GROUP
                                            : task.getCategoryguid())
                                    .build();
                            scheduler.scheduleJob(job, trigger);
                        }

                    }

                }

            }
            else if (type.equals(STATE)) {
                result = scheduler.getTriggerState(trigger.getKey());
            }
            // Non-state operations are logged only when a task bean with a class name is supplied.
            // The row-guid stop, pause and resume methods pass null and log nothing here.
            if (!type.equals(STATE)) {
                if (task != null && StringUtil.isNotBlank(task.getTaskclassname())) {
                    log(trigger, type);
                }
            }
        }

        return result;
    }

    /**
     * A trigger whose job key is null is taken as a sign of duplicate trigger names and logged as
     * an error. Otherwise the current time, operation, job key and trigger key are logged.
     */
    private void log(Trigger trigger, String opt) {
        if (trigger != null) {
            if (trigger.getJobKey() == null) {
                log.error("请检查tasktrigname配置项是否有重复，如果重复，任务调度将会出现错乱");
            }
            else {
                log.info(LOG_PRE + "服务框架于" + EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss") + "开始" + opt
                        + "任务,任务名称为----->" + trigger.getJobKey().getName() + " 任务所属组为------->"
                        + trigger.getJobKey().getGroup() + " 任务触发器名称为---->" + trigger.getKey().getName()
                        + " 任务触发器描述为---->" + trigger.getKey().getGroup());
            }
        }
    }

    /**
     * Tasks held in xmlSettings are returned through clone() of the stored bean. Tasks not in the
     * map come from the service.
     */
    private FrameTaskMsg getFrameTaskMsg(String taskGuid) {
        FrameTaskMsg result = null;
        if (xmlSettings.containsKey(taskGuid)) {

            result = xmlSettings.get(taskGuid).clone();
        }
        else {
            result = this.getFrameTaskService9().getFrameTaskMsg(taskGuid);
        }
        return result;
    }

    /**
     * With a blank task guid, the triggers of every XML task are searched. With a known task guid,
     * only that task's triggers are searched. Row guids compare ignoring case, and the first match
     * wins. The stored bean itself is returned, so changes made to it, such as the default name in
     * startTrigSchedule, show up in xmlSettings. The service is asked only when nothing matched.
     */
    private FrameTaskTrig getFrameTaskTrig(String taskGuid, String trigGuid) {
        FrameTaskTrig result = null;
        if (StringUtil.isBlank(taskGuid)) {
            Set<String> keys = xmlSettings.keySet();
            for (String key : keys) {
                List<FrameTaskTrig> trigList = xmlSettings.get(key).getTrigs();
                for (FrameTaskTrig trig : trigList) {
                    if (trigGuid.equalsIgnoreCase(trig.getRowguid())) {
                        result = trig;
                        break;
                    }
                }
                if (result != null) {
                    break;
                }

            }
        }
        else if (xmlSettings.containsKey(taskGuid)) {
            FrameTaskMsg item = xmlSettings.get(taskGuid);
            List<FrameTaskTrig> trigList = item.getTrigs();
            for (FrameTaskTrig trig : trigList) {
                if (trigGuid.equalsIgnoreCase(trig.getRowguid())) {
                    result = trig;
                    break;
                }
            }            
        }

        if (result == null) {
            result = this.getFrameTaskService9().getFrameTaskTrig(trigGuid);
        }
        return result;
    }

    /**
     * Returns the row guids of the task's triggers, in list order from the XML bean, or from the
     * service for other tasks.
     */
    private List<String> getTrigGuidList(String taskGuid) {
        List<String> result = null;
        if (xmlSettings.containsKey(taskGuid)) {

            FrameTaskMsg item = xmlSettings.get(taskGuid);
            List<FrameTaskTrig> trigList = item.getTrigs();
            result = new ArrayList<>();
            for (FrameTaskTrig trig : trigList) {
                result.add(trig.getRowguid());
            }
        }
        else {
            result = this.getFrameTaskService9().getTrigGuidList(taskGuid);
        }
        return result;
    }

    /**
     * Applies one operation to every trigger of a task. When the task's yearflag is set, it names
     * a class whose getTrigger(task) is called reflectively. A List result is handled item by item
     * through triggerScheduleOperate, and any other result does nothing. Otherwise the task's
     * trigger row guids drive the public per-trigger methods. For STATE, the list holds one label
     * per trigger. For other types it stays empty unless an exception adds STATE_ERROR.
     */
    private List<String> jobScheduleOperate(String taskGuid, String type) {
        List<String> result = new ArrayList<String>();

        FrameTaskMsg msgDataBean = getFrameTaskMsg(taskGuid);

        try {
            Scheduler scheduler = getScheduler();

            if (StringUtil.isNotBlank(msgDataBean.getYearflag())) {
                Object obj = ReflectUtil.invokeMethodHasParame(msgDataBean.getYearflag(), TRIGGER_METHODNAME,
                        new Object[] {msgDataBean});
                if (obj != null && obj instanceof List) {
                    List<Trigger> list = (List<Trigger>) obj;
                    if (type.equals(STATE)) {
                        for (Trigger item : list) {
                            if (type.equals(STATE)) {
                                result.add(getTriggerState(item, scheduler));
                            }
                        }
                    }
                    else {
                        log.info(LOG_PRE + "这个任务下面有" + list.size() + "个trig配置需要" + type);
                        for (Trigger item : list) {
                            triggerScheduleOperate(type, item, scheduler, msgDataBean);
                        }
                    }
                }
            }
            else {
                List<String> resultList = getTrigGuidList(taskGuid);

                if (type.equals(STATE)) {
                    for (String rowguid : resultList) {
                        result.add(getTriggerState(rowguid));
                    }
                }
                else {
                    log.info(LOG_PRE + "这个任务下面有这个任务下面有" + resultList.size() + "个trig配置需要" + type);
                    for (String rowguid : resultList) {
                        if (type.equals(START)) {
                            startTrigSchedule(taskGuid, rowguid);
                        }
                        else if (type.equals(STOP)) {
                            deleteTrigSchedule(rowguid);
                        }
                        else if (type.equals(RESUME)) {
                            resumeTrigSchedule(rowguid);
                        }
                        else if (type.equals(PAUSE)) {
                            pauseTrigSchedule(rowguid);
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            log.info(LOG_PRE + "任务名字为--------->" + msgDataBean.getTaskname() + " 的任务在" + type + "时出现异常:" + e.getMessage());
            // STATE_ERROR is added only when nothing was collected. A state query that fails
            // partway therefore returns the labels gathered so far, without the error marker.
            if (result.isEmpty()) {
                result.add(STATE_ERROR);
            }

        }
        return result;
    }

    /**
     * 
     *  获取框架任务服务 <br/>
     *
     * @return
     */
    private FrameTaskService9 getFrameTaskService9() {
        // Created on demand with the no-argument constructor when neither service-taking
        // constructor was used.
        if (taskService == null) {
            taskService = new FrameTaskService9();
        }
        return taskService;
    }

    /**
     * Returns the shared map itself, so any change a caller makes affects every later lookup and
     * autoSchedule.
     */
    public static Map<String, FrameTaskMsg> getXmlSettings() {
        return xmlSettings;
    }

}
