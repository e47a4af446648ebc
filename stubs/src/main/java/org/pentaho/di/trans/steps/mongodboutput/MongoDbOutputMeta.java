// Stand-in for the Kettle step MongoDbOutputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.mongodboutput;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Settings here can only be written, since no getters exist, unlike the Kettle class, which reads
 * each one back through a getter.
 */
public class MongoDbOutputMeta extends BaseStepMeta implements StepMetaInterface {
    private String authenticationDatabaseName;
    private String authenticationMechanism;
    private String authenticationPassword;
    private String authenticationUser;
    private String batchInsertSize;
    private String collection;
    private String connectTimeout;
    private String dbName;
    private String hostnames;
    private boolean journal;
    private boolean modifierUpdate;
    private boolean multi;
    private String port;
    private String readPreference;
    private boolean truncate;
    private boolean update;
    private boolean upsert;
    private boolean useSSLSocketFactory;
    private String wTimeout;
    private String writeConcern;
    private String writeRetries;
    private String writeRetryDelay;
    private List<MongoField> mongoFields = new ArrayList<>();

    public void setAuthenticationDatabaseName(String value) {
        this.authenticationDatabaseName = value;
    }

    public void setAuthenticationMechanism(String value) {
        this.authenticationMechanism = value;
    }

    public void setAuthenticationPassword(String value) {
        this.authenticationPassword = value;
    }

    public void setAuthenticationUser(String value) {
        this.authenticationUser = value;
    }

    public void setBatchInsertSize(String value) {
        this.batchInsertSize = value;
    }

    public void setCollection(String value) {
        this.collection = value;
    }

    public void setConnectTimeout(String value) {
        this.connectTimeout = value;
    }

    public void setDbName(String value) {
        this.dbName = value;
    }

    public void setHostnames(String value) {
        this.hostnames = value;
    }

    public void setJournal(boolean value) {
        this.journal = value;
    }

    public void setModifierUpdate(boolean value) {
        this.modifierUpdate = value;
    }

    public void setMulti(boolean value) {
        this.multi = value;
    }

    public void setPort(String value) {
        this.port = value;
    }

    public void setReadPreference(String value) {
        this.readPreference = value;
    }

    public void setTruncate(boolean value) {
        this.truncate = value;
    }

    public void setUpdate(boolean value) {
        this.update = value;
    }

    public void setUpsert(boolean value) {
        this.upsert = value;
    }

    public void setUseSSLSocketFactory(boolean value) {
        this.useSSLSocketFactory = value;
    }

    public void setWTimeout(String value) {
        this.wTimeout = value;
    }

    public void setWriteConcern(String value) {
        this.writeConcern = value;
    }

    public void setWriteRetries(String value) {
        this.writeRetries = value;
    }

    public void setWriteRetryDelay(String value) {
        this.writeRetryDelay = value;
    }

    /** How one incoming field is written into the document. */
    public static class MongoField {
        public String m_incomingFieldName;
        public String m_mongoDocPath;
        public boolean m_useIncomingFieldNameAsMongoFieldName;
        public boolean m_updateMatchField;
        public String m_modifierUpdateOperation;
        public String m_modifierOperationApplyPolicy;
        public boolean m_JSON;
        public boolean insertNull;
    }

    public void setMongoFields(List<MongoField> mongoFields) {
        this.mongoFields = mongoFields;
    }
}
