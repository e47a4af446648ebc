// Stand-in for the vendor framework's FrameAttachInfoNewService9: attachments kept in the platform DB (frame_attachinfo + frame_attachstorage).
package com.quaralia.frame.service.attach.service;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dao.ICommonDao;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * An attachment is a frame_attachinfo row (name, client guid and tag, upload time) pointing through
 * attachstorageguid at the frame_attachstorage row that holds the bytes.
 */
public class FrameAttachInfoNewService9
{
    private final ICommonDao dao;

    public FrameAttachInfoNewService9() {
        this(CommonDao.getInstance());
    }

    public FrameAttachInfoNewService9(ICommonDao dao) {
        this.dao = dao;
    }

    public ICommonDao getDao() {
        return dao;
    }

    /** Stores the content and the info row; missing guids are made up. Answers the info. */
    public FrameAttachInfo addFrameAttach(FrameAttachStorage storage, FrameAttachInfo info) {
        if (info.getAttachGuid() == null || info.getAttachGuid().isEmpty()) {
            info.setAttachGuid(UUID.randomUUID().toString());
        }
        if (storage.getAttachGuid() == null || storage.getAttachGuid().isEmpty()) {
            storage.setAttachGuid(info.getAttachStorageGuid() != null ? info.getAttachStorageGuid()
                    : info.getAttachGuid());
        }
        info.setAttachStorageGuid(storage.getAttachGuid());
        byte[] bytes;
        try (InputStream in = storage.getContent()) {
            bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        storage.set("content", bytes);
        if (info.getAttachLength() == null) {
            info.setAttachLength((long) bytes.length);
        }
        if (info.getUploadDateTime() == null) {
            info.setUploadDateTime(new Date());
        }
        dao.insert(storage);
        dao.insert(info);
        return info;
    }

    /** The content of the attachment with that (info) guid, or null. */
    public FrameAttachStorage getAttachStorageDetail(String attachGuid) {
        FrameAttachInfo info = dao.find("select * from frame_attachinfo where attachguid = ?", FrameAttachInfo.class,
                attachGuid);
        return info == null ? null
                : dao.find("select * from frame_attachstorage where attachguid = ?", FrameAttachStorage.class,
                        info.getAttachStorageGuid());
    }

    public List<FrameAttachInfo> getAttachInfoListByClientGuid(String clientGuid) {
        return dao.findList("select * from frame_attachinfo where cliengguid = ? order by uploaddatetime",
                FrameAttachInfo.class, clientGuid);
    }

    public List<FrameAttachStorage> getAttachStorageListByClientGuid(String clientGuid) {
        List<FrameAttachStorage> list = new ArrayList<>();
        for (FrameAttachInfo info : getAttachInfoListByClientGuid(clientGuid)) {
            FrameAttachStorage s = dao.find("select * from frame_attachstorage where attachguid = ?",
                    FrameAttachStorage.class, info.getAttachStorageGuid());
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    public void deleteAttachByAttachGuid(String attachGuid) {
        dao.execute("delete from frame_attachstorage where attachguid in (select attachstorageguid from"
                + " frame_attachinfo where attachguid = ?)", attachGuid);
        dao.execute("delete from frame_attachinfo where attachguid = ?", attachGuid);
    }

    public void deleteAttachByClientGuid(String clientGuid) {
        deleteAttachByClientGuid(clientGuid, null, null);
    }

    /** Deletes the client's attachments, those with the tag (and type) only when given. */
    public void deleteAttachByClientGuid(String clientGuid, String clientTag, String clientType) {
        String where = " where cliengguid = ?" + (clientTag == null ? "" : " and cliengtag = ?")
                + (clientType == null ? "" : " and cliengtype = ?");
        List<Object> args = new ArrayList<>();
        args.add(clientGuid);
        if (clientTag != null) {
            args.add(clientTag);
        }
        if (clientType != null) {
            args.add(clientType);
        }
        dao.execute("delete from frame_attachstorage where attachguid in (select attachstorageguid from"
                + " frame_attachinfo" + where + ")", args.toArray());
        dao.execute("delete from frame_attachinfo" + where, args.toArray());
    }
}
