// Stand-in for the Kettle engine class DBCache (field-list cache per connection; the stand-in caches nothing).
package org.pentaho.di.core;

public class DBCache {
    private static final DBCache INSTANCE = new DBCache();

    public static DBCache getInstance() {
        return INSTANCE;
    }

    public void clear(String dbname) {
    }
}
