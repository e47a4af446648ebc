/*
 * Runs a single-node Kafka broker that is also its own KRaft controller, in a child JVM started
 * from the test classpath. It gives tests helpers to create filled topics and to set
 * consumer-group offsets. The constructor picks two free ports and writes server.properties into a
 * new temporary directory. It then formats storage, starts the broker and blocks until an admin
 * client sees a node. From then on servers holds the bootstrap address that every helper connects
 * to, and close stops the child process.
 */
package com.quaralia.dxp.kafka.task;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringSerializer;

/** A Kafka broker in KRaft mode on 127.0.0.1, in a child JVM, for the tests of the Kafka jobs. */
public final class KafkaBroker implements AutoCloseable
{
    public final String servers;

    /**
     * The broker JVM, which close destroys.
     */
    private final Process process;

    public KafkaBroker() throws Exception {
        // Each port comes from a socket that is closed at once, so another process could take it
        // before the broker binds. The broker would then fail to start, and the admin wait below
        // would time out.
        int port = freePort();
        int controller = freePort();
        Path dir = Files.createTempDirectory("kafka");
        Path config = dir.resolve("server.properties");
        // The replication factors and min ISR are set to 1 because a single broker cannot host
        // more replicas of the internal offsets and transaction topics.
        Files.write(config, String.join("\n", "process.roles=broker,controller", "node.id=1",
                "controller.quorum.voters=1@127.0.0.1:" + controller,
                "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller,
                "controller.listener.names=CONTROLLER",
                "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
                "log.dirs=" + dir.resolve("logs"), "offsets.topic.replication.factor=1",
                "offsets.topic.num.partitions=1", "transaction.state.log.replication.factor=1",
                "transaction.state.log.min.isr=1").getBytes(StandardCharsets.UTF_8));
        // "--cluster-id=": a random id may begin with "-", which the tool would read as an option
        if (start("kafka.tools.StorageTool", "format", "--cluster-id=" + Uuid.randomUuid(), "-c", config.toString())
                .waitFor() != 0) {
            throw new IllegalStateException("kafka storage format failed");
        }
        // The broker process is not waited on; readiness is checked through the admin client
        // instead.
        process = start("kafka.Kafka", config.toString());
        servers = "127.0.0.1:" + port;
        try (Admin admin = admin()) {
            // Blocks for up to 60 seconds until cluster metadata lists a node, so the constructor
            // returns only once the broker answers.
            admin.describeCluster().nodes().get(60, TimeUnit.SECONDS);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the OS choose any free port, and the socket closes on return so the
            // broker can bind that port.
            return s.getLocalPort();
        }
    }

    private static Process start(String main, String... args) throws IOException {
        // Uses the same java binary and classpath as the tests, so Kafka's server classes come
        // from the test dependencies.
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        // Output is discarded, so the child never blocks on a full pipe, but broker errors are not
        // shown anywhere.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    public Admin admin() {
        // Each call creates a new client that the caller must close, as the helpers here do with
        // try-with-resources.
        return Admin.create(Map.of("bootstrap.servers", servers));
    }

    /** A one-partition topic holding count messages. */
    public void topic(String name, int count) throws Exception {
        try (Admin admin = admin()) {
            // One partition with replication factor 1 suits the single broker. all().get() waits,
            // so the producer never writes before the topic exists.
            admin.createTopics(List.of(new NewTopic(name, 1, (short) 1))).all().get();
        }
        Properties p = new Properties();
        p.put("bootstrap.servers", servers);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(),
                new StringSerializer())) {
            for (int i = 0; i < count; i++) {
                // Every send is waited on, so after the loop the end offset equals count: 5
                // messages sit at offsets 0 to 4 and the end offset is 5.
                producer.send(new ProducerRecord<>(name, "m" + i)).get();
            }
        }
    }

    /** The group's committed offset on the topic's partition. */
    public void commit(String group, String topic, long offset) throws Exception {
        try (Admin admin = admin()) {
            // The admin client sets the offset with no consumer running; partition 0 is the only
            // partition that topic() creates.
            admin.alterConsumerGroupOffsets(group, Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(offset)))
                    .all().get();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to stop, and waitFor gives it up to 30 seconds; after that,
        // close returns whether or not the process has ended.
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
