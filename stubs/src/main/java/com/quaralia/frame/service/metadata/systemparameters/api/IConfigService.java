// Stand-in for the vendor framework's IConfigService: system parameters (frame_config, then the settings files).
package com.quaralia.frame.service.metadata.systemparameters.api;

public interface IConfigService
{
    String getFrameConfigValue(String configName);

    String getFrameConfigValueByNameWithDefault(String configName, String defaultValue);
}
