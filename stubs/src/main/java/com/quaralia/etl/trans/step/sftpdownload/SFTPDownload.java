// Stand-in for the maker's Kettle job entry SFTPDownload: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.sftpdownload;

import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;

@JobEntry(id = "SFTPDownload")
public class SFTPDownload extends JobEntryBase implements JobEntryInterface {
    private boolean createTargetFolder;
    private boolean moveFiles;
    private String moveToDirectory;
    private String password;
    private boolean remove;
    private String scpDirectory;
    private String serverName;
    private String serverPort;
    private String sizeLimit;
    private String targetDirectory;
    private String userName;
    private String warnningNum;
    private String wildcard;

    public void setCreateTargetFolder(boolean value) {
        this.createTargetFolder = value;
    }

    public void setMoveFiles(boolean value) {
        this.moveFiles = value;
    }

    public void setMoveToDirectory(String value) {
        this.moveToDirectory = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setRemove(boolean value) {
        this.remove = value;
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

    public void setSizeLimit(String value) {
        this.sizeLimit = value;
    }

    public void setTargetDirectory(String value) {
        this.targetDirectory = value;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public void setWarnningNum(String value) {
        this.warnningNum = value;
    }

    public void setWildcard(String value) {
        this.wildcard = value;
    }
}
