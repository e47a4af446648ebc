// Stand-in for the vendor framework's DefaultFileUploadHandlerImpl9: keeps uploaded files as attachments of a client guid.
package com.quaralia.basic.faces.tree;

import com.quaralia.basic.faces.fileupload.AttachHandler9;
import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DefaultFileUploadHandlerImpl9 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String clientGuid;

    private final String clientTag;

    private final String clientType;

    private final AttachHandler9 handler;

    private final String userGuid;

    private final String userName;

    public DefaultFileUploadHandlerImpl9(String clientGuid, String userGuid, String userName) {
        this(clientGuid, null, null, null, userGuid, userName);
    }

    public DefaultFileUploadHandlerImpl9(String clientGuid, String clientTag, String clientType,
            AttachHandler9 handler, String userGuid, String userName) {
        this.clientGuid = clientGuid;
        this.clientTag = clientTag;
        this.clientType = clientType;
        this.handler = handler;
        this.userGuid = userGuid;
        this.userName = userName;
    }

    /** Stores the file as an attachment of the client guid; answers data for the page (attachGuid). */
    public Map<String, Object> saveAttach(AttachStorage attach) {
        Map<String, Object> result = new HashMap<>();
        if (handler != null && !handler.beforeSaveAttachToDB(attach)) {
            return result;
        }
        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachGuid(attach.getAttachGuid() != null ? attach.getAttachGuid() : UUID.randomUUID().toString());
        info.setAttachFileName(attach.getAttachFileName());
        info.setContentType(attach.getContentType());
        info.setCliengGuid(clientGuid);
        info.setCliengTag(clientTag);
        info.setCliengType(clientType);
        info.setUploadUserGuid(userGuid);
        info.setUploadUserDisplayName(userName);
        info.setUploadDateTime(new Date());
        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setAttachFileName(attach.getAttachFileName());
        storage.setContentType(attach.getContentType());
        storage.setCliengGuid(clientGuid);
        storage.setCliengTag(clientTag);
        storage.setContent(attach.getIn());
        new FrameAttachInfoNewService9().addFrameAttach(storage, info);
        if (handler != null) {
            handler.afterSaveAttachToDB(info);
        }
        result.put("attachGuid", info.getAttachGuid());
        return result;
    }

    public List<FrameAttachInfo> getAllAttach() {
        return new FrameAttachInfoNewService9().getAttachInfoListByClientGuid(clientGuid);
    }

    public int getAllAttachCount() {
        return getAllAttach().size();
    }

    public void deleteAttach(String attachGuid) {
        new FrameAttachInfoNewService9().deleteAttachByAttachGuid(attachGuid);
    }
}
