/*
 * Collects the fixed codes used across flows, tasks, schedulers, databases, alarms and model
 * components, together with lookup maps that turn each code into a display label. Static
 * initializers run in textual order when the class is first loaded. The small maps are filled
 * first. The large block near the end then builds SelectItem option lists: some are copied from
 * those maps, and the rest come from inline string arrays whose positions become the option
 * values. The two home path strings are also computed during loading, from the deploy path.
 * Getters hand back the prebuilt lists; only getSelectDataGroupType builds a new list on each
 * call.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * kettle 常量
 *
 */
public class EpointBoosterConstant {
    /**
     * kettle 端口
     */
    public static AtomicInteger KETTLE_PORT = new AtomicInteger(10000);

    /** 资源库ID */
    public static final String REPO_ID = "KettleDatabaseRepository";

    /** 资源库用户 */
    public static final String KETTLE_USER = "admin";

    /** 资源库密码 */
    public static final String KETTLE_PASSWORD = "admin";

    /** 默认资源名称 */
    public static final String DEFAULT_SERVER_NAME = "Epoint Server";

    /**
     * 数据库集成 文件下载暂存文件夹
     */
    public static final String DOWNLOAD_TEMP = "downloadtemp";

    /** 资源库 home */
    public static final String KETTLE_HOME = getClassPath() + "kettle";

    /** datax home */
    public static final String DATAX_HOME = getClassPath() + "datax";


    /** 生成中 */
    public static final int FLOW_GENERATESTATUS_CREATING = 1;

    /** 生成成功 */
    public static final int FLOW_GENERATESTATUS_CREATE_SUCCESS = 2;
    /** 生成失败 */
    public static final int FLOW_GENERATESTATUS_CREATE_FAIL = 3;
    /** 删除中 */
    public static final int FLOW_GENERATESTATUS_DELETING = -1;
    /** 删除成功 */
    public static final int FLOW_GENERATESTATUS_DELETE_SUCCESS = -2;
    /** 删除失败 */
    public static final int FLOW_GENERATESTATUS_DELETE_FAIL = -3;


    /** 未发布 */
    public static final int FLOW_PUBLISHSTATUS_UNPUBLISHED = 0;
    /** 已发布 */
    public static final int FLOW_PUBLISHSTATUS_PUBLISHED = 1;
    /** 发布失败 */
    public static final int FLOW_PUBLISHSTATUS_FAILPUBLISHED = -1;

    /** 数据集成 */
    public static final String FLOW_TYPE_INTEGRATION = "01";

    /** 数据开发 */
    public static final String FLOW_TYPE_DEVELOPMENT = "02";

    /** 数据治理 */

    public static final String FLOW_TYPE_GOVERN = "03";

    /** DAG */

    public static final String FLOW_TYPE_DAG = "04";

    /** SUBDAG */

    public static final String FLOW_TYPE_DAG_CHILD = "05";


    /** 类型：06：数据建模 */

    public static final String FLOW_TYPE_MODEL = "06";
    /**
     * 类型：07：数据集成xdatax
     */
    public static final String FLOW_TYPE_DGDATAX = "07";

    /**
     * 类型：08 CDC-Producer
     */
    public static final String FLOW_TYPE_CDC_PRODUCER = "08";
    /**
     * 类型：09 CDC-Consumer
     */
    public static final String FLOW_TYPE_CDC_CONSUMER = "09";
    /**
     * 数据集成类型
     */

    /*
     * 存储表
     */
    public static final String FLOW_INTEGRATIONTYPETYPE_STORAGETABLE = "1";
    /*
     * 文件
     */
    public static final String FLOW_INTEGRATIONTYPETYPE_FILE = "2";
    /*
     * API
     */
    public static final String FLOW_INTEGRATIONTYPETYPE_API = "3";
    /**
     * MSMQ
     */
    public static final String FLOW_INTEGRATIONTYPETYPE_MSMQ = "4";

    /**
     * MSMQ消息队列生产和消费类型 消费者
     */
    public static final Integer FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CONSUMER = 0;

    /**
     * MSMQ消息队列生产和消费类型 生产者
     */
    public static final Integer FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER = 1;

    /**
     * MSMQ消息队列生产和消费类型 CDC
     */
    public static final Integer FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC = 2;

    /**
     * 数据集成-节点类型 - 集成
     */

    public static final String NODE_TYPE_INTEGRATION = "1";

    /**
     * 数据集成-节点类型 - 处理
     */

    public static final String NODE_TYPE_DEAL_DATA = "2";


    /**
     * 数据集成-节点类型 - 共享
     */
    public static final String NODE_TYPE_SHARE = "3";


    /**
     * 数据集成-表类型 - 文件
     */

    public static final String TABLEBASIC_TYPE_FILE = "1";


    /**
     * 数据集成-表类型 - 数据
     */

    public static final String TABLEBASIC_TYPE_DATA = "2";


    /**
     * 数据集成-表类型 - 模型
     */

    public static final String TABLEBASIC_TYPE_MODEL = "3";

    /**
     * 数据建模-数据组件 - 探查
     */
    public static final String MODEL_DATA_GROUP_TYPE_TANCHA = "0";

    /**
     * 数据建模-数据组件 - 预处理
     */
    public static final String MODEL_DATA_GROUP_TYPE_YUCHULI = "1";

    /**
     * 数据建模-数据组件 - 分析
     */
    public static final String MODEL_DATA_GROUP_TYPE_FENXI = "2";

    /**
     * 数据建模-数据组件 - 输出
     */
    public static final String MODEL_DATA_GROUP_TYPE_OUT = "3";

    /**
     * 数据建模-数据组件 - UDF函数
     */
    public static final String MODEL_DATA_GROUP_TYPE_UDF = "13";

    /**
     * 数据建模-算法组件 - 自然语言处理(普通)
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_NATURAL = "4";

    /**
     * 数据建模-算法组件 - 分类算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_CLASSIFICATION = "5";

    /**
     * 数据建模-算法组件 - 聚类算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_CLUSTERING = "6";

    /**
     * 数据建模-算法组件 - 关联规则算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_ASSOCIATION_RULES = "7";

    /**
     * 数据建模-算法组件 - 降维算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_DIMENSIONALITY_REDUCTION = "8";

    /**
     * 数据建模-算法组件 - 回归算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_RETURN = "9";


    /**
     * 数据建模-算法组件 - 深度学习
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_DEEP_LEARN = "10";

    /**
     * 数据建模-算法组件 - 模型预测
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_MACHINE_LEARN = "11";

    /**
     * 数据建模-算法组件 - 结果输出
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_OUT = "12";

    /**
     * 数据建模-算法组件 - 业务算法
     */
    public static final String MODEL_ALGORITHM_GROUP_TYPE_SPECIAL = "14";

    /**
     * 算法组件- 算法模型类型 - 普通算法模型
     */
    public static final String MODEL_ALGORITHM_MODEL_TYPE_COMMON = "1";

    /**
     * 算法组件- 算法模型类型 - 训练模型
     */
    public static final String MODEL_ALGORITHM_MODEL_TYPE_TRANS = "2";

    /**
     * 算法组件- 算法模型类型 - 个性化算法模型
     */
    public static final String MODEL_ALGORITHM_MODEL_TYPE_DIY = "3";


    /**
     * 数据建模-模型流程类型 - 1：图形化建模
     */
    public static final String MODEL_FLOW_TYPE_PICTURE = "1";

    /**
     * 数据建模-模型流程类型 - 2：向导式建模
     */
    public static final String MODEL_FLOW_TYPE_GUIDE = "2";

    /**
     * 数据建模-模型流程类型 - 3：数据治理接口建模
     */
    public static final String MODEL_FLOW_TYPE_INTERFACE_EDC = "3";

    /**
     * 数据建模-模型流程类型 - 4：分析平台接口建模
     */
    public static final String MODEL_FLOW_TYPE_INTERFACE_EIANALYSE = "4";

    /**************************************************
     * 任务相关
     *************************************************/

    /** 数据集成 */
    public static final String TASK_TYPE_INTEGRATION = "01";

    /** 数据开发 */
    public static final String TASK_TYPE_DEVELOPMENT = "02";

    /** 数据治理 */
    public static final String TASK_TYPE_GOVERN = "03";

    /** 未发布 */
    public static final int TASK_PUBLISHSTATUS_UNPUBLISHED = 0;
    /** 已发布 */
    public static final int TASK_PUBLISHSTATUS_PUBLISHED = 1;
    /** 发布失败 */
    public static final int TASK_PUBLISHSTATUS_FAILPUBLISHED = -1;
    /** 已删除 */
    public static final int TASK_PUBLISHSTATUS_DELETED = -2;

