// Stand-in for the vendor framework's message-reminder service: rows of messages_center in the platform DB.
package com.quaralia.frame.service.message.remind.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.message.remind.api.IMessagesRemindService;

import java.util.Date;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class MessagesRemindServiceImpl implements IMessagesRemindService
{
    @Override
    public void sendMessage(String title, String targetUserGuid, String senderGuid, String senderName,
            String messageType, String handleUrl, String isRead, String content, String remark, Date generateDate,
            String clientIdentifier, String arg12, String arg13, String arg14, String arg15, String arg16,
            String appKey, String arg18) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("insert into messages_center (messageguid, title, targetuserguid, senderguid, sendername,"
                    + " messagetype, handleurl, isread, content, generatedate, clientidentifier, appkey)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?)", UUID.randomUUID().toString(), title, targetUserGuid,
                    senderGuid, senderName, messageType, handleUrl, isRead, content,
                    generateDate == null ? new Date() : generateDate, clientIdentifier, appKey);
        }
        finally {
            dao.close();
        }
    }

    @Override
    public void updateMessage(String targetUserGuid, String messageType, String clientIdentifier, String arg4,
            String arg5, String arg6, String arg7, String arg8, String arg9, String appKey, String isRead) {
        ICommonDao dao = CommonDao.getInstance();
        try {
            dao.execute("update messages_center set isread = ? where targetuserguid = ? and messagetype = ?"
                    + " and clientidentifier = ?", isRead, targetUserGuid, messageType, clientIdentifier);
        }
        finally {
            dao.close();
        }
    }
}
