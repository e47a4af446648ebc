/*
 * Saves an uploaded flow package through the handler, checks where it lands on disk, and checks
 * that deleting removes the client's whole folder.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FlowFileUploadHandlerImplTest
{
    @Test
    void uploadedFlowPackageLandsInTheClientsTempFolderAndIsRemovedAgain() throws Exception {
        // nanoTime keeps this client's folder apart from the folders of other runs.
        String clientGuid = "upload-test-" + System.nanoTime();
        FlowFileUploadHandlerImpl handler = new FlowFileUploadHandlerImpl(clientGuid, "u1", "admin");
        AttachStorage attach = new AttachStorage();
        attach.setAttachFileName("flows.zip");
        byte[] content = {'P', 'K', 3, 4 };
        attach.setIn(new ByteArrayInputStream(content));
        handler.saveAttach(attach);

        // The folder is uploadtemp under the deploy path, named after the client guid.
        File folder = new File(ClassPathUtil.getDeployWarPath() + "uploadtemp" + File.separator + clientGuid);
        // The content is stored as upload.zip, whatever the attachment's own name.
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "upload.zip").toPath()));
        // The argument does not pick a file: any value removes the whole folder.
        handler.deleteAttach("any");
        assertFalse(folder.exists());
    }
}
