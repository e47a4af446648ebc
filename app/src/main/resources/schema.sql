-- Platform tables (MariaDB), loaded at every start after frame-schema.sql; columns from the @Entity classes and the SQL in the code.
CREATE TABLE IF NOT EXISTS btxa_watermark (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    batchnum VARCHAR(100),
    sourceorg VARCHAR(500),
    destorg VARCHAR(500),
    catalog VARCHAR(500),
    tablename VARCHAR(500),
    columnname VARCHAR(500),
    operatetime DATETIME
);
CREATE TABLE IF NOT EXISTS dataex_edxp_tabletigger (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    dsid VARCHAR(500),
    tablename VARCHAR(500),
    haschange INT,
    lasttiggerjson LONGTEXT,
    newtiggerjson LONGTEXT,
    reason LONGTEXT
);
CREATE TABLE IF NOT EXISTS datasourceextendinfo (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    datasourceid BIGINT,
    ouguid VARCHAR(100),
    nodeguid VARCHAR(100),
    contype VARCHAR(500),
    schemaname VARCHAR(500),
    zookeeperhostname VARCHAR(500),
    zookeeperpath VARCHAR(500),
    encode VARCHAR(500),
    principal VARCHAR(500),
    keytabattachguid VARCHAR(100),
    debeziumapiurl VARCHAR(500),
    clustername VARCHAR(500),
    namenodes VARCHAR(500),
    rpcaddress VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_alarm (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    alarmtype VARCHAR(100),
    batchnum VARCHAR(100),
    content LONGTEXT,
    monitordate DATETIME,
    status VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_exchange_type (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    name VARCHAR(500),
    fromdstype VARCHAR(500),
    targetdstype VARCHAR(500),
    templatename VARCHAR(500),
    templatecode VARCHAR(100),
    templateclass VARCHAR(500),
    templatedesc LONGTEXT,
    insertdate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_executecount (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    failurecount BIGINT,
    successcount BIGINT,
    recordtime VARCHAR(100),
    updatetime DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_flow_group (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    parentguid VARCHAR(100),
    operatedate DATETIME,
    ouguid VARCHAR(100),
    baseouguid VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_flow_info (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowname VARCHAR(500),
    flowconfig LONGTEXT,
    flowattachguid VARCHAR(100),
    flowtype VARCHAR(100),
    nodeguid VARCHAR(100),
    generatestatus INT,
    publishstatus INT,
    sourceouguid VARCHAR(100),
    targetouguid VARCHAR(100),
    flowmd5 VARCHAR(500),
    generatedate DATETIME,
    operatedate DATETIME,
    livypath VARCHAR(500),
    hdptype VARCHAR(100),
    xms INT,
    xmx INT,
    groupguid VARCHAR(100),
    integrationtype VARCHAR(100),
    fromdsid BIGINT,
    targetdsid BIGINT,
    hivedsid INT,
    hivesql LONGTEXT,
    subscribetype VARCHAR(100),
    fromtable VARCHAR(500),
    targettable VARCHAR(500),
    groupid VARCHAR(500),
    msmqtype INT,
    ouguid VARCHAR(100),
    baseouguid VARCHAR(100),
    isdagchild TINYINT(1),
    prestodsid INT,
    modelguid VARCHAR(100),
    outputtype VARCHAR(100),
    algorithmjson LONGTEXT,
    algorithmrunguid VARCHAR(100),
    cdcdsip VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_flow_relate (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    relateflowguid VARCHAR(100),
    relatetime DATETIME,
    flowtype VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_flow_task_relation (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    taskguid VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_guidemodel_step (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    stepid VARCHAR(100),
    modelguid VARCHAR(100),
    stepconfig LONGTEXT
);
CREATE TABLE IF NOT EXISTS dxp_kafka_consume_group (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    topicguid VARCHAR(100),
    ordernum INT,
    createdate DATETIME,
    subscribetime DATETIME,
    tokeninfo LONGTEXT,
    flowguids LONGTEXT,
    topicname VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_kafka_consume_group_relate (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    topicguid VARCHAR(100),
    flowguid VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_kafka_group_consume_count (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    topicguid VARCHAR(100),
    groupguid VARCHAR(100),
    groupname VARCHAR(500),
    totalnum BIGINT,
    `offset` BIGINT,
    cycle VARCHAR(100),
    statisticaldate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_kafka_topic (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    topicname VARCHAR(500),
    nodeguid VARCHAR(100),
    groupguid VARCHAR(100),
    datasourceid BIGINT,
    createdate DATETIME,
    stopdate DATETIME,
    status INT,
    ordernum INT,
    description LONGTEXT,
    partitions INT,
    replication INT,
    type INT
);
CREATE TABLE IF NOT EXISTS dxp_kafka_topic_group (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    parentguid VARCHAR(100),
    operatedate DATETIME,
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_kafka_topic_publish_count (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    topicguid VARCHAR(100),
    topicname VARCHAR(500),
    totalnum BIGINT,
    maxoffset BIGINT,
    cycle VARCHAR(100),
    statisticaldate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_kafka_topic_right (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    topicguid VARCHAR(100),
    principal VARCHAR(500),
    keytabattachguid VARCHAR(100),
    authorization VARCHAR(500),
    groupname VARCHAR(500),
    subscribedate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_model_flow_info (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowname VARCHAR(500),
    flowconfig LONGTEXT,
    flowattachguid VARCHAR(100),
    flowtype VARCHAR(100),
    nodeguid VARCHAR(100),
    generatestatus INT,
    publishstatus INT,
    sourceouguid VARCHAR(100),
    targetouguid VARCHAR(100),
    flowmd5 VARCHAR(500),
    generatedate DATETIME,
    operatedate DATETIME,
    livypath VARCHAR(500),
    hdptype VARCHAR(100),
    xms INT,
    xmx INT,
    groupguid VARCHAR(100),
    integrationtype VARCHAR(100),
    fromdsid BIGINT,
    targetdsid BIGINT,
    hivedsid INT,
    hivesql LONGTEXT,
    subscribetype VARCHAR(100),
    fromtable VARCHAR(500),
    targettable VARCHAR(500),
    groupid VARCHAR(500),
    msmqtype INT,
    ouguid VARCHAR(100),
    baseouguid VARCHAR(100),
    isdagchild TINYINT(1),
    prestodsid INT,
    modelguid VARCHAR(100),
    outputtype VARCHAR(100),
    algorithmjson LONGTEXT,
    algorithmrunguid VARCHAR(100),
    cdcdsip VARCHAR(500),
    userguid VARCHAR(100),
    dscribeinfo LONGTEXT,
    prestosql LONGTEXT,
    ispublic VARCHAR(500),
    isgeneral VARCHAR(500),
    isuse VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_model_jar (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    jarname VARCHAR(500),
    hdfsdsid BIGINT,
    targetpath VARCHAR(500),
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_model_special_subassembly (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    name VARCHAR(500),
    jsontemplate LONGTEXT,
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_model_special_subassembly_parameter (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    name VARCHAR(500),
    chinesename VARCHAR(500),
    prompt VARCHAR(500),
    assemblyguid VARCHAR(100),
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_model_subassembly (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupguid VARCHAR(100),
    pluginname VARCHAR(500),
    classpath VARCHAR(500),
    icon LONGTEXT,
    iconsmall LONGTEXT,
    introduce LONGTEXT,
    maxinputlinks INT,
    modeltype VARCHAR(500),
    grouptype VARCHAR(500),
    url VARCHAR(500),
    ordernum INT,
    enable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS dxp_model_table_type (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    typename VARCHAR(500),
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_model_tableimportinfo (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowname VARCHAR(500),
    fromtable VARCHAR(500),
    fromdsid BIGINT,
    targettable VARCHAR(500),
    targetdsid BIGINT,
    nodeguid VARCHAR(100),
    userguid VARCHAR(100),
    chinesetablename VARCHAR(500),
    tabletype VARCHAR(100),
    type INT,
    wherecondition LONGTEXT,
    defaultfs VARCHAR(500),
    importdate DATETIME,
    operatedate DATETIME,
    status INT,
    tablecount INT
);
CREATE TABLE IF NOT EXISTS dxp_model_tableinforight (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    tableid VARCHAR(500),
    allowtype VARCHAR(100),
    allowto VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_model_udf (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    udfname VARCHAR(500),
    functionname VARCHAR(500),
    functionparams VARCHAR(500),
    jarclasspath VARCHAR(500),
    jarguid VARCHAR(100),
    type INT,
    enable INT,
    hivedsid BIGINT,
    prestodsid BIGINT,
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_monitor (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    sourcefield LONGTEXT,
    targetfield LONGTEXT,
    edxpfield LONGTEXT,
    issourcefieldchange TINYINT(1),
    isedxpchange TINYINT(1),
    istargetfieldchange TINYINT(1),
    iscdcerror TINYINT(1),
    edxpcount INT,
    topiccount BIGINT,
    flowguid VARCHAR(100),
    cdcerrorcontent LONGTEXT,
    monitordate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_node (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    nodename VARCHAR(500),
    nodetype VARCHAR(100),
    appname VARCHAR(500),
    xxlgroupid VARCHAR(500),
    createtime DATETIME,
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_node_detail (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    nodeguid VARCHAR(100),
    serverip VARCHAR(500),
    serverport VARCHAR(500),
    status INT,
    servername VARCHAR(500),
    usessl TINYINT(1),
    errormsg LONGTEXT
);
CREATE TABLE IF NOT EXISTS dxp_node_right (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    ouguid VARCHAR(100),
    nodeguid VARCHAR(100),
    righttype VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_presto_hive_relate (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    prestodsid BIGINT,
    hivedsid BIGINT,
    hdfsdsid BIGINT
);
CREATE TABLE IF NOT EXISTS dxp_scheduler (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    xxljobid VARCHAR(100),
    isrepeat VARCHAR(500),
    schedulertype INT,
    intervalseconds INT,
    intervalminutes INT,
    hour INT,
    minutes INT,
    weekday INT,
    dayofmonth VARCHAR(500),
    cron VARCHAR(500),
    status INT
);
CREATE TABLE IF NOT EXISTS dxp_scheduler_log (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    nodeguid VARCHAR(100),
    serverguid VARCHAR(100),
    flowguid VARCHAR(100),
    batchnum VARCHAR(100),
    status VARCHAR(100),
    starttime DATETIME,
    endtime DATETIME,
    port VARCHAR(100),
    pid VARCHAR(100),
    attachguid VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_scheduler_log_history (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    nodeguid VARCHAR(100),
    serverguid VARCHAR(100),
    flowguid VARCHAR(100),
    batchnum VARCHAR(100),
    status VARCHAR(100),
    starttime DATETIME,
    endtime DATETIME,
    port VARCHAR(100),
    pid VARCHAR(100),
    attachguid VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS dxp_sendmsg (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    alarmguid VARCHAR(100),
    userguid VARCHAR(100),
    msgtype VARCHAR(100),
    issend TINYINT(1),
    senddate DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_sendmsg_setting (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    alarmtype VARCHAR(100),
    issysmsg TINYINT(1),
    ismsmmsg TINYINT(1),
    isemailmsg TINYINT(1),
    status INT
);
CREATE TABLE IF NOT EXISTS dxp_sendmsg_template (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    templatename VARCHAR(500),
    templatetype VARCHAR(100),
    templatecontent LONGTEXT,
    status TINYINT(1)
);
CREATE TABLE IF NOT EXISTS dxp_subassembly (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    pluginname VARCHAR(500),
    steptype VARCHAR(100),
    classpath VARCHAR(500),
    iconsmall LONGTEXT,
    icon LONGTEXT,
    url VARCHAR(500),
    introduce LONGTEXT,
    groupguid VARCHAR(100),
    banwrong TINYINT(1),
    ordernum INT,
    enable TINYINT(1) DEFAULT 1,
    maxlinks INT,
    maxinputlinks INT
);
CREATE TABLE IF NOT EXISTS dxp_subassembly_group (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    typeicon VARCHAR(500),
    plugintype VARCHAR(500),
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_subassembly_right (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    pluginguid VARCHAR(100),
    ouguid VARCHAR(100),
    plugintype VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS dxp_subassemblyforhive_group (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    groupname VARCHAR(500),
    typeicon VARCHAR(500),
    ordernum INT
);
CREATE TABLE IF NOT EXISTS dxp_task_info (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    taskname VARCHAR(500),
    taskconfig LONGTEXT,
    taskattachguid VARCHAR(100),
    tasktype VARCHAR(100),
    publishstatus INT
);
CREATE TABLE IF NOT EXISTS dxp_transcount (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    batchnum VARCHAR(100),
    totalsuccess BIGINT,
    successinsert BIGINT,
    successupdate BIGINT,
    successdelete BIGINT,
    totalerror BIGINT,
    errorinsert BIGINT,
    errorupdate BIGINT,
    errordelete BIGINT,
    totallength DOUBLE,
    totalseconds BIGINT
);
CREATE TABLE IF NOT EXISTS dxp_transcount_merger (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    flowguid VARCHAR(100),
    totalsuccess BIGINT,
    successinsert BIGINT,
    successupdate BIGINT,
    successdelete BIGINT,
    totalerror BIGINT,
    errorinsert BIGINT,
    errorupdate BIGINT,
    errordelete BIGINT,
    totallength DOUBLE,
    totalseconds BIGINT,
    cycle VARCHAR(100),
    mergertime VARCHAR(100),
    updatetime DATETIME
);
CREATE TABLE IF NOT EXISTS dxp_model_onlineusernum (
    rowguid VARCHAR(100) NOT NULL PRIMARY KEY,
    monitortime DATETIME,
    usernum INT
);
-- The data sources of the frame (frame-schema.sql) with their platform extension.
CREATE OR REPLACE VIEW view_datasource AS
    SELECT d.*, e.ouguid, e.nodeguid, e.contype, e.schemaname, e.zookeeperhostname, e.zookeeperpath, e.encode, e.principal, e.keytabattachguid, e.debeziumapiurl, e.clustername, e.namenodes, e.rpcaddress
    FROM datasource d LEFT JOIN datasourceextendinfo e ON e.datasourceid = d.dsid;
