/*
 * Upload handler that keeps at most one uploaded archive per client. Each saved attachment is
 * written to uploadtemp/<clientGuid>/upload.zip under the deployment path, overwriting the
 * previous one, and deleting any attachment removes that whole directory.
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

public class FlowFileUploadHandlerImpl extends DefaultFileUploadHandlerImpl9
{
    private static final long serialVersionUID = 1L;

    private String clientGuid = "";

    public FlowFileUploadHandlerImpl(String clientGuid, String userGuid, String userName) {
        super(clientGuid, userGuid, userName);
        this.clientGuid = clientGuid;
    }

    @Override
    public Map<String, Object> saveAttach(AttachStorage attach) {
        // The per-client directory is created first because the target file is written directly
        // inside it.
        String path = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + clientGuid + File.separator;
        File file = FileManagerUtil.createFile(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        path += "upload.zip";
        file = FileManagerUtil.createFile(path);
        FileManagerUtil.writeContentToFileByStream(file, attach.getIn());

        // An empty map is returned here, and an empty list below, so no attachment record is kept
        // for later listing.
        return new HashMap<>();
    }

    @Override
    public List<FrameAttachInfo> getAllAttach() {
        return new ArrayList<FrameAttachInfo>();

    }

    @Override
    public void deleteAttach(String attachGuid) {
        // attachGuid plays no part; the whole per-client folder, including upload.zip, is deleted.
        String path = ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + clientGuid + File.separator;
        FileManagerUtil.deleteFile(path);
    }
}
