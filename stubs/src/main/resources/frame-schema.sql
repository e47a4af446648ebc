-- Stand-in for the vendor framework's own tables (MariaDB): system parameters, organisation, users, roles,
-- attachments, data sources, table metadata, code lists, timed tasks, UI and module settings, logs, messages.
CREATE TABLE IF NOT EXISTS frame_config (
    sysguid VARCHAR(50) NOT NULL PRIMARY KEY,
    configname VARCHAR(200) NOT NULL,
    configvalue TEXT,
    description VARCHAR(500),
    categoryguid VARCHAR(50),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_config_category (
    categoryguid VARCHAR(50) NOT NULL PRIMARY KEY,
    categoryname VARCHAR(200),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_ou (
    ouguid VARCHAR(50) NOT NULL PRIMARY KEY,
    ouname VARCHAR(200),
    oushortname VARCHAR(100),
    parentouguid VARCHAR(50),
    baseouguid VARCHAR(50),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_user (
    userguid VARCHAR(50) NOT NULL PRIMARY KEY,
    loginid VARCHAR(100) NOT NULL,
    displayname VARCHAR(100),
    ouguid VARCHAR(50),
    email VARCHAR(200),
    mobile VARCHAR(50),
    roleguids VARCHAR(2000),
    isadmin INT DEFAULT 0,
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_role (
    roleguid VARCHAR(50) NOT NULL PRIMARY KEY,
    rolename VARCHAR(200),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_attachinfo (
    attachguid VARCHAR(50) NOT NULL PRIMARY KEY,
    attachfilename VARCHAR(500),
    contenttype VARCHAR(200),
    attachlength BIGINT,
    documenttype VARCHAR(50),
    attachstorageguid VARCHAR(50),
    cliengguid VARCHAR(100),
    cliengtag VARCHAR(100),
    cliengtype VARCHAR(100),
    uploaduserguid VARCHAR(50),
    uploadusername VARCHAR(100),
    uploaddatetime DATETIME
);
CREATE TABLE IF NOT EXISTS frame_attachstorage (
    attachguid VARCHAR(50) NOT NULL PRIMARY KEY,
    attachfilename VARCHAR(500),
    contenttype VARCHAR(200),
    documenttype VARCHAR(50),
    cliengguid VARCHAR(100),
    cliengtag VARCHAR(100),
    content LONGBLOB
);
CREATE TABLE IF NOT EXISTS datasource (
    dsid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dsname VARCHAR(200),
    dstype VARCHAR(50),
    servername VARCHAR(500),
    dbname VARCHAR(200),
    loginuser VARCHAR(200),
    loginpwd VARCHAR(500),
    connectionstring VARCHAR(2000),
    conntype VARCHAR(50),
    dsdesc VARCHAR(500),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS table_basicinfo (
    tableid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tableguid VARCHAR(50),
    tablename VARCHAR(200),
    sql_tablename VARCHAR(200),
    dsid INT,
    tabletype INT,
    tabletypeguid VARCHAR(50),
    importtype VARCHAR(50),
    outtype VARCHAR(50),
    outputtype VARCHAR(50),
    resulttype VARCHAR(50),
    modelguid VARCHAR(50),
    flowguid VARCHAR(50),
    executedate DATETIME,
    operatedate DATETIME,
    ordernum INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS table_struct (
    fieldid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tableid INT,
    fieldname VARCHAR(200),
    fieldchinesename VARCHAR(200),
    fieldtype VARCHAR(100),
    fieldlength INT,
    fieldjd INT,
    notnull TINYINT(1),
    fielddesc VARCHAR(500),
    fielddefaultvalue VARCHAR(200),
    isforeignkey TINYINT(1),
    dispinadd TINYINT(1),
    gridwidth INT,
    gridmultirows TINYINT(1),
    ordernumingrid INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS code_main (
    codeid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    codename VARCHAR(200),
    codetype VARCHAR(100),
    ordernum INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS code_items (
    itemid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    codeid INT,
    itemtext VARCHAR(200),
    itemvalue VARCHAR(200),
    ordernum INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_task (
    rowguid VARCHAR(50) NOT NULL PRIMARY KEY,
    taskname VARCHAR(200),
    taskclassname VARCHAR(500),
    categoryguid VARCHAR(50),
    appname VARCHAR(100),
    yearflag VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS frame_task_trig (
    rowguid VARCHAR(50) NOT NULL PRIMARY KEY,
    taskguid VARCHAR(50),
    tasktrigname VARCHAR(200),
    categoryguid VARCHAR(50),
    appname VARCHAR(100),
    operateusername VARCHAR(10),
    recuretype VARCHAR(50),
    operatedate VARCHAR(100),
    belongxiaqucode VARCHAR(100),
    cronexpression VARCHAR(200),
    startexecutedate DATETIME,
    endexecutedate DATETIME,
    taskinterval INT,
    tasktimes INT,
    yearflag VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS frame_ui (
    rowguid VARCHAR(50) NOT NULL PRIMARY KEY,
    pageid VARCHAR(200),
    uiconfig TEXT,
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_module (
    moduleguid VARCHAR(50) NOT NULL PRIMARY KEY,
    modulename VARCHAR(200),
    moduleurl VARCHAR(500),
    parentmoduleguid VARCHAR(50),
    ordernumber INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS frame_login_log (
    rowguid VARCHAR(50) NOT NULL PRIMARY KEY,
    loginid VARCHAR(100),
    loginstate INT,
    logindate DATETIME
);
CREATE TABLE IF NOT EXISTS frame_operatelog (
    rowguid VARCHAR(50) NOT NULL PRIMARY KEY,
    operatetype VARCHAR(50),
    subsystemtype VARCHAR(200),
    content TEXT,
    tablename VARCHAR(500),
    primarykey VARCHAR(200),
    modulename VARCHAR(200),
    remark VARCHAR(500),
    logtype VARCHAR(20),
    operateuserguid VARCHAR(50),
    operateusername VARCHAR(100),
    operatedate DATETIME
);
CREATE TABLE IF NOT EXISTS messages_center (
    messageguid VARCHAR(50) NOT NULL PRIMARY KEY,
    title VARCHAR(2000),
    content TEXT,
    targetuserguid VARCHAR(50),
    senderguid VARCHAR(50),
    sendername VARCHAR(100),
    messagetype VARCHAR(100),
    handleurl VARCHAR(500),
    clientidentifier VARCHAR(100),
    appkey VARCHAR(100),
    isread VARCHAR(10) DEFAULT '0',
    generatedate DATETIME
);
