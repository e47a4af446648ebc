// Stand-in for the maker's Kettle job entry SFTPSync: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.sftpsync;

import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

@JobEntry(id = "SFTP_Sync")
public class SFTPSync extends JobEntryBase implements JobEntryInterface {
    private int afterFTPS;
    private String dataSource;
    private String destinationFolder;
    private int overWrite;
    private String password;
    private String scpDirectory;
    private String serverName;
    private String serverPort;
    private String targetDataSource;
    private String targetPassword;
    private String targetServerName;
    private String targetServerPort;
    private String targetUserName;
    private String userName;
    private String wildcard;
    private String sourceDirectory;

    public void setAfterFTPS(int value) {
        this.afterFTPS = value;
    }

    public void setDataSource(String value) {
        this.dataSource = value;
    }

    public void setDestinationFolder(String value) {
        this.destinationFolder = value;
    }

    public void setOverWrite(int value) {
        this.overWrite = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setScpDirectory(String value) {
        this.scpDirectory = value;
    }

    public void setServerName(String value) {
        this.serverName = value;
    }

    public void setServerPort(String value) {
        this.serverPort = value;
    }

    public void setTargetDataSource(String value) {
        this.targetDataSource = value;
    }

    public void setTargetPassword(String value) {
        this.targetPassword = value;
    }

    public void setTargetServerName(String value) {
        this.targetServerName = value;
    }

    public void setTargetServerPort(String value) {
        this.targetServerPort = value;
    }

    public void setTargetUserName(String value) {
        this.targetUserName = value;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public void setWildcard(String value) {
        this.wildcard = value;
    }

    public void setsourceDirectory(String value) {
        this.sourceDirectory = value;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public int getOverWrite() {
        return overWrite;
    }

    public String getPassword() {
        return password;
    }

    public String getScpDirectory() {
        return scpDirectory;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getTargetDataSource() {
        return targetDataSource;
    }

    public String getTargetPassword() {
        return targetPassword;
    }

    public String getTargetServerName() {
        return targetServerName;
    }

    public String getTargetServerPort() {
        return targetServerPort;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public String getUserName() {
        return userName;
    }

    public String getWildcard() {
        return wildcard;
    }
}
