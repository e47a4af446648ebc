/*
 * Configures Kafka client Properties for Kerberos (GSSAPI) login over SASL_PLAINTEXT. It works
 * from a principal and a keytab, given either as a local path or as bytes that are first written
 * to disk. The constructors only capture the principal, keytab path and debug flag, except that
 * the byte[] variant also writes the keytab file. sasl then sets JVM-wide Kerberos system
 * properties and puts the client settings, with an inline JAAS entry built from those fields, into
 * the caller's Properties.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * kafka GSSAPI认证插件，需要kerberos认证的kafka使用
 * 
 *
 */
public class EpointKafkaDefaultSASLPlugin implements EpointKafkaSASL {

    /**
     * JAAS CONF认证模板
     */
    private static final String JAAS_TEMPLATE = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"%s\" principal=\"%s\";";
    /**
     * JAAS CONF认证模板 debug
     */
    private static final String JAAS_DEBUG_TEMPLATE = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"%s\" principal=\"%s\" debug=true;";

    /**
     * 认证的principal
     */
    private String principal;
    /**
     * 认证的keytab 本地路径
     */
    private String keytabPath;
    /**
     * 是否开启kerberos debug
     */
    private Boolean debug = true;

    /**
     * 
     * @param principal
     *            Kafka的管理员Principal，一般在安装Kafka的时候自动创建，如kafka/huabei@HADOOP.COM
     * @param keytabPath
     *            Kafka管理员Principal对应的keytab路径，如$BASEDIR/secrets/kafka.service.keytab
     */
    public EpointKafkaDefaultSASLPlugin(String principal, String keytabPath) {
        this(principal, keytabPath, false);
    }

    /**
     * 
     * @param principal
     *            Kafka的管理员Principal，一般在安装Kafka的时候自动创建，如kafka/huabei@HADOOP.COM
     * @param keytabPath
     *            Kafka管理员Principal对应的keytab路径，如$BASEDIR/secrets/kafka.service.keytab
     * @param debug
     *            是否开启kerberos debug
     */
    public EpointKafkaDefaultSASLPlugin(String principal, String keytabPath, Boolean debug) {
        this.principal = principal;
        this.keytabPath = keytabPath;
        this.debug = debug;
    }

    /**
     * 
     * @param principal
     *            Kafka的管理员Principal，一般在安装Kafka的时候自动创建，如kafka/huabei@HADOOP.COM
     * @param keytabContent
     *            Kafka用户Principal对应的keytab内容
     */
    public EpointKafkaDefaultSASLPlugin(String principal, byte[] keytabContent) {
        this(principal, keytabContent, false);
    }

    /**
     * 
     * @param principal
     *            Kafka的管理员Principal，一般在安装Kafka的时候自动创建，如kafka/huabei@HADOOP.COM
     * @param keytabContent
     *            Kafka用户Principal对应的keytab内容，会写入classpath下的kerberos目录
     * @param debug
     *            是否开启kerberos debug
     */
    public EpointKafkaDefaultSASLPlugin(String principal, byte[] keytabContent, Boolean debug) {
        String path = this.getClass().getResource("/").getPath();
        path = path + "kerberos/";
        path = path + principal.replace("/", "_").replace("@", "_").replace(".", "_");
        String filepath = path + "/user.keytab";

        File dir = FileManagerUtil.createFile(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = FileManagerUtil.createFile(filepath);
        if (!file.exists()) {
            try {
                // A failed creation throws inside this try, so the catch below rewraps it and the
                // caller sees the 创建keytab异常 message rather than 创建keytab失败.
                boolean created = file.createNewFile();
                if (!created) {
                    throw new RuntimeException("创建keytab失败");
                }
            } catch (Exception e) {
                throw new RuntimeException("创建keytab异常：" + e);
            }
        }
        // FileOutputStream truncates, so an existing keytab for the same principal is overwritten
        // with the new bytes on every construction.
        try (FileOutputStream out = new FileOutputStream(file);) {
            out.write(keytabContent);
        } catch (Exception e) {
            throw new RuntimeException("写入keytab异常：" + e);
        }

        this.principal = principal;
        this.keytabPath = filepath;
        this.debug = debug;
    }

    @Override
    public void sasl(Properties props) {
        // These System properties apply to the whole JVM, not just to the given Properties, so
        // every Kerberos client in the process sees them.
        System.setProperty("java.security.krb5.conf",
                ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "krb5.conf");
        System.setProperty("java.security.auth.login.config",
                ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "epoint.jaas.conf");
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        // The debug property is only ever set, never cleared, so after one debug plugin has run,
        // later clients in the same JVM keep producing Kerberos debug output.
        if (debug) {
            System.setProperty("sun.security.krb5.debug", "true");
        }

        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "GSSAPI");
        props.put("sasl.jaas.config", String.format(
                debug ? JAAS_DEBUG_TEMPLATE : JAAS_TEMPLATE, keytabPath, principal));
        props.put("sasl.kerberos.service.name", "kafka");
    }

}