    /**
     * 不需要定时
     */
    public static final int SCH_NO_TIMING = 0;
    /**
     * 时间间隔执行
     */
    public static final int SCH_INTERVAL = 1;
    /**
     * 按天执行
     */
    public static final int SCH_PER_DAY = 2;
    /**
     * 按周执行
     */
    public static final int SCH_PER_WEEK = 3;
    /**
     * 按月执行
     */
    public static final int SCH_PER_MONTH = 4;

    /**
     * cron表达式
     */
    public static final int SCH_PER_CRON = 5;

    /**
     * 重试标识 Y:是 N:否
     */
    public static final String SCH_REPEAT = "Y";
    /**
     * Paired with SCH_REPEAT, and both are the keys of REPEAT, so REPEAT.get(SCH_NO_REPEAT) yields
     * 否. HashMap lookups compare strings exactly, so a lower-case n would find nothing.
     */
    public static final String SCH_NO_REPEAT = "N";

    /**
     * 交换中
     */
    public static final int SCH_STATUS_CHANGING = 2;
    /**
     * 挂起
     */
    public static final int SCH_STATUS_HANDING = 3;
    /**
     * 禁用
     */
    public static final int SCH_STATUS_FORBIDDEN = -1;
    /**
     * 运行中
     */
    public static final int SCH_STATUS_START = 1;
    /**
     * 已停止
     */
    public static final int SCH_STATUS_STOP = 0;

    /**
     * 已停止
     */
    public static final int FLOW_SCH_STATUS_STOP = 4;
    /**
     * 运行中
     */
    public static final int FLOW_SCH_STATUS_START = 5;
    /**
     * 交换中
     */
    public static final int FLOW_SCH_STATUS_CHANGING = 6;


    /**
     * 节点数据集成异常，正常
     */
    public static final int NODE_DETAIL_NORMAL = 1;
    /**
     * 节点数据集成异常，异常
     */
    public static final int NODE_DETAIL_ABNORMAL = 0;


    /**
     * 随机数类型，none
     */
    public static final int TYPE_RANDOM_NONE = 0;
    /**
     * 随机数类型，number
     */
    public static final int TYPE_RANDOM_NUMBER = 1;
    /**
     * 类型，integer
     */
    public static final int TYPE_RANDOM_INTEGER = 2;
    /**
     * 类型, string
     */
    public static final int TYPE_RANDOM_STRING = 3;
    /**
     * 类型, uuid
     */
    public static final int TYPE_RANDOM_UUID = 4;
    /**
     * 类型, uuid4
     */
    public static final int TYPE_RANDOM_UUID4 = 5;
    /**
     * 类型, hmac-md5
     */
    public static final int TYPE_RANDOM_MAC_HMACMD5 = 6;
    /**
     * 类型, hmac-sha1
     */
    public static final int TYPE_RANDOM_MAC_HMACSHA1 = 7;


    /**
     * 生成状态
     */
    public static final Map<Integer, String> GENERATE_STATUS = new HashMap<>(9);

