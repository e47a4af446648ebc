/*
 * Builds clients for a scheduling service from three configuration values read once, when the
 * class loads: a registry address, an access token and a timeout. Both factory methods follow the
 * same rule. A blank address is an error, and a non-blank timeout is parsed as an integer and
 * passed to the three-argument constructor, while a blank timeout selects the two-argument one.
 */
package com.quaralia.dxp.util;

import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.job.sdk.EpointJobClient;
import com.quaralia.job.sdk.RegistryClient;

/**
 * 统一调度客户端工具类
 */
public class DxpEpointJobUtil
{
    /**
     * 执行器注册地址
     */
    private static String registryAddress = ConfigUtil.getConfigValue("epoint.job.registry.addresses");

    /**
     * 访问令牌
     */
    private static String accessToken = ConfigUtil.getConfigValue("epoint.job.accessToken");

    /**
     * 访问的超时时间
     */
    private static String timeout = ConfigUtil.getConfigValue("epoint.job.timeout");

    /**
     * 获取业务服务注册客户端
     * 
     * @return
     */
    public static RegistryClient getRegistryClient() {
        RegistryClient client = null;
        try {
            // The settings are static fields set at class load, so changing the configuration
            // takes effect only after a restart.
            if (StringUtil.isNotBlank(registryAddress)) {
                if (StringUtil.isNotBlank(timeout)) {
                    // A timeout that is not a number throws NumberFormatException, which the catch
                    // below wraps.
                    client = new RegistryClient(registryAddress, accessToken, Integer.parseInt(timeout));
                }
                else {
                    client = new RegistryClient(registryAddress, accessToken);
                }
                return client;
            }
            else {
                // This exception is itself caught below and wrapped again, so callers get a
                // RuntimeException whose cause carries this message.
                throw new RuntimeException("epointframe.properties中统一调度相关配置未配置完整，请检查配置！");
            }
        }
        catch (Exception e) {
            // Every failure, including a failing client constructor, reaches the caller unchecked;
            // the method never returns null.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取任务管理客户端
     * 
     * @return
     */
    public static EpointJobClient getJobClient() {
        EpointJobClient client = null;
        try {
            if (StringUtil.isNotBlank(registryAddress)) {
                if (StringUtil.isNotBlank(timeout)) {
                    client = new EpointJobClient(registryAddress, accessToken, Integer.parseInt(timeout));
                }
                else {
                    client = new EpointJobClient(registryAddress, accessToken);
                }
                return client;
            }
            else {
                throw new RuntimeException("epointframe.properties中统一调度相关配置未配置完整，请检查配置！");
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
