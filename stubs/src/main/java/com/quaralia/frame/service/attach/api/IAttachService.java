// Stand-in for the vendor framework's IAttachService: attachments kept in the platform DB.
package com.quaralia.frame.service.attach.api;

import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.InputStream;
import java.util.List;

public interface IAttachService
{
    /** Stores the content under the info (whose guids are made up when missing); answers the info. */
    FrameAttachInfo addAttach(FrameAttachInfo info, InputStream content);

    /** The content of the attachment with that guid. */
    FrameAttachStorage getAttach(String attachGuid);

    /** The attachments of a client guid. */
    List<FrameAttachInfo> getAttachInfoListByGuid(String clientGuid);

    /** The contents of a client guid's attachments. */
    List<FrameAttachStorage> getAttachListByGuid(String clientGuid);

    int getAttachCountByClientGuid(String clientGuid);

    /** Deletes the attachment with that guid, or all attachments of that client guid. */
    void deleteAttachByGuid(String guid);
}
