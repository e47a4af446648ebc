// Stand-in for the vendor framework's IAttachService.
package com.quaralia.frame.service.attach.api;

public interface IAttachService
{
}
