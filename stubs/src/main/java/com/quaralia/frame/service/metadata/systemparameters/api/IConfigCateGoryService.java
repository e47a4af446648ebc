// Stand-in for the vendor framework's IConfigCateGoryService.
package com.quaralia.frame.service.metadata.systemparameters.api;

public interface IConfigCateGoryService
{
}
