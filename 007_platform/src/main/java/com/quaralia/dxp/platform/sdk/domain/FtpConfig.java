/*
 * Holds settings for a source FTP and a target FTP as two mirrored groups. Each group has a name,
 * IP, port, user, password, encoding, path and component id. Every accessor reads or writes its
 * field directly, with no checks or conversion. Every field is a string that stays null until set.
 */
package com.quaralia.dxp.platform.sdk.domain;

/**
 * FTP组件源 
 */
public class FtpConfig
{

    /**
     * 源端FTP
     */
    private String ftpSourceName;
    /**
     * 源端FTP ip
     */
    private String ftpSourceIp;
    /**
     * 源端FTP 端口
     */
    private String ftpSourcePort;
    /**
     * 源端FTP 账号
     */
    private String ftpSourceUser;
    /**
     * 源端FTP 密码
     */
    private String ftpSourcePassword;
    /**
     * 源端FTP文件编码
     */
    private String ftpSourceEncode;
    /**
     * 源端FTP文件路径
     */
    private String ftpSourcePath;

    /**
     * 源端FTP组件id
     */
    private String ftpSourceOuGuid;

    /**
     * 目标端FTP
     */
    private String ftpTargetName;
    /**
     * 目标端FTP IP
     */
    private String ftpTargetIp;
    /**
     * 目标端FTP 端口
     */
    private String ftpTargetPort;
    /**
     * 目标端FTP 账号
     */
    private String ftpTargetUser;
    /**
     * 目标端FTP 密码
     */
    private String ftpTargetPassword;
    /**
     * 目标端FTP编码
     */
    private String ftpTargetEncode;
    /**
     * 目标端FTP文件路径
     */
    private String ftpTargetPath;

    /**
     * 目标端FTP组件id
     */
    private String ftpTargetOuGuid;

    /**
     * Each source accessor has a target counterpart of the same shape, for example
     * setFtpSourcePort and setFtpTargetPort.
     */
    public String getFtpSourceName() {
        return ftpSourceName;
    }

    public void setFtpSourceName(String ftpSourceName) {
        this.ftpSourceName = ftpSourceName;
    }

    public String getFtpSourceIp() {
        return ftpSourceIp;
    }

    public void setFtpSourceIp(String ftpSourceIp) {
        this.ftpSourceIp = ftpSourceIp;
    }

    /**
     * The port is kept as a string, so no numeric parse or range check happens here.
     */
    public String getFtpSourcePort() {
        return ftpSourcePort;
    }

    public void setFtpSourcePort(String ftpSourcePort) {
        this.ftpSourcePort = ftpSourcePort;
    }

    public String getFtpSourceUser() {
        return ftpSourceUser;
    }

    public void setFtpSourceUser(String ftpSourceUser) {
        this.ftpSourceUser = ftpSourceUser;
    }

    /**
     * The password is stored as given and returned as the same String reference.
     */
    public String getFtpSourcePassword() {
        return ftpSourcePassword;
    }

    public void setFtpSourcePassword(String ftpSourcePassword) {
        this.ftpSourcePassword = ftpSourcePassword;
    }

    /**
     * The encoding is free text; nothing here checks that it names a supported charset.
     */
    public String getFtpSourceEncode() {
        return ftpSourceEncode;
    }

    public void setFtpSourceEncode(String ftpSourceEncode) {
        this.ftpSourceEncode = ftpSourceEncode;
    }

    /**
     * Paths are taken as given, with no separator added or removed.
     */
    public String getFtpSourcePath() {
        return ftpSourcePath;
    }

    public void setFtpSourcePath(String ftpSourcePath) {
        this.ftpSourcePath = ftpSourcePath;
    }

    public String getFtpTargetName() {
        return ftpTargetName;
    }

    public void setFtpTargetName(String ftpTargetName) {
        this.ftpTargetName = ftpTargetName;
    }

    public String getFtpTargetIp() {
        return ftpTargetIp;
    }

    public void setFtpTargetIp(String ftpTargetIp) {
        this.ftpTargetIp = ftpTargetIp;
    }

    /**
     * Like the source port, the target port is a string with no numeric check.
     */
    public String getFtpTargetPort() {
        return ftpTargetPort;
    }

    public void setFtpTargetPort(String ftpTargetPort) {
        this.ftpTargetPort = ftpTargetPort;
    }

    public String getFtpTargetUser() {
        return ftpTargetUser;
    }

    public void setFtpTargetUser(String ftpTargetUser) {
        this.ftpTargetUser = ftpTargetUser;
    }

    /**
     * Stored and returned as given, like the source password.
     */
    public String getFtpTargetPassword() {
        return ftpTargetPassword;
    }

    public void setFtpTargetPassword(String ftpTargetPassword) {
        this.ftpTargetPassword = ftpTargetPassword;
    }

    public String getFtpTargetEncode() {
        return ftpTargetEncode;
    }

    public void setFtpTargetEncode(String ftpTargetEncode) {
        this.ftpTargetEncode = ftpTargetEncode;
    }

    /**
     * The target path is independent of the source path; nothing here derives one from the other.
     */
    public String getFtpTargetPath() {
        return ftpTargetPath;
    }

    public void setFtpTargetPath(String ftpTargetPath) {
        this.ftpTargetPath = ftpTargetPath;
    }

    /**
     * The component id for each side is a separate string from that side's name, IP and port.
     */
    public String getFtpSourceOuGuid() {
        return ftpSourceOuGuid;
    }

    public void setFtpSourceOuGuid(String ftpSourceOuGuid) {
        this.ftpSourceOuGuid = ftpSourceOuGuid;
    }

    public String getFtpTargetOuGuid() {
        return ftpTargetOuGuid;
    }

    public void setFtpTargetOuGuid(String ftpTargetOuGuid) {
        this.ftpTargetOuGuid = ftpTargetOuGuid;
    }

}
