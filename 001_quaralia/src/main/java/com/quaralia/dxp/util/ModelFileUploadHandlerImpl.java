/*
 * Upload handler that writes each uploaded file under uploadtemp/<clientGuid>/ in the deployed
 * application directory. It keeps no attachment records, so listing and counting always report
 * nothing, and any delete removes the whole client folder.
 */
package com.quaralia.dxp.util;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.basic.faces.tree.DefaultFileUploadHandlerImpl9;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelFileUploadHandlerImpl extends DefaultFileUploadHandlerImpl9
{
    private static final long serialVersionUID = 1L;

    private String clientGuid = "";

    public ModelFileUploadHandlerImpl(String clientGuid, String userGuid, String userName)
    {
        super(clientGuid, userGuid, userName);
        // Stored separately so that saveAttach and deleteAttach can build the same per-client
        // folder path.
        this.clientGuid = clientGuid;
    }

    @Override
    public Map<String, Object> saveAttach(AttachStorage attach)
    {
        String path = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + this.clientGuid
                + File.separator;
        File file = FileManagerUtil.createFile(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        path = path + new File(attach.getAttachFileName()).getName();
        FileManagerUtil.writeContentToFileByStream(FileManagerUtil.createFile(path), attach.getIn());
        // An empty map is returned because no attachment record is created for the upload.
        return new HashMap<String, Object>();
    }

    @Override
    public List<FrameAttachInfo> getAllAttach()
    {
        return new ArrayList<FrameAttachInfo>();
    }

    @Override
    public int getAllAttachCount()
    {
        // Agrees with getAllAttach, which always returns an empty list.
        return 0;
    }

    @Override
    public void deleteAttach(String attachGuid)
    {
        String path = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + this.clientGuid
                + File.separator;
        // The whole client folder is deleted, whatever attachGuid is passed.
        FileManagerUtil.deleteFile(path);
    }

}
