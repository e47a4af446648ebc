/*
 * Lets the admin client apply any authentication scheme by editing its properties before the
 * client is created.
 */
package com.quaralia.core.utils.hadoop;

import java.util.Properties;

/**
 * Adds the authentication settings (security protocol, SASL mechanism, JAAS) of a Kafka user to
 * the properties of a Kafka client.
 */
public interface EpointKafkaSASL {
    void sasl(Properties props);
}
