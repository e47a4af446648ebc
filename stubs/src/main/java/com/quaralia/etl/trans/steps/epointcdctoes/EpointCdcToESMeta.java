// Stand-in for the maker's Kettle step EpointCdcToESMeta: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.steps.epointcdctoes;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class EpointCdcToESMeta extends BaseStepMeta implements StepMetaInterface {
    private int commitInterval;
    private int commitSize;
    private String dsguid;
    private String esRestIpConfig;
    private String indexName;
    private String password;
    private String username;

    public void setCommitInterval(int value) {
        this.commitInterval = value;
    }

    public void setCommitSize(int value) {
        this.commitSize = value;
    }

    public void setDsguid(String value) {
        this.dsguid = value;
    }

    public void setEsRestIpConfig(String value) {
        this.esRestIpConfig = value;
    }

    public void setIndexName(String value) {
        this.indexName = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getDsguid() {
        return dsguid;
    }

    public String getEsRestIpConfig() {
        return esRestIpConfig;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
}
