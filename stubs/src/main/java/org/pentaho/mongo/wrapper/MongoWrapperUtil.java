// Stand-in for the Kettle MongoDB plug-in's wrapper factory: a client for the connection settings of a MongoDB step.
package org.pentaho.mongo.wrapper;

import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.steps.mongodbinput.MongoDbInputMeta;
import org.pentaho.mongo.MongoDbException;

public class MongoWrapperUtil {
    /**
     * The log argument is ignored in this stub, while the Kettle plug-in passes it on to the
     * client wrapper it creates.
     */
    public static MongoClientWrapper createMongoClientWrapper(MongoDbInputMeta meta, TransMeta transMeta,
            LogChannel log) throws MongoDbException {
        return new MongoClientWrapper(transMeta.environmentSubstitute(meta.getHostnames()),
                transMeta.environmentSubstitute(meta.getPort()),
                transMeta.environmentSubstitute(meta.getAuthenticationUser()),
                transMeta.environmentSubstitute(meta.getAuthenticationPassword()),
                transMeta.environmentSubstitute(meta.getAuthenticationDatabaseName()), meta.isUseSSLSocketFactory(),
                transMeta.environmentSubstitute(meta.getConnectTimeout()));
    }
}
