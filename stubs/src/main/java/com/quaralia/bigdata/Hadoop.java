// Stand-in for the big-data Hadoop Kerberos setup: without a user.keytab there is nothing to set up.
package com.quaralia.bigdata;

import java.io.File;
import java.net.URL;

public class Hadoop
{
    /** Kerberos setup from the user.keytab and krb5.conf at the root of the class path. */
    public static void inithadoopkerberos() {
        URL keytab = Thread.currentThread().getContextClassLoader().getResource("user.keytab");
        if (keytab != null && "file".equals(keytab.getProtocol())) {
            initHadoopKerberosByPath(new File(keytab.getPath()).getParent() + File.separator);
        }
    }

    /** Kerberos setup from user.keytab and krb5.conf in the given folder (ending with a separator). */
    public static void initHadoopKerberosByPath(String path) {
        File krb5 = new File(path + "krb5.conf");
        if (new File(path + "user.keytab").exists() && krb5.exists()) {
            System.setProperty("java.security.krb5.conf", krb5.getAbsolutePath());
        }
    }
}
