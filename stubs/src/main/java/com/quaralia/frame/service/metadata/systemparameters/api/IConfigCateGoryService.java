// Stand-in for the vendor framework's IConfigCateGoryService: the categories of the system parameters.
package com.quaralia.frame.service.metadata.systemparameters.api;

import com.quaralia.frame.service.metadata.systemparameters.entity.FrameConfigCateGory;

import java.util.List;

public interface IConfigCateGoryService
{
    List<FrameConfigCateGory> getFrameConfigCateGoryConditon();
}
