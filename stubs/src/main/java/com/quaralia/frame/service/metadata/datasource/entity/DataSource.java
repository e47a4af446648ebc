// Stand-in for the vendor framework's DataSource entity (row of datasource).
package com.quaralia.frame.service.metadata.datasource.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

@Entity(table = "datasource", id = "dsid")
public class DataSource extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public Long getDsID() {
        return super.getLong("dsid");
    }

    public void setDsID(Long dsID) {
        super.set("dsid", dsID);
    }

    public String getDsName() {
        return super.getStr("dsname");
    }

    public void setDsName(String dsName) {
        super.set("dsname", dsName);
    }

    public String getDsType() {
        return super.getStr("dstype");
    }

    public void setDsType(String dsType) {
        super.set("dstype", dsType);
    }

    public String getServerName() {
        return super.getStr("servername");
    }

    public void setServerName(String serverName) {
        super.set("servername", serverName);
    }

    public String getDbname() {
        return super.getStr("dbname");
    }

    public void setDbname(String dbname) {
        super.set("dbname", dbname);
    }

    public String getLoginUser() {
        return super.getStr("loginuser");
    }

    public void setLoginUser(String loginUser) {
        super.set("loginuser", loginUser);
    }

    public String getLoginPwd() {
        return super.getStr("loginpwd");
    }

    public void setLoginPwd(String loginPwd) {
        super.set("loginpwd", loginPwd);
    }

    public String getConnectionString() {
        return super.getStr("connectionstring");
    }

    public void setConnectionString(String connectionString) {
        super.set("connectionstring", connectionString);
    }

    public String getConnType() {
        return super.getStr("conntype");
    }

    public void setConnType(String connType) {
        super.set("conntype", connType);
    }

    public String getDsDesc() {
        return super.getStr("dsdesc");
    }

    public void setDsDesc(String dsDesc) {
        super.set("dsdesc", dsDesc);
    }
}