    static {
        // Keys are the FLOW_GENERATESTATUS_* constants: positive codes are generation states and
        // negative codes are deletion states.
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_CREATING, "生成中");
        // The six codes are distinct, so the map ends with six entries; a lookup for a code not
        // put here, such as 0, returns null.
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_CREATE_SUCCESS, "生成成功");
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_CREATE_FAIL, "生成失败");
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_DELETING, "删除中");
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_DELETE_SUCCESS, "删除成功");
        GENERATE_STATUS.put(FLOW_GENERATESTATUS_DELETE_FAIL, "删除失败");
    }

    /**
     * 流程状态
     */
    public static final Map<Integer, String> FLOW_STATUS = new HashMap<>(9);

    static {
        // Mixes one generation code (3) with the three flow scheduling codes 4, 5 and 6. The keys
        // do not overlap, so each put adds a new entry and the map holds four.
        FLOW_STATUS.put(FLOW_GENERATESTATUS_CREATE_FAIL, "生成失败");
        FLOW_STATUS.put(FLOW_SCH_STATUS_STOP, "已停止");
        FLOW_STATUS.put(FLOW_SCH_STATUS_START, "运行中");
        FLOW_STATUS.put(FLOW_SCH_STATUS_CHANGING, "交换中");
    }


    /**
     * 发布状态
     */
    public static final Map<Integer, String> PUBLISH_STATUS = new HashMap<>(3);

    static {
        // Keys 0, 1 and -1 come from the FLOW_PUBLISHSTATUS_* constants. The TASK_PUBLISHSTATUS_*
        // constants carry the same first three numbers, so this map also gives labels for them,
        // while the task code -2 has no entry here.
        PUBLISH_STATUS.put(FLOW_PUBLISHSTATUS_UNPUBLISHED, "未发布");
        PUBLISH_STATUS.put(FLOW_PUBLISHSTATUS_PUBLISHED, "已发布");
        PUBLISH_STATUS.put(FLOW_PUBLISHSTATUS_FAILPUBLISHED, "发布失败");
    }

    /**
     * 流程类型
     */
    public static final Map<String, String> FLOW_TYPE = new HashMap<>(3);

    static {
        // Five of the flow type codes get labels; 05, 07, 08 and 09 have none, so
        // FLOW_TYPE.get(FLOW_TYPE_CDC_PRODUCER) returns null. The keys are two-character strings,
        // so a lookup with 1 instead of 01 also misses.
        FLOW_TYPE.put(FLOW_TYPE_INTEGRATION, "集成");
        FLOW_TYPE.put(FLOW_TYPE_DEVELOPMENT, "开发");
        FLOW_TYPE.put(FLOW_TYPE_GOVERN, "治理");
        FLOW_TYPE.put(FLOW_TYPE_MODEL, "数据建模");
        FLOW_TYPE.put(FLOW_TYPE_DAG, "DAG");
    }

    /**
     * 数据集成类型
     */
    public static final Map<String, String> FLOW_INTEGRATIONTYPETYPE_TYPE = new HashMap<>(3);

    static {
        // Keys are the single-digit strings 1 to 4. The put order here (2 before 1) does not
        // decide iteration order, which follows the HashMap itself, and SELECT_INTEGRATION_TYPE
        // later copies entries in that iteration order.
        FLOW_INTEGRATIONTYPETYPE_TYPE.put(FLOW_INTEGRATIONTYPETYPE_FILE, "文件集成");
        FLOW_INTEGRATIONTYPETYPE_TYPE.put(FLOW_INTEGRATIONTYPETYPE_STORAGETABLE, "库表集成");
        FLOW_INTEGRATIONTYPETYPE_TYPE.put(FLOW_INTEGRATIONTYPETYPE_API, "API集成");
        FLOW_INTEGRATIONTYPETYPE_TYPE.put(FLOW_INTEGRATIONTYPETYPE_MSMQ, "消息集成");
    }


    /**
     * 消息集成类型
     */
    public static final Map<Integer, String> FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE = new HashMap<>(2);

    static {
        // Only the consumer (0) and producer (1) codes are mapped, so
        // FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CDC (2) gets null. Keys are boxed Integers, and an
        // int argument autoboxes and matches by value.
        FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE.put(FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_CONSUMER, "消息集成(消费者)");
        FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE.put(FLOW_INTEGRATIONTYPETYPE_MSMQ_TYPE_PRODUCER, "消息集成(生产者)");
    }


    /**
     * 定时器类型
     */
    public static final Map<Integer, String> SCH_TYPE = new HashMap<>(7);

    static {
        // Covers every SCH_* scheduling code from 0 to 5, so any value held in those constants
        // resolves to a label; the capacity 7 is only an initial size.
        SCH_TYPE.put(SCH_NO_TIMING, "不需要定时");
        SCH_TYPE.put(SCH_INTERVAL, "间隔执行");
        SCH_TYPE.put(SCH_PER_DAY, "按天执行");
        SCH_TYPE.put(SCH_PER_WEEK, "按周执行");
        SCH_TYPE.put(SCH_PER_MONTH, "按月执行");
        SCH_TYPE.put(SCH_PER_CRON, "cron表达式");
    }

    /**
     * 定时器状态
     */
    public static final Map<Integer, String> SCH_STATUS = new HashMap<>(4);

    static {
        // Keyed by the SCH_STATUS_* codes.
        SCH_STATUS.put(SCH_STATUS_START, "运行中");
        // Five codes from -1 to 3. The FLOW_SCH_STATUS_* codes 4 to 6 live in FLOW_STATUS instead,
        // so looking them up here returns null.
        SCH_STATUS.put(SCH_STATUS_STOP, "已停止");
        SCH_STATUS.put(SCH_STATUS_CHANGING, "交换中");
        SCH_STATUS.put(SCH_STATUS_HANDING, "挂起");
        SCH_STATUS.put(SCH_STATUS_FORBIDDEN, "禁用");
    }

    /**
     * 定时器执行日志状态
     */
    public static final Map<Integer, String> SCH_LOG_STATUS = new HashMap<>(9);

    static {
        // These log codes are written as literals with no named constants: 1 is 交换成功, 0 is 交换失败
        // and -1 is 进程中断. SELECT_SCHEDULER_LOG_STATUS is copied from this map, so a code added
        // here also appears in that list.
        SCH_LOG_STATUS.put(1, "交换成功");
        SCH_LOG_STATUS.put(0, "交换失败");
        SCH_LOG_STATUS.put(-1, "进程中断");
    }

    /**
     * 告警类型
     */
    public static final Map<String, String> ALARM_TYPE = new HashMap<>(8);

    static {
        // Keys 01 to 07 equal the *_ALARM_TYPE constants declared further down, so
        // ALARM_TYPE.get(RUNNING_ALARM_TYPE) gives 运行. The two sets must be changed together to
        // stay matched.
        ALARM_TYPE.put("01", "表结构");
        ALARM_TYPE.put("02", "快照表");
        ALARM_TYPE.put("03", "运行");
        ALARM_TYPE.put("04", "数据");
        ALARM_TYPE.put("05", "积压");
        ALARM_TYPE.put("06", "日志分析");
        ALARM_TYPE.put("07", "作业运行超24小时");
    }

    /**
     * 告警监控发送消息方式
     */
    public static final Map<String, String> SENDMSG_TYPE = new HashMap<>(4);

    static {
        // Keys 01, 02 and 03 equal EMAIL_MSG_TYPE, MSM_MSG_TYPE and SYS_MSG_TYPE, so
        // SENDMSG_TYPE.get(SYS_MSG_TYPE) yields 系统消息.
        SENDMSG_TYPE.put("01", "邮箱");
        SENDMSG_TYPE.put("02", "短信");
        SENDMSG_TYPE.put("03", "系统消息");
    }

    /*
     * 重试标识
     */
    public static final Map<String, String> REPEAT = new HashMap<>(3);

    static {
        REPEAT.put(SCH_REPEAT, "是");
        REPEAT.put(SCH_NO_REPEAT, "否");
    }

    /*
     * 数据库类型
     */
    public static final Map<Integer, String> DB_TYPE = new HashMap<>(9);

    static {
        // These puts read *_TYPE_ID fields that are declared later in the class. This works
        // because those fields are static final ints with constant initializers, which the
        // compiler inlines. If one of them became a computed value, this block would run before
        // that field is assigned and would read 0.
        DB_TYPE.put(EpointBoosterConstant.MYSQL_TYPE_ID, "MySQL");
        DB_TYPE.put(EpointBoosterConstant.ORACLE_TYPE_ID, "Oracle");
        DB_TYPE.put(EpointBoosterConstant.SQLSERVER_TYPE_ID, "MS SQL Server (Native)");
        DB_TYPE.put(EpointBoosterConstant.GENERIC_TYPE_ID, "Generic database");
        DB_TYPE.put(EpointBoosterConstant.HIVE2_TYPE_ID, "Hadoop Hive 2");
        // Each value equals the matching *_TYPE_DESCRIPTION constant; for example, key MPP_TYPE_ID
        // maps to the text of MPP_TYPE_DESCRIPTION. SELECT_DB_TYPE is later copied from this map.
        DB_TYPE.put(EpointBoosterConstant.MPP_TYPE_ID, "PostgreSQL");

    }

    /**
     * Parallel to DB_TYPE with the same six keys, but holding the upper-case codes that equal the
     * *_TYPE_CODE constants. So DB_CODE.get(SQLSERVER_TYPE_ID) returns MSSQLNATIVE, the same text
     * as SQLSERVER_TYPE_CODE.
     */
    public static final Map<Integer, String> DB_CODE = new HashMap<>(9);

    static {
        DB_CODE.put(EpointBoosterConstant.MYSQL_TYPE_ID, "MYSQL");
        DB_CODE.put(EpointBoosterConstant.ORACLE_TYPE_ID, "ORACLE");
        DB_CODE.put(EpointBoosterConstant.SQLSERVER_TYPE_ID, "MSSQLNATIVE");
        DB_CODE.put(EpointBoosterConstant.GENERIC_TYPE_ID, "GENERIC");
        DB_CODE.put(EpointBoosterConstant.HIVE2_TYPE_ID, "HIVE2");
        DB_CODE.put(EpointBoosterConstant.MPP_TYPE_ID, "POSTGRESQL");
    }

    public static final String HADOOP_HDP = "hdp";
    public static final String HADOOP_HW = "hw";
    public static final String HADOOP_H3C = "h3c";
    public static final String HADOOP_TDH = "tdh";

    /**
     * MYSQL_TYPE_ID
     */
    public static final int MYSQL_TYPE_ID = 42;
    /**
     * Each database has an int id, an upper-case code and a display description, kept in separate
     * constants; DB_CODE and DB_TYPE join the id to the other two.
     */
    public static final String MYSQL_TYPE_CODE = "MYSQL";
    /**
     * ORACLE_TYPE_ID
     */
    public static final int ORACLE_TYPE_ID = 7;
    public static final String ORACLE_TYPE_CODE = "ORACLE";
    /**
     * SQLSERVER_TYPE_ID
     */
    public static final int SQLSERVER_TYPE_ID = 43;
    public static final String SQLSERVER_TYPE_CODE = "MSSQLNATIVE";
    /**
     * 通用类型
     */
    public static final int GENERIC_TYPE_ID = 23;
    public static final String GENERIC_TYPE_CODE = "GENERIC";
    /**
     * HIVE2_TYPE_ID
     */
    public static final int HIVE2_TYPE_ID = 13;
    /**
     * MPP_TYPE_ID
     */
    public static final int MPP_TYPE_ID = 29;
    /**
     * MPP shares its code and description text with the POSTGRESQL family, so MPP_TYPE_ID 29
     * resolves to POSTGRESQL in DB_CODE.
     */
    public static final String MPP_TYPE_CODE = "POSTGRESQL";
    public static final String HIVE2_TYPE_CODE = "HIVE2";

    /**
     * DM_TYPE_DESCRIPTION, GAUSSDB100_TYPE_DESCRIPTION and KINGBASE8_TYPE_DESCRIPTION have no
     * matching int id, so DB_TYPE and SELECT_DB_TYPE offer only the six databases that do.
     */
    public static final String MYSQL_TYPE_DESCRIPTION = "MySQL";
    public static final String ORACLE_TYPE_DESCRIPTION = "Oracle";
    public static final String DM_TYPE_DESCRIPTION = "DM";
    public static final String SQLSERVER_TYPE_DESCRIPTION = "MS SQL Server (Native)";
    public static final String GENERIC_TYPE_DESCRIPTION = "Generic database";
    public static final String HIVE2_TYPE_DESCRIPTION = "Hadoop Hive 2";
    public static final String MPP_TYPE_DESCRIPTION = "PostgreSQL";
    public static final String GAUSSDB100_TYPE_DESCRIPTION = "Gaussdb 100";

    /**
     * 人大金仓V8
     */
    public static final String KINGBASE8_TYPE_DESCRIPTION = "人大金仓V8";

    /**
     * 数据库类型标识
     */
    public static final String MYSQL_TYPE = "mysql";
    /**
     * These lower-case tags are a separate family from the upper-case *_TYPE_CODE values. For
     * example, MYSQL_TYPE is mysql while MYSQL_TYPE_CODE is MYSQL, and String.equals treats the
     * two as different, so take the constant from the family the caller expects.
     */
    public static final String ORACLE_TYPE = "oracle";
    public static final String DM_TYPE = "dm";
    public static final String SQLSERVER_TYPE = "sqlserver";
    public static final String HIVE2_TYPE = "hive2";
    public static final String MPP_TYPE = "postgresql";

    public static final String GAUSSDB100_TYPE = "zenith";
    /**
     * This tag is mixed case, unlike the lower-case tags around it, so an exact String.equals
     * match needs that same casing.
     */
    public static final String GAUSSDB200_TYPE = "GaussDB200";
    public static final String KINGBASE8_TYPE = "kingbase8";
    public static final String ACCESS = "Native";



    /**
     * 告警类型
     */
    public static final String TABLE_ALARM_TYPE = "01";
    /**
     * Each of these seven codes is a two-digit string and a key of ALARM_TYPE; for example,
     * STUCK_ALARM_TYPE is 07, which ALARM_TYPE labels 作业运行超24小时.
     */
    public static final String EDXP_TABLE_ALARM_TYPE = "02";
    public static final String RUNNING_ALARM_TYPE = "03";
    public static final String DATA_ALARM_TYPE = "04";
    public static final String OVER_COUNT_ALARM_TYPE = "05";
    public static final String CDC_ALARM_TYPE = "06";
    public static final String STUCK_ALARM_TYPE = "07";

    /**
     * 处理状态
     */
    public static final String HANDLED_ALARM_STATUS = "01";
    /**
     * Both status codes are two-character strings, so comparing against the int 2 or the
     * one-character string 2 would not match UNTREATED_ALARM_STATUS.
     */
    public static final String UNTREATED_ALARM_STATUS = "02";


    /**
     * 消息发送方式
     */
    public static final String EMAIL_MSG_TYPE = "01";
    public static final String MSM_MSG_TYPE = "02";
    public static final String SYS_MSG_TYPE = "03";


    /**
     * Private option lists, built once in the static block below and handed out by the getters.
     * Each getter returns this same ArrayList, so a caller that adds or removes items changes the
     * list for every later caller; treat the returned lists as read-only.
     */
    private static final List<SelectItem> SELECT_WEEKDAY;
    private static final List<SelectItem> SELECT_SCHEDULER_TYPE;
    private static final List<SelectItem> SELECT_DB_TYPE;
    private static final List<SelectItem> SELECT_DB_CON_TYPE;
    private static final List<SelectItem> SELECT_SCHEDULER_STATUS;
    /**
     * Built from GENERATE_STATUS, so its six items come in HashMap iteration order, not in code
     * order.
     */
    private static final List<SelectItem> SELECT_GENERATE_STATUS;
    private static final List<SelectItem> SELECT_FLOW_STATUS;
    private static final List<SelectItem> SELECT_INTEGRATION_TYPE;
    private static final List<SelectItem> SELECT_TYPE;
    private static final List<SelectItem> SELECT_NUM_TYPE;
    private static final List<SelectItem> SELECT_FORMAT_DATE;
    private static final List<SelectItem> SELECT_FORMAT_NUMBER;
    private static final List<SelectItem> SELECT_FORMAT_STRING;
    private static final List<SelectItem> SELECT_COMMON_COMPARATOR;
    private static final List<SelectItem> SELECT_EXTEND_COMPARATOR;
    private static final List<SelectItem> SELECT_TRANS_STATUS;
    private static final List<SelectItem> SELECT_TRIM_TYPE;
    private static final List<SelectItem> SELECT_VARIABLE_TYPE;
    private static final List<SelectItem> SELECT_JOIN_TYPE;
    private static final List<SelectItem> SELECT_SCHEDULER_LOG_STATUS;
    private static final List<SelectItem> SELECT_LEVEL;
    private static final List<SelectItem> SELECT_FUNCTION_TYPE;
    /**
     * Holds only two patterns, valued 0 and 1.
     */
    private static final List<SelectItem> DATE_PARSE_PATTERNS;
    private static final List<SelectItem> SIMPLE_EVALENTRY_FIELDTYPE;
    private static final List<SelectItem> SIMPLE_EVALENTRY_MASK;
    private static final List<SelectItem> SIMPLE_EVALENTRY_SUCCESSNUMBERCONDITION;
    private static final List<SelectItem> SIMPLE_EVALENTRY_SUCCESSSTRINGCONDITION;
    private static final List<SelectItem> SIMPLE_EVALENTRY_SUCCESSBOOLEANCONDITION;
    private static final List<SelectItem> SELECT_SYSTEM_DATA_TYPE;
    private static final List<SelectItem> SELECT_SYSTEM_DATA_TYPE_DEC;
    private static final List<SelectItem> SELECT_HTTP_METHOD;
    private static final List<SelectItem> SELECT_OKHTTP_METHOD;
    private static final List<SelectItem> SELECT_APPLICATION_TYPES;
    private static final List<SelectItem> SELECT_REPLACE_MASK;
    private static final List<SelectItem> SELECT_TRIM_TYPES;
    private static final List<SelectItem> SELECT_LOWER_UPPER;
    private static final List<SelectItem> SELECT_PADDING_TYPE;
    private static final List<SelectItem> SELECT_ESCAPE;
    private static final List<SelectItem> SELECT_DIGITS;
    private static final List<SelectItem> SELECT_REMOVE_SPECIAL_CHARACTERS;
    private static final List<SelectItem> SELECT_ARGUMENT_DIRECTION;
    private static final List<SelectItem> SELECT_ARGUMENT_TYPE;
    private static final List<SelectItem> SELECT_OFFSET;

    /**
     * Public maps from model group codes to labels, filled in the static block below and shared by
     * every class that reads them.
     */
    public static final Map<String, String> MODEL_DATA_GROUP_TYPE_MAP;
    public static final Map<String, String> MODEL_ALGORITHM_GROUP_TYPE_MAP;
    public static final Map<String, String> MODEL_ALGORITHM_Model_TYPE_MAP;
    public static final Map<String, String> MODEL_FLOW_TYPE_MAP;
    /**
     * Maps a component group name to one of the two label maps. Three names share the very same
     * MODEL_DATA_GROUP_TYPE_MAP instance, so a change made through one name is seen through all
     * three.
     */
    public static final Map<String, Map<String, String>> MODEL_GROUP_TYPE_MAP;

    /**
     * Reverse lookups from an option's text to its numeric value, built alongside the lists whose
     * positions they mirror.
     */
    public static final Map<String, Integer> SELECT_TYPE_MAP;
    public static final Map<String, Integer> SELECT_COMMON_COMPARATOR_MAP;
    public static final Map<String, Integer> SELECT_FORMAT_STRING_MAP;

    /**
     * All fifteen component group codes in a fixed order: the five data group codes first, then
     * the ten algorithm group codes.
     */
    public static final List<String> MODEL_GROUP_TYPE_LIST;

    static {
        // The literal keys match the MODEL_DATA_GROUP_TYPE_* constants (13 is
        // MODEL_DATA_GROUP_TYPE_UDF, for example). Because they are typed as strings rather than
        // referring to the constants, they must be changed together with those constants.
        MODEL_DATA_GROUP_TYPE_MAP = new HashMap<>();
        MODEL_DATA_GROUP_TYPE_MAP.put("0", "数据探查");
        MODEL_DATA_GROUP_TYPE_MAP.put("1", "数据预处理");
        MODEL_DATA_GROUP_TYPE_MAP.put("2", "数据分析");
        MODEL_DATA_GROUP_TYPE_MAP.put("13", "UDF函数");
        MODEL_DATA_GROUP_TYPE_MAP.put("3", "数据输出");

        // Keys 4 to 12 and 14 match the MODEL_ALGORITHM_GROUP_TYPE_* constants; 13 belongs to the
        // data group map instead.
        MODEL_ALGORITHM_GROUP_TYPE_MAP = new HashMap<>();
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("4", "自然语言处理(普通)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("6", "聚类算法(普通)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("5", "分类算法(训练)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("7", "关联规则算法(训练)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("8", "降维算法(训练)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("9", "回归算法(训练)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("10", "深度学习(训练)");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("11", "模型预测");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("12", "结果输出");
        MODEL_ALGORITHM_GROUP_TYPE_MAP.put("14", "业务算法");
        // Keys 1 to 3 match the MODEL_ALGORITHM_MODEL_TYPE_* constants.
        MODEL_ALGORITHM_Model_TYPE_MAP = new HashMap<>();
        MODEL_ALGORITHM_Model_TYPE_MAP.put("1", "普通算法模型");
        MODEL_ALGORITHM_Model_TYPE_MAP.put("2", "训练模型");
        MODEL_ALGORITHM_Model_TYPE_MAP.put("3", "个性化算法模型");
        // Filled only after both label maps exist, because it stores references to them rather
        // than copies.
        MODEL_GROUP_TYPE_MAP = new HashMap<>();
        MODEL_GROUP_TYPE_MAP.put("数据组件", MODEL_DATA_GROUP_TYPE_MAP);
        MODEL_GROUP_TYPE_MAP.put("数据目标", MODEL_DATA_GROUP_TYPE_MAP);
        MODEL_GROUP_TYPE_MAP.put("可视组件", MODEL_DATA_GROUP_TYPE_MAP);
        MODEL_GROUP_TYPE_MAP.put("智能组件", MODEL_ALGORITHM_GROUP_TYPE_MAP);

        // Keys match the MODEL_FLOW_TYPE_* constants 1 to 4.
        MODEL_FLOW_TYPE_MAP = new HashMap<>();
        MODEL_FLOW_TYPE_MAP.put("1", "图形化建模");
        MODEL_FLOW_TYPE_MAP.put("2", "向导式建模");
        MODEL_FLOW_TYPE_MAP.put("3", "数据治理接口建模");
        MODEL_FLOW_TYPE_MAP.put("4", "分析平台接口建模");
        // Unlike the HashMaps above, this list keeps the order of the add calls: 0, 1, 2, 3, 13,
        // then 4 to 12, then 14. That is the union of the keys of the data and algorithm label
        // maps.
        MODEL_GROUP_TYPE_LIST = new ArrayList<>();
        MODEL_GROUP_TYPE_LIST.add("0");
        MODEL_GROUP_TYPE_LIST.add("1");
        MODEL_GROUP_TYPE_LIST.add("2");
        MODEL_GROUP_TYPE_LIST.add("3");
        MODEL_GROUP_TYPE_LIST.add("13");
        MODEL_GROUP_TYPE_LIST.add("4");
        MODEL_GROUP_TYPE_LIST.add("5");
        MODEL_GROUP_TYPE_LIST.add("6");
        MODEL_GROUP_TYPE_LIST.add("7");
        MODEL_GROUP_TYPE_LIST.add("8");
        MODEL_GROUP_TYPE_LIST.add("9");
        MODEL_GROUP_TYPE_LIST.add("10");
        MODEL_GROUP_TYPE_LIST.add("11");
        MODEL_GROUP_TYPE_LIST.add("12");
        MODEL_GROUP_TYPE_LIST.add("14");

        // Each array in this block becomes options by position: the item at index i gets value i.
        // Here 21 function labels give values 0 to 20, so 求和 is 1 and the nearest-rank percentile
        // is 20. Inserting a label in the middle renumbers every label after it.
        String[] functionTypeText = {"-", "求和", "平均", "中位数", "Percentile (linear interpolation)", "最小", "最大", "个数",
                "使用 , 连接同组字符串", "第一个非空值", "最后一个非空值", "第一个值", "最后一个值", "累计求和(对所有行)", "累计平均(对所有行)", "标准差",
                "使用指定字符连接同组字符串", "Number of Distinct Values (N)", "Number of rows (without field argument)",
                "Standard deviation (sample)", "Percentile (nearest-rank method)"};
        // The capacity 4 is only an initial size; the ArrayList grows to hold all 21 items.
        SELECT_FUNCTION_TYPE = new ArrayList<>(4);
        for (int i = 0; i < functionTypeText.length; i++) {
            SELECT_FUNCTION_TYPE.add(new SelectItem(i, functionTypeText[i]));
        }

        // Sunday comes first, so 0 is 星期日 and 6 is 星期六; a caller using one-based or Monday-first
        // numbering must shift accordingly.
        String[] weekDayItems = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        SELECT_WEEKDAY = new ArrayList<>(7);
        for (int i = 0; i < weekDayItems.length; i++) {
            SELECT_WEEKDAY.add(new SelectItem(i, weekDayItems[i]));
        }

        // Four positional options valued 0 to 3. These values are not the SCH_* codes: SCH_PER_DAY
        // is 2, while option 2 here is 定时.
        String[] schedulerTypeItems = {"不需要定时", "时间间隔", "定时", "自定义"};
        SELECT_SCHEDULER_TYPE = new ArrayList<>(5);
        for (int i = 0; i < schedulerTypeItems.length; i++) {
            SELECT_SCHEDULER_TYPE.add(new SelectItem(i, schedulerTypeItems[i]));
        }

        // Copied from DB_TYPE, so values are the int ids and the order follows HashMap iteration
        // rather than the put order. DB_TYPE is already filled at this point because static
        // initializers run top to bottom and its block comes earlier.
        SELECT_DB_TYPE = new ArrayList<>(DB_TYPE.size());
        for (Map.Entry<Integer, String> entry : DB_TYPE.entrySet()) {
            SELECT_DB_TYPE.add(new SelectItem(entry.getKey(), entry.getValue()));
        }

        // A single connection type whose value is the string 1, not an int.
        SELECT_DB_CON_TYPE = new ArrayList<>(1);
        SELECT_DB_CON_TYPE.add(new SelectItem("1", "Native (JDBC)"));

        // The scheduler, generate and flow status lists are copied from their maps in the same
        // way, so each list's values are exactly its map's keys.
        SELECT_SCHEDULER_STATUS = new ArrayList<>(SCH_STATUS.size());
        for (Map.Entry<Integer, String> entry : SCH_STATUS.entrySet()) {
            SELECT_SCHEDULER_STATUS.add(new SelectItem(entry.getKey(), entry.getValue()));
        }
        SELECT_GENERATE_STATUS = new ArrayList<>(GENERATE_STATUS.size());
        for (Map.Entry<Integer, String> entry : GENERATE_STATUS.entrySet()) {
            SELECT_GENERATE_STATUS.add(new SelectItem(entry.getKey(), entry.getValue()));
        }
        SELECT_FLOW_STATUS = new ArrayList<>(FLOW_STATUS.size());
        for (Map.Entry<Integer, String> entry : FLOW_STATUS.entrySet()) {
            SELECT_FLOW_STATUS.add(new SelectItem(entry.getKey(), entry.getValue()));
        }
        // Here the option values are the string keys 1 to 4, unlike the int keys of the lists just
        // above.
        SELECT_INTEGRATION_TYPE = new ArrayList<>(FLOW_INTEGRATIONTYPETYPE_TYPE.size());
        for (Map.Entry<String, String> entry : FLOW_INTEGRATIONTYPETYPE_TYPE.entrySet()) {
            SELECT_INTEGRATION_TYPE.add(new SelectItem(entry.getKey(), entry.getValue()));
        }

        // Positional: 0 交换中, 1 已交换, 2 交换失败. This numbering differs from SCH_LOG_STATUS, where 0 is
        // failure and 1 is success.
        String[] transStatus = {"交换中", "已交换", "交换失败"};
        SELECT_TRANS_STATUS = new ArrayList<>(3);
        for (int i = 0; i < transStatus.length; i++) {
            SELECT_TRANS_STATUS.add(new SelectItem(i, transStatus[i]));
        }

        // Positional levels from 0 成功 to 3 严重错误.
        String[] levelStatus = {"成功", "警告", "错误", "严重错误"};
        SELECT_LEVEL = new ArrayList<>(4);
        for (int i = 0; i < levelStatus.length; i++) {
            SELECT_LEVEL.add(new SelectItem(i, levelStatus[i]));
        }

        // One name array feeds three structures. SELECT_TYPE uses each name as both value and
        // text, SELECT_NUM_TYPE uses its index, and SELECT_TYPE_MAP maps the name back to that
        // index. So SELECT_TYPE_MAP.get of Integer is 4, and item 4 of SELECT_NUM_TYPE shows
        // Integer.
        String[] typeItems = {"BigNumber", "Binary", "Boolean", "Date", "Integer", "Internet Address", "Number",
                "String", "Timestamp"};
        SELECT_TYPE = new ArrayList<>(9);
        SELECT_NUM_TYPE = new ArrayList<>(9);
        SELECT_TYPE_MAP = new HashMap<>(9);
        for (int i = 0; i < typeItems.length; i++) {
            SELECT_TYPE.add(new SelectItem(typeItems[i], typeItems[i]));
            SELECT_NUM_TYPE.add(new SelectItem(i, typeItems[i]));
            SELECT_TYPE_MAP.put(typeItems[i], i);
        }

        // Both comparator lists share values 0 to 9 for these ten operators, and the map inverts
        // them; for example, LIKE maps to 6 and IS NULL to 8.
        String[] comparators = {"=", "<>", "<", "<=", ">", ">=", "LIKE", "BETWEEN", "IS NULL", "IS NOT NULL"};
        SELECT_COMMON_COMPARATOR = new ArrayList<>(10);
        SELECT_EXTEND_COMPARATOR = new ArrayList<>(12);
        SELECT_COMMON_COMPARATOR_MAP = new HashMap<>(12);
        for (int i = 0; i < comparators.length; i++) {
            SELECT_COMMON_COMPARATOR.add(new SelectItem(i, comparators[i]));
            SELECT_EXTEND_COMPARATOR.add(new SelectItem(i, comparators[i]));
            SELECT_COMMON_COMPARATOR_MAP.put(comparators[i], i);
        }
        // size() is read before each add, so each extra item takes the next free value: SPECIAL
        // gets 10 and = ~NULL gets 11. These two appear only in the extended list and have no
        // entry in SELECT_COMMON_COMPARATOR_MAP.
        SELECT_EXTEND_COMPARATOR.add(new SelectItem(SELECT_EXTEND_COMPARATOR.size(), "SPECIAL"));
        SELECT_EXTEND_COMPARATOR.add(new SelectItem(SELECT_EXTEND_COMPARATOR.size(), "= ~NULL"));

        // Twenty date patterns valued 0 to 19. The same twenty strings, in the same order, open
        // SELECT_FORMAT_STRING and also fill SIMPLE_EVALENTRY_MASK and SELECT_REPLACE_MASK, so a
        // value names the same pattern in each.
        String[] formatDateItems = {"yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss.SSS XXX", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss XXX", "yyyyMMddHHmmss", "yyyy/MM/dd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss XXX", "yyyyMMdd", "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss", "MM-dd-yyyy",
                "MM-dd-yyyy HH:mm:ss", "MM/dd/yy", "MM-dd-yy", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd HH:mm:ss.SSS"};
        SELECT_FORMAT_DATE = new ArrayList<>(20);
        for (int i = 0; i < formatDateItems.length; i++) {
            SELECT_FORMAT_DATE.add(new SelectItem(i, formatDateItems[i]));
        }

        // Eight number patterns valued 0 to 7; the trailing comma after the last one adds no
        // element.
        String[] formatNumberItems = {"#,##0.###", "0.00", "0000000000000", "#.#", "#", "###,###,###.#", "#######.###",
                "#####.###%",};
        SELECT_FORMAT_NUMBER = new ArrayList<>(8);
        for (int i = 0; i < formatNumberItems.length; i++) {
            SELECT_FORMAT_NUMBER.add(new SelectItem(i, formatNumberItems[i]));
        }

        // The twenty date patterns followed by the eight number patterns, 28 in all. A number
        // pattern's value here is therefore 20 plus its value in SELECT_FORMAT_NUMBER: 0.00 is 1
        // there and 21 here.
        String[] formatStringItems = {"yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss.SSS XXX", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss XXX", "yyyyMMddHHmmss", "yyyy/MM/dd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss XXX", "yyyyMMdd", "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss", "MM-dd-yyyy",
                "MM-dd-yyyy HH:mm:ss", "MM/dd/yy", "MM-dd-yy", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd HH:mm:ss.SSS", "#,##0.###", "0.00", "0000000000000", "#.#", "#", "###,###,###.#",
                "#######.###", "#####.###%",};
        SELECT_FORMAT_STRING = new ArrayList<>(28);
        // Maps each of the 28 pattern strings back to its value. All the strings are distinct, so
        // no later put overwrites an earlier one.
        SELECT_FORMAT_STRING_MAP = new HashMap<>(28);

        for (int i = 0; i < formatStringItems.length; i++) {
            SELECT_FORMAT_STRING.add(new SelectItem(i, formatStringItems[i]));
            SELECT_FORMAT_STRING_MAP.put(formatStringItems[i], i);
        }

        // Positional trim modes 0 to 3. SELECT_TRIM_TYPES below is built from an array with the
        // same four labels, so both lists give the same value for each mode, but they are separate
        // instances.
        String[] trimTypeItems = {"不去掉空格", "去掉左空格", "去掉右空格", "去掉左右两端空格"};
        SELECT_TRIM_TYPE = new ArrayList<>(4);
        for (int i = 0; i < trimTypeItems.length; i++) {
            SELECT_TRIM_TYPE.add(new SelectItem(i, trimTypeItems[i]));
        }

        String[] variableTypeItems = {"Valid in the Java Virtual Machine", "Valid in the parent job",
                "Valid in the grand-parent job", "Valid in the root job"};
        SELECT_VARIABLE_TYPE = new ArrayList<>(4);
        for (int i = 0; i < variableTypeItems.length; i++) {
            SELECT_VARIABLE_TYPE.add(new SelectItem(i, variableTypeItems[i]));
        }

        // Join kinds valued 0 INNER, 1 LEFT OUTER, 2 RIGHT OUTER, 3 FULL OUTER.
        String[] joinType = {"INNER", "LEFT OUTER", "RIGHT OUTER", "FULL OUTER"};
        SELECT_JOIN_TYPE = new ArrayList<>(4);
        for (int i = 0; i < joinType.length; i++) {
            SELECT_JOIN_TYPE.add(new SelectItem(i, joinType[i]));
        }

        // Copied from SCH_LOG_STATUS, so the values are 1, 0 and -1 in HashMap iteration order.
        SELECT_SCHEDULER_LOG_STATUS = new ArrayList<>(SCH_LOG_STATUS.size());
        for (Map.Entry<Integer, String> entry : SCH_LOG_STATUS.entrySet()) {
            SELECT_SCHEDULER_LOG_STATUS.add(new SelectItem(entry.getKey(), entry.getValue()));
        }

        // Only two parse patterns: 0 is the date-only form and 1 adds the time of day.
        String[] dateFormatItems = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"};
        DATE_PARSE_PATTERNS = new ArrayList<>(16);
        for (int i = 0; i < dateFormatItems.length; i++) {
            DATE_PARSE_PATTERNS.add(new SelectItem(i, dateFormatItems[i]));
        }

        // Field types 0 String, 1 Number, 2 Date time, 3 Boolean; the three condition lists that
        // follow are for numbers, strings and booleans.
        String[] fieldType = {"String", "Number", "Date time", "Boolean"};
        SIMPLE_EVALENTRY_FIELDTYPE = new ArrayList<>(4);
        for (int i = 0; i < fieldType.length; i++) {
            SIMPLE_EVALENTRY_FIELDTYPE.add(new SelectItem(i, fieldType[i]));
        }

        String[] mask = {"yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss.SSS XXX", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss XXX", "yyyyMMddHHmmss", "yyyy/MM/dd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss XXX", "yyyyMMdd", "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss", "MM-dd-yyyy",
                "MM-dd-yyyy HH:mm:ss", "MM/dd/yy", "MM-dd-yy", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd HH:mm:ss.SSS"};
        SIMPLE_EVALENTRY_MASK = new ArrayList<>(20);
        for (int i = 0; i < mask.length; i++) {
            SIMPLE_EVALENTRY_MASK.add(new SelectItem(i, mask[i]));
        }

        // Nine number conditions valued 0 to 8. The string conditions below share only the first
        // two labels and values, so 2 is 如果值小于 here but 如果值包含 there.
        String[] successNumberCondition = {"如果值等于", "如果值不等于", "如果值小于", "如果值小于等于", "如果值大于", "如果值大于等于", "between", "如果值在列表中",
                "如果值不在列表中"};
        SIMPLE_EVALENTRY_SUCCESSNUMBERCONDITION = new ArrayList<>(9);
        for (int i = 0; i < successNumberCondition.length; i++) {
            SIMPLE_EVALENTRY_SUCCESSNUMBERCONDITION.add(new SelectItem(i, successNumberCondition[i]));
        }

        String[] successStringCondition = {"如果值等于", "如果值不等于", "如果值包含", "如果值不包含", "如果值的开始是", "如果值的开始不是", "如果值的结尾是",
                "如果值的结尾不是", "if value valid regex", "如果值在列表中", "如果值不在列表中"};
        SIMPLE_EVALENTRY_SUCCESSSTRINGCONDITION = new ArrayList<>(11);
        for (int i = 0; i < successStringCondition.length; i++) {
            SIMPLE_EVALENTRY_SUCCESSSTRINGCONDITION.add(new SelectItem(i, successStringCondition[i]));
        }

        // 0 tests for true and 1 for false.
        String[] successBooleanCondition = {"如果值是true", "如果值是false"};
        SIMPLE_EVALENTRY_SUCCESSBOOLEANCONDITION = new ArrayList<>(2);
        for (int i = 0; i < successBooleanCondition.length; i++) {
            SIMPLE_EVALENTRY_SUCCESSBOOLEANCONDITION.add(new SelectItem(i, successBooleanCondition[i]));
        }

        // 96 labels valued 0 to 95. The Chinese array below also holds 96 entries in the same
        // order, so index 6 names yesterday start here and 昨天00:00:00 there, and both arrays must
        // be edited together.
        String[] systemDateItems = {"system date (variable)", "system date (fixed)", "start date range", "end date range",
                "job start date range", "job end date range", "yesterday start", "yesterday end", "today start",
                "today end", "tomorrow start", "tomorrow end", "last month start", "last month end", "this month start",
                "this month end", "next month start", "next month end", "copy of step", "transformation name",
                "transformation file name", "User modified", "Date modified", "batch ID", "job batch ID", "Hostname",
                "Hostname real", "IP address", "command line argument 1", "command line argument 2",
                "command line argument 3", "command line argument 4", "command line argument 5",
                "command line argument 6", "command line argument 7", "command line argument 8",
                "command line argument 9", "command line argument 10", "kettle version", "kettle build version",
                "kettle build date", "Current PID", "jvm max memory", "jvm total memory", "jvm free memory",
                "jvm available memory", "available processors", "jvm cpu time", "total physical memory size",
                "total swap space size", "committed virtual memory size", "free physical memory size",
                "free swap space size", "last week start", "last week end", "last week open end", "last week start us",
                "last week end us", "this week start", "this week end", "this week open end", "this week start us",
                "this week end us", "next week start", "next week end", "next week open end", "next week start us",
                "next week end us", "prev quarter start", "prev quarter end", "this quarter start", "this quarter end",
                "next quarter start", "next quarter end", "prev year start", "prev year end", "this year start",
                "this year end", "next year start", "next year end", "previous result result",
                "previous result exist status", "previous result entry nr", "previous result nr errors",
                "previous result nr lines input", "previous result nr lines output", "previous result nr lines read",
                "previous result nr lines updated", "previous result nr lines written",
                "previous result nr lines deleted", "previous result nr lines rejected", "previous result nr rows",
                "previous result is stopped", "previous result nr files", "previous result nr files retrieved",
                "previous result log text",};
        SELECT_SYSTEM_DATA_TYPE = new ArrayList<>(97);
        for (int i = 0; i < systemDateItems.length; i++) {
            SELECT_SYSTEM_DATA_TYPE.add(new SelectItem(i, systemDateItems[i]));
        }

        String[] systemDateItemDecs = {"系统日期（可变）", "系统日期（固定）", "开始日期范围（转换）", "结束日期范围（转换）", "开始日期范围（作业）",
                "结束日期范围（作业）", "昨天00:00:00", "昨天23:59:59", "今天00:00:00", "今天23:59:59", "明天00:00:00",
                "明天23:59:59", "上月第一天的00:00:00", "上月最后一天的23:59:59", "本月第一天的00:00:00", "本月最后一天的23:59:59",
                "下个月第一天的00:00:00", "下个月最后一天的23:59:59", "步骤复制", "转换名称", "转换的文件名", "最后修改转换的用户",
                "转换的最后修改日期", "转换编号", "父作业ID", "主机名（网络设置）", "主机名", "IP地址", "命令行参数1", "命令行参数2",
                "命令行参数3", "命令行参数4", "命令行参数5", "命令行参数6", "命令行参数7", "命令行参数8", "命令行参数9",
                "命令行参数10", "水壶版本", "Kettle编译版本", "电水壶编译日期", "当前进程标识符（PID）", "JVM最大内存",
                "JVM总内存", "JVM可用内存", "JVM可用内存", "可用处理器", "JVMCPU时间（毫秒）", "物理内存总大小（字节）",
                "交换空间总大小（字节）", "承诺的虚拟大小（字节）", "可用物理内存大小（字节）", "可用交换空间大小（字节）", "上周第一天00:00:00",
                "上周最后一天23:59:59", "上周的最后一个工作日23:59:59", "上周第一天00:00:00（美国）", "上周最后一天23:59:59（美国）",
                "本周第一天00:00:00", "本周最后一天23:59:59", "本周最后一个工作日23:59:59", "本周第一天00:00:00（美国）",
                "本周最后一天23:59:59（美国）", "下周第一天00:00:00", "下周最后一天23:59:59", "下周的最后一个工作日23:59:59",
                "下周第一天00:00:00（美国）", "下周最后一天23:59:59（美国）", "上一季度的第一天00:00:00", "上一季度的最后一天23:59:59",
                "本季度的第一天00:00:00", "本季度最后一天23:59:59", "下个季度的第一天00:00:00", "下个季度的最后一天23:59:59", "去年第一天00:00:00",
                "去年最后一天23:59:59", "今年第一天00:00:00", "今年的最后一天23:59:59", "明年第一天00:00:00", "明年的最后一天23:59:59",
                "前一个作业结果", "前一个作业退出状态", "前一个作业nr", "前一个作业若干个错误", "输入前一个作业若干行", "输出前一个作业若干行",
                "读取前一个作业若干行", "更新前一个作业若干行", "写入前一个作业若干行", "删除前一个作业若干行", "拒绝前一个作业若干行", "前一个作业若干行",
                "停止前一个作业若干行", "前一个作业若干个文件", "检索前一个作业若干个文件", "前一个作业日志文件",};
        SELECT_SYSTEM_DATA_TYPE_DEC = new ArrayList<>(97);
        for (int i = 0; i < systemDateItemDecs.length; i++) {
            SELECT_SYSTEM_DATA_TYPE_DEC.add(new SelectItem(i, systemDateItemDecs[i]));
        }

        // Seven methods valued 0 to 6. SELECT_OKHTTP_METHOD below keeps the first four in the same
        // order, so GET to DELETE carry the same values, 0 to 3, in both lists.
        String[] httpMethods = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH"};
        SELECT_HTTP_METHOD = new ArrayList<>(7);
        for (int i = 0; i < httpMethods.length; i++) {
            SELECT_HTTP_METHOD.add(new SelectItem(i, httpMethods[i]));
        }

        String[] okhttpMethods = {"GET", "POST", "PUT", "DELETE"};
        SELECT_OKHTTP_METHOD = new ArrayList<>(7);
        for (int i = 0; i < okhttpMethods.length; i++) {
            SELECT_OKHTTP_METHOD.add(new SelectItem(i, okhttpMethods[i]));
        }

        // Nine content types valued 0 to 8 in the order written; for example, JSON is 2.
        String[] applicationTypes = {"TEXT PLAIN", "XML", "JSON", "OCTET STREAM", "XHTML", "FORM URLENCODED",
                "ATOM XML", "SVG XML", "TEXT XML"};
        SELECT_APPLICATION_TYPES = new ArrayList<>(9);
        for (int i = 0; i < applicationTypes.length; i++) {
            SELECT_APPLICATION_TYPES.add(new SelectItem(i, applicationTypes[i]));
        }

        String[] replaceMask = {"yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss.SSS XXX", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss XXX", "yyyyMMddHHmmss", "yyyy/MM/dd", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss XXX", "yyyyMMdd", "MM/dd/yyyy", "MM/dd/yyyy HH:mm:ss", "MM-dd-yyyy",
                "MM-dd-yyyy HH:mm:ss", "MM/dd/yy", "MM-dd-yy", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd HH:mm:ss.SSS"};
        SELECT_REPLACE_MASK = new ArrayList<>(20);
        for (int i = 0; i < replaceMask.length; i++) {
            SELECT_REPLACE_MASK.add(new SelectItem(i, replaceMask[i]));
        }

        String[] trimTypeItems1 = {"不去掉空格", "去掉左空格", "去掉右空格", "去掉左右两端空格"};
        SELECT_TRIM_TYPES = new ArrayList<>(4);
        for (int i = 0; i < trimTypeItems1.length; i++) {
            SELECT_TRIM_TYPES.add(new SelectItem(i, trimTypeItems1[i]));
        }

        // The case, padding, escape, digit and special-character lists all put 无 at value 0.
        String[] lowerUpperItems = {"无", "小写", "大写"};
        SELECT_LOWER_UPPER = new ArrayList<>(3);
        for (int i = 0; i < lowerUpperItems.length; i++) {
            SELECT_LOWER_UPPER.add(new SelectItem(i, lowerUpperItems[i]));
        }

        String[] paddingTypeItems = {"无", "向左填充", "向右填充"};
        SELECT_PADDING_TYPE = new ArrayList<>(3);
        for (int i = 0; i < paddingTypeItems.length; i++) {
            SELECT_PADDING_TYPE.add(new SelectItem(i, paddingTypeItems[i]));
        }

        // Seven escape options valued 0 to 6; for example, 4 is 转义SQL.
        String[] escapeItems = {"无", "转移XML", "使用CDATA", "不转义XML", "转义SQL", "转义HTML", "不转义HTML"};
        SELECT_ESCAPE = new ArrayList<>(7);
        for (int i = 0; i < escapeItems.length; i++) {
            SELECT_ESCAPE.add(new SelectItem(i, escapeItems[i]));
        }

        String[] digitsItems = {"无", "仅数字", "移除数字"};
        SELECT_DIGITS = new ArrayList<>(3);
        for (int i = 0; i < digitsItems.length; i++) {
            SELECT_DIGITS.add(new SelectItem(i, digitsItems[i]));
        }

        // Six options from 0 无 to 5 空格; 3 is the single combined 回车和换行 choice, not a sum of 1 and
        // 2.
        String[] removeSpecialCharacters = {"无", "回车", "换行", "回车和换行", "水平制表符", "空格"};
        SELECT_REMOVE_SPECIAL_CHARACTERS = new ArrayList<>(6);
        for (int i = 0; i < removeSpecialCharacters.length; i++) {
            SELECT_REMOVE_SPECIAL_CHARACTERS.add(new SelectItem(i, removeSpecialCharacters[i]));
        }

        // IN is 0, OUT is 1 and INOUT is 2.
        String[] argumentDirections = {"IN", "OUT", "INOUT"};
        SELECT_ARGUMENT_DIRECTION = new ArrayList<>(3);
        for (int i = 0; i < argumentDirections.length; i++) {
            SELECT_ARGUMENT_DIRECTION.add(new SelectItem(i, argumentDirections[i]));
        }

        // The same nine names in the same order as the type array above, so an argument type's
        // value equals its SELECT_NUM_TYPE value; String is 7 in both, for example.
        String[] argumentTypes = {"BigNumber", "Binary", "Boolean", "Date", "Integer", "Internet Address", "Number",
                "String", "Timestamp"};
        SELECT_ARGUMENT_TYPE = new ArrayList<>(6);
        for (int i = 0; i < argumentTypes.length; i++) {
            SELECT_ARGUMENT_TYPE.add(new SelectItem(i, argumentTypes[i]));
        }

        // Three offset choices: 0 最早, 1 最新, 2 当前.
        String[] offset = {"最早", "最新", "当前"};
        SELECT_OFFSET = new ArrayList<>(20);
        for (int i = 0; i < offset.length; i++) {
            SELECT_OFFSET.add(new SelectItem(i, offset[i]));
        }
    }

    /**
     * Called by the field initializers of the two home paths while the class loads, before any
     * getter can run. Those paths are plain concatenations, so a deploy path of /app/ gives
     * /app/kettle. If getDeployWarPath throws, class initialization fails and every later use of
     * this class fails with it.
     */
    private static String getClassPath() {
        return ClassPathUtil.getDeployWarPath();
    }


    /**
     * Returns the shared list itself, not a copy, as every getter here does except
     * getSelectDataGroupType.
     */
    public static List<SelectItem> getWeekDaySelectItem() {
        return SELECT_WEEKDAY;
    }

    /**
     * Values 0 to 3 by position; these are not the SCH_* codes.
     */
    public static List<SelectItem> getSchedulerTypeSelectItem() {
        return SELECT_SCHEDULER_TYPE;
    }

    /**
     * Values are the int database ids, in HashMap iteration order.
     */
    public static List<SelectItem> getDbTypeSelectItem() {
        return SELECT_DB_TYPE;
    }

    public static List<SelectItem> getDbConTypeSelectItem() {
        return SELECT_DB_CON_TYPE;
    }

    /**
     * Values are the SCH_STATUS_* codes -1 to 3.
     */
    public static List<SelectItem> getSchedulerStatusSelectItem() {
        return SELECT_SCHEDULER_STATUS;
    }

    /**
     * Values are the six FLOW_GENERATESTATUS_* codes, the negative deletion codes included.
     */
    public static List<SelectItem> getGenerateStatusSelectItem() {
        return SELECT_GENERATE_STATUS;
    }

    /**
     * Text-valued type options; getSelectNumType returns the same names with index values instead.
     */
    public static List<SelectItem> getSelectType() {
        return SELECT_TYPE;
    }

    public static List<SelectItem> getSelectNumType() {
        return SELECT_NUM_TYPE;
    }

    public static List<SelectItem> getSelectFormatDate() {
        return SELECT_FORMAT_DATE;
    }

    public static List<SelectItem> getSelectFormatNumber() {
        return SELECT_FORMAT_NUMBER;
    }

    /**
     * 28 options: date patterns at 0 to 19 and number patterns at 20 to 27;
     * SELECT_FORMAT_STRING_MAP gives the reverse lookup.
     */
    public static List<SelectItem> getSelectFormatString() {
        return SELECT_FORMAT_STRING;
    }

    public static List<SelectItem> getSelectCommonComparator() {
        return SELECT_COMMON_COMPARATOR;
    }

    /**
     * Twelve options: the ten common comparators plus SPECIAL at 10 and = ~NULL at 11.
     */
    public static List<SelectItem> getSelectExtendComparator() {
        return SELECT_EXTEND_COMPARATOR;
    }

    public static List<SelectItem> getDateParsePatterns() {
        return DATE_PARSE_PATTERNS;
    }

    public static List<SelectItem> getSelectTransStatus() {
        return SELECT_TRANS_STATUS;
    }

    public static List<SelectItem> getTrimType() {
        return SELECT_TRIM_TYPE;
    }

    public static List<SelectItem> getVariableType() {
        return SELECT_VARIABLE_TYPE;
    }

    public static List<SelectItem> getjoinType() {
        return SELECT_JOIN_TYPE;
    }

    /**
     * Values 3, 4, 5 and 6, taken from FLOW_STATUS.
     */
    public static List<SelectItem> getSelectFlowStatus() {
        return SELECT_FLOW_STATUS;
    }

    /**
     * Values are the strings 1 to 4, not ints.
     */
    public static List<SelectItem> getSelectIntegrationType() {
        return SELECT_INTEGRATION_TYPE;
    }

    public static List<SelectItem> getSimpleEvalentryFieldtype() {
        return SIMPLE_EVALENTRY_FIELDTYPE;
    }

    public static List<SelectItem> getSimpleEvalentryMask() {
        return SIMPLE_EVALENTRY_MASK;
    }

    public static List<SelectItem> getSimpleEvalentrySuccessnumbercondition() {
        return SIMPLE_EVALENTRY_SUCCESSNUMBERCONDITION;
    }

    public static List<SelectItem> getSimpleEvalentrySuccessbooleancondition() {
        return SIMPLE_EVALENTRY_SUCCESSBOOLEANCONDITION;
    }

    public static List<SelectItem> getSimpleEvalentrySuccessstringcondition() {
        return SIMPLE_EVALENTRY_SUCCESSSTRINGCONDITION;
    }

    /**
     * The English list here and the Chinese list from the next getter share the values 0 to 95,
     * item by item.
     */
    public static List<SelectItem> getSelectSystemDataType() {
        return SELECT_SYSTEM_DATA_TYPE;
    }

    public static List<SelectItem> getSelectSystemDataTypeDec() {
        return SELECT_SYSTEM_DATA_TYPE_DEC;
    }

    public static List<SelectItem> getSelectHttpMethod() {
        return SELECT_HTTP_METHOD;
    }

    /**
     * Four methods, a prefix of getSelectHttpMethod with identical values.
     */
    public static List<SelectItem> getSelectOkHttpMethod() {
        return SELECT_OKHTTP_METHOD;
    }

    public static List<SelectItem> getSelectApplicationTypes() {
        return SELECT_APPLICATION_TYPES;
    }

    public static List<SelectItem> getSelectReplaceMask() {
        return SELECT_REPLACE_MASK;
    }

    public static List<SelectItem> getSelectLowerUpper() {
        return SELECT_LOWER_UPPER;
    }

    public static List<SelectItem> getSelectPaddingType() {
        return SELECT_PADDING_TYPE;
    }

    public static List<SelectItem> getSelectEscape() {
        return SELECT_ESCAPE;
    }

    public static List<SelectItem> getSelectDigits() {
        return SELECT_DIGITS;
    }

    public static List<SelectItem> getSelectRemoveSpecialCharacters() {
        return SELECT_REMOVE_SPECIAL_CHARACTERS;
    }

    /**
     * Same labels and values as getTrimType, but a different list instance.
     */
    public static List<SelectItem> getSelectTrimTypes() {
        return SELECT_TRIM_TYPES;
    }

    public static List<SelectItem> getSelectArgumentDirection() {
        return SELECT_ARGUMENT_DIRECTION;
    }

    public static List<SelectItem> getSelectArgumentType() {
        return SELECT_ARGUMENT_TYPE;
    }

    public static List<SelectItem> getSelectOffset() {
        return SELECT_OFFSET;
    }

    /**
     * Values 1, 0 and -1, as in SCH_LOG_STATUS, in HashMap iteration order.
     */
    public static List<SelectItem> getSchedulerLogStatusSelectItem() {
        return SELECT_SCHEDULER_LOG_STATUS;
    }

    public static List<SelectItem> getSelectLevel() {
        return SELECT_LEVEL;
    }

    /**
     * Looks up groupName in MODEL_GROUP_TYPE_MAP and turns the matching label map into a new list,
     * with the string code as each item's value and the label as its text, in HashMap order. Each
     * call builds a fresh list, so callers may change it freely. An unknown or null name finds no
     * map and yields an empty list. 智能组件 yields ten algorithm items, and each of the other three
     * names yields the same five data items.
     */
    public static List<SelectItem> getSelectDataGroupType(String groupName) {
        Map<String, String> typeList = MODEL_GROUP_TYPE_MAP.get(groupName);
        // Starts empty so that an unknown group returns an empty list rather than null; it is
        // replaced with a list sized to the map when a map is found.
        List<SelectItem> SELECT_MODEL_GROUP_TYPE = new ArrayList<>();
        if (typeList != null) {
            SELECT_MODEL_GROUP_TYPE = new ArrayList<>(typeList.size());
            for (Map.Entry<String, String> entry : typeList.entrySet()) {
                SELECT_MODEL_GROUP_TYPE.add(new SelectItem(entry.getKey(), entry.getValue()));
            }
        }

        return SELECT_MODEL_GROUP_TYPE;
    }


    /**
     * Each mode tag's text is the lower-cased constant name, so FULL_TRUNCATE holds full_truncate;
     * the full_ and trigger_ tags form two separate families.
     */
    public static final String FULL_NOTRUNCATE = "full_notruncate";

    public static final String FULL_TRUNCATE = "full_truncate";

    public static final String FULL_INSERT_UPDATE = "full_insert_update";

    public static final String TRIGGER_INSERT = "trigger_insert";

    public static final String TRIGGER_UPDATE = "trigger_update";

    public static final String TRIGGER_DELETE = "trigger_delete";


    /**
     * Returns the 21 aggregate function options valued 0 to 20, with - at 0 and 求和 at 1.
     */
    public static List<SelectItem> getFunctionType() {

        return SELECT_FUNCTION_TYPE;

    }
}
