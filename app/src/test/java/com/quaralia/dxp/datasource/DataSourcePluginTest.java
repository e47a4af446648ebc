/*
 * Checks that data source helpers are looked up by a type string and that URL building and parsing
 * undo each other for a plain JDBC type. It runs without a Spring context, calling the static
 * factory and config class directly.
 */
package com.quaralia.dxp.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.database.jdbc.config.DataSourceFactory;
import com.quaralia.database.jdbc.config.IDataSourceConfigHelper;
import com.quaralia.database.jdbc.connection.DataSourceConfig;

import org.junit.jupiter.api.Test;

class DataSourcePluginTest
{
    @Test
    void pluginsAreFoundByTypeAndBuildAndReadTheirUrls() {
        // The URL is assembled from jdbc:, the type, ://, host:port, / and the database name, and
        // this holds for a hyphenated type too.
        assertEquals("jdbc:postgresql://127.0.0.1:5432/dxp", DataSourceConfig.getUrl("postgresql", "127.0.0.1:5432", "dxp"));
        assertEquals("jdbc:gbasedbt-sqli://127.0.0.1:9088/dxp",
                DataSourceConfig.getUrl("gbasedbt-sqli", "127.0.0.1:9088", "dxp"));

        IDataSourceConfigHelper postgres = DataSourceFactory.getHelper("postgresql");
        // analysisURL reverses getUrl, splitting the URL back into host:port and database name.
        assertArrayEquals(new String[] {"127.0.0.1:5432", "dxp" },
                postgres.analysisURL("jdbc:postgresql://127.0.0.1:5432/dxp", new DataSourceConfig()));
        assertNotNull(postgres.getDBHelper(new DataSourceConfig()));

        // a cluster address that can't be listed is reported, not thrown
        assertTrue(DataSourceFactory.getHelper("HadoopCluster").testConnection(new DataSourceConfig("127.0.0.1:1", "HadoopCluster"))
                .contains("无法连接"));
    }
}
