// Stand-in for the Kettle MongoDB plug-in's client wrapper, over the MongoDB Java driver.
package org.pentaho.mongo.wrapper;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.pentaho.mongo.MongoDbException;

/**
 * This stub is a concrete class that connects in its constructor. In the Pentaho MongoDB
 * utilities, MongoClientWrapper is an interface, and its implementations for each kind of
 * authentication come from a factory.
 */
public class MongoClientWrapper {
    private final MongoClient client;

    /** hostnames: "host[:port],host[:port]"; a host without its own port takes port (default 27017). */
    MongoClientWrapper(String hostnames, String port, String user, String password, String authDatabase,
            boolean useSsl, String connectTimeout) throws MongoDbException {
        try {
            int defaultPort = port == null || port.trim().isEmpty() ? 27017 : Integer.parseInt(port.trim());
            List<ServerAddress> hosts = new ArrayList<>();
            for (String host : (hostnames == null ? "localhost" : hostnames).split(",")) {
                String[] hp = host.trim().split(":");
                hosts.add(new ServerAddress(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : defaultPort));
            }
            int timeout = connectTimeout == null || connectTimeout.trim().isEmpty() ? 10000
                    : Integer.parseInt(connectTimeout.trim());
            MongoClientSettings.Builder settings = MongoClientSettings.builder()
                    .applyToClusterSettings(b -> b.hosts(hosts).serverSelectionTimeout(timeout, TimeUnit.MILLISECONDS))
                    .applyToSocketSettings(b -> b.connectTimeout(timeout, TimeUnit.MILLISECONDS))
                    .applyToSslSettings(b -> b.enabled(useSsl));
            if (user != null && !user.isEmpty()) {
                String db = authDatabase == null || authDatabase.isEmpty() ? "admin" : authDatabase;
                settings.credential(MongoCredential.createCredential(user, db,
                        password == null ? new char[0] : password.toCharArray()));
            }
            client = MongoClients.create(settings.build());
        } catch (RuntimeException e) {
            throw new MongoDbException(e.getMessage(), e);
        }
    }

    public List<String> getDatabaseNames() throws MongoDbException {
        try {
            return client.listDatabaseNames().into(new ArrayList<>());
        } catch (MongoException e) {
            throw new MongoDbException(e.getMessage(), e);
        }
    }

    public Set<String> getCollectionsNames(String dbName) throws MongoDbException {
        try {
            return client.getDatabase(dbName).listCollectionNames().into(new LinkedHashSet<>());
        } catch (MongoException e) {
            throw new MongoDbException(e.getMessage(), e);
        }
    }

    public void dispose() throws MongoDbException {
        client.close();
    }
}
