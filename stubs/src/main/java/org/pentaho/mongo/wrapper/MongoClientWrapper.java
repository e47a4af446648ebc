// Stand-in for the Kettle step MongoClientWrapper: holds the settings the project sets and reads back.
package org.pentaho.mongo.wrapper;

public class MongoClientWrapper {
    private String databaseNames;

    public String getDatabaseNames() {
        return databaseNames;
    }

    // TODO method dispose() | wrapper.dispose();

    // TODO method getCollectionsNames(String) | collections = wrapper.getCollectionsNames(dbName);
}
