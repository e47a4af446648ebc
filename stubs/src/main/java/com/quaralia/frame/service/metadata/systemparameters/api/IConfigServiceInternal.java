// Stand-in for the vendor framework's IConfigServiceInternal: maintains the system parameters in frame_config.
package com.quaralia.frame.service.metadata.systemparameters.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfig;

public interface IConfigServiceInternal extends IConfigService
{
    FrameConfig getFrameConfigByGuid(String sysGuid);

    /** The sysguid of the parameter with that name, or null. */
    String isExist(String configName);

    void insertConfig(FrameConfig config);

    void updateConfigValue(String configName, String configValue);

    void deleteConfig(String configName);

    /** One page of the parameters whose name contains configName, in the category when one is given. */
    PageData<FrameConfig> paginatorFrameConfig(String configName, String categoryGuid, int first, int pageSize,
            String sortField, String sortOrder);
}
