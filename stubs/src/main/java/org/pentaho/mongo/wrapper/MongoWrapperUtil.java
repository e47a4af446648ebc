// Stand-in for the Kettle step MongoWrapperUtil: holds the settings the project sets and reads back.
package org.pentaho.mongo.wrapper;

public class MongoWrapperUtil {
    // TODO method createMongoClientWrapper(MongoDbInputMeta,TransMeta,LogChannel) | wrapper = MongoWrapperUtil.createMongoClientWrapper(meta, transMeta, log);
}
