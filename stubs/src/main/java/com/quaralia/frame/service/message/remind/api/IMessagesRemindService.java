// Stand-in for the vendor framework's IMessagesRemindService.
package com.quaralia.frame.service.message.remind.api;

public interface IMessagesRemindService
{
}
