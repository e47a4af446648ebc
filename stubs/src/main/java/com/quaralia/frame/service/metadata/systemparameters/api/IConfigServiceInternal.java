// Stand-in for the vendor framework's IConfigServiceInternal: maintains the system parameters in frame_config.
package com.quaralia.frame.service.metadata.systemparameters.api;

import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;

public interface IConfigServiceInternal extends IConfigService
{
    FrameConfig getFrameConfigByGuid(String sysGuid);

    /** The sysguid of the parameter with that name, or null. */
    String isExist(String configName);

    void insertConfig(FrameConfig config);

    void updateConfigValue(String configName, String configValue);

    void deleteConfig(String configName);
}
