// Stand-in for the Kettle SFTP client of the SFTP job entries, over JSch.
package org.pentaho.di.job.entries.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import java.net.InetAddress;

public class SFTPClient {
    private final InetAddress serverIP;
    private final int serverPort;
    private final String userName;
    private Session session;
    private ChannelSftp channel;

    public SFTPClient(InetAddress serverIP, int serverPort, String userName) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.userName = userName;
    }

    /** Opens the session with the password and the SFTP channel on it. */
    public void login(String password) throws JSchException {
        // JSch failures reach the caller as JSchException, where Kettle's client wraps them in
        // KettleJobException.
        session = new JSch().getSession(userName, serverIP.getHostAddress(), serverPort);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
    }

    public boolean folderExists(String folder) {
        try {
            return channel.stat(folder).isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    public ChannelSftp getChannel() {
        return channel;
    }

    public Session getSession() {
        return session;
    }

    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }
}
