// Stand-in for the vendor framework's IOuService.
package com.quaralia.frame.service.organ.ou.api;

public interface IOuService
{
}
