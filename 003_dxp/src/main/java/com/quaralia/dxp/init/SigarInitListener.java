/*
 * Loads the Sigar native library at startup, picking the file in classes/lib that matches os.arch
 * and os.name. Load errors and unsupported platforms are printed rather than thrown, so deployment
 * goes on without it.
 */
package com.quaralia.dxp.init;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SigarInitListener implements ServletContextListener
{

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            // 加载动态库
            String jdkVersion = System.getProperty("os.arch");
            String os = System.getProperty("os.name");
            String filePath = "";
            String classPath = ClassPathUtil.getClassesPath();
            // On amd64 and x86, Linux gets a .so and every other OS gets a winnt .dll; on aarch64
            // or arm, only Linux has a file.
            if ("amd64".equals(jdkVersion)) {
                if (os != null && StringUtil.toLowerCase(os).contains("linux")) {
                    filePath = classPath + "lib" + File.separator + "libsigar-amd64-linux.so";
                }
                else {
                    filePath = classPath + "lib" + File.separator + "sigar-amd64-winnt.dll";
                }
            }
            else if (jdkVersion.startsWith("aarch64") || jdkVersion.startsWith("arm")) {
                if (os != null && StringUtil.toLowerCase(os).contains("linux")) {
                    filePath = classPath + "lib" + File.separator + "libsigar-aarch64-linux.so";
                }
            }
            else if (jdkVersion.startsWith("x86")) {
                if (os != null && StringUtil.toLowerCase(os).contains("linux")) {
                    filePath = classPath + "lib" + File.separator + "libsigar-x86-linux.so";
                }
                else {
                    filePath = classPath + "lib" + File.separator + "sigar-x86-winnt.dll";
                }
            }
            else {
                // Any architecture not matched above ends here; the exception is caught below, so
                // only a stack trace results.
                throw new RuntimeException("服务器资源监听程序启动失败，暂不支持该操作系统！");
            }
            System.load(filePath);
        }
        catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

    }

}
