// Stand-in for the Kettle step MongoDbInputMeta: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.mongodbinput;

import java.util.ArrayList;
import java.util.List;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.mongo.wrapper.field.MongoField;

public class MongoDbInputMeta extends BaseStepMeta implements StepMetaInterface {
    private String authenticationDatabaseName;
    private String authenticationMechanism;
    private String authenticationPassword;
    private String authenticationUser;
    private String collection;
    private String connectTimeout;
    private String dbName;
    private boolean executeForEachIncomingRow;
    private String fieldsName;
    private String hostnames;
    private String jsonFieldName;
    private String jsonQuery;
    private List<MongoField> mongoFields = new ArrayList<>();
    private boolean outputJson;
    private String port;
    private boolean queryIsPipeline;
    private String readPreference;
    private String socketTimeout;
    private boolean useAllReplicaSetMembers;
    private boolean useKerberosAuthentication;
    private boolean useSSLSocketFactory;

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

    public void setCollection(String value) {
        this.collection = value;
    }

    public void setConnectTimeout(String value) {
        this.connectTimeout = value;
    }

    public void setDbName(String value) {
        this.dbName = value;
    }

    public void setExecuteForEachIncomingRow(boolean value) {
        this.executeForEachIncomingRow = value;
    }

    public void setFieldsName(String value) {
        this.fieldsName = value;
    }

    public void setHostnames(String value) {
        this.hostnames = value;
    }

    public void setJsonFieldName(String value) {
        this.jsonFieldName = value;
    }

    public void setJsonQuery(String value) {
        this.jsonQuery = value;
    }

    public void setMongoFields(List<MongoField> value) {
        this.mongoFields = value;
    }

    public void setOutputJson(boolean value) {
        this.outputJson = value;
    }

    public void setPort(String value) {
        this.port = value;
    }

    public void setQueryIsPipeline(boolean value) {
        this.queryIsPipeline = value;
    }

    public void setReadPreference(String value) {
        this.readPreference = value;
    }

    public void setSocketTimeout(String value) {
        this.socketTimeout = value;
    }

    public void setUseAllReplicaSetMembers(boolean value) {
        this.useAllReplicaSetMembers = value;
    }

    public void setUseKerberosAuthentication(boolean value) {
        this.useKerberosAuthentication = value;
    }

    public void setUseSSLSocketFactory(boolean value) {
        this.useSSLSocketFactory = value;
    }

    public String getHostnames() {
        return hostnames;
    }

    public String getPort() {
        return port;
    }

    public String getAuthenticationUser() {
        return authenticationUser;
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }

    public String getAuthenticationDatabaseName() {
        return authenticationDatabaseName;
    }

    public boolean isUseSSLSocketFactory() {
        return useSSLSocketFactory;
    }

    public String getConnectTimeout() {
        return connectTimeout;
    }

    public String getDbName() {
        return dbName;
    }

    public String getCollection() {
        return collection;
    }

    public String getAuthenticationMechanism() {
        return authenticationMechanism;
    }

    public String getSocketTimeout() {
        return socketTimeout;
    }

    public String getFieldsName() {
        return fieldsName;
    }

    public boolean getOutputJson() {
        return outputJson;
    }

    public String getJsonQuery() {
        return jsonQuery;
    }

    public boolean getQueryIsPipeline() {
        return queryIsPipeline;
    }

    public boolean getExecuteForEachIncomingRow() {
        return executeForEachIncomingRow;
    }

    public String getJsonFieldName() {
        return jsonFieldName;
    }

    public String getReadPreference() {
        return readPreference;
    }

    public boolean getUseAllReplicaSetMembers() {
        return useAllReplicaSetMembers;
    }

    public boolean getUseKerberosAuthentication() {
        return useKerberosAuthentication;
    }

    public List<MongoField> getMongoFields() {
        return mongoFields;
    }
}
