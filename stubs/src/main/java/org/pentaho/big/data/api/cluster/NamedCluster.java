// Stand-in for the Kettle big-data plug-in's named cluster: the Hadoop cluster settings a step uses.
package org.pentaho.big.data.api.cluster;

public class NamedCluster {
    private String name;
    private String zooKeeperHost;
    private String zooKeeperPort;
    private String hdfsUsername;
    private String hdfsPassword;
    private String hbaseUnsecure;
    private String krb5Conf;
    private String userKeyTab;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZooKeeperHost() {
        return zooKeeperHost;
    }

    public void setZooKeeperHost(String zooKeeperHost) {
        this.zooKeeperHost = zooKeeperHost;
    }

    public String getZooKeeperPort() {
        return zooKeeperPort;
    }

    public void setZooKeeperPort(String zooKeeperPort) {
        this.zooKeeperPort = zooKeeperPort;
    }

    public String getHdfsUsername() {
        return hdfsUsername;
    }

    public void setHdfsUsername(String hdfsUsername) {
        this.hdfsUsername = hdfsUsername;
    }

    public String getHdfsPassword() {
        return hdfsPassword;
    }

    public void setHdfsPassword(String hdfsPassword) {
        this.hdfsPassword = hdfsPassword;
    }

    public String getHbaseUnsecure() {
        return hbaseUnsecure;
    }

    public void setHbaseUnsecure(String hbaseUnsecure) {
        this.hbaseUnsecure = hbaseUnsecure;
    }

    public void setKrb5Conf(String krb5Conf) {
        this.krb5Conf = krb5Conf;
    }

    public void setUserKeyTab(String userKeyTab) {
        this.userKeyTab = userKeyTab;
    }
}
