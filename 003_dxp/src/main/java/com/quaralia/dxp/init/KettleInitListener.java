/*
 * Prepares the web app at startup. It sets up Hadoop Kerberos, then starts the kettle-process scan
 * thread and the livy-session cleanup thread. It then initializes the Kettle environment once and
 * copies config and optional Kerberos files from the classes directory into the kettle and DataX
 * bin directories. Kafka keytabs and a JAAS file are written under the deployed war's kafka
 * directory. A Kerberos or Kafka failure is printed and startup goes on. A failure to start either
 * thread is rethrown as RuntimeException, which skips every later step. A KettleException from
 * init skips the file copies.
 */
package com.quaralia.dxp.init;

import com.quaralia.bigdata.Hadoop;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.dxp.task.service.DxpJobTaskService;
import com.quaralia.dxp.util.DxpKafkaUtil;
import com.quaralia.dxp.util.EpointBoosterConstant;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.exception.KettleException;

public class KettleInitListener implements ServletContextListener
{
    private static Logger logger = Logger.getLogger(KettleInitListener.class);

    public KettleInitListener() {
    }

    /**
     * 上下文销毁
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    /**
     * KETTLE 初始化
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            try {
                // A Kerberos setup failure is printed only, so the scan threads and Kettle init
                // still run.
                Hadoop.inithadoopkerberos();
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            logger.info("==================初始化扫描当前服务中尚未结束的调度记录=======================");
            try {
                CheckKettleProcessThread thread = new CheckKettleProcessThread();
                thread.start();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            logger.info("=======开启守护线程，扫系统中开启livy后未主动关闭的孤儿进程========");
            try {
                // 自动关闭已完成的livysession
                CheckLivyProcessThread livyThread = new CheckLivyProcessThread();
                livyThread.start();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The isInitialized check keeps a repeat call from initializing Kettle twice;
            // KETTLE_WORK_SPACE is set to the classes path before init reads it.
            if (!KettleEnvironment.isInitialized()) {
                // 初始化KETTLE_WORK_SPACE
                String kettle_home = ClassPathUtil.getClassesPath();
                System.setProperty("KETTLE_WORK_SPACE", kettle_home);
                KettleEnvironment.init();
            }

            String sourcePath = ClassPathUtil.getClassesPath();
            String targetPath = EpointBoosterConstant.KETTLE_HOME + File.separator + "bin" + File.separator;
            String dataxtargetPath = EpointBoosterConstant.DATAX_HOME + File.separator + "bin" + File.separator;

            // 复制配置文件到kettle及datax目录
            FileManagerUtil.copyFile(sourcePath + "epointframe.properties", targetPath, "epointframe.properties", true);

            FileManagerUtil.copyFile(sourcePath + "kettle.properties", targetPath, "kettle.properties", false);

            // The keytab and krb5.conf files are optional: each is copied to both bin directories
            // only when it exists in the classes directory.
            if (FileManagerUtil.createFile(sourcePath + "user.keytab").exists()) {
                FileManagerUtil.copyFile(sourcePath + "user.keytab", targetPath, "user.keytab", false);
                FileManagerUtil.copyFile(sourcePath + "user.keytab", dataxtargetPath, "user.keytab", false);
            }
            if (FileManagerUtil.createFile(sourcePath + "krb5.conf").exists()) {
                FileManagerUtil.copyFile(sourcePath + "krb5.conf", targetPath, "krb5.conf", false);
                FileManagerUtil.copyFile(sourcePath + "krb5.conf", dataxtargetPath, "krb5.conf", false);
            }
            try {
                // The kafka directory is created first so the keytab and JAAS files below have a
                // place to go.
                File kafka = FileManagerUtil.createFile(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator);
                if (!kafka.exists()) {
                    kafka.mkdirs();
                }
                List<FrameAttachStorage> attachStorages = new DxpJobTaskService().getKafkaKeyTab();
                if (attachStorages != null && !attachStorages.isEmpty()) {
                    for (FrameAttachStorage attach : attachStorages) {
                        File keytab = FileManagerUtil
                                .createFile(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + attach.getAttachFileName());
                        // Keytab files that already exist are left as they are; only missing ones
                        // are created and filled from the stored attachment content.
                        if (!keytab.exists()) {
                            keytab.createNewFile();
                            FileManagerUtil.writeContentToFileByStream(keytab, attach.getContent());
                        }
                    }
                }
                File jaas = FileManagerUtil
                        .createFile(ClassPathUtil.getDeployWarPath() + "kafka" + File.separator + "epoint.jaas.conf");
                // As with the keytabs, an existing JAAS file is kept, and a missing one is written
                // from getKafkaJass(null).
                if (!jaas.exists()) {
                    jaas.createNewFile();
                    FileManagerUtil.writeContentToFileByStream(jaas, DxpKafkaUtil.getKafkaJass(null));
                }

            }
            catch (Exception e) {
                // Kafka setup errors are printed here, so the Kettle init and file copies done
                // above are not undone.
                e.printStackTrace();
            }

        }
        catch (KettleException e) {
            e.printStackTrace();
        }
    }

}
