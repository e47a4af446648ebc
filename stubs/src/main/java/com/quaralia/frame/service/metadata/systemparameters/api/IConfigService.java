// Stand-in for the vendor framework's IConfigService.
package com.quaralia.frame.service.metadata.systemparameters.api;

public interface IConfigService
{
}
