// Stand-in for the vendor framework's IConfigServiceInternal.
package com.quaralia.frame.service.metadata.systemparameters.api;

public interface IConfigServiceInternal
{
}
