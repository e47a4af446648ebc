// Stand-in for the vendor framework's IMessagesRemindService: the users' reminder messages (table messages_center).
package com.quaralia.frame.service.message.remind.api;

import java.util.Date;

public interface IMessagesRemindService
{
    /**
     * Stores a reminder for targetUserGuid. Arguments past the first eleven (extra routing of the
     * vendor's message centre) are kept only where a column holds them: appKey.
     */
    void sendMessage(String title, String targetUserGuid, String senderGuid, String senderName, String messageType,
            String handleUrl, String isRead, String content, String remark, Date generateDate,
            String clientIdentifier, String arg12, String arg13, String arg14, String arg15, String arg16,
            String appKey, String arg18);

    /** Sets isRead on the reminders of a user, type and client identifier. */
    void updateMessage(String targetUserGuid, String messageType, String clientIdentifier, String arg4, String arg5,
            String arg6, String arg7, String arg8, String arg9, String appKey, String isRead);
}
