// Stand-in for the vendor framework's attachment service: frame_attachinfo + frame_attachstorage in the platform DB.
package com.quaralia.frame.service.attach.impl;

import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;
import com.quaralia.frame.service.attach.service.FrameAttachInfoNewService9;

import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AttachServiceImpl implements IAttachService
{
    @Override
    public FrameAttachInfo addAttach(FrameAttachInfo info, InputStream content) {
        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setAttachFileName(info.getAttachFileName());
        storage.setCliengGuid(info.getCliengGuid());
        storage.setCliengTag(info.getCliengTag());
        storage.setContentType(info.getContentType());
        storage.setContent(content);
        return new FrameAttachInfoNewService9().addFrameAttach(storage, info);
    }

    @Override
    public FrameAttachStorage getAttach(String attachGuid) {
        return new FrameAttachInfoNewService9().getAttachStorageDetail(attachGuid);
    }

    @Override
    public List<FrameAttachInfo> getAttachInfoListByGuid(String clientGuid) {
        return new FrameAttachInfoNewService9().getAttachInfoListByClientGuid(clientGuid);
    }

    @Override
    public List<FrameAttachStorage> getAttachListByGuid(String clientGuid) {
        return new FrameAttachInfoNewService9().getAttachStorageListByClientGuid(clientGuid);
    }

    @Override
    public int getAttachCountByClientGuid(String clientGuid) {
        return getAttachInfoListByGuid(clientGuid).size();
    }

    @Override
    public void deleteAttachByGuid(String guid) {
        FrameAttachInfoNewService9 service = new FrameAttachInfoNewService9();
        service.deleteAttachByAttachGuid(guid);
        service.deleteAttachByClientGuid(guid);
    }
}
